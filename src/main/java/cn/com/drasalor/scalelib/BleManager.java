/*
 * Gives the scale drivers one shared BLE client; init() must run first, since it supplies the
 * context and adapter that scan and connect need. scan() wraps the caller's callback in a Scan,
 * which collects devices unique by MAC until cancelScan() or a 10-second timer ends it. connect()
 * creates a Connection, which is both the GATT callback and the store of per-characteristic
 * callbacks and pending timeouts, keyed "connect", "mtu", "notify<uuid>" and "write<uuid>".
 * notify, write and setMtu need a connection whose services have been discovered. Each arms a
 * timeout that the matching GATT event cancels; whichever of the two runs first wins, because the
 * other finds its key gone.
 */
package cn.com.drasalor.scalelib;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import cn.com.drasalor.scalelib.callback.BleGattCallback;
import cn.com.drasalor.scalelib.callback.BleMtuChangedCallback;
import cn.com.drasalor.scalelib.callback.BleNotifyCallback;
import cn.com.drasalor.scalelib.callback.BleScanCallback;
import cn.com.drasalor.scalelib.callback.BleWriteCallback;
import cn.com.drasalor.scalelib.data.BleDevice;
import cn.com.drasalor.scalelib.exception.BleException;
import cn.com.drasalor.scalelib.scan.BleScanRuleConfig;
import cn.com.drasalor.scalelib.utils.BleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The BLE link of the scale drivers, on android.bluetooth: an LE scan filtered by the scan rule,
 * GATT connections kept per device (by MAC), and notify, write and MTU requests on them, with
 * their callbacks kept per device and characteristic UUID. The system delivers scan results and
 * GATT events on its own threads; they are handed to the main looper, where every callback of
 * this class runs. A request with no answer within the operate timeout fails with TIMEOUT.
 * Call it from the main thread.
 */
@SuppressWarnings({"deprecation", "MissingPermission"})
public class BleManager {
    // This is the standard Client Characteristic Configuration descriptor. Writing the enable
    // value to it switches notifications on at the device.
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long SCAN_TIMEOUT = 10 * 1000;
    // Timeout keys. A notify or write key is a prefix plus the characteristic UUID, so requests on
    // different characteristics can be pending at once.
    private static final String CONNECT = "connect";
    private static final String MTU = "mtu";

    // Created eagerly. Scan, connections and settings are shared by every caller.
    private static final BleManager ourInstance = new BleManager();

    // Scan results, GATT events and timeouts are all posted here, so connections and scan state
    // are only touched on the main thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Connections by MAC, eldest first.
     */
    private final LinkedHashMap<String, Connection> connections = new LinkedHashMap<>();
    private Context context;
    private BluetoothAdapter adapter;
    // A default rule from an empty builder. As long as it sets no device names, nameMatches
    // accepts every device.
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    // A count of zero or less turns off eviction, because the loop in connect() requires it to be
    // positive.
    private int maxConnectCount = 7;
    // Read each time a timeout is armed, so a new value only applies to later requests.
    private long operateTimeout = 5000;
    /**
     * The running scan, null when none runs.
     */
    private Scan scan;

    public static BleManager getInstance() {
        return ourInstance;
    }

    private BleManager() {
    }

    public void init(Application app) {
        context = app;
        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // Stays null when the service is unavailable. isBlueEnable() is then false, so scan and
        // connect fail at once.
        adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        BleLog.isPrint = enable;
        return this;
    }

    /**
     * Connecting beyond this many devices disconnects the eldest connection.
     */
    public BleManager setMaxConnectCount(int count) {
        maxConnectCount = count;
        return this;
    }

