package com.peng.ppscale.business.ble.listener;

import com.lefu.ppbase.PPBodyBaseModel;
import com.lefu.ppbase.PPDeviceModel;
import com.lefu.ppbase.vo.PPBodyFatInScaleVo;
import com.lefu.ppbase.vo.PPScaleState;

/**
 * Stand-in for the Lefu SDK's measurement listener (the SDK is not served by any registry).
 */
public interface PPDataChangeListener {
    void monitorProcessData(PPBodyBaseModel model, PPDeviceModel deviceModel);

    void monitorLockData(PPBodyBaseModel model, PPDeviceModel deviceModel);

    void monitorDataFail(PPBodyBaseModel model, PPDeviceModel deviceModel);

    void monitorOverWeight();

    void onDeviceShutdown();

    void monitorScaleState(PPScaleState state);

    void onImpedanceFatting();

    void monitorLockDataByCalculateInScale(PPBodyFatInScaleVo ppBodyFatInScaleVo);
}
