/*
 * Hex-text conversion, user-info packet builders and a weight decoder for the scale drivers.
 * bytesToHexString and hexStringToBytes are inverse to each other for even-length hex, which is
 * how N1Scale rebuilds frames from buffered text.
 */
package cn.com.drasalor.scalelib.scale;

import cn.com.drasalor.scalelib.bean.Gender;
import cn.com.drasalor.scalelib.bean.User;

public class ScalesUtils {

    /**
     * Each byte is masked to 0–255 and padded to two lowercase digits, e.g. {0x0A, (byte) 0xFF}
     * gives "0aff"; null or zero-length input returns null.
     */
    public static String bytesToHexString(byte[] bytes) {

        StringBuilder builder = new StringBuilder("");
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; ++i) {
                int value = bytes[i] & 255;
                String hex;
                if ((hex = Integer.toHexString(value)).length() < 2) {
                    builder.append(0);
                }

                builder.append(hex);
            }

            return builder.toString();
        } else {
            return null;
        }
    }


    /**
     * Upper-cases first so the lowercase output of bytesToHexString parses; it reads two
     * characters per byte, so a trailing odd character is ignored, and null or zero-length input
     * returns null.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString != null && !hexString.equals("")) {
            hexString = hexString.toUpperCase();
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            byte[] d = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i * 2;
                d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
            }
            return d;
        }
        return null;
    }


    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Five-byte packet with height in byte 2, age in byte 3 and gender in byte 4 (1 for male, 0
     * otherwise); each value keeps only its low 8 bits.
     */
    public static byte[] packageDownDataH1(User userBean) {
          byte[] results = new byte[]{-95, 6, 0, 0, 0};
          if (userBean.getGender() == Gender.MALE) {
              results[4] = 1;
          } else {
              results[4] = 0;
          }
          results[3] = Integer.valueOf(userBean.getAge()).byteValue();
          results[2] = Integer.valueOf(userBean.getHeight()).byteValue();
          return results;
       }

    /**
     * The layout differs from packageDownDataH1: gender is in byte 2, with 0 for male and 1
     * otherwise, followed by age and then height.
     */
    public static byte[] packageDownData(User userBean) {
        byte[] results = new byte[]{0x10, (byte) User.defaultId, 0, 0, 0};
        if (userBean.getGender() == Gender.MALE) {
            results[2] = 0;
        } else {
            results[2] = 1;
        }
        results[3] = Integer.valueOf(userBean.getAge()).byteValue();
        results[4] = Integer.valueOf(userBean.getHeight()).byteValue();
        return results;
    }

    private static int[] byteArrayToIntArray(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ints[i] = bytes[i] & 0xFF;
        }

        return ints;
    }

    /**
     * 解析体重
     */
    public static float parseWeight(byte[] data) {

        float resultValue = 0;
        // The low nibble of byte 0 is the count of decimal places, and bytes 1 to 4 form a
        // big-endian integer, e.g. {0x02, 0, 0, 0x1A, 0x0A} gives 6666 / 100 = 66.66; null or
        // fewer than 5 bytes yields 0.
        if (data != null && data.length >= 5) {
            int[] tempInt = byteArrayToIntArray(data);
            double divLength = Math.pow(10, tempInt[0] & 0x0F);
            int divFactor = 0x01000000;
            int intValue = 0;
            intValue = intValue + divFactor * tempInt[1];
            divFactor = 0x00010000;
            intValue = intValue + divFactor * tempInt[2];
            divFactor = 0x00000100;
            intValue = intValue + divFactor * tempInt[3];
            intValue = intValue + tempInt[4];
            resultValue = (float) ((float) intValue / divLength);
        }
        return resultValue;
    }
}
