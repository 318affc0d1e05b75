/*
 * Runs a measurement session with one kind of BLE body-composition scale. It is a process-wide
 * singleton, and its native scoring library is loaded when the class initialises. setOnScaleStatus
 * subscribes to the scale's notify characteristic, and each notification then goes through
 * parseOldScaleData. That method does one of three things: it only logs a weight frame, it answers
 * a nonzero-weight frame by writing the user's profile to the write characteristic, or it hands a
 * result frame with the user's age, height and gender to the native getM1ResultData. Results and
 * errors go to the inherited iScaleStatus and listener. Notify and write failures are retried
 * through one main-looper Handler after 500 ms, bounded by inherited counters, and onStop and
 * onDestroy cancel whatever is still queued there.
 */
package cn.com.drasalor.scalelib.scale;

import android.os.Handler;
import android.os.Looper;

import cn.com.drasalor.scalelib.BleManager;
import cn.com.drasalor.scalelib.bean.EvaluationResultBean;
import cn.com.drasalor.scalelib.bean.User;
import cn.com.drasalor.scalelib.callback.BleNotifyCallback;
import cn.com.drasalor.scalelib.callback.BleWriteCallback;
import cn.com.drasalor.scalelib.data.BleDevice;
import cn.com.drasalor.scalelib.exception.BleException;
import cn.com.drasalor.scalelib.utils.BleLog;
import cn.com.drasalor.scalelib.utils.HexUtil;

/**
 * 大白-秤
 */
