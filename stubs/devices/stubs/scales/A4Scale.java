package stubs.scales;

import java.util.Map;

/**
 * Stand-in for the scales that speak the A4 protocol on service fff0 (notify fff1, write fff2):
 * VScale_M2, VScaleM1, VScaleM1_pro_new and VScale_FE. On the driver's A1 user frame it answers
 * B1 03 00 (accepted), then sends the 20-byte A4 frame: A4 14 wH wL wH wL bH bL iH iL 00.. at [16]
 * the product number, [19] the XOR of [0..18]; bH bL is the raw water ratio from water= (default 0). The driver's B4 acknowledgement ends the exchange.
 */
abstract class A4Scale extends Scale {
    private final int product;

    A4Scale(String name, String mac, byte[] scanRecord, int product, Map<String, String> options) {
        super(name, mac, scanRecord, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb",
                "0000fff2-0000-1000-8000-00805f9b34fb", options);
        this.product = product;
    }

    @Override
    void subscribed() {
    }

    @Override
    void received(byte[] frame) {
        if (frame[0] == (byte) 0xA1) {
            send(50, bytes(0xB1, 0x03, 0x00));
            int water = Integer.parseInt(options.getOrDefault("water", "0"));
            byte[] a4 = bytes(0xA4, 0x14, weight >> 8, weight, weight >> 8, weight, water >> 8, water, impedance >> 8, impedance,
                    0, 0, 0, 0, 0, 0, product, 0, 0, 0);
            for (int i = 0; i < 19; i++) {
                a4[19] ^= a4[i];
            }
            send(350, a4);
        }
    }
}
