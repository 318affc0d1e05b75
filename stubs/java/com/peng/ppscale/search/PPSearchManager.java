package com.peng.ppscale.search;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.peng.ppscale.PPBluetoothKit;
import com.peng.ppscale.business.ble.listener.PPBleStateInterface;
import com.peng.ppscale.business.ble.listener.PPSearchDeviceInfoInterface;
import com.peng.ppscale.business.state.PPBleSwitchState;
import com.peng.ppscale.business.state.PPBleWorkState;

import java.util.function.Consumer;

import stubs.lefu.LefuScales;

/**
 * Stand-in for the Lefu SDK's device search (the SDK is not served by any registry). It hears the
 * stand-in scales (stubs.lefu.LefuScales): each one in range is reported an advertising interval
 * after the search starts or the scale comes into range, until the time is up or stopSearch.
 * While it runs, it reports the phone's Bluetooth switch (the system broadcast
 * BluetoothAdapter.ACTION_STATE_CHANGED, heard through the context PPBluetoothKit.initSdk was given)
 * to the search's state interface. The timing runs on the main looper, and the search's start and
 * cancel are reported from it in the order they happen, after the call that caused them returns.
 */
public class PPSearchManager {
    private static final long ADVERTISING_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Handler reports = new Handler(Looper.getMainLooper());
    private Consumer<LefuScales.Scale> hearing;
    private PPBleStateInterface stateInterface;
    private Context switchContext;

    private final BroadcastReceiver bluetoothSwitch = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_OFF) {
                stateInterface.monitorBluetoothSwitchState(PPBleSwitchState.PPBleSwitchStateOff);
            } else if (state == BluetoothAdapter.STATE_ON) {
                stateInterface.monitorBluetoothSwitchState(PPBleSwitchState.PPBleSwitchStateOn);
            }
        }
    };

    public void startSearchDeviceList(long timeoutMs, PPSearchDeviceInfoInterface searchCallback,
                                      PPBleStateInterface stateInterface) {
        end();
        this.stateInterface = stateInterface;
        reports.post(() -> stateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateSearching, null));
        hearing = scale -> handler.postDelayed(() -> {
            if (LefuScales.find(scale.mac) == scale) {
                searchCallback.onSearchDevice(scale.model(), String.valueOf(scale.rssi));
            }
        }, ADVERTISING_INTERVAL_MS);
        LefuScales.watch(hearing);
        switchContext = PPBluetoothKit.INSTANCE.getContext();
        if (switchContext != null) {
            switchContext.registerReceiver(bluetoothSwitch, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        handler.postDelayed(() -> {
            end();
            stateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkSearchTimeOut, null);
        }, timeoutMs);
    }

    public void stopSearch() {
        if (hearing != null) {
            end();
            PPBleStateInterface canceled = stateInterface;
            reports.post(() -> canceled.monitorBluetoothWorkState(PPBleWorkState.PPBleStateSearchCanceled, null));
        }
    }

    private void end() {
        handler.removeCallbacksAndMessages(null);
        LefuScales.unwatch(hearing);
        hearing = null;
        if (switchContext != null) {
            switchContext.unregisterReceiver(bluetoothSwitch);
            switchContext = null;
        }
    }
}