public class M1Scale extends BaseScale {
    private final static String TAG = "M1Scale";
    private static final M1Scale ourInstance = new M1Scale();
    /**
     * Bound to the main looper, so delayed retries and writes run on the UI thread; clearing this
     * one Handler cancels every pending post from this class at once.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    static {
        // Runs once at class initialisation; getM1ResultData cannot be called until this library
        // is loaded.
        System.loadLibrary("m1-lib");
    }

    public static M1Scale getInstance() {
        return ourInstance;
    }

    private M1Scale() {
    }

    @Override
    public void setOnScaleStatus(BleDevice bleDevice, User user, IScaleStatus iScaleStatus, IScaleStatusChangeListener listener) {
        super.setOnScaleStatus(bleDevice, user, iScaleStatus, listener);
        notifyOld();
        // Counters and status restart at zero for each session, so the retry limits below count
        // only this session's failures.
        countNotifyNub = 0;
        countWriteNub = 0;
        currentStatus = 0;
    }

    private void notifyOld () {
        BleManager.getInstance().notify(mBleDevice, "f433bd80-75b8-11e2-97d9-0002a5d5c51b", "1a2ea400-75b9-11e2-be05-0002a5d5c51b",
                mBleNotifyCallback);
    }

    /**
     * Shared by every notify request made through notifyOld, including retries, so the counter and
     * status it updates belong to the whole session.
     */
    BleNotifyCallback mBleNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            BleLog.d("BLE_RESULT","M1Scale : onNotifySuccess");
            currentStatus = 2;
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            // After a manual stop a failure is ignored: no retry is queued and nothing is
            // reported.
            if (mManualStop) return;
            currentStatus = 1;
            String msg = "MI onNotifyFailure " + exception.toString() + " countNotifyNub：" + countNotifyNub;
            BleLog.e(TAG, msg);
            countNotifyNub++;
            // Example: the sixth failure makes countNotifyNub 6, which ends retrying and reports
            // the restart advice instead of queuing another attempt.
            if (countNotifyNub > 5) {
                //重连5次之后，notify还是这样，那考虑秤是不支持这个方式，建议重启
                if (iScaleStatus != null) {
                    iScaleStatus.measuredErro("notify不支持，建议扣电池重启");
                }
            } else {
                if (mBleDevice != null && BleManager.getInstance().isConnected(mBleDevice)) {
                    //如果没达到最大尝试次数，再次尝试重新notify
                    if (countNotifyNub <= MAX_NOTIFY_COUNT) {
                        // Retries only while still connected; going through mHandler with a 500 ms
                        // delay lets onStop cancel the attempt.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifyOld();
                            }
                        }, 500);
                    } else {
                        if (iScaleStatus != null) {
                            iScaleStatus.measuringFailure(msg);
                        }
                    }
                } else {
                    if (iScaleStatus != null) {
                        iScaleStatus.measuringFailure(msg);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            BleLog.d("BLE_RESULT", "M1Scale 大白读特征值数据成功");
            if (mManualStop)
                return;
            if (listener != null) {
                listener.setStatus(6, "onCharacteristicChanged   " + HexUtil.encodeHexStr(data));
            }
            // Any exception from parsing or the native call, an empty array included, is caught
            // and printed here, so a bad frame is dropped instead of escaping the BLE callback.
            try {
                EvaluationResultBean evaluationResultBean = parseOldScaleData(data);
                if (evaluationResultBean != null) {
                    // A water weight below 1 is treated as a failed impedance reading and reported
                    // as an error instead of a result.
                    if (evaluationResultBean.getWaterWeight() < 1) {
                        if (iScaleStatus != null) {
                            iScaleStatus.measuredErro("阻抗值太高=255");
                        }
                        if (listener != null) {
                            listener.setStatus(8, "测量失败，请光脚测量");
                        }
                    } else {
                        if (iScaleStatus != null) {
                            iScaleStatus.measuringSuccess(1, evaluationResultBean);
                        }
                        if (listener != null) {
                            listener.setStatus(7, "测量成功");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public EvaluationResultBean parseOldScaleData(byte[] srcData) {
        EvaluationResultBean resultData = null;
        if (srcData != null) {
            // Only the high four bits of the first byte select the frame kind, so a first byte of
            // 0x1A, for example, still counts as a weight frame.
            byte byte0 = (byte) (srcData[0] & 0xf0);
            BleLog.d(TAG, "接收老秤数据 srcData" + ScalesUtils.bytesToHexString(srcData));
            if (byte0 == 0x10) {
                float value = ScalesUtils.parseWeight(srcData);
                BleLog.d(TAG, "weight" + value);
            } else {
                // Frames with zero in bytes 2 and 3 never reach the native parser; they return
                // null after at most triggering a profile write.
                if (srcData.length > 4
                        && srcData[2] == 0 && srcData[3] == 0) {
                    if (srcData.length > 5) {
                        // The weight is big-endian in bytes 4 and 5, in tenths: bytes 0x03 and
                        // 0x20 give 3*256+32 = 800, so 80.0.
                        float weight = (srcData[4] & 0xff) * 256;
                        weight += (srcData[5] & 0xff);
                        weight = (float) (weight / 10.0);
                        if (weight != 0) {
                            // A nonzero weight prompts sending the user profile; a zero weight is
                            // only logged.
                            writeValueToOldScale(mUser);
                        } else {
                            BleLog.d("weight == 0");
                        }
                    }
                    return null;
                }
                // Reads mUser, so a user must have been set through setOnScaleStatus before any
                // result frame arrives.
                resultData = getM1ResultData(mUser.getAge(), mUser.getHeight(), mUser.getGender(), srcData);
            }
        }
        return resultData;
    }



    /**
     * Shared by every profile write from writeValueToOldScale, including the retries it queues
     * itself.
     */
    BleWriteCallback bleWriteCallback = new BleWriteCallback() {

        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            BleLog.d("BLE_RESULT", "M1Scale" + "onWriteSuccess");
            currentStatus = 5;
            if (listener != null) {
                listener.setStatus(currentStatus, "onWriteSuccess");
            }
        }

        @Override
        public void onWriteFailure(BleException e) {
            if (mManualStop)
                return;
            currentStatus = 4;
            BleLog.d("BLE_RESULT", "M1 onWriteFailure  " + e.toString());
            if (listener != null) {
                listener.setStatus(currentStatus, "onWriteFailure   " + e.toString());
            }
            // Each failure counts toward MAX_WRITE_COUNT; while the device is connected and the
            // count is below that limit, the whole profile packet is rebuilt and queued again,
            // otherwise measuringFailure is reported.
            countWriteNub++;
            if (mBleDevice != null && BleManager.getInstance().isConnected(mBleDevice)) {
                if (countWriteNub < MAX_WRITE_COUNT) {
                    writeValueToOldScale(mUser);
                } else if (iScaleStatus != null) {
                    iScaleStatus.measuringFailure("M1 onWriteFailure " + " " + e.toString());
                }
            } else if (iScaleStatus != null) {
                iScaleStatus.measuringFailure("M1 onWriteFailure " + " " + e.toString());
            }
        }
    };


    private void writeValueToOldScale(User user) {
        BleLog.d(TAG, "准备写入的用户信息" + "  " + user.toString());
        // Status moves before the write is queued, so the listener sees it 500 ms ahead of the
        // actual write.
        currentStatus = 3;
        if (listener != null) {
            listener.setStatus(currentStatus, "写入的用户信息：" + user.toString());
        }
        // The packet is built now and captured by the runnable, so later changes to mUser do not
        // alter this write.
        final byte[] data = ScalesUtils.packageDownData(user);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().write(
                        mBleDevice,
                        "f433bd80-75b8-11e2-97d9-0002a5d5c51b",
                        "29f11080-75b9-11e2-8bf6-0002a5d5c51b",
                        data,
                        bleWriteCallback);
            }
        }, 500);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops queued notify retries and profile writes, so nothing fires after the session
        // stops.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);

        // Unregisters, by characteristic UUID, the callbacks that notifyOld and
        // writeValueToOldScale registered.
        BleManager.getInstance().removeNotifyCallback(mBleDevice, "1a2ea400-75b9-11e2-be05-0002a5d5c51b");
        BleManager.getInstance().removeWriteCallback(mBleDevice, "29f11080-75b9-11e2-8bf6-0002a5d5c51b");
    }


    /**
     * Implemented in m1-lib; takes the raw result frame together with the user's age, height and
     * gender and returns the evaluated result.
     */
    public static native EvaluationResultBean getM1ResultData(int age, int height, int sex, byte b[]);
}
