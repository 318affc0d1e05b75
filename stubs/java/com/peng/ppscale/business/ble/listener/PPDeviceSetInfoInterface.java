package com.peng.ppscale.business.ble.listener;

import java.util.List;

/**
 * Stand-in for the Lefu SDK's device settings listener (the SDK is not served by any registry).
 */
public interface PPDeviceSetInfoInterface {
    void monitorResetStateSuccess();

    void monitorResetStateFail();

    void monitorLanguageList(List<Integer> language);

    void monitorLanguageValueChange(int language);

    void monitorLanguageReviseSuccess();

    void monitorLanguageReviseFail();

    void monitorLightValueChange(int light);

    void monitorLightReviseSuccess();

    void monitorLightReviseFail();
}
