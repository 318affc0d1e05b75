/*
 * Drives one kind of Bluetooth body-composition scale as a process-wide singleton.
 * setOnScaleStatus subscribes to notifications on characteristic fff1 and, after 500 ms, writes a
 * user-info command to fff2. Failed subscriptions or writes are retried through a main-thread
 * handler. A notification whose first byte is A4 and that is longer than 16 bytes counts as a
 * finished measurement: the scale is sent an acknowledgement, then weight and impedance are parsed
 * and passed to two native routines along with the user's profile and bytes from the device's scan
 * record. Progress goes to the listener as numeric status codes, and results or errors go to
 * IScaleStatus.
 */
package cn.com.drasalor.scalelib.scale;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.drasalor.scalelib.BleManager;
import cn.com.drasalor.scalelib.bean.EvaluationResultBean;
import cn.com.drasalor.scalelib.bean.Gender;
import cn.com.drasalor.scalelib.bean.User;
import cn.com.drasalor.scalelib.callback.BleNotifyCallback;
import cn.com.drasalor.scalelib.callback.BleWriteCallback;
import cn.com.drasalor.scalelib.data.BleDevice;
import cn.com.drasalor.scalelib.exception.BleException;
import cn.com.drasalor.scalelib.utils.BleLog;
import cn.com.drasalor.scalelib.utils.HexUtil;

import com.app.sicwvbiaalg.SicWvBiaAlgInInfJClass;
import com.app.sicwvbiaalg.SicWvBiaAlgJCLinker;
import com.app.sicwvbiaalg.SicWvBiaAlgOutInfJClass;

import java.math.BigDecimal;

@SuppressWarnings("all")
public class FEScale extends BaseScale {
    private static final String TAG = "FEScale";

    private FEScale() {
    }

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares the same
     * counters, flags and handler.
     */
    private static final FEScale ourInstance = new FEScale();

    public static FEScale getInstance() {
        return ourInstance;
    }


    static {
        // Must run before the native getFEResultData is called; if the library is missing, class
        // initialisation throws.
        System.loadLibrary("m1-lib");
    }

    @Override
    public void setOnScaleStatus(BleDevice mBleDevice, User mUser, IScaleStatus iScaleStatus, IScaleStatusChangeListener listener) {
        super.setOnScaleStatus(mBleDevice, mUser, iScaleStatus, listener);
        // Each new session starts with fresh retry counts and clears isCalculation so that the
        // next A4 frame is accepted.
        countNotifyNub = 0;
        countWriteNub = 0;
        isCalculation = false;
        notifyOld();
        // Sends the user profile with command 0xA1. The write itself runs 500 ms later on the main
        // thread, after the notify request above has been issued.
        writeByCMDId(0xa1);
        //设置状态
        currentStatus = 0;
        if (listener != null) listener.setStatus(currentStatus, "notify");
    }

