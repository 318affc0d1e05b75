package stubs.scales;

import java.util.Map;

/**
 * Stand-in for the VScale_M2 scale (driver M2Scale): an A4-protocol scale, product number 1.
 */
final class VScale_M2 extends A4Scale {

    VScale_M2(Map<String, String> options) {
        super("VScale_M2", "C8:47:8C:10:00:03", scanRecord(16, 1, 0), 1, options);
    }
}
