package stubs.scales;

import java.util.Map;

/**
 * Stand-in for the VScaleM1_pro_new scale (driver M1ProScaleXH): an A4-protocol scale, product
 * number 3.
 */
final class VScaleM1_pro_new extends A4Scale {

    VScaleM1_pro_new(Map<String, String> options) {
        super("VScaleM1_pro_new", "C8:47:8C:10:00:05", scanRecord(16, 3, 0), 3, options);
    }
}
