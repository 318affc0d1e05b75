package com.peng.ppscale.device.PeripheralApple;

import android.os.Handler;
import android.os.Looper;

import com.lefu.ppbase.PPBodyBaseModel;
import com.lefu.ppbase.PPDeviceModel;
import com.lefu.ppbase.vo.PPUnitType;
import com.lefu.ppbase.vo.PPUserModel;
import com.peng.ppscale.business.ble.listener.PPBleSendResultCallBack;
import com.peng.ppscale.business.ble.listener.PPBleStateInterface;
import com.peng.ppscale.business.ble.listener.PPDataChangeListener;
import com.peng.ppscale.business.ble.listener.PPDeviceInfoInterface;
import com.peng.ppscale.business.ble.listener.PPDeviceSetInfoInterface;
import com.peng.ppscale.business.state.PPBleWorkState;
import com.peng.ppscale.vo.PPScaleSendState;

import java.time.LocalDateTime;

import stubs.lefu.LefuScales;

/**
 * Stand-in for the Lefu SDK's scale controller (the SDK is not served by any registry), playing the
 * stand-in scales (stubs.lefu.LefuScales) on the main looper. startConnect connects to a scale in
 * range; startSearch listens to a scale's broadcast: the weighing on it arrives as process data, then
 * as the locked reading (over-weight above the scale's capacity, or a data fail or a shutdown as the
 * scale's `end` says). Commands go to the connected scale and answer PP_SEND_SUCCESS, else PP_SEND_FAIL.
 * disConnect drops the link and what was still to arrive.
 */
public class PPBlutoothPeripheralAppleController {
    private static final long CONNECT_MS = 500;
    private static final long PROCESS_MS = 500;
    private static final long LOCK_MS = 1500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Token of the pending connection, which a new startConnect replaces. */
    private final Object connecting = new Object();
    private PPDataChangeListener dataChangeListener;
    private LefuScales.Scale connected;
    private PPBleStateInterface connectedState;

    public void registDataChangeListener(PPDataChangeListener listener) {
        dataChangeListener = listener;
    }

    public void startConnect(PPDeviceModel deviceModel, PPBleStateInterface stateInterface) {
        handler.removeCallbacksAndMessages(connecting);
        drop(stateInterface);
        stateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateConnecting, deviceModel);
        connectedState = stateInterface;
        handler.postDelayed(() -> {
            connected = LefuScales.find(deviceModel.getDeviceMac());
            stateInterface.monitorBluetoothWorkState(connected != null ? PPBleWorkState.PPBleWorkStateConnected
                    : PPBleWorkState.PPBleWorkStateDisconnected, connected != null ? connected.model() : deviceModel);
        }, connecting, CONNECT_MS);
    }

    public void disConnect() {
        handler.removeCallbacksAndMessages(null);
        drop(connectedState);
    }

    /** Drops the connected scale, if any, and reports it disconnected. */
    private void drop(PPBleStateInterface stateInterface) {
        if (connected != null) {
            PPDeviceModel old = connected.model();
            connected = null;
            stateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateDisconnected, old);
        }
    }

    public void startSearch(String mac, PPBleStateInterface stateInterface) {
        LefuScales.Scale scale = LefuScales.find(mac);
        if (scale == null || !scale.weighing) {
            return;
        }
        scale.weighing = false;
        PPDeviceModel device = scale.model();
        PPBodyBaseModel done = reading(scale, scale.weight, scale.impedance, device);
        handler.postDelayed(() -> dataChangeListener.monitorProcessData(reading(scale, scale.weight / 2, 0, device),
                device), PROCESS_MS);
        handler.postDelayed(() -> {
            if (done.weight > LefuScales.CAPACITY_KG * 100) {
                dataChangeListener.monitorOverWeight();
            } else if ("fail".equals(scale.end)) {
                dataChangeListener.monitorDataFail(done, device);
            } else if ("shutdown".equals(scale.end)) {
                scale.shutdown();
                if (connected == scale) {
                    connected = null;
                    stateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateDisconnected, device);
                }
                dataChangeListener.onDeviceShutdown();
            } else {
                dataChangeListener.monitorLockData(done, device);
            }
        }, LOCK_MS);
    }

    private static PPBodyBaseModel reading(LefuScales.Scale scale, int weight, long impedance, PPDeviceModel device) {
        PPBodyBaseModel model = new PPBodyBaseModel();
        model.weight = weight;
        model.impedance = impedance;
        model.deviceModel = device;
        model.unit = scale.unit;
        return model;
    }

    /** Answers the send state; the connected scale when the command went out, else null. */
    private LefuScales.Scale send(PPBleSendResultCallBack callBack, boolean supported) {
        boolean ok = connected != null && LefuScales.find(connected.mac) == connected && supported;
        callBack.onResult(ok ? PPScaleSendState.PP_SEND_SUCCESS : PPScaleSendState.PP_SEND_FAIL);
        return ok ? connected : null;
    }

    public void readDeviceInfo(PPDeviceInfoInterface infoInterface, PPBleSendResultCallBack callBack) {
        LefuScales.Scale scale = send(callBack, true);
        if (scale != null) {
            handler.post(() -> infoInterface.readDeviceInfoComplete(scale.model()));
        }
    }

    public void sendResetDevice(PPDeviceSetInfoInterface setInfoInterface, PPBleSendResultCallBack callBack) {
        LefuScales.Scale scale = send(callBack, true);
        if (scale != null) {
            handler.post(() -> {
                scale.reset();
                setInfoInterface.monitorResetStateSuccess();
            });
        }
    }

    public void deleteHistoryData(PPBleSendResultCallBack callBack) {
        send(callBack, connected != null && connected.history);
    }

    public void syncUnit(PPUnitType unit, PPUserModel userModel, PPBleSendResultCallBack callBack) {
        LefuScales.Scale scale = send(callBack, true);
        if (scale != null) {
            scale.unit = unit;
        }
    }

    public void syncTime(PPBleSendResultCallBack callBack) {
        LefuScales.Scale scale = send(callBack, true);
        if (scale != null) {
            scale.setClock(LocalDateTime.now());
        }
    }

    public void getDeviceTime(PPBleSendResultCallBack callBack, PPDeviceInfoInterface infoInterface) {
        LefuScales.Scale scale = send(callBack, true);
        if (scale != null) {
            handler.post(() -> infoInterface.getDeviceTime(scale.time()));
        }
    }
}