    /**
     * Milliseconds a connect, notify, write or MTU request may take.
     */
    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public boolean isSupportBle() {
        // False before init(), since context is still null.
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Scans for SCAN_TIMEOUT ms. With Bluetooth off or a scan already running, only
     * onScanStarted(false) is called.
     */
    public void scan(BleScanCallback callback) {
        Scan s = new Scan(callback);
        // Short-circuit order means startLeScan is only tried when Bluetooth is on and no scan
        // runs. A refused start just drops the Scan.
        if (!isBlueEnable() || scan != null || !adapter.startLeScan(s)) {
            callback.onScanStarted(false);
            return;
        }
        scan = s;
        // The timer ends the scan after 10 000 ms unless finishScan removes it first.
        mainHandler.postDelayed(s.timeUp, SCAN_TIMEOUT);
        callback.onScanStarted(true);
    }

    public void cancelScan() {
        if (scan != null) {
            finishScan();
        }
    }

    private void finishScan() {
        // scan is cleared before the callback runs, so onScanFinished may start a new scan at
        // once.
        Scan s = scan;
        scan = null;
        mainHandler.removeCallbacks(s.timeUp);
        adapter.stopLeScan(s);
        s.callback.onScanFinished(s.found);
    }

    private boolean nameMatches(String name) {
        String[] names = scanRule.getDeviceNames();
        // With no names set, everything matches. Once names are set, a device that reports no name
        // is rejected.
        if (names == null || names.length == 0) {
            return true;
        }
        if (name == null) {
            return false;
        }
        for (String wanted : names) {
            // Fuzzy matches a substring: wanted "Scale" accepts "MyScale01". Otherwise the names
            // must be equal.
            if (scanRule.isFuzzy() ? name.contains(wanted) : name.equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    private final class Scan implements BluetoothAdapter.LeScanCallback {
        final BleScanCallback callback;
        final List<BleDevice> found = new ArrayList<>();
        final Runnable timeUp = new Runnable() {
            @Override
            public void run() {
                // Compared by identity, so a timer belonging to an earlier scan cannot end the one
                // now running.
                if (scan == Scan.this) {
                    finishScan();
                }
            }
        };

        Scan(BleScanCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            // onLeScan arrives on a system thread, so the work is posted before found or scan is
            // read.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFound(device, scanRecord);
                }
            });
        }

        private void onFound(BluetoothDevice device, byte[] scanRecord) {
            // Results still queued after this scan ended are dropped.
            if (scan != this || device == null || !nameMatches(device.getName())) {
                return;
            }
            // A device seen again, same MAC, is reported only once per scan.
            for (BleDevice known : found) {
                if (known.getMac().equals(device.getAddress())) {
                    return;
                }
            }
            BleDevice bleDevice = new BleDevice(device, scanRecord);
            found.add(bleDevice);
            BleLog.d("found " + bleDevice.getName() + " " + bleDevice.getMac());
            callback.onScanning(bleDevice);
        }
    }

    /**
     * connectGatt, then discoverServices; onConnectSuccess follows the discovery.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        if (!isBlueEnable()) {
            callback.onConnectFail(bleDevice, new BleException(BleException.OTHER, "Bluetooth not enable!"));
            return;
        }
        // Reconnecting a MAC closes its earlier connection without any callback.
        Connection old = connections.remove(bleDevice.getMac());
        if (old != null) {
            old.close();
        }
        // The map keeps insertion order, so the first value is the eldest. With the default 7 and
        // seven entries, one is evicted before the new one is added. An evicted link that is
        // connected later reports onDisConnected(true); one still connecting is dropped silently.
        while (maxConnectCount > 0 && connections.size() >= maxConnectCount) {
            Connection eldest = connections.values().iterator().next();
            connections.remove(eldest.bleDevice.getMac());
            eldest.disconnect();
        }
        final Connection c = new Connection(bleDevice, callback);
        // Registered before connectGatt, so a failConnect from here on can find it and remove it.
        connections.put(bleDevice.getMac(), c);
        callback.onStartConnect();
        // Armed before connectGatt, so a link that never answers still fails with TIMEOUT.
        c.startTimeout(CONNECT, new Runnable() {
            @Override
            public void run() {
                c.failConnect(new BleException(BleException.TIMEOUT, "connect timeout"));
            }
        });
        c.gatt = bleDevice.getDevice().connectGatt(context, scanRule.isAutoConnect(), c, BluetoothDevice.TRANSPORT_LE);
        // A null result fails synchronously: onConnectFail runs before connect() returns.
        if (c.gatt == null) {
            c.failConnect(new BleException(BleException.OTHER, "connectGatt failed"));
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        Connection c = find(bleDevice);
        // connected becomes true only after services are discovered, so a link that is up but not
        // yet discovered counts as not connected.
        return c != null && c.connected && !c.closed;
    }

    /**
     * Each connected device gets onDisConnected(true, ...) once its link is down; attempts still
     * connecting are dropped.
     */
    public void disconnectAllDevice() {
        // Copied because disconnect() on a link that is not yet connected removes it from the map.
        for (Connection c : new ArrayList<>(connections.values())) {
            c.disconnect();
        }
    }

    /**
     * Closes every connection at once, without further callbacks.
     */
    public void destroy() {
        // close() sets closed, so GATT events still queued produce no callbacks.
        for (Connection c : connections.values()) {
            c.close();
        }
        connections.clear();
    }

    /**
     * Enables notifications of the characteristic (and its CCCD descriptor); the callback then
     * receives each value the device sends.
     */
    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, final BleNotifyCallback callback) {
        Connection c = connected(bleDevice);
        // Looked up only when connected, since gatt may be null before that.
        BluetoothGattCharacteristic ch = c == null ? null : c.characteristic(serviceUuid, notifyUuid);
        if (c == null) {
            callback.onNotifyFailure(new BleException(BleException.OTHER, "This device not connect!"));
            return;
        }
        if (ch == null || (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            callback.onNotifyFailure(new BleException(BleException.OTHER, "this characteristic not support notify!"));
            return;
        }
        String key = "notify" + ch.getUuid();
        // Stored under the characteristic UUID before the descriptor write, so onDescriptorWrite
        // and changed() can find it. A second notify on the same characteristic replaces the
        // callback and restarts its timer.
        c.notifyCallbacks.put(ch.getUuid().toString(), callback);
        c.startTimeout(key, new Runnable() {
            @Override
            public void run() {
                callback.onNotifyFailure(new BleException(BleException.TIMEOUT, "notify timeout"));
            }
        });
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CCCD);
        // Needs both the descriptor on the device and the local enable. On failure the timer
        // stops, so the caller gets one failure, not two.
        if (descriptor == null || !c.gatt.setCharacteristicNotification(ch, true)) {
            c.stopTimeout(key);
            callback.onNotifyFailure(new BleException(BleException.OTHER, "gatt setCharacteristicNotification fail"));
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Success is reported later, from onDescriptorWrite, not here.
        if (!c.gatt.writeDescriptor(descriptor)) {
            c.stopTimeout(key);
            callback.onNotifyFailure(new BleException(BleException.OTHER, "gatt writeDescriptor fail"));
        }
    }

    /**
     * Writes the data as one packet.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, final BleWriteCallback callback) {
        Connection c = connected(bleDevice);
        BluetoothGattCharacteristic ch = c == null ? null : c.characteristic(serviceUuid, writeUuid);
        // Either write type is accepted.
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        // Empty data fails first, even when the device is not connected.
        if (data == null || data.length == 0) {
            callback.onWriteFailure(new BleException(BleException.OTHER, "the data to be written is empty"));
            return;
        }
        if (c == null) {
            callback.onWriteFailure(new BleException(BleException.OTHER, "This device not connect!"));
            return;
        }
        if (ch == null || (ch.getProperties() & writable) == 0) {
            callback.onWriteFailure(new BleException(BleException.OTHER, "this characteristic not support write!"));
            return;
        }
        String key = "write" + ch.getUuid();
        c.writeCallbacks.put(ch.getUuid().toString(), callback);
        c.startTimeout(key, new Runnable() {
            @Override
            public void run() {
                callback.onWriteFailure(new BleException(BleException.TIMEOUT, "write timeout"));
            }
        });
        // The whole array goes into one write, without splitting by MTU.
        ch.setValue(data);
        if (!c.gatt.writeCharacteristic(ch)) {
            c.stopTimeout(key);
            callback.onWriteFailure(new BleException(BleException.OTHER, "gatt writeCharacteristic fail"));
        }
    }

    public void setMtu(BleDevice bleDevice, int mtu, final BleMtuChangedCallback callback) {
        Connection c = connected(bleDevice);
        if (c == null) {
            callback.onSetMTUFailure(new BleException(BleException.OTHER, "This device not connect!"));
            return;
        }
        // Replaces any earlier MTU callback; only one MTU request per connection is tracked.
        c.mtuCallback = callback;
        c.startTimeout(MTU, new Runnable() {
            @Override
            public void run() {
                callback.onSetMTUFailure(new BleException(BleException.TIMEOUT, "set mtu timeout"));
            }
        });
        if (!c.gatt.requestMtu(mtu)) {
            c.stopTimeout(MTU);
            callback.onSetMTUFailure(new BleException(BleException.OTHER, "gatt requestMtu fail"));
        }
    }

    public void removeNotifyCallback(BleDevice bleDevice, String uuid) {
        Connection c = find(bleDevice);
        if (c != null) {
            // Parsing and printing the UUID gives the lowercase form that getUuid().toString()
            // produces, so mixed-case input still matches the stored key. A malformed string
            // throws.
            String key = UUID.fromString(uuid).toString();
            c.notifyCallbacks.remove(key);
            // Stopping the timer stops a timeout failure from reaching a callback the caller just
            // removed.
            c.stopTimeout("notify" + key);
        }
    }

    public void removeWriteCallback(BleDevice bleDevice, String uuid) {
        Connection c = find(bleDevice);
        if (c != null) {
            String key = UUID.fromString(uuid).toString();
            c.writeCallbacks.remove(key);
            c.stopTimeout("write" + key);
        }
    }

    /**
     * Drops every notify, write and MTU callback of the device.
     */
    public void clearCharacterCallback(BleDevice bleDevice) {
        Connection c = find(bleDevice);
        if (c != null) {
            c.clearCallbacks();
        }
    }

    private Connection find(BleDevice bleDevice) {
        return bleDevice == null ? null : connections.get(bleDevice.getMac());
    }

    private Connection connected(BleDevice bleDevice) {
        // Gives null when the connection is missing, closed or not yet discovered, so callers need
        // only one null check.
        return isConnected(bleDevice) ? find(bleDevice) : null;
    }

    /**
     * One GATT connection and the callbacks kept for it. Its GATT events are handed to the main
     * looper; once closed, it ignores them.
     */
    private final class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Map<String, BleWriteCallback> writeCallbacks = new HashMap<>();
        /**
         * A key's presence means its request is still pending. Removing the key decides the
         * request's single outcome.
         */
        final Map<String, Runnable> timeouts = new HashMap<>();
        BleMtuChangedCallback mtuCallback;
        BluetoothGatt gatt;
        boolean connected;
        boolean closed;
        /**
         * Set by disconnect(); reported in onDisConnected as whether this side asked for the drop.
         */
        boolean activeDisconnect;

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String uuid) {
            // Only called on connected links, where gatt is set.
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
        }

