/*
 * Runs a measurement session with a second kind of BLE scale, again as a singleton backed by the
 * same native library. setOnScaleStatus resets the session state, subscribes to characteristic
 * fff1 and queues an A1 packet carrying the user's height, age and gender to fff2. Incoming
 * notifications are dispatched on their first byte. An A4 frame carries the weight, which is
 * range-checked, acknowledged to the scale with a B4 packet, and then scored by the native
 * getM2ResultData; B1 answers the profile write, and B2 and B3 are only logged. The isCalculation
 * flag lets one A4 frame through at a time and is cleared when scoring runs. All retries and
 * writes go through one main-looper Handler with 500 ms delays, and onStop and onDestroy clear it.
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

public class M2Scale extends BaseScale {

    private final static String TAG = "M2_Scale";
    private static final M2Scale ourInstance = new M2Scale();

    static {
        System.loadLibrary("m1-lib");
    }

    public static M2Scale getInstance() {
        return ourInstance;
    }

    private M2Scale() {
    }

    private int NOTIFY_WHAT = 10010;
    /**
     * Notify retries are sent as NOTIFY_WHAT messages rather than runnables, so a pending retry
     * can be removed and replaced; writes use postDelayed on this same Handler.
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

    @Override
    public void setOnScaleStatus(BleDevice bleDevice, User user, IScaleStatus iScaleStatus, IScaleStatusChangeListener listener) {
        super.setOnScaleStatus(bleDevice, user, iScaleStatus, listener);
        countNotifyNub = 0;
        countWriteNub = 0;
        // Clearing the flag matters: a B1 rejection or an unfinished A4 cycle from a previous
        // session would otherwise keep blocking A4 frames.
        isCalculation = false;
        notifyOld();
        // Queued after the notify request and sent 500 ms later; writeByCMDId reports with the
        // status value still held here, since currentStatus is zeroed only on the next line.
        writeByCMDId(0xA1);
        currentStatus = 0;
    }


    private void notifyOld() {
        BleManager.getInstance().notify(mBleDevice, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb",
                mBleNotifyCallback);
    }

    /**
     * True from the moment an A4 frame is taken until handleData runs, and also after a B1
     * rejection; while it is true, further A4 frames are ignored.
     */
    private boolean isCalculation;
    BleNotifyCallback mBleNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            if (mManualStop)
                return;
            currentStatus = 2;
            if (listener != null) {
                listener.setStatus(currentStatus, "onNotifySuccess");
            }
            BleLog.d(TAG, "M2 onNotifySuccess");
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            if (mManualStop)
                return;
            currentStatus = 1;
            String msg = "M2 onNotifyFailure " + exception.toString();
            if (listener != null) {
                listener.setStatus(currentStatus, msg);
            }
            countNotifyNub++;
            // Past five failures the session stops retrying and reports the restart advice; the
            // return keeps the connection checks below from also reporting a failure.
            if (countNotifyNub > 5) {
                //重连5次之后，notify还是这样，那考虑秤是不支持这个方式，建议重启
                if (iScaleStatus != null) {
                    iScaleStatus.measuredErro("notify不支持，建议扣电池重启");
                }
                return;
            }
            if (mBleDevice != null && BleManager.getInstance().isConnected(mBleDevice)) {
                if (countNotifyNub < MAX_NOTIFY_COUNT) {
                    BleLog.e(TAG, msg + " ----> 重试");
                    // Removing any queued NOTIFY_WHAT first keeps at most one retry pending, even
                    // when failures arrive in quick succession.
                    mHandler.removeMessages(NOTIFY_WHAT);
                    mHandler.sendEmptyMessageDelayed(NOTIFY_WHAT, 500);
                } else {
                    BleLog.e(TAG, msg + " ----> error");
                    if (iScaleStatus != null) {
                        iScaleStatus.measuringFailure("M2 onNotifyFailure=" + exception.getDescription());
                    }
                }
            } else {
                BleLog.e(TAG, msg + " ----> error");
                if (iScaleStatus != null) {
                    iScaleStatus.measuringFailure("M2 onNotifyFailure=" + exception.getDescription());
                }
            }
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            String result = HexUtil.encodeHexStr(data);
            BleLog.d(TAG, "M2 onCharacteristicChanged " + result);
            // The first byte, as two uppercase hex digits, selects the command; data must hold at
            // least one byte or substring throws, and A4 frames need at least six.
            String op = result.substring(0, 2).toUpperCase();
            if (!isCalculation && op.equals("A4")) {
                byte[] weightHighByte = new byte[1];
                System.arraycopy(data, 4, weightHighByte, 0, 1);
                byte[] weightLowByte = new byte[1];
                System.arraycopy(data, 5, weightLowByte, 0, 1);
                isCalculation = true;
                int weightHigh = BitOperator.byteToInteger(weightHighByte);
                int weightLow = BitOperator.byteToInteger(weightLowByte);
                // The weight is big-endian in bytes 4 and 5, in tenths: 0x02 and 0x58 give
                // 2*256+88 = 600, so 60.0, which lies between 3 and 90 and is acknowledged as a
                // measurement.
                float w = (weightHigh << 8 | weightLow) / 10.0f;
                // An out-of-range weight is still acknowledged, with flag 1 instead of 0, and the
                // frame still goes on to scoring once the acknowledgement write completes.
                if (w > 90) {
                    returnToScale(false, data);
                } else if (w < 3) {
                    returnToScale(false, data);
                } else if (w == 6553.5f) {
                    returnToScale(false, data);
                } else {
                    returnToScale(true, data);
                }
            }

            if (op.equals("B1")) {//下发用户参数的应答
                // Byte 2 is the scale's status for the profile write, and zero means accepted; any
                // other value reports a parameter error and sets isCalculation, so later A4 frames
                // are ignored for this session.
                boolean accepted = data[2] == 0;
                BleLog.d(TAG, "APP下发用户参数成功命令成功 " + accepted);
                if (data[2] != 0) {
                    isCalculation = true;
                    if (iScaleStatus != null) {
                        iScaleStatus.measuredErro("用户参数错误");
                    }
                }
            }

            if (op.equals("B2")) {
                // Log only; bytes 2 to 4 are printed as signed bytes under the labels shown.
                BleLog.d(TAG, "读取用户参数命令成功 " + HexUtil.encodeHexStr(data) + "，身高=" + data[2] + ",age=" + data[3] + ",性别=" + data[4]);
            }

            if (op.equals("B3")) {
                // Only logs whether byte 2 is zero; it changes no state.
                boolean check = data[2] == 0;
                BleLog.d(TAG, "重新计算用户测量数据命令 " + check);
            }
        }
    };


    BleWriteCallback mBleWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
            if (mManualStop)
                return;
            BleLog.d(TAG, "onWriteSuccess " + HexUtil.encodeHexStr(justWrite));
            currentStatus = 5;
            if (listener != null) {
                listener.setStatus(currentStatus, "写入用户信息 :" + mUser.toString());
            }
        }

        @Override
        public void onWriteFailure(BleException exception) {
            if (mManualStop)
                return;
            currentStatus = 4;
            BleLog.d(TAG, "M2 onWriteFailure  " + exception.toString());
            if (listener != null) {
                listener.setStatus(currentStatus, "写入用户信息 onWriteFailure:" + exception.toString() + "--->重试");
            }
            // Each failure counts toward MAX_WRITE_COUNT; while the device is connected and the
            // count is below that limit, the A1 profile packet is rebuilt from mUser and queued
            // again.
            countWriteNub++;
            if (mBleDevice != null && BleManager.getInstance().isConnected(mBleDevice)) {
                if (countWriteNub < MAX_WRITE_COUNT) {
                    writeByCMDId(0xA1);
                } else if (iScaleStatus != null) {
                    iScaleStatus.measuringFailure("M2 onWriteFailure  " + exception.toString());
                }
            } else {
                if (iScaleStatus != null) {
                    iScaleStatus.measuringFailure("M2 onWriteFailure  " + exception.toString());
                }
            }
        }
    };

    private void returnToScale(boolean measure, final byte[] data) {
        BleLog.d(TAG, "写入回传信息：测量信息-" + measure);
        // Builds the four-byte B4 acknowledgement: flag 0 accepts the weight and 1 rejects it, and
        // the last byte XORs the first three, giving 0xB0 for accept and 0xB1 for reject.
        final byte[] writeData = new byte[4];
        writeData[0] = (byte) 0xb4;
        writeData[1] = 0x04;
        writeData[2] = (byte) (measure ? 0 : 1);
        // 校验位：前三个字节异或
        writeData[3] = (byte) (0xb4 ^ 0x04 ^ writeData[2]);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().write(
                        mBleDevice,
                        "0000fff0-0000-1000-8000-00805f9b34fb",
                        "0000fff2-0000-1000-8000-00805f9b34fb",
                        writeData,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                if (mManualStop) {
                                    return;
                                }
                                BleLog.d(TAG, "onWriteSuccess " + HexUtil.encodeHexStr(justWrite));
                                // Scoring runs whether the acknowledgement write succeeds or
                                // fails, so a failed ack does not lose the measurement; only a
                                // manual stop skips it.
                                handleData(data);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                if (mManualStop)
                                    return;
                                BleLog.d(TAG, "M2 onWriteFailure  " + exception.toString());
                                handleData(data);
                            }
                        });
            }
        }, 500);
    }


    private void handleData(byte[] data) {
        // Cleared before scoring, so the next A4 frame can start a new cycle whichever outcome is
        // reported below.
        isCalculation = false;
        EvaluationResultBean bean = getM2ResultData(mUser.getAge(), mUser.getHeight(), mUser.getGender(), data);
        if (bean.getWeight() > 0) {
            // A positive weight is still rejected when the water percentage falls outside [0.1,
            // 1): 0.55 is reported as success, while 0.05 or 1.0 is reported as an impedance
            // error.
            if (bean.getWaterPercentage() < 0.1 || bean.getWaterPercentage() >= 1) {
                if (iScaleStatus != null) {
                    iScaleStatus.measuredErro("阻抗值太高=255");
                }
                if (listener != null) {
                    listener.setStatus(8, "M2 measuredErro 阻抗值太高");
                }
            } else {
                if (listener != null) {
                    listener.setStatus(7, "M2 measuringSuccess ");
                }
                if (iScaleStatus != null) {
                    iScaleStatus.measuringSuccess(6, bean);
                }
            }
        } else {
            if (iScaleStatus != null) {
                iScaleStatus.measuredErro("weight<=0");
            }
        }
    }


    /**
     * Standalone entry point that only prints the hex of a six-byte sample packet; it uses no
     * instance state and sends nothing.
     */
    public static void main(String[] args) {
        byte[] writeData = {(byte) 0xa1, 0x06, (byte) 0xaa, 29, 1, 17};
        writeData[5] = (byte) (0x06 ^ 0xa1 ^ 0xb6);
        System.out.print(HexUtil.encodeHexStr(writeData) + ",0x11=" + 0x11);
    }

    private void writeByCMDId(final int cmdId) {
        byte[] writeData = new byte[6];
        writeData[0] = (byte) cmdId;
        writeData[1] = 0x06;
        // byteValue keeps the low eight bits, so a height of 170 goes out as 0xAA and values above
        // 255 wrap.
        writeData[2] = Integer.valueOf(mUser.getHeight()).byteValue();
        // Gender is sent as 1 for MALE and as 0 for any other value.
        if (mUser.getGender() == Gender.MALE) {
            writeData[4] = 1;
        } else {
            writeData[4] = 0;
        }
        writeData[3] = Integer.valueOf(mUser.getAge()).byteValue();
        // 校验位：前五个字节异或
        writeData[5] = (byte) (cmdId ^ 0x06 ^ writeData[2] ^ writeData[3] ^ writeData[4]);
        BleLog.d(TAG, "写入用户信息 :" + mUser.toString() + " : " + HexUtil.encodeHexStr(writeData));
        if (listener != null) {
            // Reports with whatever currentStatus holds at call time; this method does not change
            // it.
            listener.setStatus(currentStatus, "写入用户信息 :" + mUser.toString());
        }

        // Sent 500 ms later on the main looper with mBleWriteCallback, whose failure handler calls
        // back into this method to retry.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().write(
                        mBleDevice,
                        "0000fff0-0000-1000-8000-00805f9b34fb",
                        "0000fff2-0000-1000-8000-00805f9b34fb",
                        writeData,
                        mBleWriteCallback);
            }
        }, 500);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Cancels queued notify retries, profile writes and acknowledgements, so no later write or
        // scoring starts after the stop.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        // Unregisters the callbacks on fff1 and fff2 by characteristic UUID.
        BleManager.getInstance().removeNotifyCallback(mBleDevice, "0000fff1-0000-1000-8000-00805f9b34fb");
        BleManager.getInstance().removeWriteCallback(mBleDevice, "0000fff2-0000-1000-8000-00805f9b34fb");

    }

    /**
     * Native scorer from m1-lib for A4 frames; handleData dereferences its result, so it must
     * return a non-null bean.
     */
    public static native EvaluationResultBean getM2ResultData(int age, int height, int sex, byte b[]);
}
