/*
 * Drives BluetoothSearchView through Robolectric with DeviceStandIn devices that advertise over
 * BLE. The devscn extra picks which device is chosen. With 0, the pick fills the "ble" and
 * "bleaddr" preferences and the bledevice label on MainView. With 1, it fills "bles", "blesaddr"
 * and bledevices. The shared helper runs the same scan, pick and follow path for both, and the
 * last test covers the two early exits, denied permission and Bluetooth off.
 */
package com.nortatra.mandalaresonator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Picking the upload device and the scan device from a BLE scan. */
public class BluetoothSearchTest extends AppTestBase {

    private String heading(BluetoothSearchView screen) {
        return ((TextView) screen.findViewById(R.id.whattopair)).getText().toString();
    }

    /**
     * Permissions are granted before the screen starts, so it can scan at once. The first device
     * advertises twice, yet the list holds two rows, so a repeat advertisement must not add a
     * duplicate; row 1 is then the second device.
     */
    private void pickSecondDevice(int devscn, int headingId, String nameKey, String addressKey, int shownId) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        DeviceStandIn first = new DeviceStandIn("RS4-First", "00:11:22:33:44:01");
        DeviceStandIn second = new DeviceStandIn("RS3-Second", "00:11:22:33:44:02");
        BluetoothSearchView screen = start(BluetoothSearchView.class, new Intent().putExtra("devscn", devscn));
        assertEquals(screen.getString(headingId), heading(screen));
        first.advertise();
        second.advertise();
        first.advertise();

        ListView list = screen.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("00:11:22:33:44:02", rowText(list, 1, R.id.bleaddrv));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        assertEquals("RS3-Second", prefs().getString(nameKey, null));
        assertEquals("00:11:22:33:44:02", prefs().getString(addressKey, null));
        MainView main = follow(MainView.class);
        assertEquals("RS3-Second", ((TextView) main.findViewById(shownId)).getText().toString());
    }

    @Test
    public void uploadDeviceIsPickedFromTheScan() {
        pickSecondDevice(0, R.string.newblue, "ble", "bleaddr", R.id.bledevice);
    }

    @Test
    public void scanDeviceIsPickedFromTheScan() {
        pickSecondDevice(1, R.string.newblues, "bles", "blesaddr", R.id.bledevices);
    }

    @Test
    public void deniedPermissionOrBluetoothOffStartsNoScan() {
        // This device is created but never advertises, and the permission results are handed to
        // the screen by hand with the request code it asked with.
        new DeviceStandIn("RS4-First", "00:11:22:33:44:01");
        BluetoothSearchView screen = start(BluetoothSearchView.class, new Intent().putExtra("devscn", 0));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.nopermission), heading(screen));

        // With Bluetooth off, even granted permissions must leave no scan callback registered and
        // no device saved.
        BluetoothAdapter.getDefaultAdapter().disable();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(screen.getString(R.string.bluetoothenable), heading(screen));
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
        assertFalse(prefs().contains("ble"));
    }
}
