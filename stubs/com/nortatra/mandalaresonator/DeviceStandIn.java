/*
 * Stand-in for the Bluetooth LE devices the app drives: the resonator (upload device) and the
 * scan device. The devices themselves are not rebuilt; this plays one on Robolectric's Bluetooth
 * shadows, for tests and tries. It advertises under a name and address, answers a connection and
 * service discovery with one service holding one characteristic that can be written and
 * notifies, acknowledges every write and keeps every byte written in order (or, when told to,
 * refuses every write), and sends readings (notifications) once the app has enabled them.
 */
package com.nortatra.mandalaresonator;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DeviceStandIn {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final BluetoothDevice device;
    private final List<byte[]> writes = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic characteristic;
    private volatile boolean notifying;
    private volatile boolean refusing;

    /** Turns Bluetooth on and makes a device with this name reachable at this address. */
    public DeviceStandIn(String name, String address) {
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /** Sends this device's advertisement to every BLE scan under way. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -50, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void onConnectGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Recorder());
        // A real device answers after connectGatt has returned
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(address));
    }

    /** The connection drops, as when the device is switched off or goes out of range. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** From now on every write is answered with a failure status and not kept. */
    public void refuseWrites() {
        refusing = true;
    }

    /** Sends readings as one notification; false when the app has not enabled notifications. */
    @SuppressWarnings("deprecation")
    public boolean send(byte... values) {
        if (!notifying) {
            return false;
        }
        characteristic.setValue(values);
        appCallback.onCharacteristicChanged(gatt, characteristic, values);
        return true;
    }

    /** Each write the app made, in order. */
    public List<byte[]> writes() {
        synchronized (writes) {
            return new ArrayList<>(writes);
        }
    }

    /** Every byte the app wrote, in order. */
    public byte[] bytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] write : writes()) {
            out.write(write, 0, write.length);
        }
        return out.toByteArray();
    }

    /** Keeps each write, then hands every event on to the app's callback. */
    private class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (refusing) {
                appCallback.onCharacteristicWrite(g, c, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
                return;
            }
            synchronized (writes) {
                writes.add(c.getValue().clone());
            }
            appCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CCCD)) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            appCallback.onDescriptorWrite(g, d, status);
        }
    }
}
