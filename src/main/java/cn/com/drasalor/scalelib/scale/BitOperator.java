package cn.com.drasalor.scalelib.scale;

public class BitOperator {

    /**
     * The unsigned big-endian value of the bytes: {0x02, (byte) 0x9A} gives 666.
     */
    public static int byteToInteger(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
