/*
 * Drives one kind of Bluetooth body-composition scale through a single shared instance. It enables
 * notifications on service fff0 and writes the user's height, age and sex frame. It then waits for
 * an A4 measurement frame, acknowledges it with a B4 frame and passes weight, impedance and a
 * ratio from the frame to a native algorithm. Results and errors go back through iScaleStatus.
 * Notify retries and every write are scheduled on a main-looper Handler. State such as the retry
 * counters and isCalculation is reset only by setOnScaleStatus, so that call must come before any
 * measurement.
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

/**
 * The only instance is ourInstance, so counters, flags and the handler are shared by every caller
 * until setOnScaleStatus resets them.
 */
public class M1NewScale extends BaseScale {

    /**
     * Message code that marks a delayed notify retry queued on mHandler.
     */
    private int NOTIFY_WHAT = 10010;
    /**
     * Set while an accepted A4 frame is being acknowledged and evaluated, or after the scale
     * rejects the user frame; while set, further A4 frames are ignored.
     */
    private boolean isCalculation;

    static {
        // Runs once when the class is initialized, so the native getM1NewResultData can bind
        // before any measurement reaches it.
        System.loadLibrary("m1-lib");
    }

    private M1NewScale() {

    }

    private static final M1NewScale ourInstance = new M1NewScale();

    public static M1NewScale getInstance() {
        return ourInstance;
    }

    /**
     * Bound to the main looper, so retries and delayed writes run on the main thread; onStop and
     * onDestroy clear everything queued here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == NOTIFY_WHAT){
                notifyOld();
            }
        }
    };
    private static final String TAG = "M1NewScale";

    /**
     * Resets the retry counters and the calculation flag for a new session, enables notifications,
     * then queues the user-parameter frame (command 0xA1), which is written 500 ms later.
     */
    @Override
    public void setOnScaleStatus(BleDevice mBleDevice, User mUser, IScaleStatus iScaleStatus, IScaleStatusChangeListener iScaleStatusChangeListener) {
        super.setOnScaleStatus(mBleDevice, mUser, iScaleStatus, iScaleStatusChangeListener);
        countNotifyNub = 0;
        countWriteNub = 0;
        isCalculation = false;
        notifyOld();
        writeByCMDId(0xA1);
        currentStatus = 0;
    }

    /**
     * Subscribes to characteristic fff1 of service fff0; called both at session start and from
     * each queued notify retry.
     */
    private void notifyOld(){
        BleManager.getInstance().notify(mBleDevice, "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff1-0000-1000-8000-00805f9b34fb",
                mBleNotifyCallback);
    }

