/*
 * Drives one body-composition measurement session with a BodyMini1 scale over BLE and turns the
 * packets it notifies into an EvaluationResultBean. setOnScaleStatus resets the packet buffer and
 * counters and requests an MTU. Whichever way that request ends, notifyMini subscribes to
 * characteristic bca1, and a successful subscription writes the user packet to bca2. Each incoming
 * packet goes through parseMINI2Data, which acknowledges it, buffers multi-packet payloads and, on
 * the final packet, hands a rebuilt frame to the native getN1ResultData via showDataToUi. The
 * single shared instance holds the buffer and counters, so setOnScaleStatus must run before any
 * packet is parsed, and every callback returns early once mManualStop is set.
 */
package cn.com.drasalor.scalelib.scale;

import android.util.Log;

import cn.com.drasalor.scalelib.BleManager;
import cn.com.drasalor.scalelib.bean.EvaluationResultBean;
import cn.com.drasalor.scalelib.bean.Gender;
import cn.com.drasalor.scalelib.bean.User;
import cn.com.drasalor.scalelib.callback.BleMtuChangedCallback;
import cn.com.drasalor.scalelib.callback.BleNotifyCallback;
import cn.com.drasalor.scalelib.callback.BleWriteCallback;
import cn.com.drasalor.scalelib.data.BleDevice;
import cn.com.drasalor.scalelib.exception.BleException;
import cn.com.drasalor.scalelib.utils.BleLog;

public class N1Scale extends BaseScale {

    /**
     * The only instance, since the constructor is private, so every caller shares its buffer and
     * counters across sessions.
     */
    private static final N1Scale ourInstance = new N1Scale();

    private N1Scale() {
    }

    public static N1Scale getInstance() {
        return ourInstance;
    }

    /**
     * Hex text of payloads from packets flagged as having more to follow; it is created in
     * setOnScaleStatus, so it is null until that runs, and it is emptied after a rebuilt frame is
     * passed on.
     */
    private StringBuilder stringBuilder;
    private static final String TAG = "N1Scale";

    static {
        // Runs once when the class is initialised, so the native getN1ResultData is loaded before
        // any packet can arrive.
        System.loadLibrary("m1-lib");
    }

    /**
     * Native evaluation of a frame plus the user's age, height and sex; showDataToUi treats a null
     * result or a non-positive fat percentage as a failed measurement.
     */
    public static native EvaluationResultBean getN1ResultData(int age, int userHeight, int sex, byte[] code);

    @Override
    public void setOnScaleStatus(BleDevice bleDevice, User user, IScaleStatus scaleStatusListener, IScaleStatusChangeListener scaleListener) {
        super.setOnScaleStatus(bleDevice, user, scaleStatusListener, scaleListener);
        // A fresh buffer for each session, so payload text left from an earlier session is
        // dropped.
        stringBuilder = new StringBuilder();
        // Starts the chain: the MTU callback subscribes, and the subscription callback writes the
        // user info.
        setMtu();
        countNotifyNub = 0;
        currentStatus = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the callbacks for notify characteristic bca1 and write characteristic bca2,
        // the two this class uses.
        BleManager.getInstance().removeNotifyCallback(mBleDevice, "0000bca1-0000-1000-8000-00805f9b34fb");
        BleManager.getInstance().removeWriteCallback(mBleDevice, "0000bca2-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Asks for a 512-byte MTU; both outcomes call notifyMini, so a failed MTU request is only
     * logged and the subscription still goes ahead.
     */
    private void setMtu() {
        //设置MTU并在回调中收发数据
        BleManager.getInstance().setMtu(mBleDevice, 512, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                notifyMini();
                BleLog.e(TAG, exception.getDescription());
            }

            @Override
            public void onMtuChanged(int mtu) {
                BleLog.e(TAG, "onMtuChanged " + mtu);
                notifyMini();
            }
        });
    }

    /**
     * 订阅notify，成功后写入用户信息
     */
    private void notifyMini() {
        BleManager.getInstance().notify(
                mBleDevice,
                "0000bca0-0000-1000-8000-00805f9b34fb",
                "0000bca1-0000-1000-8000-00805f9b34fb",
                mBleNotifyCallback
        );
    }

