package stubs.scales;

import java.util.Map;

/**
 * Stand-in for the VScaleM1 scale (driver M1NewScale): an A4-protocol scale, product number 2.
 */
final class VScaleM1 extends A4Scale {

    VScaleM1(Map<String, String> options) {
        super("VScaleM1", "C8:47:8C:10:00:04", scanRecord(16, 2, 0), 2, options);
    }
}
