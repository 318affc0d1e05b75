package stubs.scales;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for one BLE scale of the VScale family, played through Robolectric's Bluetooth
 * shadows. While in range and not linked it advertises its name and scan record to each active
 * LE scan every 100 ms; it accepts connectGatt (or refuses the first refuse=N attempts with GATT
 * status 133), offers one service with a notify and a write characteristic, and hands what the
 * driver subscribes to and writes to its model, which answers with notifications. With drop=N it
 * drops the link itself the first N times the driver subscribes, before it answers.
 */
abstract class Scale {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Handler main = new Handler(Looper.getMainLooper());
    protected final Map<String, String> options;
    /**
     * Weight in tenths of a kg and impedance in ohms, from weight= and impedance=.
     */
    protected final int weight;
    protected final int impedance;
    private final BluetoothDevice device;
    private final byte[] scanRecord;
    private final String service;
    private final String notify;
    private final String write;
    private int refusals;
    private int drops;
    private boolean inRange;
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;
    private BluetoothGattCharacteristic notifyCharacteristic;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!inRange) {
                return;
            }
            if (gatt == null || shadowOf(gatt).isClosed()) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    scan.onLeScan(device, -60, scanRecord.clone());
                }
            }
            main.postDelayed(this, 100);
        }
    };

    Scale(String name, String mac, byte[] scanRecord, String service, String notify, String write, Map<String, String> options) {
        this.options = options;
        this.weight = (int) Math.round(Double.parseDouble(options.getOrDefault("weight", "66.6")) * 10);
        this.impedance = Integer.parseInt(options.getOrDefault("impedance", "520"));
        this.refusals = Integer.parseInt(options.getOrDefault("refuse", "0"));
        this.drops = Integer.parseInt(options.getOrDefault("drop", "0"));
        this.scanRecord = scanRecord;
        this.service = service;
        this.notify = notify;
        this.write = write;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
    }

    /**
     * A scan record of the given length: flags, then manufacturer data holding the chip type or
     * product number at [7] and the device type at [8].
     */
    static byte[] scanRecord(int length, int chip, int type) {
        byte[] record = new byte[length];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (length - 4);
        record[4] = (byte) 0xFF;
        record[5] = (byte) 0xC0;
        record[6] = 0x01;
        record[7] = (byte) chip;
        record[8] = (byte) type;
        return record;
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    void comeInRange() {
        inRange = true;
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        main.post(advertise);
    }

    void leave() {
        inRange = false;
        shadowOf(device).setGattConnectionInterceptor(null);
        main.removeCallbacksAndMessages(null);
    }

    /**
     * The driver enabled notifications.
     */
    abstract void subscribed();

    /**
     * The driver wrote this frame to the write characteristic.
     */
    abstract void received(byte[] frame);

    /**
     * Sends the frame as a notification after the delay, if the link is still up then.
     */
    void send(long delayMs, final byte[] frame) {
        final BluetoothGatt link = gatt;
        main.postDelayed(() -> {
            if (link == gatt && shadowOf(link).isConnected()) {
                notifyCharacteristic.setValue(frame);
                host.onCharacteristicChanged(link, notifyCharacteristic, frame.clone());
            }
        }, delayMs);
    }

    private void accept(final BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        host = shadow.getGattCallback();
        if (refusals > 0) {
            refusals--;
            final BluetoothGattCallback refused = host;
            main.postDelayed(() -> refused.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED), 50);
            return;
        }
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(notify),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(notifyCharacteristic);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(write),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(gattService);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        shadow.setGattCallback(new Link(host));
        main.postDelayed(() -> shadow.notifyConnection(device.getAddress()), 50);
    }

    /**
     * Sits between the gatt and the app's callback to see what the driver subscribes to and
     * writes.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
            if (!Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                return;
            }
            if (drops > 0) {
                drops--;
                main.postDelayed(() -> shadowOf(g).notifyDisconnection(device.getAddress()), 50);
            } else {
                subscribed();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            received(frame);
        }
    }
}