    /**
     * One shared subscription callback is passed on every notifyMini retry, so failures keep
     * adding up in countNotifyNub until setOnScaleStatus resets it.
     */
    BleNotifyCallback mBleNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {

            if (mManualStop) return;
            currentStatus = 2;
            BleLog.d(TAG, "onNotifySuccess mUser " + mUser.toString());

            // The user packet is written with isUserInfo true, so a failure to write it is
            // reported to iScaleStatus.
            byte[] mainInfo = packageInfoDownData(mUser);
            writeValueToMini1Scale(mainInfo, true);
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            if (mManualStop) return;
            currentStatus = 1;
            BleLog.e(TAG, exception.getDescription());
            // Gives up with measuredErro once the count passes 5, e.g. on the sixth failure; below
            // that it re-subscribes only while the device is connected and the count is under
            // MAX_NOTIFY_COUNT, and otherwise reports measuringFailure.
            countNotifyNub++;
            if (countNotifyNub > 5) {
                if (null != iScaleStatus) {
                    iScaleStatus.measuredErro("notify不支持，建议扣电池重启");
                }
                return;
            }
            if (null != mBleDevice && BleManager.getInstance().isConnected(mBleDevice) && countNotifyNub < MAX_NOTIFY_COUNT) {
                notifyMini();
            } else {
                if (null != iScaleStatus) {
                    iScaleStatus.measuringFailure("N1 onNotifyFailure=" + exception.getDescription());
                }
            }
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {

            if (mManualStop) return;
            parseMINI2Data(data);
        }
    };

    /**
     * Builds the 11-byte user packet sent after subscribing; byte 4 is 49 for male and 48 for any
     * other gender, and age and height are cast to byte, so only the low 8 bits are sent (a height
     * of 180 goes out as 0xB4).
     */
    private static byte[] packageInfoDownData(User userBean) {
        // header, gender, age, height, then the fixed trailer
        byte[] userInfoByte = new byte[11];
        int heightResult = userBean.getHeight();
        userInfoByte[0] = Integer.valueOf(188).byteValue();
        userInfoByte[2] = Integer.valueOf(129).byteValue();
        userInfoByte[3] = Integer.valueOf(3).byteValue();
        byte genderByte = Integer.valueOf(49).byteValue();
        if (userBean.getGender() != Gender.MALE) {
            genderByte = Integer.valueOf(48).byteValue();
        }
        userInfoByte[4] = genderByte;
        userInfoByte[5] = (byte) userBean.getAge();//age
        userInfoByte[6] = (byte) heightResult;//height
        userInfoByte[7] = Integer.valueOf(212).byteValue();
        userInfoByte[8] = Integer.valueOf(198).byteValue();
        userInfoByte[9] = Integer.valueOf(200).byteValue();
        userInfoByte[10] = Integer.valueOf(212).byteValue();
        Log.d("pb", ScalesUtils.bytesToHexString(userInfoByte));
        return userInfoByte;
    }

    /**
     * Handles one notified packet; null packets or packets shorter than 8 bytes are ignored
     * without an ack. Bytes 1 and 2 identify the command and byte 3 carries the flags.
     */
    public void parseMINI2Data(byte[] parseData) {
        if (parseData != null && parseData.length >= 8) {
            BleLog.d(TAG, "接收MINI2数据 srcData \n" + ScalesUtils.bytesToHexString(parseData) + " 长度" + parseData.length);
            byte mCMDBackIndex = parseData[1];
            byte mCMDParam = parseData[2];
            byte mStateFlags = parseData[3];//判断state

            // bit 1: more packets follow
            byte mCheckState = (byte) ((mStateFlags & 2) >> 1);

            // bit 0: measurement error
            byte state = (byte) (mStateFlags & 1);

            // The error flag is checked first and ends handling before any ack or buffering, e.g.
            // flags 0x03 report measuredErro even though bit 1 is also set.
            if (state == 1) {
                if (iScaleStatus != null) {
                    iScaleStatus.measuredErro("小白 接收秤面信号ERRF 测量失败");
                }
                BleLog.d(TAG, "1测试失败");
                return;
            }
            String s;
            if (mCheckState == 1) {
                s = ScalesUtils.bytesToHexString(parseData);
                // Drops the first and last 4 bytes (8 hex characters each), so a 12-byte packet
                // adds only bytes 4 to 7 to the buffer.
                s = s.substring(8, s.length() - 8);
                stringBuilder.append(s);
                // Every packet that passes the error check is acknowledged, whether or not more
                // packets follow.
                writeAck();
                return;
            } else if (mCheckState == 0) {
                writeAck();//告诉称

                // A final packet with command index 1 and parameter 29 is treated as a whole frame
                // and goes to showDataToUi unchanged; any other final packet closes a multi-packet
                // run.
                if (!(mCMDBackIndex == 1 && mCMDParam == 29)) {
                    byte[] head = new byte[]{Integer.valueOf(188).byteValue(), Integer.valueOf(1).byteValue(),
                            Integer.valueOf(29).byteValue(), Integer.valueOf(4).byteValue()};
                    byte[] tail = new byte[]{Integer.valueOf(212).byteValue(), Integer.valueOf(198).byteValue(),
                            Integer.valueOf(200).byteValue(), Integer.valueOf(212).byteValue()};
                    s = ScalesUtils.bytesToHexString(parseData);
                    s = s.substring(8, s.length() - 8);
                    stringBuilder.append(s);
                    stringBuilder.append(ScalesUtils.bytesToHexString(tail));
                    // The rebuilt frame is the fixed four-byte head, then all buffered payloads in
                    // arrival order, then the four-byte tail, round-tripped through hex text;
                    // clearing the buffer afterwards lets the next run start empty.
                    byte[] b = ScalesUtils.hexStringToBytes(ScalesUtils.bytesToHexString(head) + stringBuilder.toString());
                    stringBuilder.setLength(0);
                    showDataToUi(b);
                } else {
                    showDataToUi(parseData);
                }
            }
        }
    }

