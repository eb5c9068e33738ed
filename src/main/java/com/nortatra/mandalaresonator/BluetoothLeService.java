/*
 * Keeps one GATT connection and passes its events to a single registered BleCallback by posting
 * them to the main looper, where deliver reads whichever callback is set when the task runs.
 * connect closes any earlier connection before opening the new one. Once connected, gattCallback
 * discovers services, keeps the first writable characteristic for write, and turns on
 * notifications for the first notifying one. writeChunked keeps its transfer in fields guarded by
 * this object's lock, and each acknowledged write in onCharacteristicWrite sends the next chunk
 * until the data runs out or a write fails. Writes fail until service discovery has found a
 * writable characteristic.
 */
package com.nortatra.mandalaresonator;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Bound service that holds the one GATT connection to the resonator or the scan device. Every
 * callback to the activity is delivered on the main thread.
 */
public class BluetoothLeService extends Service {

    /**
     * Events of the current connection. Each method runs on the main thread and is skipped when no
     * callback is set at that moment.
     */
    public interface BleCallback {
        void onConnected();
        void onDisconnected();
        void onDataAvailable(byte[] data);
        void onServicesDiscovered();
    }

    /**
     * Outcome of one writeChunked transfer. At most one of the two methods runs, on the thread
     * that finishes or fails the transfer, and neither runs if a newer writeChunked call replaces
     * the transfer first.
     */
    public interface WriteCallback {
        void onWriteComplete();
        void onWriteFailed(int status);
    }

    /**
     * Handed to clients in onBind, so a caller in the same process gets this service instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private static final String TAG = "BluetoothLeService";
    /** ATT payload of one write with the default MTU of 23. */
    private static final int CHUNK_SIZE = 20;
    /** Pause between the chunks of writeChunkedLegacy, which waits for no acknowledgement. */
    private static final long LEGACY_CHUNK_PAUSE_MS = 30;
    /** The standard Client Characteristic Configuration descriptor. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    /**
     * Target of deliver, so callbacks run on the main thread whatever thread the GATT events come
     * from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile BleCallback bleCallback;
    /**
     * Volatile because GATT callback threads compare their gatt against it; null means there is no
     * connection.
     */
    private volatile BluetoothGatt bluetoothGatt;
    /**
     * Set by onServicesDiscovered. It is null until then and again after close, and a null here
     * makes write return false.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    // State of the writeChunked transfer under way
    private byte[] chunkedData;
    /**
     * Start of the next chunk to send; it equals chunkedData.length once the last chunk has been
     * sent.
     */
    private int chunkedOffset;
    private WriteCallback chunkedCallback;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBluetoothReady() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public void setBleCallback(BleCallback callback) {
        bleCallback = callback;
    }

