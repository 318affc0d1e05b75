/*
 * Bridges a uni-app JavaScript page to a Bluetooth body-fat scale, and turns scale readings into
 * body-composition results. initSDK sets up the SDKs. start stores the user's sex, height and age,
 * then runs the Bluetooth and permission checks; once they pass, scanBle searches for devices,
 * lists each one it finds and connects to the first. Connection states, measurements and
 * calculations go back to JavaScript as global events ("ScanLeFuListener", "ConnectLeFuListener",
 * "CalculateListener"), while device commands report through the JSCallback passed in. The fields
 * lists, isConnect, mUser, searchManager and controller are shared across calls, and initSDK then
 * start must run before the other methods.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.com.drasalor.scalelib.BleManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lefu.ppbase.PPBodyBaseModel;
import com.lefu.ppbase.PPDeviceModel;
import com.lefu.ppbase.PPScaleDefine;
import com.lefu.ppbase.util.Logger;
import com.lefu.ppbase.vo.PPBodyFatInScaleVo;
import com.lefu.ppbase.vo.PPScaleState;
import com.lefu.ppbase.vo.PPUnitType;
import com.lefu.ppbase.vo.PPUserModel;
import com.lefu.ppcalculate.PPBodyFatModel;
import com.lefu.ppcalculate.PPCalculateKit;
import com.lefu.ppcalculate.vo.PPBodyDetailModel;
import com.peng.ppscale.PPBluetoothKit;
import com.peng.ppscale.business.ble.PPScaleHelper;
import com.peng.ppscale.business.ble.listener.PPBleSendResultCallBack;
import com.peng.ppscale.business.ble.listener.PPBleStateInterface;
import com.peng.ppscale.business.ble.listener.PPDataChangeListener;
import com.peng.ppscale.business.ble.listener.PPDeviceInfoInterface;
import com.peng.ppscale.business.ble.listener.PPDeviceSetInfoInterface;
import com.peng.ppscale.business.ble.listener.PPSearchDeviceInfoInterface;
import com.peng.ppscale.business.state.PPBleSwitchState;
import com.peng.ppscale.business.state.PPBleWorkState;
import com.peng.ppscale.device.PeripheralApple.PPBlutoothPeripheralAppleController;
import com.peng.ppscale.search.PPSearchManager;
import com.peng.ppscale.vo.PPScaleSendState;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uni.dcloud.io.uniplugin_module.R;

/**
 * Methods marked uiThread = true are asked to run on the UI thread. The listener fields and SDK
 * callbacks read and write the same fields without locking.
 */
public class LeFuModule extends UniModule {
    /**
     * Request code passed to startActivityForResult for the location-settings screen and matched
     * in onActivityResult.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    /**
     * Permission request code 2 marks the pre-Android-12 location request in
     * onRequestPermissionsResult; code 3 marks the Android 12+ Bluetooth request.
     */
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    private static final int REQUEST_CODE_PERMISSION_BLUETOOTH_FOR12 = 3;
    private boolean isScaned = false;
    /**
     * Cleared by scanBle and set by the first device found, so only one device is auto-connected
     * per scan.
     */
    private boolean isConnect = false;
    /**
     * Created lazily on the first scanBle and reused afterwards; cancelScan stops it only after it
     * exists.
     */
    private PPSearchManager searchManager;
    /**
     * Devices in the order the search reported them, which is the order JavaScript sees in
     * "ScanLeFuListener" events, so connect(index) uses the same positions. Each report is
     * appended with no duplicate check, and the list is emptied at the start of each scan.
     */
    private final ArrayList<DeviceVo> lists = new ArrayList();
    //用户信息
    private PPUserModel mUser;

    /**
     * Bound to the looper of the thread that builds the module; only the delayed branch of
     * onBleDestroy posts to it.
     */
    private final Handler myHandler = new Handler();
    private int filterSign = -80;
    private final static String tag = "LeFu_RESULT";

