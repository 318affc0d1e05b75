package cn.com.drasalor.scalelib.scan;

/**
 * Which devices a scan reports (by advertised name) and the autoConnect flag of connectGatt.
 */
public class BleScanRuleConfig {
    private String[] mDeviceNames;
    private boolean mFuzzy;
    private boolean mAutoConnect;

    public String[] getDeviceNames() {
        return mDeviceNames;
    }

    public boolean isFuzzy() {
        return mFuzzy;
    }

    public boolean isAutoConnect() {
        return mAutoConnect;
    }

    public static class Builder {
        private String[] mDeviceNames;
        private boolean mFuzzy;
        private boolean mAutoConnect;

        /**
         * Only devices with one of these names; fuzzy means the name contains one of them.
         */
        public Builder setDeviceName(boolean fuzzy, String... name) {
            mFuzzy = fuzzy;
            mDeviceNames = name;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            mAutoConnect = autoConnect;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.mDeviceNames = mDeviceNames;
            config.mFuzzy = mFuzzy;
            config.mAutoConnect = mAutoConnect;
            return config;
        }
    }
}
