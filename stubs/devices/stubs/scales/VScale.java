package stubs.scales;

import java.util.Map;

/**
 * Stand-in for the VScale scale (driver M1Scale). Once subscribed it sends the weight frame
 * CE 00 00 00 wH wL 00 00; on the driver's 5-byte user frame (10 id sex age height) it sends the
 * 16-byte result frame CF id wH wL sex age height 00 iH iL 00.. (weight in tenths of a kg,
 * impedance in ohms).
 */
final class VScale extends Scale {

    VScale(Map<String, String> options) {
        super("VScale", "C8:47:8C:10:00:01", scanRecord(16, 1, 0), "f433bd80-75b8-11e2-97d9-0002a5d5c51b",
                "1a2ea400-75b9-11e2-be05-0002a5d5c51b", "29f11080-75b9-11e2-8bf6-0002a5d5c51b", options);
    }

    @Override
    void subscribed() {
        send(300, bytes(0xCE, 0, 0, 0, weight >> 8, weight, 0, 0));
    }

    @Override
    void received(byte[] frame) {
        if (frame.length == 5 && frame[0] == 0x10) {
            send(100, bytes(0xCF, frame[1], weight >> 8, weight, frame[2], frame[3], frame[4], 0,
                    impedance >> 8, impedance, 0, 0, 0, 0, 0, 0));
        }
    }
}
