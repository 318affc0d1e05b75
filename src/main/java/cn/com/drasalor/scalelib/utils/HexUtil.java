package cn.com.drasalor.scalelib.utils;

import cn.com.drasalor.scalelib.scale.ScalesUtils;

public class HexUtil {

    /**
     * Lower-case hex, two chars per byte: {(byte) 0xA4, 0x14} gives "a414". Null gives "".
     */
    public static String encodeHexStr(byte[] data) {
        String hex = ScalesUtils.bytesToHexString(data);
        return hex == null ? "" : hex;
    }
}