    /**
     * The ack is parseResultCodeData(143) written with isUserInfo false, so a failure to write it
     * is only logged.
     */
    private void writeAck() {
        byte[] bytes = parseResultCodeData(143);
        writeValueToMini1Scale(bytes, false);
    }

    /**
     * Passes the frame and the user's age, height and gender to the native evaluator; a positive
     * fat percentage clears the characteristic callbacks and disconnects all devices before
     * measuringSuccess, and any other result reports measuredErro.
     */
    public void showDataToUi(byte[] codes) {
        BleLog.d(TAG, "小包最终数据：" + ScalesUtils.bytesToHexString(codes));
        EvaluationResultBean resultEntity = getN1ResultData(mUser.getAge(), mUser.getHeight(), mUser.getGender(), codes);
        if (resultEntity != null) {
            if (resultEntity.getFatPercentage() > 0) {
                BleManager.getInstance().clearCharacterCallback(mBleDevice);
                BleManager.getInstance().disconnectAllDevice();
                if (iScaleStatus != null) {
                    iScaleStatus.measuringSuccess(2, resultEntity);
                }
            } else {
                if (iScaleStatus != null) {
                    iScaleStatus.measuredErro("data == null|| data.getFatPercentage() <=0");
                }
            }
        } else {
            if (iScaleStatus != null) {
                iScaleStatus.measuredErro("data == null");
            }
        }
    }

    /**
     * Writes to characteristic bca2 of service bca0 and sets currentStatus from the outcome;
     * isUserInfo decides whether a write failure reaches iScaleStatus as measuringFailure.
     */
    private void writeValueToMini1Scale(final byte[] cmd, final boolean isUserInfo) {
        BleManager.getInstance().write(
                mBleDevice,
                "0000bca0-0000-1000-8000-00805f9b34fb",
                "0000bca2-0000-1000-8000-00805f9b34fb",
                cmd,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (mManualStop) return;
                        BleLog.d(TAG, "onWriteSuccess");
                        currentStatus = 5;
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (mManualStop) return;
                        currentStatus = 4;
                        BleLog.d(TAG, "onWriteFailure  " + exception.getDescription());
                        if (iScaleStatus != null && isUserInfo) {
                            iScaleStatus.measuringFailure("onWriteFailure  " + exception.getDescription());
                        }
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds an 8-byte command frame with cmd in byte 2, a zero flags byte, and the same four
     * trailing bytes used by the user packet and by reassembly.
     */
    private static byte[] parseResultCodeData(int cmd) {
        byte[] newData = new byte[8];
        newData[0] = Integer.valueOf(188).byteValue();
        newData[1] = Integer.valueOf(1).byteValue();
        newData[2] = Integer.valueOf(cmd).byteValue();
        newData[3] = Integer.valueOf(0).byteValue();
        newData[4] = Integer.valueOf(212).byteValue();
        newData[5] = Integer.valueOf(198).byteValue();
        newData[6] = Integer.valueOf(200).byteValue();
        newData[7] = Integer.valueOf(212).byteValue();
        return newData;
    }
}
