package stubs.scales;

import java.util.Map;

/**
 * Stand-in for the BodyMini1 scale (driver N1Scale). Packets are BC idx 1D flags body D4 C6 C8 D4
 * (flags bit0 = measurement error, bit1 = more packets follow). On the driver's user frame
 * (BC .. 81 ..) it sends the 8-byte result body wH wL iH iL 00 00 00 00 in two packets, the second
 * after the driver's ACK (BC 01 8F ..); with error=1 it sends one packet with the error flag.
 */
final class BodyMini1 extends Scale {
    private byte[] rest;

    BodyMini1(Map<String, String> options) {
        super("BodyMini1", "C8:47:8C:10:00:02", scanRecord(16, 2, 0), "0000bca0-0000-1000-8000-00805f9b34fb",
                "0000bca1-0000-1000-8000-00805f9b34fb", "0000bca2-0000-1000-8000-00805f9b34fb", options);
    }

    @Override
    void subscribed() {
    }

    @Override
    void received(byte[] frame) {
        if (frame.length < 8 || frame[0] != (byte) 0xBC) {
            return;
        }
        int w = weight;
        int i = impedance;
        if (frame[2] == (byte) 0x81) {
            if ("1".equals(options.get("error"))) {
                send(300, bytes(0xBC, 1, 0x1D, 1, w >> 8, w, i >> 8, i, 0, 0, 0, 0, 0xD4, 0xC6, 0xC8, 0xD4));
            } else {
                rest = bytes(0xBC, 2, 0x1D, 0, i, 0, 0, 0, 0, 0xD4, 0xC6, 0xC8, 0xD4);
                send(300, bytes(0xBC, 1, 0x1D, 2, w >> 8, w, i >> 8, 0xD4, 0xC6, 0xC8, 0xD4));
            }
        } else if (frame[2] == (byte) 0x8F && rest != null) {
            send(100, rest);
            rest = null;
        }
    }
}
