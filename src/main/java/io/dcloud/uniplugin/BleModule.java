/*
 * Connects the app to a Bluetooth LE body scale for uni-app JavaScript through the start,
 * disconnect and reconnect calls, and reports every stage back as global events. start builds a
 * User and calls initBle, which sets up BleManager and a device-name scan rule, then runs the
 * permission check for the Android version; a granted permission leads to scanBle. The first named
 * device found stops the scan and is connected, and operateBle then gives the device and user to a
 * ScaleFactory whose MyScaleStatus reports the result. Events go out as ScanBleListener,
 * ConnectBleListener and MeasuringListener, each with a numeric status. The steps share isScaned,
 * which decides whether a finished scan restarts, the static isMyScaleStatusComplete gate, and
 * myHandler, which holds any pending delayed teardown.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.com.drasalor.scalelib.BleManager;
import cn.com.drasalor.scalelib.bean.EvaluationResultBean;
import cn.com.drasalor.scalelib.bean.User;
import cn.com.drasalor.scalelib.callback.BleGattCallback;
import cn.com.drasalor.scalelib.callback.BleScanCallback;
import cn.com.drasalor.scalelib.data.BleDevice;
import cn.com.drasalor.scalelib.exception.BleException;
import cn.com.drasalor.scalelib.scale.IScaleStatus;
import cn.com.drasalor.scalelib.scale.IScaleStatusChangeListener;
import cn.com.drasalor.scalelib.scale.ScaleFactory;
import cn.com.drasalor.scalelib.scale.ScalesUtils;
import cn.com.drasalor.scalelib.scan.BleScanRuleConfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uni.dcloud.io.uniplugin_module.R;

public class BleModule extends UniModule {


    /**
     * Turns the scale's outcome into a MeasuringListener event: status 1 with the result bean and
     * device type, 0 with a failure message, or -1 with an error string. Each then schedules the
     * delayed teardown through onBleDestroy(true). Events go through the strong field, while
     * teardown goes through the WeakReference and is skipped once that reference is cleared.
     */
    static class MyScaleStatus implements IScaleStatus {
        BleModule bleModule;
        WeakReference<BleModule> mWeakReference;

        public MyScaleStatus(BleModule bleModule) {
            this.bleModule = bleModule;
            mWeakReference = new WeakReference<BleModule>(bleModule);

        }

        @Override
        public void measuringSuccess(int deviceType, EvaluationResultBean evaluationResultBean) {
            if (!isMyScaleStatusComplete) {
                Log.i(tag, "measuringSuccess---deviceType---" + deviceType+"---"+evaluationResultBean.toString());

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("status", 1);
                params.put("info", evaluationResultBean);
                params.put("deviceType", deviceType);
                bleModule.mUniSDKInstance.fireGlobalEventCallback("MeasuringListener", params);
                BleModule module = mWeakReference.get();
                if (null == module) {
                    return;
                }
                if(!((Activity) module.mUniSDKInstance.getContext()).isFinishing()) {
                    if (null != module.mScaleFactory) {
                        module.mScaleFactory.onStop();
                    }
                    module.onBleDestroy(true);

                }
            }
        }

        @Override
        public void measuringFailure(String msg) {
            if (!isMyScaleStatusComplete){
                Log.i(tag, "measuringFailure---" + msg);

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("status", 0);
                params.put("info", msg);
                bleModule.mUniSDKInstance.fireGlobalEventCallback("MeasuringListener", params);


                BleModule module = mWeakReference.get();
                if (null == module) {
                    return;
                }
                module.onBleDestroy(true);
            }
        }

        @Override
        public void measuredErro(String error) {
            if(!isMyScaleStatusComplete){
                Log.i(tag, "measuredError---" + error);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("status", -1);
                params.put("info", error);
                bleModule.mUniSDKInstance.fireGlobalEventCallback("MeasuringListener", params);
                BleModule module = mWeakReference.get();
                if (null == module) {
                    return;
                }
                Log.e(tag, "3010" + error);
                module.onBleDestroy(true);
            }
        }

    }

    /**
     * Set by start and read in operateBle. Scanning only begins from initBle, so a device cannot
     * reach operateBle before a User exists.
     */
    private User mUser;
    /**
     * A new instance is made on each successful connection. Teardown calls onDestroy on whichever
     * instance is current.
     */
    private ScaleFactory mScaleFactory;
    /**
     * Bound to the looper of the constructing thread. It only ever carries the delayed teardown,
     * so removeCallbacksAndMessages(null) cancels exactly that.
     */
    private Handler myHandler;
    /**
     * True means the current scan was ended on purpose, so onScanFinished must not start another
     * one.
     */
    private boolean isScaned = false;
    /**
     * Shared by every BleModule instance. It is true from the moment a result schedules the
     * delayed teardown until that teardown, or an immediate one, has run. While it is true,
     * MyScaleStatus drops all further results, so one measurement is reported once.
     */
    private static boolean isMyScaleStatusComplete = false;
    private final static String tag = "BLE_RESULT";

    /**
     * Only REQUEST_CODE_OPEN_GPS is handled in onActivityResult. The other two codes tag
     * permission requests, whose answers onRequestPermissionsResult handles.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    private static final int REQUEST_CODE_PERMISSION_BLUETOOTH_FOR12 = 3;


    /**
     * The no-argument Handler needs a Looper on the constructing thread, or construction throws.
     */
    public BleModule() {
        myHandler = new Handler();
    }


    /**
     * User receives gender, height and age in that order, which differs from the parameter order.
     * The callback only confirms that setup has begun with status 0; scan, connect and measure
     * results arrive later as global events.
     */
    @UniJSMethod(uiThread = true)
    public void start(int age, int height, int gender, JSCallback callback) {
        mUser = new User(gender, height, age);//---------------------这里为用户信息
        Log.i("BLE_RESULT", JSON.toJSONString(mUser));
        // A teardown still pending from the last result runs now, so it cannot undo this session.
        if (isMyScaleStatusComplete) {
            onBleDestroy(false);
        }
        initBle();

        if (null != callback) {
            JSONObject res = new JSONObject();
            res.put("status", 0);
            res.put("message", "开始初始化蓝牙");
            callback.invoke(res);
        }
    }

    /**
     * Always tears down at once, which also cancels a pending delayed teardown and reopens the
     * result gate.
     */
    @UniJSMethod(uiThread = true)
    public void disconnect(JSCallback callback) {
        JSONObject res = new JSONObject();
        onBleDestroy(false);
        if (null != callback) {
            res.put("status", 0);
            res.put("message", "断开连接");
            callback.invoke(res);
        }
    }

    /**
     * initBle repeats BleManager init and the permission checks, so a new scan starts only if
     * Bluetooth is on and the needed permission is already granted or granted now.
     */
    @UniJSMethod(uiThread = true)
    public void reconnect(JSCallback callback) {
        JSONObject res = new JSONObject();
        onBleDestroy(false);
        initBle();
        if (null != callback) {
            res.put("status", 0);
            res.put("message", "断开连接，重新搜索");
            callback.invoke(res);
        }
    }
    /**
     * isDelayed false tears down at once, in place of any delayed teardown still pending.
     * isDelayed true runs the same steps after 2 * 1000 = 2000 ms, on the looper of the thread
     * that constructed the module.
     */
    private void onBleDestroy(boolean isDelayed) {
        if (!isDelayed) {
            Log.d(tag, "立刻断开蓝牙");
            // Dropping the pending Runnable keeps a teardown scheduled by the last result from
            // firing later against a new session.
            myHandler.removeCallbacksAndMessages(null);
            // Clearing the gate here lets the next session's results through right away instead of
            // after the 2000 ms wait.
            isMyScaleStatusComplete = false;
            // cancelScan sets isScaned before the manager is destroyed, so the scan's finish
            // callback does not restart scanning.
            cancelScan();
            BleManager.getInstance().disconnectAllDevice();
            BleManager.getInstance().destroy();
            if (null != mScaleFactory) {
                mScaleFactory.onDestroy();
            }
        } else {
            // The gate is set before posting, so any result arriving during the 2000 ms window is
            // dropped rather than reported twice.
            isMyScaleStatusComplete = true;
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(tag, "延时2s断开蓝牙");
                    cancelScan();
                    BleManager.getInstance().disconnectAllDevice();
                    BleManager.getInstance().destroy();
                    if (null != mScaleFactory) {
                        mScaleFactory.onDestroy();
                    }
                    // The gate is cleared only after the teardown steps, so results stay blocked
                    // until the connection is gone.
                    isMyScaleStatusComplete = false;
                }
            }, 2 * 1000);
        }
    }

    /**
     * 初始化蓝牙
     */
    private void initBle() {
        // init takes the Application, reached by casting the module's context to Activity, so the
        // module must live in an Activity context.
        BleManager.getInstance().init(((Activity) mUniSDKInstance.getContext()).getApplication());
        // Operations time out after 20 * 1000 = 20000 ms, and up to 4 devices may be connected at
        // the same time.
        BleManager.getInstance()
                .enableLog(true)
                .setMaxConnectCount(4)
                .setOperateTimeout(20 * 1000);
        // Only the listed advertised names pass the scan rule, and connections are made with
        // autoConnect false.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(false, "VScale", "BodyMini1", "VScale_M2", "VScaleM1", "VScaleM1_pro_new", "VScale_FE")   // 只扫描指定广播名的设备，可选
                .setAutoConnect(false)      // 连接时的autoConnect参数
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        // On a phone without BLE support only a toast and a log appear, and no event goes to
        // JavaScript, so the caller sees just start's status 0.
        if (!BleManager.getInstance().isSupportBle()) {
            Toast.makeText(mUniSDKInstance.getContext(), "当前手机不支持该蓝牙4.0", Toast.LENGTH_SHORT).show();
            Log.d(tag, "当前手机不支持该蓝牙4");
        } else {
            // API level 31 and above needs the Bluetooth runtime permissions; older versions scan
            // under fine location instead.
            if(Build.VERSION.SDK_INT >= 31){
                checkPermissionsFor12();
            } else {
                checkPermissions();
            }
        }

    }

    /**
     * 开始搜索
     */
    private void scanBle() {
        // Reset so that this scan ending on its own leads to a restart.
        isScaned = false;
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.d(tag, "开始搜索");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("status", 0);
                params.put("info", "开始搜索");
                mUniSDKInstance.fireGlobalEventCallback("ScanBleListener", params);
            }

            @Override
            public void onScanning(BleDevice result) {

                // The first result with a non-empty name wins, and only while the activity is not
                // finishing. Unnamed results are ignored and the scan goes on.
                if (!((Activity) mUniSDKInstance.getContext()).isFinishing() && !TextUtils.isEmpty(result.getName())) {
                    cancelScan();
                    Log.d(tag, result.getName() + "---搜索成功，关闭搜索，去连接");
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("status", 1);
                    params.put("info", "搜索到—— " + result.getName() + " 关闭搜索，去连接");
                    params.put("data", result);
                    mUniSDKInstance.fireGlobalEventCallback("ScanBleListener", params);
                    connectBle(result);
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.d(tag, "搜索结束" + scanResultList.toString());
                // A scan that ran out without finding a device restarts at once and reports status
                // -1. This repeats until a device is found or cancelScan sets isScaned.
                if (!isScaned) {
                    scanBle();
                    Log.d(tag, "扫描结束" + scanResultList.toString());
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("status", -1);
                    params.put("info", "搜索失败");
                    mUniSDKInstance.fireGlobalEventCallback("ScanBleListener", params);
                }

            }
        });
    }


    /**
     * 取消搜索
     */
    private void cancelScan() {
        // isScaned is set first, so the onScanFinished that follows this cancel does not start a
        // new scan. scanBle sets it back to false.
        isScaned = true;
        BleManager.getInstance().cancelScan();
    }

    /**
     * 连接蓝牙
     *
     * @param result
     */

    private void connectBle(BleDevice result) {
        BleManager.getInstance().connect(result, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.d(tag, "开始连接");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("status", 0);
                params.put("info", "开始连接");
                mUniSDKInstance.fireGlobalEventCallback("ConnectBleListener", params);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.d(tag, "连接失败   " + exception.toString());
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("status", -1);
                params.put("info", "连接失败，重新搜索连接");

                mUniSDKInstance.fireGlobalEventCallback("ConnectBleListener", params);
                // Reset before rescanning so the new scan's timeout restarts it again.
                isScaned = false;
                scanBle();
            }

            @Override
            public void onConnectSuccess(BleDevice result, BluetoothGatt bluetoothGatt, int status) {
                // Bytes 8 and 7 of the raw scan record are only logged, as device type and chip
                // type; reading them needs a record of at least 9 bytes.
                final byte[] bleScanRecord = result.getScanRecord();
                byte bleDeviceType = bleScanRecord[8];
                byte bleChipType = bleScanRecord[7];
                Log.d(tag, "连接成功,bleScanRecord = " + ScalesUtils.bytesToHexString(bleScanRecord));
                Log.d(tag, "连接成功,设备类型 = " + bleDeviceType);
                Log.d(tag, "连接成功,芯片类型 = " + bleChipType);
                Log.d(tag, "连接成功,bleDeviceName = " + result.getName());

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("status", 1);
                // The info string joins the name and the upper-cased MAC with "----".
                params.put("info", result.getName() + "----" + result.getMac().toUpperCase());
                params.put("data", result);
                mUniSDKInstance.fireGlobalEventCallback("ConnectBleListener", params);
                // Marks the scan as deliberately ended, so a scan finish that arrives after
                // connecting does not start a new search.
                cancelScan();
                operateBle(result);

            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt bluetoothGatt, int status) {
                Log.d(tag, "连接中断---isActiveDisConnected:" + isActiveDisConnected);
                Toast.makeText(mUniSDKInstance.getContext(), "连接中断---isActiveDisConnected:" + isActiveDisConnected, Toast.LENGTH_LONG).show();

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("status", -2);
                params.put("info", "连接中断---isActiveDisConnected:" + isActiveDisConnected);
                mUniSDKInstance.fireGlobalEventCallback("ConnectBleListener", params);
                // Rescans only when the link was not ended from this side. When it was, such as after
                // onBleDestroy disconnects all devices, the connection stays down.
                if (!isActiveDisConnected) {
                    scanBle();
                }
            }
        });
    }

    /**
     * 开始测量
     *
     * @param mBleDevice ble
     */
    private void operateBle(BleDevice mBleDevice) {
        // If the device is null or no longer connected by this point, scanning starts over instead
        // of measuring.
        if (null != mBleDevice && BleManager.getInstance().isConnected(mBleDevice)) {
            mScaleFactory = new ScaleFactory();
            // One map serves every status change of this connection. Each call overwrites status
            // with 1 and info with the message, and the code argument is not sent.
            final Map<String, Object> params = new HashMap<String, Object>();
            // A new MyScaleStatus is made per connection, but its gate is the static flag shared
            // by all instances.
            mScaleFactory.setBle(mBleDevice, mUser, new MyScaleStatus(this), new IScaleStatusChangeListener() {
                @Override
                public void setStatus(int code, String msg) {
                    params.put("status", 1);
                    params.put("info", msg);
                    mUniSDKInstance.fireGlobalEventCallback("ConnectBleListener", params);

                }
            });
        } else {
            Log.e(tag, "mBleDevice 未连接或者断开连接 重新搜索连接");
            scanBle();
        }
    }

    /**
     * 检查蓝牙开关和定位权限
     */
    private void checkPermissions() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, only a toast is shown and the method returns; scanning resumes only
        // when JavaScript calls start or reconnect again.
        if (!bluetoothAdapter.isEnabled()) {
            Log.d(tag, "请先打开蓝牙");
            Toast.makeText(mUniSDKInstance.getContext(), "请先打开蓝牙", Toast.LENGTH_LONG).show();
            return;
        }

        // A granted permission is acted on at once. Denied ones are requested together, and the
        // answers arrive in onRequestPermissionsResult tagged REQUEST_CODE_PERMISSION_LOCATION.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    /**
     * Each permission the user has just granted is acted on as one already granted is above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The loop stops at the shorter of the two arrays. Denied entries are skipped without any
        // event, so a refusal leaves the module idle.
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

    // FOR ANDROID 12
    private void checkPermissionsFor12() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(mUniSDKInstance.getContext(), "请先打开蓝牙", Toast.LENGTH_LONG).show();
            return;
        }

        // Only BLUETOOTH_SCAN starts scanning in onPermissionGrantedFor12, so granting it alone is
        // enough to begin a search. With all three granted, scanBle runs once.
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_ADVERTISE,Manifest.permission.BLUETOOTH_CONNECT};
        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGrantedFor12(permission);
            } else {
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), deniedPermissions, REQUEST_CODE_PERMISSION_BLUETOOTH_FOR12);
        }
    }

    private void onPermissionGranted(String permission) {
        // Only fine location is acted on. If the GPS provider is off, a non-cancelable dialog
        // either finishes the host activity or opens location settings under
        // REQUEST_CODE_OPEN_GPS.
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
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
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                        }
                                    })

                            .setCancelable(false)
                            .show();
                } else {
                    scanBle();
                }
                break;

        }
    }

    /**
     * Any permission other than BLUETOOTH_SCAN is ignored here.
     */
    private void onPermissionGrantedFor12(String permission) {
        switch (permission) {
            case Manifest.permission.BLUETOOTH_SCAN:
                scanBle();
                break;

        }
    }


    /**
     * Returns false when no LocationManager is available. Only the GPS provider is checked, so
     * network-only location counts as off.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) mUniSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Scanning starts only if GPS is on after returning from settings. If it is still off, nothing
     * happens and the dialog is not shown again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_OPEN_GPS:
                if (checkGPSIsOpen()) {
                    scanBle();
                }
                break;

        }
    }

}
