/*
 * Connects to the saved scan device through BluetoothLeService and counts its bytes against
 * library items loaded before the connection starts. onCreate loads the candidate ids, sizes hits
 * to match, then binds the service. Once the service is bound, this screen registers itself and
 * connects, and each onDataAvailable adds its bytes to hits and total. The interpret button hands
 * the ranking to ScanResultView. A disconnect, or Bluetooth being off, ends the screen with a
 * toast, and back opens PresetView.
 */
package com.nortatra.mandalaresonator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Counts the readings of the scan device over the candidate library items: func 0 takes every
 * item, func 1 the items of the libraries in "listscan". Each byte the device sends is one
 * reading and one hit for the candidate at (byte % candidates). Stopping hands the items with
 * hits, most first, to ScanResultView.
 */
public class ScanView extends AppCompatActivity implements BluetoothLeService.BleCallback {

    /**
     * Item ids in load order; the index of an id is also its index in hits.
     */
    private final ArrayList<String> candidates = new ArrayList<>();
    /**
     * One counter per candidate, sized after loading.
     */
    private long[] hits;
    /**
     * Bytes counted so far, shown in timscn and passed on as totalsc.
     */
    private long total;
    private TextView timscn;
    private String blesaddr;
    private BluetoothLeService mBluetoothLeService;
    private boolean isServiceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences setting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // The default "0" fails the address check in connect, which reports onDisconnected, so the
        // screen closes with a toast.
        blesaddr = setting.getString("blesaddr", "0");
        SysFunc.setLang(this, setting.getInt("lang", 0));
        setContentView(R.layout.activity_scanning);

        Intent intent = getIntent();
        // Loaded before hits is sized, so hits has one counter per candidate.
        loadCandidates(intent.getIntExtra("func", 0), intent.getStringArrayListExtra("listscan"));
        hits = new long[candidates.size()];

        ImageView loadingGif = findViewById(R.id.loadingGif);
        Glide.with(this)
                .asGif()
                .load(R.drawable.scngifblue)
                .into(loadingGif);
        timscn = findViewById(R.id.timscn);
        timscn.setText(String.valueOf(total));
        Button intepurt = findViewById(R.id.intepurt);
        intepurt.setOnClickListener(view -> showResults());

        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Set right after the bind request, so onDestroy unbinds whether or not the service has
        // connected yet.
        isServiceBound = true;

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                startActivity(new Intent(ScanView.this, PresetView.class));
                finish();
            }
        });
    }

    private void loadCandidates(int func, ArrayList<String> listscan) {
        try (DBLibrary dbLibrary = new DBLibrary(this);
             SQLiteDatabase db = dbLibrary.getWritableDatabase()) {
            // func 1 with no listscan leaves no candidates, so incoming data is ignored. Any other
            // func value loads every item.
            if (func == 1) {
                if (listscan != null) {
                    for (String libid : listscan) {
                        // One query per library id; an id listed twice adds its items twice.
                        addItemIds(db.rawQuery("SELECT * FROM item WHERE lib_id = ?", new String[]{libid}));
                    }
                }
            } else {
                addItemIds(db.rawQuery("SELECT * FROM item", null));
            }
        } catch (Exception e) {
            Log.e("ScanView", "Error fetching library items", e);
        }
    }

    private void addItemIds(Cursor cursor) {
        // The cursor is closed after its rows are read.
        try (Cursor c = cursor) {
            while (c.moveToNext()) {
                // The item id is read from the first column, by position.
                candidates.add(c.getString(0));
            }
        }
    }

    private void showResults() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < hits.length; i++) {
            // Only items with at least one hit are ranked.
            if (hits[i] > 0) {
                order.add(i);
            }
        }
        // Stable sort: equal counts keep the library order
        order.sort((a, b) -> Long.compare(hits[b], hits[a]));
        ArrayList<String> resultele = new ArrayList<>();
        long[] indexkey = new long[order.size()];
        for (int i = 0; i < order.size(); i++) {
            resultele.add(candidates.get(order.get(i)));
            // Percent of the top item's count, rounded down: hits of 40 and 10 give keys 100 and
            // 25. The loop runs only when order is non-empty, so order.get(0) exists and its count
            // is above zero.
            indexkey[i] = hits[order.get(i)] * 100 / hits[order.get(0)];
        }
        Intent intent = new Intent(this, ScanResultView.class);
        intent.putStringArrayListExtra("resultele", resultele);
        // indexkey[i] belongs to the item at resultele[i].
        intent.putExtra("indexkey", indexkey);
        intent.putExtra("totalsc", total);
        startActivity(intent);
        // Finishing leads to onDestroy, which unbinds the service.
        finish();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // With Bluetooth off, the screen closes at once without connecting.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(ScanView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Registered before connect, so the first event of the new connection reaches this
            // screen.
            mBluetoothLeService.setBleCallback(ScanView.this);
            mBluetoothLeService.connect(blesaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    @Override
    public void onDataAvailable(byte[] data) {
        // With no candidates the modulo below would divide by zero, so the bytes are dropped and
        // total stays unchanged.
        if (candidates.isEmpty()) {
            return;
        }
        for (byte b : data) {
            // Takes the unsigned byte value modulo the candidate count. Example: byte 0xC8 is 200,
            // and with 7 candidates it counts for index 200 % 7 = 4.
            hits[(b & 0xFF) % candidates.size()]++;
            total++;
        }
        timscn.setText(String.valueOf(total));
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onServicesDiscovered() {
    }

    @Override
    public void onDisconnected() {
        // Any disconnect, including a failed connect, ends the scan without showing results.
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isServiceBound) {
            unbindService(serviceConnection);
        }
        if (mBluetoothLeService != null) {
            // Clears the service's callback, so later events are not delivered to this destroyed
            // screen.
            mBluetoothLeService.setBleCallback(null);
        }
    }
}