    BleNotifyCallback mBleNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            // Once a manual stop is flagged, late callbacks change no status and start no retries.
            if (mManualStop) return;
            currentStatus = 2;
            BleLog.d(TAG, " onNotifySuccess");
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            if (mManualStop) return;
            currentStatus = 1;
            String msg = TAG + " onNotifyFailure " + exception.toString();
            // countNotifyNub counts failures since the last setOnScaleStatus; after the sixth, the
            // user is told to reinsert the battery and nothing more is retried.
            countNotifyNub++;
            if (countNotifyNub > 5) {
                if (iScaleStatus != null) {
                    iScaleStatus.measuredErro("notify不支持，建议扣电池重启");
                }
                return;
            }
            // A retry is queued only while the device is still connected and the count is below
            // MAX_NOTIFY_COUNT; otherwise the failure is final.
            if (mBleDevice != null && BleManager.getInstance().isConnected(mBleDevice) && countNotifyNub < MAX_NOTIFY_COUNT) {
                BleLog.e(TAG, msg + " ----> 重试");
                // Dropping any pending retry first keeps at most one retry queued, however many
                // failures arrive within the 500 ms.
                mHandler.removeMessages(NOTIFY_WHAT);
                mHandler.sendEmptyMessageDelayed(NOTIFY_WHAT, 500);
            } else {
                BleLog.e(TAG, msg + " ----> error");
                if (iScaleStatus != null) {
                    iScaleStatus.measuringFailure(TAG + " onNotifyFailure=" + exception.getDescription());
                }
            }
        }

        @Override
        public void onCharacteristicChanged(byte[] bytes) {
            String hexStr = HexUtil.encodeHexStr(bytes);
            BleLog.d(TAG, " onCharacteristicChanged " + hexStr);
            // The frame type is the first byte, read as two upper-case hex digits, so 0xa4 is
            // matched as "A4".
            String substring = hexStr.substring(0, 2).toUpperCase();
            // Only frames longer than 16 bytes are accepted, because handleData later reads up to
            // index 16.
            if (!isCalculation&& substring.equals("A4")&&bytes.length>16) {
                byte[] wtBytes = new byte[1];
                System.arraycopy(bytes, 4, wtBytes, 0, 1);

                byte[] wtBytesB = new byte[1];
                System.arraycopy(bytes, 5, wtBytesB, 0, 1);
                // Set before the range checks, so rejected frames also block new A4 frames until
                // handleData runs after the acknowledgement.
                isCalculation = true;

                int weightHigh = BitOperator.byteToInteger(wtBytes);
                int weightLow = BitOperator.byteToInteger(wtBytesB);
                // Bytes 4 and 5 are joined high byte first in tenths of a kilogram; values 2 and
                // 88 give 600, i.e. 60.0 kg.
                float kg = ((weightHigh << 8) | weightLow) / 10.0f;
                // Readings above 90 kg or below 3 kg are acknowledged with a failure flag, but
                // they still reach handleData after the write.
                if (kg > 90){
                    returnToScale(false,bytes);
                    return;
                }
                if (kg < 3){
                    returnToScale(false,bytes);
                    return;
                }
                if (kg == 6553.5f){
                    returnToScale(false,bytes);
                    return;
                }
                returnToScale(true,bytes);
            }
            if (substring.equals("B1")) {
                BleLog.d(TAG, "APP下发用户参数成功命令成功 " + (bytes[2] == 0x00));
                // A non-zero status byte in the B1 reply means the scale rejected the user frame;
                // isCalculation stays set, so later A4 frames are ignored for this session.
                if (bytes[2] != 0x00) {
                    isCalculation = true;
                    if (iScaleStatus != null) {
                        iScaleStatus.measuredErro("用户参数错误");
                    }
                }
            }
            if (substring.equals("B2")) {
                BleLog.d(TAG, "读取用户参数命令成功 " + HexUtil.encodeHexStr(bytes) + "，身高=" + bytes[2] + ",age=" + bytes[3] + ",性别=" + bytes[4]);
            }
            if (substring.equals("B3")) {
                BleLog.d(TAG, "重新计算用户测量数据命令 " + (bytes[2] == 0x00));
            }
        }
    };

    /**
     * Builds a four-byte B4 acknowledgement and writes it to fff2 after 500 ms; handleData runs on
     * either write success or write failure, so isOk only changes what the scale is told.
     */
    private void returnToScale(boolean isOk, byte[] bytes){
        BleLog.d(TAG, "写入回传信息：测量信息-"+isOk);
        final byte[] write = new byte[4];
        write[0] = (byte) 0xB4;
        write[1] = 0x04;
        write[2] = (byte) (isOk?0:0x01);
        // The XOR checksum covers the three bytes before it: B4^04^00 gives 0xB0 when isOk is
        // true, and B4^04^01 gives 0xB1 when it is false.
        write[3] = (byte)(write[0]^write[2]^write[1]);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().write(mBleDevice, "0000fff0-0000-1000-8000-00805f9b34fb",
                        "0000fff2-0000-1000-8000-00805f9b34fb",
                        write,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWritten) {
                                // After a manual stop, the evaluation is skipped and isCalculation
                                // remains set.
                                if (mManualStop) return;
                                BleLog.d(TAG, "onWriteSuccess " + HexUtil.encodeHexStr(justWritten));
                                handleData(bytes);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                if (mManualStop) return;
                                BleLog.d(TAG, " onWriteFailure  " + exception.toString());
                                handleData(bytes);
                            }
                        });
            }
        },500);
    }

    /**
     * Clears isCalculation first so the next A4 frame can be accepted even if evaluation fails. It
     * then decodes the frame, runs the native algorithm and reports exactly one result or error
     * through iScaleStatus.
     */
    private void handleData(byte[] bytes) {
        isCalculation = false;
        if (bytes.length>16){
            byte[] wtBytes = new byte[1];
            // This decode takes weight from bytes 2 and 3, also high byte first in tenths of a
            // kilogram.
            System.arraycopy(bytes, 2, wtBytes, 0, 1);

            byte[] wtBytesB = new byte[1];
            System.arraycopy(bytes, 3, wtBytesB, 0, 1);

            int weightHigh = BitOperator.byteToInteger(wtBytes);
            int weightLow = BitOperator.byteToInteger(wtBytesB);
            float kg = ((weightHigh << 8) | weightLow) / 10.0f;

            byte[] impedanceBytes = new byte[1];
            // Impedance is bytes 8 and 9 joined high byte first as a whole number, so bytes 0x01
            // and 0xF4 give 500.
            System.arraycopy(bytes, 8, impedanceBytes, 0, 1);

            byte[] impedanceBytesB = new byte[1];
            System.arraycopy(bytes, 9, impedanceBytesB, 0, 1);

            int impedanceByte = BitOperator.byteToInteger(impedanceBytes);
            int impedanceByteB = BitOperator.byteToInteger(impedanceBytesB);
            float impedance = ((impedanceByte << 8) | impedanceByteB);
            BleLog.d(TAG, "读特征值数据成功 data=" + HexUtil.encodeHexStr(bytes)+"\n"+
                    ",weight="+kg+",阻抗值="+impedance);

            byte[] bwrBytes = new byte[1];
            System.arraycopy(bytes, 6, bwrBytes, 0, 1);

            byte[] bwrBytesB = new byte[1];
            System.arraycopy(bytes, 7, bwrBytesB, 0, 1);

            int bwrByte = BitOperator.byteToInteger(bwrBytes);
            int bwrByteB = BitOperator.byteToInteger(bwrBytesB);
            // A raw ratio in percent goes in the output's 1/10000 unit, so 55 becomes 5500.
            float bwr = ((bwrByte << 8) | bwrByteB)*100 ;


            byte[] productBytes = new byte[1];
            System.arraycopy(bytes, 16, productBytes, 0, 1);
            int productByte = BitOperator.byteToInteger(productBytes);

            // The algorithm takes scaled integers: a 30-year-old, 175 cm tall, weighing 60.0 kg is
            // passed as 300, 1750 and 6000.
            SicWvBiaAlgInInfJClass sicWvBiaAlgInInfJClass = new SicWvBiaAlgInInfJClass();
            sicWvBiaAlgInInfJClass.setAge((short)(mUser.getAge()*10));
            sicWvBiaAlgInInfJClass.setHeight((short)(mUser.getHeight()*10));
            // Sex comes from getXCGender here, while the user frame and the native result call
            // both use getGender.
            sicWvBiaAlgInInfJClass.setSex((byte) mUser.getXCGender());
            sicWvBiaAlgInInfJClass.setWeight((short)(kg*100));
            sicWvBiaAlgInInfJClass.setImpedance((int)impedance);
            sicWvBiaAlgInInfJClass.setBWR((short) bwr);
            sicWvBiaAlgInInfJClass.setProductNum((short) 2);
            // The output's error flag decides the branch. Zero means success, and 1 to 10 map to
            // the messages below.
            SicWvBiaAlgOutInfJClass out = SicWvBiaAlgJCLinker.SicWvBiaAlgJCLink(sicWvBiaAlgInInfJClass);
            // Any exception thrown while reading the output, computing the result or inside a
            // listener is reported as a measuring failure instead of escaping the write callback.
            try {
                if (out.getErrFlag() == 0){
                    // Converts back from the algorithm's units: a BWR of 5500 becomes 0.55, and a
                    // VFR of 850 becomes 8.5.
                    bwr = out.getBWR()/10000f;
                    float vfr = out.getVFR()/100f;
                    EvaluationResultBean evaluationResultBean = getM1NewResultData(mUser.getAge(), mUser.getHeight(), mUser.getGender(),
                            kg, bwr,vfr);
                    // A null result reports nothing, so the listener hears neither success nor
                    // error for that frame.
                    if (evaluationResultBean != null) {
                        // A water weight under 1 is reported as impedance being too high, and no
                        // success is sent.
                        if (evaluationResultBean.getWaterWeight() < 1){
                            if (iScaleStatus != null) {
                                iScaleStatus.measuredErro("阻抗值太高");
                            }
                            return;
                        }
                        if (iScaleStatus != null) {
                            // The 7 passed with the result comes from this class and is handed to
                            // the listener unchanged.
                            iScaleStatus.measuringSuccess(7, evaluationResultBean);
                        }
                    }
                } else {
                    // Flags outside 1 to 10 fall to the default case and report nothing.
                    switch (out.getErrFlag()) {
                        case 1:
                            // 软件错误
                            if (iScaleStatus != null) {
                                iScaleStatus.measuredErro("软件错误");
                            }
                            break;
                        case 2:
                            // 暂不支持7岁以下人员测量
                            if (iScaleStatus != null) {
                                iScaleStatus.measuredErro("暂不支持7岁以下人员测量");
                            }
                            break;
                        case 3:
                            // 暂不支持99岁以上人员测量
                            if (iScaleStatus != null) {
                                iScaleStatus.measuredErro("暂不支持99岁以上人员测量");
                            }
                            break;
                        case 4:
                            // 暂不支持身高50公分以下人员测量
                            if (iScaleStatus != null) {
                                iScaleStatus.measuredErro("暂不支持身高50公分以下人员测量");
                            }
                            break;
                        case 5:
                            // 暂不支持身高250公分以上人员测量
                            if (iScaleStatus != null) {
                                iScaleStatus.measuredErro("暂不支持身高250公分以上人员测量");
                            }
                            break;
                        case 6:
                            // 暂不支持体重5公斤以下人员测量
                            if (iScaleStatus != null) {
                                iScaleStatus.measuredErro("暂不支持体重5公斤以下人员测量");
                            }
                            break;
                        case 7:
                            // 暂不支持体重150公斤以上人员测量
                            if (iScaleStatus != null) {
                                iScaleStatus.measuredErro("暂不支持体重150公斤以上人员测量");
                            }
                            break;
                        case 8:
                            // 测量人体阻抗过小，请调整站姿，正确使用
                            if (iScaleStatus != null) {
                                iScaleStatus.measuredErro("测量人体阻抗过小，请调整站姿，正确使用");
                            }
                            break;
                        case 9:
                            // 测量人体阻抗过大，请湿润脚底
                            if (iScaleStatus != null) {
                                iScaleStatus.measuredErro("测量人体阻抗过大，请湿润脚底");
                            }
                            break;
                        case 10:
                            // 软件错误
                            if (iScaleStatus != null) {
                                iScaleStatus.measuredErro("软件错误");
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (iScaleStatus != null) {
                    iScaleStatus.measuringFailure(TAG + " handleData " + e);
                }
            }

        }
    }

    /**
     * Prints, in hex, a user frame laid out like writeByCMDId's with fixed height, age and sex
     * bytes.
     */
    public static void main(String[] args) {
        byte[] frame = new byte[6];
        frame[0] = (byte) 0xA1;
        frame[1] = 0x06;
        frame[2] = (byte) 0xAA;
        frame[3] = 0x1D;
        frame[4] = 0x01;
        // A1^06^AA^1D^01 folds to 0x11, which is the 17 printed after the hex.
        frame[5] =(byte) (frame[0]^frame[1]^frame[2]^frame[3]^frame[4]);

        System.out.print(HexUtil.encodeHexStr(frame)+",0x11=17");
    }

    /**
     * 写入用户参数：命令号、长度、身高、年龄、性别，末字节为前五字节的异或校验
     * @param cmdId 命令号
     */
    private void writeByCMDId(int cmdId){
        // A new frame is built for each call, so a retry reads the current mUser again.
        final byte[] frame = new byte[6];
        frame[0] = (byte) cmdId;
        frame[1] = 0x06;
        // The casts keep only the low 8 bits, so a height of 170 goes out as 0xAA, and values
        // above 255 wrap around.
        frame[2] = (byte) mUser.getHeight();
        frame[3] = (byte) mUser.getAge();
        if (mUser.getGender() == Gender.MALE){
            frame[4] = 0x01;
        } else {
            frame[4] = 0x00;
        }
        frame[5] =(byte) (frame[0]^frame[1]^frame[2]^frame[3]^frame[4]);
        BleLog.d(TAG, "写入用户信息 :"+mUser.toString()+" : " + HexUtil.encodeHexStr(frame));
        // The 500 ms delay also spaces out the retries started from mBleWriteCallback.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().write(mBleDevice, "0000fff0-0000-1000-8000-00805f9b34fb",
                        "0000fff2-0000-1000-8000-00805f9b34fb",
                        frame,
                        mBleWriteCallback);
            }
        },500);
    }

    /**
     * Shared by every user-frame write; a failure re-sends command 0xA1 whatever cmdId was first
     * used.
     */
    BleWriteCallback mBleWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWritten) {
            if (mManualStop) return;
            BleLog.d(TAG, "onWriteSuccess " + HexUtil.encodeHexStr(justWritten));
            currentStatus = 5;
        }

        @Override
        public void onWriteFailure(BleException exception) {
            if (mManualStop) return;
            currentStatus = 4;
            BleLog.d(TAG, " onWriteFailure  " + exception.toString());
            countWriteNub++;
            // Retries while the device is still connected and countWriteNub is below
            // MAX_WRITE_COUNT; after that, the failure goes to the listener.
            if (mBleDevice != null && BleManager.getInstance().isConnected(mBleDevice) && countWriteNub < MAX_WRITE_COUNT) {
                writeByCMDId(0xA1);
            } else {
                if (iScaleStatus != null) {
                    iScaleStatus.measuringFailure(" onWriteFailure  " + exception.toString());
                }
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Removes queued notify retries and delayed writes, so nothing is sent to the scale after
        // stopping.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        // Also detaches this class's callbacks from the notify and write characteristics, so later
        // traffic on fff1 or fff2 no longer reaches them.
        BleManager.getInstance().removeNotifyCallback(mBleDevice, "0000fff1-0000-1000-8000-00805f9b34fb");
        BleManager.getInstance().removeWriteCallback(mBleDevice, "0000fff2-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Native evaluation taking age, height and gender in the user's own units, weight in
     * kilograms, BWR as a fraction and VFR as rescaled by handleData.
     */
    public static native EvaluationResultBean getM1NewResultData(int age, int height, int gender, float weight, float bwr, float vfr);
}
