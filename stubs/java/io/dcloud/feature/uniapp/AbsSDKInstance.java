package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the uni-app runtime's page instance behind UniModule.mUniSDKInstance: it holds the
 * page's context and hands each global event to the listeners the page added.
 */
public class AbsSDKInstance {

    /** What a page registers with plus.globalEvent.addEventListener. */
    public interface GlobalEventListener {
        void onEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private final List<GlobalEventListener> listeners = new ArrayList<>();

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
        listeners.add(listener);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        for (GlobalEventListener listener : listeners) {
            listener.onEvent(eventName, params);
        }
    }
}