    /**
     * The three Bluetooth-related SDKs are set up in a fixed order. The callback always reports
     * status 1, because no step here returns a failure to check.
     */
    @UniJSMethod(uiThread = true)
    public void initSDK(String appId, String secretKey, JSCallback callback) {
        JSONObject data = new JSONObject();
        PPBluetoothKit.INSTANCE.setDebug(true);
        PPBluetoothKit.INSTANCE.initSdk(mUniSDKInstance.getContext(), appId, secretKey, "lefu.config");
        PPCalculateKit.INSTANCE.initSdk(mUniSDKInstance.getContext());

        // Casts the instance context to Activity, so the module only works when that context is an
        // Activity; any other context throws ClassCastException.
        BleManager.getInstance().init(((Activity) mUniSDKInstance.getContext()).getApplication());

        if (callback != null) {
            data.put("status", 1);
            data.put("message", "初始化成功");
            callback.invoke(data);
        }
    }

    /**
     * The callback's status 0 only means the checks have begun. Scanning may still wait on a
     * permission dialog or the GPS settings screen, or may never start if Bluetooth is off.
     */
    @UniJSMethod(uiThread = true)
    public void start(int height, int age, int sex, JSCallback callback) {

        // Fixed user and member IDs are used, so every session builds the same user identity with
        // only sex, height and age varying.
        mUser = new PPUserModel.Builder()  // Builder设计模式，让对象的创建更加简单直观。
                .setSex(sex)
                .setHeight(height)
                .setAge(age)
                .setUserID("0000")
                .setMemberId("00001").build();
        Log.i(tag, JSON.toJSONString(mUser));

        // initBle can return early with just a toast, when BLE is unsupported or Bluetooth is off;
        // the callback below still fires either way.
        initBle();

        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("status", 0);
            data.put("message", "开始初始化蓝牙");
            callback.invoke(data);
        }
    }

    /**
     * The callback fires as soon as the connect request is made, not when the link is up; the
     * actual link state arrives as "ScanLeFuListener" status 2 (connecting) or 3 (connected).
     */
    @UniJSMethod(uiThread = true)
    public void connect(int index, JSCallback callback) {
        JSONObject data = new JSONObject();
        connectListedDevice(index);
        if (callback != null) {
            data.put("status", 0);
            data.put("message", "链接设备");
            callback.invoke(data);
        }
    }

    /**
     * Stops the search and drops the controller's link, but leaves lists untouched, so the old
     * indexes stay valid for connect until the next scan.
     */
    @UniJSMethod(uiThread = true)
    public void disconnect(JSCallback callback) {
        JSONObject data = new JSONObject();
        onBleDestroy(false);
        if (callback != null) {
            data.put("status", 0);
            data.put("message", "断开连接");
            callback.invoke(data);
        }
    }

    /**
     * The callback fires right after the new checks start, before any device has been found.
     */
    @UniJSMethod(uiThread = true)
    public void reconnect(JSCallback callback) {
        JSONObject data = new JSONObject();
        // Stops the current search and drops the device link, then repeats the Bluetooth and
        // permission checks, which start a new scan when they pass.
        onBleDestroy(false);
        initBle();
        if (callback != null) {
            data.put("status", 0);
            data.put("message", "断开连接，重新搜索");
            callback.invoke(data);
        }
    }

    /**
     * Goes straight to operateBle with the device JavaScript passes in, skipping the search list;
     * the model must carry the MAC that operateBle reads.
     */
    @UniJSMethod(uiThread = true)
    public void broadcast(PPDeviceModel device, JSCallback callback) {
        JSONObject data = new JSONObject();
        operateBle(device);
        if (callback != null) {
            data.put("status", 0);
            data.put("message", "广播数据");
            callback.invoke(data);
        }
    }

    /**
     * One controller serves every device command and both connection paths, so commands reach
     * whichever device it is currently linked to.
     */
    private final PPBlutoothPeripheralAppleController controller = new PPBlutoothPeripheralAppleController();


    /**
     * Only the info-complete callback invokes jsCallback, with status 1 and the model. The send
     * result is only logged, so JavaScript hears back only if the device info arrives.
     */
    @UniJSMethod(uiThread = true)
    public void readDeviceInfo(PPDeviceModel deviceModel, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        controller.readDeviceInfo(new PPDeviceInfoInterface() {
            @Override
            public void readDeviceInfoComplete(PPDeviceModel deviceModel) {
                if (jsCallback != null) {
                    data.put("status", 1);
                    data.put("ppDeviceModel", deviceModel);
                    jsCallback.invoke(data);
                    Log.d(tag, "设备信息" + deviceModel.toString());
                }
            }
        }, new PPBleSendResultCallBack() {
            @Override
            public void onResult(PPScaleSendState sendState) {
                Log.d(tag, "获取状态" + sendState);
            }
        });
    }

    /**
     * Reports through two channels: the send result goes to jsCallback, and the device's reset
     * outcome is fired as a global event under the name "getDeviceTime", with status 1 or -1.
     */
    @UniJSMethod(uiThread = true)
    public void resetDevice(PPDeviceModel deviceModel, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        // Shared by both reset-outcome callbacks; each one overwrites status and message before
        // firing.
        Map<String, Object> resultMap = new HashMap<>();
        controller.sendResetDevice(new PPDeviceSetInfoInterface() {
            @Override
            public void monitorResetStateSuccess() {
                Log.d(tag, "monitorResetStateSuccess");
                resultMap.put("status", 1);
                resultMap.put("message", "monitorResetStateSuccess");
                mUniSDKInstance.fireGlobalEventCallback("getDeviceTime", resultMap);
            }

            @Override
            public void monitorResetStateFail() {
                Log.d(tag, "monitorResetStateFail");
                resultMap.put("status", -1);
                resultMap.put("message", "monitorResetStateFail");
                mUniSDKInstance.fireGlobalEventCallback("getDeviceTime", resultMap);
            }

            // The language and light callbacks are part of the interface but carry nothing for a
            // reset, so they stay empty.
            @Override
            public void monitorLanguageList(List<Integer> language) {

            }

            @Override
            public void monitorLanguageValueChange(int language) {

            }

            @Override
            public void monitorLanguageReviseSuccess() {

            }

            @Override
            public void monitorLanguageReviseFail() {

            }

            @Override
            public void monitorLightValueChange(int light) {

            }

            @Override
            public void monitorLightReviseSuccess() {

            }

            @Override
            public void monitorLightReviseFail() {

            }

        }, new PPBleSendResultCallBack() {
            @Override
            public void onResult(PPScaleSendState sendState) {
                Log.d(tag, "恢复成出厂" + sendState);
                if (jsCallback != null) {
                    // Here status holds the PPScaleSendState value itself, not one of the numeric
                    // codes used elsewhere; the message is set even when there is no callback to
                    // receive it.
                    data.put("status", sendState);
                }
                if (sendState == PPScaleSendState.PP_SEND_SUCCESS) {
                    data.put("message", "恢复成出厂 send success");
                } else {
                    data.put("message", "恢复成出厂 send fail");
                }
                if (jsCallback != null) {
                    jsCallback.invoke(data);
                }
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void deleteHistory(PPDeviceModel deviceModel, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        // Support is decided from deviceFuncType before anything is sent, so deviceModel must be
        // non-null and carry that field.
        boolean supportHistoryData = PPScaleHelper.INSTANCE.isSupportHistoryData(deviceModel.deviceFuncType);
        if (supportHistoryData) {
            controller.deleteHistoryData(new PPBleSendResultCallBack() {
                @Override
                public void onResult(PPScaleSendState sendState) {
                    Log.d(tag, "设置状态" + sendState);
                    if (jsCallback != null) {
                        data.put("status", sendState);
                    }
                    if (sendState == PPScaleSendState.PP_SEND_SUCCESS) {
                        data.put("message", "deleteHistory send success");
                    } else {
                        data.put("message", "deleteHistory send fail");
                    }
                    if (jsCallback != null) {
                        jsCallback.invoke(data);
                    }
                }
            });
        } else {
            // Unsupported devices get status -1 at once, without contacting the scale.
            data.put("status", -1);
            data.put("message", "device does not support");
            if (jsCallback != null) {
                jsCallback.invoke(data);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void syncUnit(int unit, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        // Codes 0–11 map to units. Any other code keeps the Unit_KG default. The sync also
        // sends mUser, so start must have run first.
        PPUnitType type = PPUnitType.Unit_KG;
        switch (unit) {
            case 0:
                type = PPUnitType.Unit_KG;
                break;
            case 1:
                type = PPUnitType.Unit_LB;
                break;
            case 2:
                type = PPUnitType.PPUnitST_LB;
                break;
            case 3:
                type = PPUnitType.PPUnitJin;
                break;
            case 4:
                type = PPUnitType.PPUnitG;
                break;
            case 5:
                type = PPUnitType.PPUnitLBOZ;
                break;
            case 6:
                type = PPUnitType.PPUnitOZ;
                break;
            case 7:
                type = PPUnitType.PPUnitMLWater;
                break;
            case 8:
                type = PPUnitType.PPUnitMLMilk;
                break;
            case 10:
                type = PPUnitType.PPUnitFL_OZ_MILK;
                break;
            case 11:
                type = PPUnitType.PPUnitST;
                break;
            case 9:
                type = PPUnitType.PPUnitFL_OZ_WATER;
                break;
        }
        // The user model goes along with the unit, and the outcome reaches JavaScript only as the
        // send state.
        controller.syncUnit(type, mUser, new PPBleSendResultCallBack() {
            @Override
            public void onResult(PPScaleSendState sendState) {
                Log.d(tag, "设置状态" + sendState);
                if (jsCallback != null) {
                    data.put("status", sendState);
                }
                if (sendState == PPScaleSendState.PP_SEND_SUCCESS) {
                    data.put("message", "syncUnit send success");
                } else {
                    data.put("message", "syncUnit send fail");
                }
                if (jsCallback != null) {
                    jsCallback.invoke(data);
                }
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void syncTime(PPDeviceModel deviceModel, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        controller.syncTime(new PPBleSendResultCallBack() {
            @Override
            public void onResult(PPScaleSendState sendState) {
                Log.d(tag, "获取状态" + sendState);
                if (jsCallback != null) {
                    data.put("status", sendState);
                }
                if (sendState == PPScaleSendState.PP_SEND_SUCCESS) {
                    data.put("message", "syncTime send success");
                } else {
                    data.put("message", "syncTime send fail");
                }
                if (jsCallback != null) {
                    jsCallback.invoke(data);
                }
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void getDeviceTime(PPDeviceModel deviceModel, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        controller.getDeviceTime(new PPBleSendResultCallBack() {
            @Override
            public void onResult(PPScaleSendState sendState) {
                Log.d(tag, "获取状态" + sendState);
                if (jsCallback != null) {
                    data.put("status", sendState);
                }
                if (sendState == PPScaleSendState.PP_SEND_SUCCESS) {
                    data.put("message", "getDeviceTime send success");
                } else {
                    data.put("message", "getDeviceTime send fail");
                }
                if (jsCallback != null) {
                    jsCallback.invoke(data);
                }
            }
        }, new PPDeviceInfoInterface() {
            @Override
            public void getDeviceTime(String date) {
                Log.d(tag, "获取完成" + date);
                // Fires status 1 with the time string exactly as the device returned it.
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("status", 1);
                resultMap.put("time", date);
                resultMap.put("message", "获取完成");
                mUniSDKInstance.fireGlobalEventCallback("getDeviceTime", resultMap);
            }

        });
    }


    /**
     * Takes no callback; the result arrives only as a "CalculateListener" event. It is also called
     * internally from monitorLockData, and start must have run first so that mUser is set.
     */
    @UniJSMethod(uiThread = true)
    public void calculate(float weight_kg, long impedance, String deviceName) {
        startCalculate(weight_kg, impedance, deviceName);
    }

    /**
     * 根据体重、阻抗和设备名计算体脂指标，结果通过 CalculateListener 事件返回
     *
     * @param weight_kg
     * @param impedance
     * @param deviceName
     */
    private void startCalculate(float weight_kg, long impedance, String deviceName) {

        //计算指标的所需信息
        PPUserModel userModel = new PPUserModel.Builder()
                .setSex(mUser.sex)
                .setHeight(mUser.userHeight)
                .setAge(mUser.age)
                .build();

        // The device is built with an empty MAC and only the name. The calculation type is fixed
        // to Alternate whatever scale sent the reading.
        PPDeviceModel deviceModel = new PPDeviceModel("", deviceName);
        deviceModel.deviceCalcuteType = PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeAlternate; //体脂计算方式
        PPBodyBaseModel baseModel = new PPBodyBaseModel();
        // Weight is stored in hundredths of a kilogram and the cast truncates: 70.5 kg gives 7050,
        // and 70.555 kg gives 7055.5, which truncates to 7055.
        baseModel.weight = (int) (weight_kg * 100);
        baseModel.impedance = impedance;
        baseModel.deviceModel = deviceModel;
        baseModel.userModel = userModel;
        baseModel.unit = PPUnitType.Unit_KG;

        // The fat model is computed from the base model, and the detail model is derived from the
        // fat model; both objects go into the event.
        PPBodyFatModel bodyFatModel = new PPBodyFatModel(baseModel);
        Log.d(tag, bodyFatModel.toString());
        PPBodyDetailModel detailModel = new PPBodyDetailModel(bodyFatModel);
        Log.d(tag, detailModel.toString());

        Map<String, Object> resultMap = new HashMap<>();
        // Status 0 marks a computed result; monitorOverWeight sends status -1 on the same event,
        // with no fat or detail keys.
        resultMap.put("status", 0);
        resultMap.put("fat", bodyFatModel);
        resultMap.put("detail", detailModel);
        resultMap.put("message", "计算完成");
        mUniSDKInstance.fireGlobalEventCallback("CalculateListener", resultMap);

    }

    /**
     * isDelayed=false stops the search and drops the device link at once. isDelayed=true defers
     * stopping the search by 2 * 1000 = 2000 ms and keeps the static flag true until then.
     */
    private void onBleDestroy(boolean isDelayed) {
        // Immediate teardown stops the search before dropping the controller link; this is the
        // path disconnect and reconnect use.
        if (!isDelayed) {
            //立刻断开连接
            Log.d(tag, "立刻断开蓝牙");
            cancelScan();
            controller.disConnect();
        } else {
            // Static, so the flag is shared by every instance of the module; it stays true for the
            // 2000 ms until the posted runnable clears it.
            LeFuModule.isMyScaleStatusComplete = true;
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //延时断开连接
                    Log.d(tag, "延时2s断开蓝牙");
                    cancelScan();
                    isMyScaleStatusComplete = false;
                }
            }, 2 * 1000);
        }
    }

    /**
     * Shared by scanBle, connectBle and operateBle. Work states map to "ScanLeFuListener"
     * statuses: canceled 0, timeout -1, searching 1, connecting 2, connected 3 (with
     * ppDeviceModel), disconnected -2. Any other state fires an empty map.
     */
    PPBleStateInterface ppBleStateInterface = new PPBleStateInterface() {
        @Override
        public void monitorBluetoothWorkState(PPBleWorkState bleWorkState, PPDeviceModel deviceModel) {
            Log.d(tag, "开始搜索");
            Map<String, Object> resultMap = new HashMap<>();
            if (bleWorkState == PPBleWorkState.PPBleStateSearchCanceled) {
                Logger.d(mUniSDKInstance.getContext().getString(R.string.stop_scanning));
                resultMap.put("info", mUniSDKInstance.getContext().getString(R.string.bluetooth_status) + mUniSDKInstance.getContext().getString(R.string.stop_scanning));
                resultMap.put("status", 0);
            } else if (bleWorkState == PPBleWorkState.PPBleWorkSearchTimeOut) {
                Logger.d(mUniSDKInstance.getContext().getString(R.string.scan_timeout));
                resultMap.put("info", mUniSDKInstance.getContext().getString(R.string.bluetooth_status) + mUniSDKInstance.getContext().getString(R.string.scan_timeout));
                resultMap.put("status", -1);
            } else if (bleWorkState == PPBleWorkState.PPBleWorkStateSearching) {
                Logger.d(mUniSDKInstance.getContext().getString(R.string.scanning));
                resultMap.put("info", mUniSDKInstance.getContext().getString(R.string.bluetooth_status) + mUniSDKInstance.getContext().getString(R.string.scanning));
                resultMap.put("status", 1);
            } else if (bleWorkState == PPBleWorkState.PPBleWorkStateConnected) {
                Logger.d(mUniSDKInstance.getContext().getString(R.string.device_connected));
                resultMap.put("info", mUniSDKInstance.getContext().getString(R.string.device_status) + mUniSDKInstance.getContext().getString(R.string.device_connected));
                resultMap.put("status", 3);
                resultMap.put("ppDeviceModel", deviceModel);
                // A connection made through connectBle leads into operateBle, the same step
                // broadcast takes, using the MAC of the model just connected.
                operateBle(deviceModel);

            } else if (bleWorkState == PPBleWorkState.PPBleWorkStateConnecting) {
                Logger.d(mUniSDKInstance.getContext().getString(R.string.device_connecting));
                resultMap.put("info", mUniSDKInstance.getContext().getString(R.string.device_status) + mUniSDKInstance.getContext().getString(R.string.device_connecting));
                resultMap.put("status", 2);
            } else if (bleWorkState == PPBleWorkState.PPBleWorkStateDisconnected) {
                Logger.d(mUniSDKInstance.getContext().getString(R.string.device_disconnected));
                resultMap.put("status", -2);
                resultMap.put("info", mUniSDKInstance.getContext().getString(R.string.device_status) + mUniSDKInstance.getContext().getString(R.string.device_disconnected));
            }
            // onSearchDevice also fires this event with status 0, the same as search-canceled;
            // JavaScript can tell them apart by the "device" key.
            mUniSDKInstance.fireGlobalEventCallback("ScanLeFuListener", resultMap);
        }

        @Override
        public void monitorBluetoothSwitchState(PPBleSwitchState bleSwitchState) {
            Log.d(tag, "开始搜索");
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("status", 1);
            if (bleSwitchState == PPBleSwitchState.PPBleSwitchStateOff) {
                Logger.e(mUniSDKInstance.getContext().getString(R.string.system_bluetooth_disconnect));
                Toast.makeText(mUniSDKInstance.getContext(), mUniSDKInstance.getContext().getString(R.string.system_bluetooth_disconnect), Toast.LENGTH_SHORT).show();
                resultMap.put("info", mUniSDKInstance.getContext().getString(R.string.bluetooth_status) + mUniSDKInstance.getContext().getString(R.string.system_bluetooth_disconnect));
            } else if (bleSwitchState == PPBleSwitchState.PPBleSwitchStateOn) {
                cancelScan();
                Logger.d(mUniSDKInstance.getContext().getString(R.string.system_blutooth_on));
                Toast.makeText(mUniSDKInstance.getContext(), mUniSDKInstance.getContext().getString(R.string.system_blutooth_on), Toast.LENGTH_SHORT).show();
                resultMap.put("info", mUniSDKInstance.getContext().getString(R.string.system_blutooth_on));
            }
            mUniSDKInstance.fireGlobalEventCallback("ScanLeFuListener", resultMap);
        }

    };

    /**
     * Registered on the controller by both connectBle and operateBle. In-progress readings are
     * only logged; only lock data, failures, shutdown and overweight reach JavaScript.
     */
    PPDataChangeListener ppDataChangeListener = new PPDataChangeListener() {
        @Override
        public void monitorProcessData(PPBodyBaseModel model, PPDeviceModel deviceModel) {
            Log.d(tag, "测量中---monitorProcessData:" + model.toString());
        }

        @Override
        public void monitorLockData(PPBodyBaseModel model, PPDeviceModel deviceModel) {
            Log.d(tag, "测量完成---monitorLockData:" + model.toString());
            // The Toast only tells the user. Results reach JS only through ConnectLeFuListener.
            Toast.makeText(mUniSDKInstance.getContext(), "测量完成", Toast.LENGTH_LONG).show();
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("status", 1);
            resultMap.put("info", "测量完成");
            resultMap.put("ppBodyBaseModel", model);
            // Fired before calculate, and startCalculate runs in the same call, so JavaScript
            // receives the measurement event before the matching "CalculateListener" event.
            mUniSDKInstance.fireGlobalEventCallback("ConnectLeFuListener", resultMap);
            // Weight in kilograms, the raw impedance and the reporting device's name feed the same
            // path as the JavaScript calculate method; mUser must already be set.
            calculate(model.getPpWeightKg(), model.impedance, deviceModel.getDeviceName());
        }


        @Override
        public void monitorDataFail(PPBodyBaseModel model, PPDeviceModel deviceModel) {
            Log.d(tag, "连接中断---isActiveDisConnected:");
            Toast.makeText(mUniSDKInstance.getContext(), "连接中断", Toast.LENGTH_LONG).show();
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("status", -2);
            resultMap.put("info", "连接中断");
            mUniSDKInstance.fireGlobalEventCallback("ConnectLeFuListener", resultMap);
            // scanBle empties lists and clears isConnect, so the next device found is connected
            // automatically again.
            scanBle();
        }

        // Overweight skips the calculation and reports status -1 on the calculation event instead.
        @Override
        public void monitorOverWeight() {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("status", -1);
            resultMap.put("info", "超重");
            resultMap.put("message", "计算完成");
            mUniSDKInstance.fireGlobalEventCallback("CalculateListener", resultMap);
        }

        @Override
        public void onDeviceShutdown() {
            Log.d(tag, "设备关闭---isActiveDisConnected:");
            Toast.makeText(mUniSDKInstance.getContext(), "设备关闭", Toast.LENGTH_LONG).show();
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("status", -2);
            resultMap.put("info", "设备关闭");
            mUniSDKInstance.fireGlobalEventCallback("ConnectLeFuListener", resultMap);
            scanBle();
        }

        // State changes, impedance progress and in-scale results are received but not passed on.
        @Override
        public void monitorScaleState(PPScaleState state) {
        }

        @Override
        public void onImpedanceFatting() {
        }

        @Override
        public void monitorLockDataByCalculateInScale(PPBodyFatInScaleVo ppBodyFatInScaleVo) {
        }

    };

    /**
     * The supported-BLE check runs first. Android 12 (API 31, S) and later need the runtime
     * Bluetooth permissions; earlier versions use the fine-location permission plus GPS instead.
     */
    private void initBle() {
        BleManager bleManager = BleManager.getInstance();
        // 判断是否支持蓝牙
        if (!bleManager.isSupportBle()) {
            Toast.makeText(mUniSDKInstance.getContext(), "当前手机不支持该蓝牙4.0", Toast.LENGTH_SHORT).show();
            Log.d(tag, "当前手机不支持该蓝牙4");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkPermissionsFor12();
        } else {
            checkPermissions();
        }
    }

    /**
     * Negative indexes are ignored. An index at or past lists.size() makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    private void connectListedDevice(int index) {
        if (index >= 0)
            connectBle(lists.get(index));
    }

    /**
     * Every permission path and every rescan after a failure or shutdown ends here.
     */
    private void scanBle() {
        if (null != this.lists)
            this.lists.clear();
        isConnect = false;
        if (searchManager == null)
            searchManager = new PPSearchManager();
        // The search time is 5 * 60 * 1000 = 300000 ms, that is 5 minutes; search states come back
        // through ppBleStateInterface.
        searchManager.startSearchDeviceList(5 * 60 * 1000, new PPSearchDeviceInfoInterface() {

            @Override
            public void onSearchDevice(PPDeviceModel ppDeviceModel, String rssi) {
                if (ppDeviceModel != null) {
                    Log.d(tag, "开始搜索");
                    DeviceVo device = new DeviceVo();
                    device.setDeviceModel(ppDeviceModel);
                    lists.add(device);
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("status", 0);
                    resultMap.put("info", "开始搜索");
                    resultMap.put("device", ppDeviceModel);
                    resultMap.put("data", rssi);
                    mUniSDKInstance.fireGlobalEventCallback("ScanLeFuListener", resultMap);

                    // Only the first device of each scan connects automatically. Later devices are
                    // listed only, and JavaScript can pick one with connect(index).
                    if (!isConnect) {
                        isConnect = true;
                        connectListedDevice(0);
                    }
                }
            }
        }, ppBleStateInterface);
    }

    private void cancelScan() {
        // Set on every cancel, even before any search manager exists.
        isScaned = true;
        if (searchManager != null) {
            searchManager.stopSearch();
        }
    }

    /**
     * Registers the data listener and then starts the connection, reporting states through
     * ppBleStateInterface; a connected state there goes on to operateBle.
     */
    private void connectBle(DeviceVo device) {
        controller.registDataChangeListener(ppDataChangeListener);
        controller.startConnect(device.getDeviceModel(), ppBleStateInterface);
    }

    /**
     * Used both after a connection and by broadcast; deviceModel must carry a MAC.
     */
    private void operateBle(PPDeviceModel deviceModel) {
        controller.registDataChangeListener(ppDataChangeListener);
        controller.startSearch(deviceModel.getDeviceMac(), ppBleStateInterface);
    }

    /**
     * 动态获取权限，Android 6.0 新特性，一些保护权限，除了要在AndroidManifest中声明权限，还要使用如下代码动态获取
     */
    private void checkPermissions() {
        // 获取默认蓝牙适配器
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, it shows a toast and returns without asking for permission and
        // without retrying.
        if (!defaultAdapter.isEnabled()) {
            // 蓝牙未开启
            Log.d(tag, "请先打开蓝牙");
            Toast.makeText(mUniSDKInstance.getContext(), "请先打开蓝牙", Toast.LENGTH_LONG).show();
            return;
        }
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        List<String> mPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            // An already-granted permission goes straight on (GPS check, then scan). Missing ones
            // are collected into a single request under code 2, which resumes in
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                mPermissionList.add(permission);
            }
        }
        if (!mPermissionList.isEmpty()) {
            String[] deniedPermissions = mPermissionList.toArray(new String[mPermissionList.size()]);
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    /**
     * All three Bluetooth permissions are requested, but only BLUETOOTH_SCAN triggers a scan. If
     * all three are already granted, scanBle runs once; if SCAN is granted and CONNECT is not,
     * scanning still starts.
     */
    private void checkPermissionsFor12() {
        // 获取默认蓝牙适配器
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!defaultAdapter.isEnabled()) {
            // 蓝牙未开启
            Toast.makeText(mUniSDKInstance.getContext(), "请先打开蓝牙", Toast.LENGTH_LONG).show();
            return;
        }
        String[] permissions = {
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT
        };
        List<String> mPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
                onPermissionGrantedFor12(permission);
            } else {
                mPermissionList.add(permission);
            }
        }
        if (!mPermissionList.isEmpty()) {
            String[] deniedPermissions = mPermissionList.toArray(new String[mPermissionList.size()]);
            // Missing permissions are requested together under code 3; the scan then resumes from
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), deniedPermissions, REQUEST_CODE_PERMISSION_BLUETOOTH_FOR12);
        }
    }

    /**
     * Each permission the user has just granted is acted on as one already granted is above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both array lengths bound the loop. For example, code 3 with [BLUETOOTH_SCAN granted,
        // BLUETOOTH_CONNECT denied] skips the denied entry and scans once, through BLUETOOTH_SCAN.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
                onPermissionGranted(permissions[i]);
            } else if (requestCode == REQUEST_CODE_PERMISSION_BLUETOOTH_FOR12) {
                onPermissionGrantedFor12(permissions[i]);
            }
        }
    }

    private void onPermissionGranted(String permission) {
        // Location is the only permission acted on here. With GPS off, a non-cancelable dialog
        // either finishes the host Activity or opens location settings under code 1.
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            if (!checkGPSIsOpen()) {
                new AlertDialog.Builder(mUniSDKInstance.getContext())
                        .setTitle(R.string.notifyTitle)
                        .setMessage(R.string.gpsNotifyMsg)
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((Activity) mUniSDKInstance.getContext()).finish();
                                    }
                                })
                        .setPositiveButton(R.string.setting,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 转到手机设置界面，用户设置GPS
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                    }
                                }).setCancelable(false).show();
            } else {
                // GPS is already on, so scanning starts at once.
                scanBle();
            }
        }
    }

    private void onPermissionGrantedFor12(String permission) {
        // The advertise and connect grants are accepted but trigger nothing; only the scan
        // permission starts a search.
        if (Manifest.permission.BLUETOOTH_SCAN.equals(permission)) {
            scanBle();
        }
    }

    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) mUniSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS off. Only the GPS provider is checked, not
        // network location.
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not consulted; GPS state is read again, and the scan starts only if
        // GPS is now on.
        if (requestCode == REQUEST_CODE_OPEN_GPS) {
            if (checkGPSIsOpen()) {
                scanBle();
            }
        }
    }

    /**
     * Static field written only in onBleDestroy's delayed branch.
     */
    private static boolean isMyScaleStatusComplete = false;


}
