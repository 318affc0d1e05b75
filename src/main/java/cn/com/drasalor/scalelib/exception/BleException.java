package cn.com.drasalor.scalelib.exception;

/**
 * Why a BLE operation failed: a code (TIMEOUT, GATT, OTHER) and a description.
 */
public class BleException {
    public static final int TIMEOUT = 100;
    public static final int GATT = 101;
    public static final int OTHER = 102;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "'}";
    }
}
