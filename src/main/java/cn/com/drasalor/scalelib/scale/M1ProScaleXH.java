/*
 * Drives one body-composition measurement session over BLE for a single scale model, as a
 * singleton that loads a native library. setOnScaleStatus subscribes to notifications on
 * characteristic fff1 and, after a delay, writes a user-parameter frame to fff2. When an A4
 * measurement frame arrives, the class writes a B4 acknowledgement. It then decodes weight and
 * impedance from that frame, runs them through the native algorithm, and reports the outcome or an
 * error through iScaleStatus. The flag isCalculation stops a second A4 frame from starting a new
 * computation until handleData has begun.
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
 * Session state such as mBleDevice, mUser, iScaleStatus, currentStatus, mManualStop and the retry
 * counters lives in BaseScale and is reset for each session by setOnScaleStatus.
 */
public class M1ProScaleXH extends BaseScale {

    static {
        // Runs once when the class is loaded, so the native getM1ProXHResultData method below is
        // bound before the singleton is first used.
        System.loadLibrary("m1-lib");
    }

    private static final String TAG = "M1ProScaleXH";
    /**
     * Set true while an A4 frame is being handled, or after the scale rejects user parameters;
     * handleData sets it back to false.
     */
    private boolean isCalculation;
    private M1ProScaleXH() {

    }

    private static final M1ProScaleXH ourInstance = new M1ProScaleXH();

    public static M1ProScaleXH getInstance() {
        return ourInstance;
    }

    /**
     * Resets both retry counters and the calculation flag, then subscribes and queues the A1 user
     * frame. currentStatus is set to 0 after these calls return, because the write itself runs 500
     * ms later.
     */
    @Override
    public void setOnScaleStatus(BleDevice bleDevice, User user, IScaleStatus listener, IScaleStatusChangeListener statusChangeListener) {
        super.setOnScaleStatus(bleDevice, user, listener, statusChangeListener);
        countNotifyNub = 0;
        countWriteNub = 0;
        isCalculation = false;
        notifyOld();
        writeByCMDId(0xA1);
        currentStatus = 0;
    }

    /**
     * The same service and characteristic UUIDs are used again by removeNotifyCallback in
     * onDestroy.
     */
    private void notifyOld() {
        BleManager.getInstance().notify(mBleDevice, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb", mBleNotifyCallback);
    }

    /**
     * Unlike the other callbacks, onCharacteristicChanged does not check mManualStop.
     */
    BleNotifyCallback mBleNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            if (mManualStop){
                return;
            }
            currentStatus = 2;
            BleLog.d(TAG, " onNotifySuccess");
        }