        void startTimeout(final String key, final Runnable onTimeout) {
            // Any timer already pending under the same key is dropped, so at most one timeout runs
            // per key.
            stopTimeout(key);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Removed before the failure runs, so a GATT answer arriving later sees
                    // stopTimeout return false and is ignored.
                    timeouts.remove(key);
                    BleLog.e(bleDevice.getMac() + " " + key + " timed out");
                    onTimeout.run();
                }
            };
            timeouts.put(key, r);
            mainHandler.postDelayed(r, operateTimeout);
        }

        /**
         * False when nothing was pending under the key (it timed out or was dropped).
         */
        boolean stopTimeout(String key) {
            Runnable r = timeouts.remove(key);
            if (r != null) {
                mainHandler.removeCallbacks(r);
            }
            return r != null;
        }

        void clearCallbacks() {
            for (String key : new ArrayList<>(timeouts.keySet())) {
                // The connect timeout is left running, so clearing callbacks does not stop a
                // connect attempt from timing out.
                if (!key.equals(CONNECT)) {
                    stopTimeout(key);
                }
            }
            notifyCallbacks.clear();
            writeCallbacks.clear();
            mtuCallback = null;
        }

        void close() {
            // Set first, so events already queued on the main looper are ignored.
            closed = true;
            clearCallbacks();
            stopTimeout(CONNECT);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        void disconnect() {
            activeDisconnect = true;
            // On a connected link, onDisConnected comes later from the state change. A link still
            // connecting is closed with no callback. remove(key, value) leaves a newer connection
            // under the same MAC in place.
            if (connected) {
                gatt.disconnect();
            } else {
                close();
                connections.remove(bleDevice.getMac(), this);
            }
        }

        void failConnect(BleException exception) {
            // Makes failure happen once, even if a timeout and a GATT error both arrive.
            if (closed) {
                return;
            }
            close();
            connections.remove(bleDevice.getMac(), this);
            BleLog.e(bleDevice.getMac() + " connect failed: " + exception);
            callback.onConnectFail(bleDevice, exception);
        }

        private void onMain(Runnable r) {
            mainHandler.post(r);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (closed) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        // A repeated CONNECTED after discovery does not start discovery again.
                        if (!connected && !gatt.discoverServices()) {
                            failConnect(new BleException(BleException.GATT, "discoverServices failed"));
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        // Before discovery, a drop reaches the caller as a connect failure; after
                        // it, as onDisConnected.
                        if (connected) {
                            close();
                            connections.remove(bleDevice.getMac(), Connection.this);
                            callback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
                        } else {
                            failConnect(new BleException(BleException.GATT, "gatt status " + status));
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // Ignores discovery results that arrive after the link is already connected.
                    if (closed || connected) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failConnect(new BleException(BleException.GATT, "discover services status " + status));
                        return;
                    }
                    // The timer stops before connected is set and the callback runs, so it cannot
                    // fail a link just reported as up.
                    stopTimeout(CONNECT);
                    connected = true;
                    callback.onConnectSuccess(bleDevice, gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    String key = descriptor.getCharacteristic().getUuid().toString();
                    BleNotifyCallback cb = notifyCallbacks.get(key);
                    // stopTimeout returns false once the request has timed out or been removed.
                    // The late answer is then dropped, so each request gets a single outcome.
                    if (closed || cb == null || !stopTimeout("notify" + key)) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        cb.onNotifySuccess();
                    } else {
                        cb.onNotifyFailure(new BleException(BleException.GATT, "gatt status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            // The older platform overload reads the value from the characteristic; the newer one
            // below receives it directly. Both lead to changed().
            changed(ch, ch.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            changed(ch, value);
        }

        private void changed(final BluetoothGattCharacteristic ch, final byte[] value) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // Looked up when the task runs, so values arriving after removeNotifyCallback
                    // or clearCallbacks are dropped.
                    BleNotifyCallback cb = notifyCallbacks.get(ch.getUuid().toString());
                    if (!closed && cb != null) {
                        cb.onCharacteristicChanged(value);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic ch, final int status) {
            // Read on the system thread before posting; the main-thread task then reports the
            // value captured here.
            final byte[] value = ch.getValue();
            onMain(new Runnable() {
                @Override
                public void run() {
                    String key = ch.getUuid().toString();
                    BleWriteCallback cb = writeCallbacks.get(key);
                    if (closed || cb == null || !stopTimeout("write" + key)) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Reported as packet 1 of 1, since write() always sends a single packet.
                        cb.onWriteSuccess(1, 1, value);
                    } else {
                        cb.onWriteFailure(new BleException(BleException.GATT, "gatt status " + status));
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, final int mtu, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // Read when the task runs, so a callback cleared meanwhile is not called.
                    BleMtuChangedCallback cb = mtuCallback;
                    if (closed || cb == null || !stopTimeout(MTU)) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        cb.onMtuChanged(mtu);
                    } else {
                        cb.onSetMTUFailure(new BleException(BleException.GATT, "gatt status " + status));
                    }
                }
            });
        }
    }
}
