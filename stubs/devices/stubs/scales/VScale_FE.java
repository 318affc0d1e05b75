package stubs.scales;

import java.util.Map;

/**
 * Stand-in for the VScale_FE scale (driver FEScale): an A4-protocol scale, product number 4, with
 * a 31-byte scan record whose [8] is its device type (type=0, 1 or 2; 0 unless given).
 */
final class VScale_FE extends A4Scale {

    VScale_FE(Map<String, String> options) {
        super("VScale_FE", "C8:47:8C:10:00:06", scanRecord(31, 4, Integer.parseInt(options.getOrDefault("type", "0"))), 4, options);
    }
}
