package stubs.scales;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the VScale family of Bluetooth body scales (devices): the scales a page's phone can
 * reach. A scale is put in range by its model name with options (weight=kg, impedance=ohm, and the
 * model's own: refuse=N refuses the first N connections, drop=N drops the first N links, error=1,
 * type=N, water=N); it then advertises and answers its driver through Robolectric's Bluetooth shadows until
 * reset.
 */
public final class Scales {
    private static final List<Scale> inRange = new ArrayList<>();

    private Scales() {
    }

    public static void inRange(String model, Map<String, String> options) {
        Scale scale;
        switch (model) {
            case "VScale":
                scale = new VScale(options);
                break;
            case "BodyMini1":
                scale = new BodyMini1(options);
                break;
            case "VScale_M2":
                scale = new VScale_M2(options);
                break;
            case "VScaleM1":
                scale = new VScaleM1(options);
                break;
            case "VScaleM1_pro_new":
                scale = new VScaleM1_pro_new(options);
                break;
            case "VScale_FE":
                scale = new VScale_FE(options);
                break;
            default:
                throw new IllegalArgumentException("no scale model " + model);
        }
        inRange.add(scale);
        scale.comeInRange();
    }

    /**
     * Takes every scale out of range.
     */
    public static void reset() {
        for (Scale scale : inRange) {
            scale.leave();
        }
        inRange.clear();
    }
}
