/*
 * Lets the user pick a BLE device from a live scan and stores its name and address for MainView.
 * onCreate checks the runtime permissions for the running Android version. It starts the scan at
 * once, or after onRequestPermissionsResult reports that all of them were granted. Each named
 * device found is added once to two parallel lists that back the row adapter. Tapping a row saves
 * that device and returns to MainView with the scan stopped, and back does the same without
 * saving.
 */
package com.nortatra.mandalaresonator;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Scans for BLE devices and saves the one tapped: devscn 0 picks the upload device ("ble",
 * "bleaddr"), devscn 1 the scan device ("bles", "blesaddr").
 */
public class BluetoothSearchView extends AppCompatActivity {

    private static final int REQUEST_PERMISSIONS = 1;

    private SharedPreferences prefs;
    private int devscn;
    private TextView whattopair;
    // Parallel lists: index i is list row i
    private final ArrayList<String> devname = new ArrayList<>();
    private final ArrayList<String> devaddr = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Null when no scan is running; stopScan relies on this.
     */
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Each device is listed once; a device without a name can't be told apart.
            if (name == null || devaddr.contains(device.getAddress())) {
                return;
            }
            devname.add(name);
            devaddr.add(device.getAddress());
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        SysFunc.setLang(this, prefs.getInt("lang", 0));
        setContentView(R.layout.activity_bluetoothsearch);

        // Any value other than 0 is treated as the scan device throughout this screen.
        devscn = getIntent().getIntExtra("devscn", 0);
        whattopair = findViewById(R.id.whattopair);
        whattopair.setText(devscn == 0 ? R.string.newblue : R.string.newblues);

        // Backed by devname, so the row count follows devname, while getView also reads devaddr at
        // the same index.
        adapter = new ArrayAdapter<String>(this, R.layout.itemlist_bluetoothsearch, devname) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Reuses a recycled row when one is offered and inflates a new one only otherwise.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.itemlist_bluetoothsearch, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.blenamev)).setText(devname.get(position));
                ((TextView) convertView.findViewById(R.id.bleaddrv)).setText(devaddr.get(position));
                return convertView;
            }
        };
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
        // The tapped position indexes both devname and devaddr.
        listView.setOnItemClickListener((parent, view, position, id) -> savedevice(position));

        // Back opens MainView and finishes this screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                openMain();
            }
        });

        // Android 12 and later need the scan and connect permissions; earlier versions need fine
        // location for BLE scans.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        boolean granted = true;
        for (String permission : permissions) {
            // Every listed permission must be granted for the scan to start here.
            granted &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            startScan();
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // An empty result, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            startScan();
        } else {
            // Without permission no scan runs and the list stays empty.
            whattopair.setText(R.string.nopermission);
        }
    }

    @SuppressWarnings("MissingPermission")
    private void startScan() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = manager == null ? null : manager.getAdapter();
        // With Bluetooth absent or off, the screen only shows a prompt and scanner stays null.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            whattopair.setText(R.string.bluetoothenable);
            return;
        }
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
    }

    @SuppressWarnings("MissingPermission")
    private void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            // Cleared so that the calls from openMain and again from onDestroy stop the scan only
            // once.
            scanner = null;
        }
    }

    private void savedevice(int position) {
        SharedPreferences.Editor editor = prefs.edit();
        // devscn picks the key pair: 0 writes ble and bleaddr, and any other value writes bles and
        // blesaddr.
        editor.putString(devscn == 0 ? "ble" : "bles", devname.get(position));
        editor.putString(devscn == 0 ? "bleaddr" : "blesaddr", devaddr.get(position));
        // apply writes to disk in the background, but readers of these preferences in this process
        // see the new values at once.
        editor.apply();
        openMain();
    }

    private void openMain() {
        // Stops the scan before leaving, so no results arrive for a finished screen.
        stopScan();
        startActivity(new Intent(this, MainView.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        stopScan();
        super.onDestroy();
    }
}
