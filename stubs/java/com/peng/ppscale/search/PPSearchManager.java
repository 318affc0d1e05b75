package com.peng.ppscale.search;

import android.os.Handler;
import android.os.Looper;

import com.peng.ppscale.business.ble.listener.PPBleStateInterface;
import com.peng.ppscale.business.ble.listener.PPSearchDeviceInfoInterface;
import com.peng.ppscale.business.state.PPBleWorkState;

import java.util.function.Consumer;

import stubs.lefu.LefuScales;

/**
 * Stand-in for the Lefu SDK's device search (the SDK is not served by any registry). It hears the
 * stand-in scales (stubs.lefu.LefuScales): each one in range is reported an advertising interval
 * after the search starts or the scale comes into range, until the time is up or stopSearch.
 * The timing runs on the main looper.
 */
public class PPSearchManager {
    private static final long ADVERTISING_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Consumer<LefuScales.Scale> hearing;
    private PPBleStateInterface stateInterface;

    public void startSearchDeviceList(long timeoutMs, PPSearchDeviceInfoInterface searchCallback,
                                      PPBleStateInterface stateInterface) {
        end();
        this.stateInterface = stateInterface;
        stateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateSearching, null);
        hearing = scale -> handler.postDelayed(() -> {
            if (LefuScales.find(scale.mac) == scale) {
                searchCallback.onSearchDevice(scale.model(), String.valueOf(scale.rssi));
            }
        }, ADVERTISING_INTERVAL_MS);
        LefuScales.watch(hearing);
        handler.postDelayed(() -> {
            end();
            stateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkSearchTimeOut, null);
        }, timeoutMs);
    }

    public void stopSearch() {
        if (hearing != null) {
            end();
            stateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleStateSearchCanceled, null);
        }
    }

    private void end() {
        handler.removeCallbacksAndMessages(null);
        LefuScales.unwatch(hearing);
        hearing = null;
    }
}