        @Override
        public void onNotifyFailure(BleException e) {
            if (mManualStop){
                return;
            }
            currentStatus = 1;
            String error = " onNotifyFailure " + e.toString();
            countNotifyNub += 1;
            // After more than five failures the user is told to restart the device and no further
            // retry is scheduled, whatever MAX_NOTIFY_COUNT holds.
            if (countNotifyNub > 5) {
                if (iScaleStatus != null){
                    iScaleStatus.measuredErro("notify不支持，建议扣电池重启");
                }
                return;
            }
            // Gives up if the link is gone or the base-class limit is reached; otherwise it
            // reschedules notifyOld through mHandler.
            if (mBleDevice == null || !BleManager.getInstance()
                    .isConnected(mBleDevice) || countNotifyNub >= MAX_NOTIFY_COUNT) {
                BleLog.e(TAG, error + " ----> error");
                if (iScaleStatus != null){
                    iScaleStatus.measuringFailure("M1ProScaleXH onNotifyFailure=" + e.getDescription());
                }
                return;
            }
            BleLog.e(TAG, error + " ----> 重试");
            // Removing the pending message first keeps repeated failures from stacking up several
            // retries.
            mHandler.removeMessages(NOTIFY_WHAT);
            mHandler.sendEmptyMessageDelayed(NOTIFY_WHAT, 500);
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            String s = HexUtil.encodeHexStr(data);
            BleLog.d(TAG, " onCharacteristicChanged " + s);
            // The key is the first byte as two upper-case hex digits, for example A4 for a
            // measurement frame.
            String dataKey = s.substring(0, 2).toUpperCase();
            // 发送用户身体数据，测量成功后
            if(!isCalculation && dataKey.equals("A4") && data.length > 16){
                isCalculation = true;
                returnToScale(true, data);
            }
            // APP下发用户参数成功命令
            if (dataKey.equals("B1")) {
                BleLog.d(TAG, "APP下发用户参数成功命令成功 " + (data[2] == 0));
                // A nonzero status byte sets isCalculation, so later A4 frames are ignored until a
                // new session resets it.
                if (data[2] != 0){
                    isCalculation = true;
                    if (iScaleStatus != null){
                        iScaleStatus.measuredErro("用户参数错误");
                    }
                }
            }

            // 读取用户参数命令
            if (dataKey.equals("B2")) {
                BleLog.d(TAG, "读取用户参数命令成功 " + HexUtil.encodeHexStr(data) + "，身高=" + data[2] + ",age=" + data[3] + ",性别=" + data[4]);
            }

            // 重新计算用户测量数据命令
            if (dataKey.equals("B3")) {
                BleLog.d(TAG, "重新计算用户测量数据命令 " + (data[2] == 0));
            }
        }
    };
    /**
     * Message code used only for delayed notify retries.
     */
    private int NOTIFY_WHAT = 10010;
    /**
     * Bound to the main looper, so retries and delayed writes run on the main thread.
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

    /**
     * Shared by every A1 user-frame write; a failed write resends the frame until the device
     * disconnects or MAX_WRITE_COUNT is reached.
     */
    BleWriteCallback mBleWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            if (mManualStop){
                return;
            }
            BleLog.d(TAG, "onWriteSuccess " + HexUtil.encodeHexStr(justWrite));
            currentStatus = 5;
        }

        @Override
        public void onWriteFailure(BleException e) {
            if (mManualStop){
                return;
            }
            currentStatus = 4;
            BleLog.d(TAG, " onWriteFailure  " + e.toString());
            countWriteNub += 1;
            if (mBleDevice == null || !BleManager.getInstance().isConnected(mBleDevice) || countWriteNub >= MAX_WRITE_COUNT) {
                if (iScaleStatus != null){
                    iScaleStatus.measuringFailure("M1ProScaleXH onWriteFailure  " + e.toString());
                }
            }else {
                writeByCMDId(0xa1);
            }
        }
    };

    /**
     * Acknowledges the measurement and only then computes the result. Here isMeasuring is always
     * passed as true, giving status byte 0.
     */
    private void returnToScale(final boolean isMeasuring, final byte[] cmdData){
        BleLog.d(TAG, "写入回传信息：测量信息-" + isMeasuring);
        // The reply frame is B4, length 04, status, then an XOR checksum.
        byte cmd = (byte) 0xB4;
        byte[] bytes = new byte[4];
        bytes[0] = cmd;
        bytes[1] = 0x04;
        bytes[2] = (byte) (isMeasuring ? 0 : 1);
        int status = isMeasuring ? 0 : 1;
        // The checksum is the XOR of the first three bytes. With cmd 0xB4 and status 0, 4 ^ 0xB4 ^
        // 0 gives 0xB0, so the frame is B4 04 00 B0.
        status = 4 ^ cmd ^ status;
        bytes[3] = (byte) status;
        // The bytes array is written after a 500 ms delay on the main looper.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().write(mBleDevice, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff2-0000-1000-8000-00805f9b34fb", bytes, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (mManualStop){
                            return;
                        }
                        BleLog.d(TAG, "onWriteSuccess " + HexUtil.encodeHexStr(justWrite));
                        // handleData runs on both success and failure, so a lost acknowledgement
                        // still yields a result.
                        handleData(cmdData);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (mManualStop){
                            return;
                        }
                        BleLog.d(TAG, "onWriteFailure  " + exception.toString());
                        handleData(cmdData);
                    }
                });
            }
        }, 500);

    }

    /**
     * Standalone check of the A1 checksum, which is the XOR of bytes 0 to 4.
     */
    public static void main(String[] args) {
        byte[] frame = {(byte) 0xA1, 0x06, (byte) 0xAA, 0x1D, 0x01, 0x11};
        // 0xB6 is 0xAA ^ 0x1D ^ 0x01; then 0x06 ^ 0xA1 ^ 0xB6 gives 0x11, which matches the last
        // byte already in the literal.
        frame[5] = (byte) (0x06 ^ 0xA1 ^ 0xB6);
        System.out.print(HexUtil.encodeHexStr(frame) + ",0x11=" + 0x11);

    }

    /**
     * Expects an A4 frame of more than 16 bytes, as checked by the caller.
     */
    private void handleData(byte[] data){
        // Clearing the flag first lets the next A4 frame be handled even if this computation
        // fails.
        isCalculation = false;
        byte[] weights0 = new byte[1];
        System.arraycopy(data, 2,  weights0, 0, 1);
        byte[] weights1 = new byte[1];
        System.arraycopy(data, 3,  weights1, 0, 1);
        // Byte 2 is the high byte and byte 3 the low byte of weight in tenths. For example, 0x02
        // 0x58 gives 600 and then 60.0.
        int weight = (BitOperator.byteToInteger(weights0) << 8) | BitOperator.byteToInteger(weights1);
        float weights = weight / 10.0f;
        byte[] imp0 = new byte[1];
        System.arraycopy(data, 8,  imp0, 0, 1);
        byte[] imp1 = new byte[1];
        System.arraycopy(data, 9,  imp1, 0, 1);
        // Impedance is built the same way from bytes 8 and 9.
        float imp = (BitOperator.byteToInteger(imp0) << 8) | BitOperator.byteToInteger(imp1);
        BleLog.d(TAG, "读特征值数据成功 data=" + HexUtil.encodeHexStr(data) + "\n,weight=" + weights + ",阻抗值=" + imp);
        SicWvBiaAlgInInfJClass inInfJClass = new SicWvBiaAlgInInfJClass();
        // The algorithm takes age and height scaled by 10; for example, a height of 170 becomes
        // 1700, which fits in a short.
        inInfJClass.setAge((short) (mUser.getAge() * 10));
        inInfJClass.setHeight((short) (mUser.getHeight() * 10));
        inInfJClass.setSex((byte) mUser.getXCGender());
        // Weight is scaled by 100, so 60.0 becomes 6000.
        inInfJClass.setWeight((short) (weights * 100));
        inInfJClass.setImpedance((int) imp);
        inInfJClass.setProductNum((short) 3);
        // The call to getErrFlag is inside the try, so a null result ends in measuringFailure
        // through the catch.
        SicWvBiaAlgOutInfJClass out = SicWvBiaAlgJCLinker.SicWvBiaAlgJCLink(inInfJClass);
        try {
            if (out.getErrFlag() == 0) {
                // BWR is divided by 10000 and VFR by 100 before being passed to the native result
                // builder together with the raw user fields.
                float BWR = out.getBWR() / 10000.0f;
                float VFR = out.getVFR() / 100.0f;
                EvaluationResultBean resultData = getM1ProXHResultData(mUser.getAge(), mUser.getHeight(), mUser.getGender(), weights, BWR, VFR);
                if (resultData != null) {
                    // A water weight below 1 is reported as an impedance error instead of a
                    // success. If resultData is null, nothing is reported.
                    if (resultData.getWaterWeight() < 1) {
                        if (iScaleStatus != null){
                            iScaleStatus.measuredErro("阻抗值太高");
                        }
                    }else {
                        if (iScaleStatus != null){
                            iScaleStatus.measuringSuccess(9, resultData);
                        }                    }
                }
            } else {
                // Error codes 1 to 10 map to user messages; any other nonzero code reports
                // nothing.
                switch (out.getErrFlag()) {
                    case 1:
                        if (iScaleStatus != null){
                            iScaleStatus.measuredErro("软件错误");
                        }
                        break;
                    case 2:
                        if (iScaleStatus != null){
                            iScaleStatus.measuredErro("暂不支持7岁以下人员测量");
                        }
                        break;
                    case 3:
                        if (iScaleStatus != null){
                            iScaleStatus.measuredErro("暂不支持99岁以上人员测量");
                        }
                        break;
                    case 4:
                        if (iScaleStatus != null){
                            iScaleStatus.measuredErro("暂不支持身高50公分以下人员测量");
                        }
                        break;
                    case 5:
                        if (iScaleStatus != null){
                            iScaleStatus.measuredErro("暂不支持身高250公分以上人员测量");
                        }
                        break;
                    case 6:
                        if (iScaleStatus != null){
                            iScaleStatus.measuredErro("暂不支持体重5公斤以下人员测量");
                        }
                        break;
                    case 7:
                        if (iScaleStatus != null){
                            iScaleStatus.measuredErro("暂不支持体重150公斤以上人员测量");
                        }
                        break;
                    case 8:
                        if (iScaleStatus != null){
                            iScaleStatus.measuredErro("测量人体阻抗过小，请调整站姿，正确使用");
                        }
                        break;
                    case 9:
                        if (iScaleStatus != null){
                            iScaleStatus.measuredErro("测量人体阻抗过大，请湿润脚底");
                        }
                        break;
                    case 10:
                        if (iScaleStatus != null){
                            iScaleStatus.measuredErro("软件错误");
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (iScaleStatus != null){
                iScaleStatus.measuringFailure(TAG + " handleData " + e);
            }
        }
    }

    /**
     * Builds the six-byte user frame from a template whose bytes hold height, age and gender,
     * ending in an XOR checksum.
     */
    private void writeByCMDId(int cmdId){
        byte[] frame = {(byte) 0xA1, 0x06, (byte) 0xAA, 0x1D, 0x01, 0x11};
        frame[0] = (byte) cmdId;
        if (mUser.getGender() == Gender.MALE) {
            frame[4] = 0x01;
        } else {
            frame[4] = 0x00;
        }
        // byteValue keeps the low 8 bits, so a height of 170 is stored as 0xAA even though the
        // signed byte is negative.
        frame[3] = Integer.valueOf(mUser.getAge()).byteValue();
        frame[2] = Integer.valueOf(mUser.getHeight()).byteValue();
        // The sign extension of negative bytes is dropped by the final byte cast. For cmd 0xA1,
        // height 170, age 29 and a male user, this gives 0x11, the template's own last byte.
        int check = frame[1] ^ frame[2] ^ frame[3];
        frame[5] = (byte) (cmdId ^ (frame[4] ^ check));
        BleLog.d(TAG, "写入用户信息 :" + mUser.toString() + " : " + HexUtil.encodeHexStr(frame));
        // The write is delayed by 500 ms; onStop and onDestroy cancel it if it is still pending.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().write(mBleDevice, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff2-0000-1000-8000-00805f9b34fb", frame, mBleWriteCallback);
            }
        }, 500);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops queued notify retries and delayed writes so that nothing fires after the session
        // stops.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        // Unregisters the callbacks on fff1 and fff2 that setOnScaleStatus and the writes
        // registered.
        BleManager.getInstance().removeNotifyCallback(mBleDevice, "0000fff1-0000-1000-8000-00805f9b34fb");
        BleManager.getInstance().removeWriteCallback(mBleDevice, "0000fff2-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Implemented in the m1-lib library loaded by the static block. The sex argument is the int
     * from mUser.getGender(), not the value from getXCGender.
     */
    public native static EvaluationResultBean getM1ProXHResultData(int age, int height, int sex, float weight, float bwr, float vfr);

}