    /**
     * Returns false only when Bluetooth is missing or the address is malformed, and still reports
     * onDisconnected then, so the screen reacts as it would to a dropped link. True only means the
     * attempt has started.
     */
    public boolean connect(String address) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w(TAG, "No device to connect at " + address);
            deliver(BleCallback::onDisconnected);
            return false;
        }
        // Drops any earlier connection first, so at most one BluetoothGatt is open.
        close();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection now; the result arrives later in
        // onConnectionStateChange.
        bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        return true;
    }

    private void close() {
        BluetoothGatt gatt = bluetoothGatt;
        // Cleared first: the events of a connection that was replaced are ignored
        bluetoothGatt = null;
        writeCharacteristic = null;
        if (gatt != null) {
            // Any event still queued from this gatt no longer matches bluetoothGatt and is dropped
            // in onConnectionStateChange.
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Sends data in chunks, each after the previous one is acknowledged, then reports the end of
     * the transfer, or the status of the first write that failed.
     */
    public void writeChunked(byte[] data, WriteCallback callback) {
        // A new call replaces any transfer under way, and the old callback is dropped without a
        // report.
        synchronized (this) {
            chunkedData = data;
            chunkedOffset = 0;
            chunkedCallback = callback;
        }
        // Sends the first chunk on the calling thread. With empty data, onWriteComplete runs here
        // before this method returns.
        writeNextChunk();
    }

    /** Sends data in chunks with a fixed pause between them and reports nothing. */
    public void writeChunkedLegacy(byte[] data) {
        // Example: 45 bytes go as chunks of 20, 20 and 5, with a pause after each one, including
        // the last.
        for (int offset = 0; offset < data.length; offset += CHUNK_SIZE) {
            write(Arrays.copyOfRange(data, offset, Math.min(offset + CHUNK_SIZE, data.length)));
            try {
                Thread.sleep(LEGACY_CHUNK_PAUSE_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops; chunks not yet sent are dropped.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Takes the next chunk or the end of the transfer under the lock, then writes or reports
     * outside it, so callbacks never run while the lock is held.
     */
    private void writeNextChunk() {
        byte[] chunk;
        WriteCallback done = null;
        synchronized (this) {
            // No transfer is under way, so acknowledgements of plain write calls end here.
            if (chunkedData == null) {
                return;
            }
            // The offset reaches the length once the last chunk has been acknowledged, or at once
            // when the data was empty.
            if (chunkedOffset >= chunkedData.length) {
                done = chunkedCallback;
                chunkedData = null;
                chunkedCallback = null;
                chunk = null;
            } else {
                // Example: 45 bytes at offset 40 give end 45 and a final chunk of 5.
                int end = Math.min(chunkedOffset + CHUNK_SIZE, chunkedData.length);
                chunk = Arrays.copyOfRange(chunkedData, chunkedOffset, end);
                chunkedOffset = end;
            }
        }
        if (chunk == null) {
            if (done != null) {
                done.onWriteComplete();
            }
        } else if (!write(chunk)) {
            // A refused write is reported with GATT_FAILURE because the stack gave no status of
            // its own.
            chunkedWriteFailed(BluetoothGatt.GATT_FAILURE);
        }
    }

    /**
     * Ends the transfer and reports the status once. Later acknowledgements find chunkedData null
     * and do nothing.
     */
    private void chunkedWriteFailed(int status) {
        WriteCallback failed;
        synchronized (this) {
            failed = chunkedCallback;
            chunkedData = null;
            chunkedCallback = null;
        }
        if (failed != null) {
            failed.onWriteFailed(status);
        }
    }

    /** One write of the whole frame. */
    @SuppressWarnings("deprecation")
    public boolean write(byte[] value) {
        // Reads both fields once, so a concurrent close can't change them between the check and
        // the write.
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        if (gatt == null || characteristic == null) {
            Log.w(TAG, "Write without a writable characteristic");
            return false;
        }
        // Uses acknowledged writes when the characteristic allows them, else writes without
        // response. Example: properties with only PROPERTY_WRITE_NO_RESPONSE pick
        // WRITE_TYPE_NO_RESPONSE.
        characteristic.setWriteType((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(value);
        // True only means the write was queued. writeChunked waits for the later
        // onCharacteristicWrite before sending more.
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Each delivery reads bleCallback when it runs on the main thread, so a callback cleared in
     * between receives nothing.
     */
    private void deliver(Consumer<BleCallback> delivery) {
        mainHandler.post(() -> {
            BleCallback callback = bleCallback;
            if (callback != null) {
                delivery.accept(callback);
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Events of a gatt that close replaced or closed no longer match and are dropped.
            if (gatt != bluetoothGatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                deliver(BleCallback::onConnected);
                // Discovery starts after onConnected is posted, and its result comes in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Other states, such as connecting or disconnecting, pass without a report.
                deliver(BleCallback::onDisconnected);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Picks the first characteristic, in service then characteristic order, that allows
            // either write form, and the first that notifies; these may be the same one.
            BluetoothGattCharacteristic writable = null;
            BluetoothGattCharacteristic notifying = null;
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    if (writable == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writable = characteristic;
                    }
                    if (notifying == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notifying = characteristic;
                    }
                }
            }
            writeCharacteristic = writable;
            if (notifying != null) {
                // Enabling locally routes notifications to this client; the CCCD write asks the
                // device to send them.
                gatt.setCharacteristicNotification(notifying, true);
                BluetoothGattDescriptor descriptor = notifying.getDescriptor(CCCD);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
            // Posted after writeCharacteristic is set, so writes made in response to this event
            // find it.
            deliver(BleCallback::onServicesDiscovered);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Both do nothing when no writeChunked transfer is under way
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeNextChunk();
            } else {
                chunkedWriteFailed(status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Copied because the delivery runs later on the main thread; the copy is what it
            // reads.
            byte[] data = value.clone();
            deliver(callback -> callback.onDataAvailable(data));
        }

        // Before Android 13 only this form is called
        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Passes the characteristic's current value to the three-argument form, so both forms
            // deliver data the same way.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    };
}