    /**
     * Message code for a delayed notify retry; handleMessage reacts only to this code.
     */
    private int NOTIFY_WHAT = 10010;
    /**
     * True from the first accepted A4 frame until handleData parses it, so repeated frames in that
     * window are ignored.
     */
    private boolean isCalculation;//是否计算
    /**
     * Bound to the main looper, so notify retries and the delayed writes all run on the UI thread
     * in the order they were posted.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == NOTIFY_WHAT) {
                notifyOld();
            }
        }
    };

    private void notifyOld() {
        // Subscribes to characteristic fff1 of service fff0. Results arrive in mBleNotifyCallback,
        // which may schedule this method again.
        BleManager.getInstance().notify(
                mBleDevice,
                "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff1-0000-1000-8000-00805f9b34fb",
                mBleNotifyCallback);
    }

    /**
     * notify设备返回信息
     */
    BleNotifyCallback mBleNotifyCallback = new BleNotifyCallback() {

        @Override
        public void onNotifySuccess() {
            // When mManualStop is set, the callback changes no state.
            if (mManualStop) return;
            // Status 2: notifications are active.
            currentStatus = 2;
            BleLog.d(TAG, " onNotifySuccess");
            if (listener != null) listener.setStatus(currentStatus, "onNotifySuccess");
        }

        @Override
        public void onNotifyFailure(final BleException exception) {
            if (mManualStop) return;
            // Status 1: subscription failed.
            currentStatus = 1;
            String error = TAG + " onNotifyFailure " + exception.toString();
            countNotifyNub++;//执行重试次数++
            // After five failures the scale is reported unusable and no further retry is
            // scheduled; the sixth failure lands here.
            if (countNotifyNub > 5) {
                if (iScaleStatus != null)
                    iScaleStatus.measuredErro("notify不支持，建议扣电池重启");
                if (listener != null)
                    listener.setStatus(currentStatus, " onNotifyFailure 重试达到最大次数，建议重启秤");
                return;
            }
            // Retries only while the device is still connected and the count is below
            // MAX_NOTIFY_COUNT; otherwise the failure is final.
            if (mBleDevice != null && BleManager.getInstance().isConnected(mBleDevice)//判断连接
                    && countNotifyNub < MAX_NOTIFY_COUNT) {//判断次数
                BleLog.e(TAG, error + " ----> 重试");
                if (listener != null)
                    listener.setStatus(currentStatus, " onNotifyFailure 重试" + countNotifyNub);
                // Dropping any queued retry first keeps at most one pending notify attempt, which
                // runs 500 ms later.
                mHandler.removeMessages(NOTIFY_WHAT);
                mHandler.sendEmptyMessageDelayed(NOTIFY_WHAT, 500);
            } else {
                BleLog.e(TAG, error + " ----> error");
                if (iScaleStatus != null)
                    iScaleStatus.measuringFailure(TAG + " onNotifyFailure=" + exception.getDescription());
            }
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            //解析数据
            String str = HexUtil.encodeHexStr(data);
            BleLog.d(TAG, " onCharacteristicChanged " + str);
            // The first byte, as two uppercase hex digits, identifies the frame type.
            String temp = str.substring(0, 2).toUpperCase();
            // Status 6: a frame was received, whatever its type.
            currentStatus = 6;
            if (listener != null)
                listener.setStatus(currentStatus, " onCharacteristicChanged " + str);
            // Only an A4 frame with more than 16 bytes counts as a measurement, matching the
            // length handleData requires before it reads fixed offsets.
            if (!isCalculation && temp.equals("A4") && data.length > 16) {//接收到特征值测量成功
                isCalculation = true;//防止设备重复回传信息，只接收一次
                //回传测量信息
                returnToScale(true, data);
            }
        }
    };

