package stubs.lefu;

import android.os.SystemClock;

import com.lefu.ppbase.PPDeviceModel;
import com.lefu.ppbase.vo.PPUnitType;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the Lefu scales themselves (devices): the scales in the phone's range, as the script
 * line `lefu name=.. mac=.. weight=.. impedance=.. rssi=.. history=yes|no end=lock|fail|shutdown`
 * puts them there. A line for a mac already in range is someone stepping on that scale again. The
 * stand-in SDK (PPSearchManager, PPBlutoothPeripheralAppleController) hears them.
 */
public final class LefuScales {
    /** The most a scale weighs, in kg; a heavier load is reported as over-weight. */
    public static final double CAPACITY_KG = 180;

    private static final Map<String, Scale> IN_RANGE = new LinkedHashMap<>();
    private static final List<Consumer<Scale>> WATCHERS = new ArrayList<>();

    private LefuScales() {
    }

    /** A scale: what it advertises, the weighing on it and the settings it keeps. */
    public static final class Scale {
        private static final LocalDateTime FACTORY_CLOCK = LocalDateTime.of(2000, 1, 1, 0, 0);

        public final String mac;
        public String name;
        public int rssi;
        public boolean history;
        /** The weighing waiting to be read: weight in hundredths of a kg, impedance in ohms. */
        public int weight;
        public long impedance;
        /** How the weighing ends: lock, fail or shutdown. */
        public String end;
        public boolean weighing;
        public PPUnitType unit = PPUnitType.Unit_KG;
        private LocalDateTime clock = FACTORY_CLOCK;
        private long clockSetAt = SystemClock.uptimeMillis();

        Scale(String mac) {
            this.mac = mac;
        }

        /** What the scale advertises; function bits 1 = body fat, 2 = history data. */
        public PPDeviceModel model() {
            PPDeviceModel model = new PPDeviceModel(mac, name);
            model.deviceFuncType = 1 | (history ? 2 : 0);
            return model;
        }

        public void setClock(LocalDateTime time) {
            clock = time;
            clockSetAt = SystemClock.uptimeMillis();
        }

        /** The scale's clock, running on the main looper's time. */
        public String time() {
            return clock.plusNanos((SystemClock.uptimeMillis() - clockSetAt) * 1_000_000)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }

        /** Back to factory settings. */
        public void reset() {
            unit = PPUnitType.Unit_KG;
            setClock(FACTORY_CLOCK);
        }

        /** The scale is switched off: it leaves the range. */
        public void shutdown() {
            IN_RANGE.remove(mac);
        }
    }

    public static void inRange(Map<String, String> options) {
        String mac = options.get("mac");
        Scale scale = IN_RANGE.computeIfAbsent(mac, Scale::new);
        scale.name = options.getOrDefault("name", scale.name == null ? "LFScale" : scale.name);
        scale.rssi = Integer.parseInt(options.getOrDefault("rssi", "-60"));
        scale.history = "yes".equals(options.getOrDefault("history", scale.history ? "yes" : "no"));
        scale.weight = (int) Math.round(Double.parseDouble(options.getOrDefault("weight", "0")) * 100);
        scale.impedance = Long.parseLong(options.getOrDefault("impedance", "0"));
        scale.end = options.getOrDefault("end", "lock");
        scale.weighing = scale.weight > 0;
        for (Consumer<Scale> watcher : new ArrayList<>(WATCHERS)) {
            watcher.accept(scale);
        }
    }

    public static void reset() {
        IN_RANGE.clear();
        WATCHERS.clear();
    }

    /** The scale with this mac when it is in range, else null. */
    public static Scale find(String mac) {
        return IN_RANGE.get(mac);
    }

    /** Tells the watcher of each scale in range now and of each one a later line brings. */
    public static void watch(Consumer<Scale> watcher) {
        WATCHERS.add(watcher);
        for (Scale scale : new ArrayList<>(IN_RANGE.values())) {
            watcher.accept(scale);
        }
    }

    public static void unwatch(Consumer<Scale> watcher) {
        WATCHERS.remove(watcher);
    }
}