    /**
     * write 设备返回信息
     *
     * @param success
     */
    private void returnToScale(boolean success, byte[] data) {
        BleLog.d(TAG, "写入回传信息：测量信息-" + success);
        // The checksum is the XOR of the three preceding bytes: 0xB4 ^ 0x04 ^ 0 = 0xB0 for
        // success, 0xB1 for failure.
        byte xorData = (byte) (0xB4 ^ 4 ^ (success ? 0 : 1));
        final byte[] ResponseCMD = new byte[]{(byte) 0xB4, 0x04, (byte) (success ? 0 : 1), xorData};
        // The write is delayed 500 ms, and data is parsed only after the write reports success or
        // failure, so the scale is acknowledged before any result is computed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().write(
                        mBleDevice,
                        "0000fff0-0000-1000-8000-00805f9b34fb",
                        "0000fff2-0000-1000-8000-00805f9b34fb",
                        ResponseCMD,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                if (mManualStop) return;
                                BleLog.d(TAG, "onWriteSuccess " + HexUtil.encodeHexStr(justWrite));
                                handleData(data);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                if (mManualStop) return;
                                BleLog.d(TAG, " onWriteFailure  " + exception.toString());
                                // Parsing goes ahead even if the acknowledgement was not written.
                                handleData(data);
                            }
                        });
            }
        }, 500);
    }

    //处理特征值
    private void handleData(byte[] data) {
        // Reached when the final acknowledgement posted by onStop or onDestroy completes with null
        // data; it reports a measuring failure.
        if (data == null) {
            iScaleStatus.measuringFailure("收到数据为空，轻重新测量");
            return;
        }
        if (data.length > 16) {
            // Clears the guard so a later A4 frame can start another measurement.
            isCalculation = false;//读完了数据
            byte[] weightHighByte = new byte[1];
            System.arraycopy(data, 2, weightHighByte, 0, 1);
            byte[] weightLowByte = new byte[1];
            System.arraycopy(data, 3, weightLowByte, 0, 1);
            int weightHigh = BitOperator.byteToInteger(weightHighByte);
            int weightLow = BitOperator.byteToInteger(weightLowByte);

            // Weight is big-endian in bytes 2 and 3, in tenths of a kilogram: a high byte of 2 and
            // a low byte of 154 give 2<<8|154 = 666, which is 66.6.
            double weight = (weightHigh << 8 | weightLow) / 10d;

            byte[] impedanceHighByte = new byte[1];
            System.arraycopy(data, 8, impedanceHighByte, 0, 1);
            byte[] impedanceLowByte = new byte[1];
            System.arraycopy(data, 9, impedanceLowByte, 0, 1);
            int impedanceHigh = BitOperator.byteToInteger(impedanceHighByte);
            int impedanceLow = BitOperator.byteToInteger(impedanceLowByte);

            // Impedance is the big-endian value of bytes 8 and 9, used unscaled.
            double resistance = impedanceHigh << 8 | impedanceLow;

            BleLog.d(TAG, "读特征值数据成功 data=" + HexUtil.encodeHexStr(data) + "\n,weight=" + weight + ",阻抗值=" + resistance);

            try {
                if (iScaleStatus != null) {
                    // The device type and product number come from the advertisement scan record,
                    // not the measurement frame. A missing record, or one of 16 bytes or fewer,
                    // ends parsing with no callback.
                    byte[] deviceScanData = mBleDevice.getScanRecord();
                    if (deviceScanData == null) {
                        return;
                    }
                    if (deviceScanData.length <= 16) {
                        return;
                    }
                    byte deviceType = deviceScanData[8];
                    byte productNumByte = deviceScanData[7];
                    // Weight goes to the algorithm in hundredths. Converting through decimal
                    // strings avoids binary rounding, so 66.6 becomes exactly 6660.
                    short inputWeight = (new BigDecimal(Double.toString(weight))).multiply(new BigDecimal(Double.toString(100))).shortValue();
                    // Height and age are scaled by ten, for example 170 cm becomes 1700 and 29
                    // years becomes 290.
                    short height = (short) (mUser.getHeight() * 10);
                    short age = (short) (mUser.getAge() * 10);
                    int inputResistance = (int) resistance;
                    int sex = mUser.getXCGender();
                    int productNum = productNumByte;
                    SicWvBiaAlgInInfJClass in = new SicWvBiaAlgInInfJClass();
                    in.setAge(age);
                    in.setHeight(height);
                    in.setSex((byte) sex);
                    in.setWeight(inputWeight);
                    in.setImpedance(inputResistance);
                    in.setProductNum((short) productNum);
                    //调用计算库
                    SicWvBiaAlgOutInfJClass out = SicWvBiaAlgJCLinker.SicWvBiaAlgJCLink(in);
                    String info = "调用算法库入参：\nweight=" + inputWeight
                            + "\n,resistance=" + inputResistance
                            + "\n,age=" + age
                            + "\n,height=" + height
                            + "\n,sex=" + (byte) sex
                            + "\n,productNum=" + productNum
                            + "\n输出：\n,out.getErrFlag()=" + out.getErrFlag()
                            + "\n,out.getBWR()=" + out.getBWR() / 10000f
                            + "\n,out.getVFR()=" + out.getVFR() / 100f;
                    BleLog.d(TAG, info);
                    if (out.getErrFlag() == 0) {
                        // BWR comes back in ten-thousandths and VFR in hundredths, for example
                        // 5500 becomes 0.55 and 850 becomes 8.5.
                        float BWR = out.getBWR() / 10000f;
                        float VFR = out.getVFR() / 100f;
                        EvaluationResultBean resultBean = getFEResultData(mUser.getAge(),
                                mUser.getHeight(),
                                mUser.getGender(),
                                (float) weight,
                                BWR,
                                VFR,
                                deviceType
                        );
                        BleLog.d(TAG, "FE称回调数据：" + resultBean);
                        if (resultBean != null) {
                            // A water weight under 1 is reported as impedance too high (status 8)
                            // instead of a result.
                            if (resultBean.getWaterWeight() < 1.0f) {
                                if (iScaleStatus != null)
                                    iScaleStatus.measuredErro("阻抗值太高");
                                if (listener != null)
                                    listener.setStatus(8, "阻抗值太高");
                            } else {
                                if (listener != null)
                                    listener.setStatus(7, "测量成功");
                                if (iScaleStatus != null) {
                                    // The scan-record device type is mapped to the type code
                                    // passed on: 0 to 1, 1 to 6, 2 to 3, and any other value to 1.
                                    if (deviceType == 0) {
                                        iScaleStatus.measuringSuccess(1, resultBean);
                                    } else if (deviceType == 1) {
                                        iScaleStatus.measuringSuccess(6, resultBean);
                                    } else if (deviceType == 2) {
                                        iScaleStatus.measuringSuccess(3, resultBean);
                                    } else {
                                        iScaleStatus.measuringSuccess(1, resultBean);
                                    }
                                }
                            }
                        }
                    } else {//错误描述
                        // Status 8 is set for every nonzero errFlag; the switch adds a message
                        // only for codes 1 to 10.
                        if (listener != null)
                            listener.setStatus(8, "测量失败，请查看measuredError");
                        switch (out.getErrFlag()) {
                            case 1:
                                if (iScaleStatus != null) iScaleStatus.measuredErro("软件错误");
                                break;
                            case 2:
                                if (iScaleStatus != null)
                                    iScaleStatus.measuredErro("暂不支持7岁以下人员测量");
                                break;
                            case 3:
                                if (iScaleStatus != null)
                                    iScaleStatus.measuredErro("暂不支持99岁以上人员测量");
                                break;
                            case 4:
                                if (iScaleStatus != null)
                                    iScaleStatus.measuredErro("暂不支持身高50公分以下人员测量");
                                break;
                            case 5:
                                if (iScaleStatus != null)
                                    iScaleStatus.measuredErro("暂不支持身高250公分以上人员测量");
                                break;
                            case 6:
                                if (iScaleStatus != null)
                                    iScaleStatus.measuredErro("暂不支持体重5公斤以下人员测量");
                                break;
                            case 7:
                                if (iScaleStatus != null)
                                    iScaleStatus.measuredErro("暂不支持体重150公斤以上人员测量");
                                break;
                            case 8:
                                if (iScaleStatus != null)
                                    iScaleStatus.measuredErro("测量人体阻抗过小，请调整站姿，正确使用");
                                break;
                            case 9:
                                if (iScaleStatus != null)
                                    iScaleStatus.measuredErro("测量人体阻抗过大，请湿润脚底");
                                break;
                            case 10:
                                if (iScaleStatus != null) iScaleStatus.measuredErro("软件错误");
                                break;
                        }
                    }

                }
            } catch (Exception e) {
                // Any exception from parsing or the native calls is reported as a measuring
                // failure instead of propagating out of the write callback.
                e.printStackTrace();
                if (iScaleStatus != null)
                    iScaleStatus.measuringFailure(TAG + " handleData " + e);
            }
        }
    }


    /**
     * write设备返回信息
     */
    BleWriteCallback mBleWriteCallback = new BleWriteCallback() {
        // Serves only the user-info write; the acknowledgement write in returnToScale uses its own
        // callback.
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            if (mManualStop) return;
            BleLog.d(TAG, "onWriteSuccess " + HexUtil.encodeHexStr(justWrite));
            // Status 5: the user info was written.
            currentStatus = 5;
            if (listener != null) listener.setStatus(currentStatus, "onWriteSuccess");
        }

        @Override
        public void onWriteFailure(final BleException exception) {
            if (mManualStop) return;
            currentStatus = 4;
            if (listener != null)
                listener.setStatus(currentStatus, " onWriteFailure  " + exception.toString());
            BleLog.d(TAG, " onWriteFailure  " + exception.toString());
            // Each failure resends the whole command, which again waits 500 ms, until
            // MAX_WRITE_COUNT failures or a lost connection.
            countWriteNub++;
            if (mBleDevice != null && BleManager.getInstance().isConnected(mBleDevice)
                    && countWriteNub < MAX_WRITE_COUNT) {//失败重试
                writeByCMDId(0xa1);
            } else {
                if (iScaleStatus != null)
                    iScaleStatus.measuringFailure(" onWriteFailure  " + exception.toString());
            }

        }
    };

    /**
     * Native routine that turns the algorithm's ratios plus the user profile into the result bean;
     * a null return produces no callback.
     */
    public static native EvaluationResultBean getFEResultData(
            int age, int height, int sex, float weight, float BWR, float VFR, byte deviceType
    );

    /**
     * Prints a sample 0xA1 command whose last byte is the XOR of 0x06, 0xA1 and 0xB6, followed by
     * 0x11 in decimal (17) for comparison.
     */
    public static void main(String[] args) {
        byte data[] = new byte[]{(byte) 0xA1, 0x06, (byte) 0xAA, 0x1d, 0x01, 0x11};
        data[5] = (byte) (0x06 ^ 0xA1 ^ 0xB6);
        System.out.print(HexUtil.encodeHexStr(data) + ",0x11=" + 0x11);
    }

    private void writeByCMDId(int cmdId) {
        // Status 3: user info is being written.
        currentStatus = 3;
        if (listener != null)
            listener.setStatus(currentStatus, "写入用户信息 :" + mUser.toString());
        byte sexB = 0x11;
        // Frame layout is command, 0x06, height, age, sex, checksum; every literal after the first
        // two is overwritten below.
        final byte[] data = new byte[]{(byte) cmdId, 0x06, (byte) 0xAA, 0x1d, 0x01, sexB};
        // byteValue keeps only the low 8 bits of height and age.
        data[2] = Integer.valueOf(mUser.getHeight()).byteValue();
        data[3] = Integer.valueOf(mUser.getAge()).byteValue();
        // The sex byte is 1 for MALE and 0 for any other gender.
        if (mUser.getGender() == Gender.MALE) {
            data[4] = 1;
        } else {
            data[4] = 0;
        }
        //校验位
        data[5] = (byte) (data[1] ^ data[2] ^ data[3] ^ data[4] ^ cmdId);
        BleLog.d(TAG, "写入用户信息 :" + mUser.toString() + " : " + HexUtil.encodeHexStr(data));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().write(
                        mBleDevice,
                        "0000fff0-0000-1000-8000-00805f9b34fb",
                        "0000fff2-0000-1000-8000-00805f9b34fb",
                        data,
                        mBleWriteCallback);
            }
        }, 500);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears pending notify retries and delayed writes before posting the final
        // acknowledgement, which itself runs 500 ms later.
        mHandler.removeCallbacksAndMessages(null);
        returnToScale(true, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        // The acknowledgement is queued after the clear, so it still runs 500 ms later; when it
        // completes and mManualStop is false, handleData receives null data.
        returnToScale(true, null);
        // Unregisters the notify and write callbacks for fff1 and fff2 on this device.
        BleManager.getInstance().removeNotifyCallback(mBleDevice, "0000fff1-0000-1000-8000-00805f9b34fb");
        BleManager.getInstance().removeWriteCallback(mBleDevice, "0000fff2-0000-1000-8000-00805f9b34fb");

    }


}
