/*
 * Uploads one stored preset, a list of frequencies with a color for each, to a Bluetooth LE device
 * and then shows a completion dialog or a failure message. onCreate reads settings and the
 * preset's rows, shows a loading dialog and binds BluetoothLeService. Once bound, the service gets
 * this activity as its callback and connects to the saved address. onConnected waits two seconds
 * and then runs one of three upload formats on the executor, chosen by the stored device type
 * string. The freq and freqcolor lists are filled once on the main thread and only read by the
 * background tasks, which post their result back through mainThreadHandler.
 */
package com.nortatra.mandalaresonator;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadPresetView extends AppCompatActivity  implements BluetoothLeService.BleCallback  {

    private ExecutorService executor; // For Bluetooth operations
    /**
     * Parallel to freqcolor: index i in both lists comes from the same database row, and every
     * sender reads freqcolor.get(i) for each freq index, so the two lists must keep equal length.
     */
    private final ArrayList<String> freq = new ArrayList<>();
    private final ArrayList<String> freqcolor = new ArrayList<>();
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * Sent to the device as 1 or 0 in each format's closing config message.
     */
    private Boolean clearance;
    /**
     * Volume from settings, default 50; the binary formats cast it to one byte, so only its low 8
     * bits reach the device.
     */
    private int soundvol;
    private String presetid;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper()); // Handler for main thread tasks
    /**
     * Address passed to connect; "0" when none is saved.
     */
    private String bleaddr;
    /**
     * Trimmed device type string; its prefix picks the upload format in onConnected, and the
     * default "None" selects the text format.
     */
    private String ble;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set as soon as bindService is called, so onDestroy unbinds even if the connection never
     * completed.
     */
    private boolean isServiceBound = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each upload is a single task, so only one thread of this pool is busy at a time.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        // Keeps the screen on, since an upload takes several seconds of sleeps and BLE writes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        bleaddr = sharedPreferences.getString("bleaddr", "0");

        clearance = sharedPreferences.getBoolean("clearance", true);
        soundvol = sharedPreferences.getInt("soundvol",50);
        ble =  sharedPreferences.getString("ble","None");
        ble = ble.trim();

        int lang = sharedPreferences.getInt("lang", 0);
        SysFunc.setLang(UploadPresetView.this,lang);

        Intent intent = getIntent();
        presetid = intent.getStringExtra("presetid");

        // Must follow the read of presetid, and runs before the service is bound, so the lists are
        // complete before any upload task can start.
        getpresetinfo();
        setContentView(R.layout.activity_uploadpreset);

// Initialize loading dialog
        loadingDialog = new SysFunc.LoadingDialog(UploadPresetView.this);
        // Finish when the loading dialog is cancelled
        loadingDialog.setOnCancelListener(dialog -> {
            // Cancelling leaves the screen; onDestroy then unbinds the service and shuts down the
            // executor.
            finish(); // Handle cancellation here
        });

        loadingDialog.showDialog();
        // The loading dialog shown above stays up until onConnected dismisses it.
        connectBle();



        ImageView gifImageView = findViewById(R.id.gifImageView);
        Glide.with(this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(gifImageView);



        // Handle back press
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // Leaves without waiting for an upload in progress.
                finish();
            }
        });

    }

    /**
     * Text format for device types other than RS3, RS4 and BLE2: a "B" start command, one "A"
     * entry per frequency, then a "D" config line. Exceptions are only logged, and then neither
     * the completion dialog nor the failure message appears.
     */
    private void sendBluetoothData() {

        executor.execute(() -> {
            try {

                // Retrieved clearance value (true or false)
                String clearanceb = clearance ? "1" : "0";

                // Commence data transfer sequence
                mBluetoothLeService.write("B".getBytes());
                // With a 2-second wait after "B", before each entry and after the loop, n
                // frequencies take about 2n+4 seconds; for 3 frequencies that is about 10 seconds.
                Thread.sleep(2000); // Wait 2 seconds

                // Iterate through freq to send each element
                for (int i = 0; i < freq.size(); i++) {
                    String currentFreqValue = freq.get(i); // Fetch frequency value straight from freq
                    String number = String.valueOf(SysFunc.getNoteFromFrequency(currentFreqValue));

                    // RGB values, 0 when the color can't be parsed
                    int[] rgb = SysFunc.hexStringToRGB(freqcolor.get(i)); // Extract RGB values
                    int r = (rgb != null) ? rgb[0] : 0;
                    int g = (rgb != null) ? rgb[1] : 0;
                    // With rgb {255,0,0}, frequency "432.5" and note 5, the entry becomes
                    // "A432.5$5$255$0$0$".
                    int b = (rgb != null) ? rgb[2] : 0;
                    // Construct data string in required format
                    String entry = "A" + currentFreqValue + "$" + number + "$" + r + "$" + g + "$" + b + "$";

                    // Transmit collected data to the Bluetooth device
                    Thread.sleep(2000);  // Wait 2 seconds
                    mBluetoothLeService.write(entry.getBytes());
                }

                Thread.sleep(2000);  // Wait 2 seconds

                // Format message to be sent over Bluetooth
                String message = (freq.size() == 1) ? "D3$" : "D2$";
                message = message+soundvol+"$0$0$"+clearanceb+"$%";
                mBluetoothLeService.write(message.getBytes());

                // Perform tasks after loop completion
                mainThreadHandler.post(this::afuploading);

            } catch (InterruptedException e) {
                // Handle interruption exception properly
                Thread.currentThread().interrupt(); // Restore interrupted status
                Log.e("BluetoothDataPreset", "Thread interrupted while sending data", e);
            } catch (Exception e) {
                // Catch any other exceptions that may occur
                Log.e("BluetoothDataPreset", "Error occurred while sending Bluetooth data preset", e);
            }
        });
    }

    /**
     * Binary format for RS3 devices: 8 bytes per frequency (uint32 centi-Hz little-endian, note,
     * R, G, B), framed by sendByteLegacy as command 0x02, then after 2 seconds a 5-byte config
     * frame as command 0x00.
     */
    private void sendBluetoothDataG3() {
        executor.execute(() -> {
            // Everything runs inside the try, so a frequency that can't be sent or a failed send
            // ends the task with the failure message instead of the completion dialog.
            try {
                int n = freq.size();

                ByteBuffer buffer = ByteBuffer.allocate(n * 8)
                        .order(ByteOrder.LITTLE_ENDIAN);

                for (int i = 0; i < n; i++) {

                    // Use double for Hz then round to nearest 0.01
                    double hz = Double.parseDouble(freq.get(i));
                    // Rounds to hundredths of a hertz: 432.5 Hz becomes 43250 (0xA8F2), written as
                    // F2 A8 00 00.
                    long scaled = Math.round(hz * 100.0);

                    // Validate uint32 range
                    if (scaled < 0 || scaled > 0xFFFFFFFFL) {
                        throw new IllegalArgumentException("Frequency out of uint32 range: " + scaled);
                    }

                    // Write uint32
                    buffer.putInt((int) scaled);

                    // Note
                    buffer.put((byte) SysFunc.getNoteFromFrequency(freq.get(i)));

                    // RGB
                    int[] rgb = SysFunc.hexStringToRGB(freqcolor.get(i));
                    buffer.put((byte)(rgb != null ? rgb[0] : 0));
                    buffer.put((byte)(rgb != null ? rgb[1] : 0));
                    buffer.put((byte)(rgb != null ? rgb[2] : 0));
                }

                byte[] dataPresetG3 = buffer.array();

                // Volume and the frequency count are each a single byte, so a count above 255 is
                // sent as n modulo 256.
                byte[] dataCOMG3 = {
                        0x02,          // command
                        (byte) soundvol, // vol

                        0x00,

                        (byte)(clearance ? 1 : 0), // clearance
                        (byte) n      // freq count
                };

                // Start preset (send)
                sendByteLegacy((byte)0x02, dataPresetG3);

                // The 2-second wait separates the preset frame from the config frame, since
                // sendByteLegacy takes no completion callback.
                Thread.sleep(2000);
                // Then config
                sendByteLegacy((byte)0x00, dataCOMG3);

                Thread.sleep(300);

                mainThreadHandler.post(this::afuploading);
            }catch (Exception e){
                mainThreadHandler.post(this::afuploadfail);
            }


        });
    }

    /**
     * Binary format for RS4 and BLE2 devices: 12 bytes per frequency (signed 64-bit centi-Hz
     * little-endian, note, R, G, B). Unlike the RS3 path, the config frame is sent only from the
     * preset write's completion callback, and success is reported only after the config write also
     * completes.
     */
    private void sendBluetoothDataG4() {

        executor.execute(() -> {

            int count = freq.size();

            ByteBuffer buffer =   ByteBuffer.allocate(count * 12)
                    .order(ByteOrder.LITTLE_ENDIAN);

            for (int i = 0; i < count; i++) {

                double hz;
                try {
                    hz = Double.parseDouble(freq.get(i));
                } catch (NumberFormatException e) {
                    Log.e("BLE_UPLOAD", "Invalid frequency at index " + i + ": " + freq.get(i), e);
                    // A bad entry stops the whole upload before anything is written, with the
                    // failure message.
                    mainThreadHandler.post(this::afuploadfail);
                    // Returning inside the loop means no frame is sent when any entry is
                    // unparsable.
                    return;
                }

                // scale to firmware centi-Hz and round
                long scaled = Math.round(hz * 100.0);

                // safety check: must not be negative
                if (scaled < 0 ) {
                    Log.e("BLE_UPLOAD", "Invalid scaled frequency at index " + i + ": " + scaled);
                    mainThreadHandler.post(this::afuploadfail);
                    // Negative input such as -1 Hz scales to -100 and is rejected here; there is
                    // no upper bound, because any rounded value fits a long.
                    return;
                }

                // write scaled value as 64-bit
                buffer.putLong(scaled);

                int note = SysFunc.getNoteFromFrequency(freq.get(i));
                buffer.put((byte) note);

                int[] rgb = SysFunc.hexStringToRGB(freqcolor.get(i));
                buffer.put((byte)(rgb != null ? rgb[0] : 0));
                buffer.put((byte)(rgb != null ? rgb[1] : 0));
                buffer.put((byte)(rgb != null ? rgb[2] : 0));
            }
            byte[] dataPresetG4 = buffer.array();

            byte[] dataCOMG4 = {
                    0x02, (byte) soundvol, 0, (byte) (clearance ? 1 : 0), (byte) count
            };

            try {
                // Start preset (send)
                sendByte((byte)0x02, dataPresetG4, new BluetoothLeService.WriteCallback() {

                    @Override
                    public void onWriteComplete() {
                        // Handle write completion
                        Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");
                        try {
                            // Nested in the first callback so the device receives the config only
                            // after the whole preset payload has been written.
                            sendByte((byte)0x00, dataCOMG4, new BluetoothLeService.WriteCallback() {

                                @Override
                                public void onWriteComplete() {
                                    Log.d("BLE_UPLOAD", "Config command written.");
                                    mainThreadHandler.post(() -> afuploading());
                                }

                                @Override
                                public void onWriteFailed(int status) {
                                    Log.e("BLE_UPLOAD", "Config command failed. status=" + status);
                                    mainThreadHandler.post(() -> afuploadfail());
                                }
                            });



                        }catch (Exception e) {
                            // An exception thrown while sending the config is only logged, so
                            // neither the dialog nor the failure message follows.
                            Log.e("BLE_UPLOAD", "send config error", e);
                        }
                    }

                    @Override
                    public void onWriteFailed(int status) {
                        Log.e("BLE_UPLOAD", "Preset payload failed. status=" + status);
                        mainThreadHandler.post(() -> afuploadfail());
                    }
                });



            }catch (Exception e) {
                // An exception from building or sending the preset frame is only logged, so
                // neither the dialog nor the failure message follows.
                Log.e("BLE_UPLOAD", "send preset error", e);
            }

        });
    }

    /**
     * Frame layout: AA 55, command, data length as two big-endian bytes, the data, then an XOR of
     * command, both length bytes and every data byte; the AA 55 header is not part of the
     * checksum. Example: command 00 with data 02 32 00 01 01 (volume 50, clearance on, one
     * frequency) gives checksum 35 and the frame AA 55 00 00 05 02 32 00 01 01 35.
     */
    private void sendByteLegacy(byte command, byte[] data) throws IOException {
        int dataLen = data.length;
        // Only two length bytes are sent, so data over 65535 bytes keeps just the low 16 bits of
        // its length.
        byte dataLenMSB = (byte) ((dataLen >> 8) & 0xFF);
        byte dataLenLSB = (byte) (dataLen & 0xFF);

        byte xorResult = (byte) (command ^ dataLenMSB ^ dataLenLSB);
        for (byte b : data) xorResult ^= b;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(0xAA);
        output.write(0x55);
        output.write(command);
        output.write(dataLenMSB);
        output.write(dataLenLSB);
        output.write(data);
        output.write(xorResult);

        byte[] packet = output.toByteArray();
        mBluetoothLeService.writeChunkedLegacy(packet);
    }

    /**
     * Builds the same frame as sendByteLegacy, logs it and hands it to writeChunked, which reports
     * the outcome through the given callback.
     */
    private void sendByte(byte command, byte[] data, BluetoothLeService.WriteCallback callback) throws IOException {
        int dataLen = data.length;
        byte dataLenMSB = (byte) ((dataLen >> 8) & 0xFF);
        byte dataLenLSB = (byte) (dataLen & 0xFF);

        byte xorResult = (byte) (command ^ dataLenMSB ^ dataLenLSB);
        for (byte b : data) xorResult ^= b;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(0xAA);
        output.write(0x55);
        output.write(command);
        output.write(dataLenMSB);
        output.write(dataLenLSB);
        output.write(data);
        output.write(xorResult);

        byte[] packet = output.toByteArray();

        // Log the outgoing packet as hex
        StringBuilder sb = new StringBuilder();
        for (byte b : packet) {
            // Two uppercase hex digits and a space per byte, as in "AA 55 02 00 0C ...".
            sb.append(String.format("%02X ", b));
        }
        Log.d("ByteOutHex", sb.toString());

        // Send over BLE
        mBluetoothLeService.writeChunked(packet, callback);
    }




    /**
     * Plays the success sound, then shows the completion dialog, whose OK button closes the
     * screen.
     */
    private void afuploading() {
        // An upload task can end after the user has left; the screen then shows nothing more.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        SysFunc.soundsuccess(getApplicationContext());
        alertcomplete();
    }

    /**
     * Failure path for the RS3 and RS4/BLE2 formats: a long toast, then the screen closes.
     */
    private void afuploadfail() {
        Toast.makeText(this, R.string.operationfail, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Column 3 holds the frequency text and column 5 the color, by their position in SELECT *.
     * With no matching rows both lists stay empty; on an error, rows already added are kept and
     * the error is only logged.
     */
    private void getpresetinfo() {
        String query = "SELECT * FROM cuselement WHERE cus_id = ?";
        try (DBCustom dbCustom = new DBCustom(UploadPresetView.this);
             // Use try-with-resource to ensure the database and the cursor are closed properly
             SQLiteDatabase db = dbCustom.getWritableDatabase();
             Cursor cursor = db.rawQuery(query, new String[]{presetid})) {


            if (cursor.moveToFirst()) {
                do {

                    String frequency = cursor.getString(3);
                    String color = cursor.getString(5);
                    freq.add(frequency);
                    freqcolor.add(color);

                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it closes the activity.
     */
    private void alertcomplete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(UploadPresetView.this);

        builder.setCustomTitle(SysFunc.popupheading(this,this.getResources().getString(R.string.app_name)));
        builder.setMessage( this.getResources().getString(R.string.uploaddone));

        builder.setPositiveButton(this.getResources().getString(R.string.ok), (dialog, which) -> {
            // Dismiss the dialog when the user clicks OK
            dialog.dismiss();


            finish();
        });

        builder.setCancelable(false); // Prevent dismissing by tapping outside the dialog
        builder.create();
        builder.show();
    }


    private void connectBle() {
        Intent gattServiceIntent = new Intent(UploadPresetView.this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running; the rest of the flow
        // continues in onServiceConnected.
        bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

         // Track if the service is bound
        isServiceBound = true;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to LocalBinder, so the service must run in this app's process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();

            // If Bluetooth is not ready, the screen closes before the callback is registered or a
            // connection is tried.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(UploadPresetView.this,R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }


            // The callback must be set before connect, so that onConnected and onDisconnected
            // reach this activity.
            mBluetoothLeService.setBleCallback(UploadPresetView.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isServiceBound) {
            unbindService(serviceConnection);
        }
        if (mBluetoothLeService != null) {
            // Detaching the callback keeps later connection events from reaching the destroyed
            // activity.
            mBluetoothLeService.setBleCallback(null);
        }
        // Pending posts, the delayed upload among them, are dropped, as the executor rejects new
        // tasks after shutdown. shutdown does not interrupt a running task, so an upload already
        // in progress keeps writing after the activity is destroyed; afuploading then returns.
        mainThreadHandler.removeCallbacksAndMessages(null);
        executor.shutdown(); // Properly shut down the executor
    }


    @Override
    public void onConnected() {
        // After a 2-second delay, prefixes are tested in order: "RS4" or "BLE2" selects the
        // 12-byte format, then "RS3" selects the 8-byte format, and anything else, such as "None",
        // selects the text format.
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null) loadingDialog.dismissDialog();
            if (ble.startsWith("RS4") || ble.startsWith("BLE2")) {
                sendBluetoothDataG4();
            } else if (ble.startsWith("RS3")) {
                sendBluetoothDataG3();
            } else {
                sendBluetoothData();
            }
        }, 2000);
    }

    @Override
    public void onDisconnected() {
        // A disconnect at any point, including during an upload, shows the toast and closes the
        // screen.
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Uploads begin from onConnected, so service discovery and incoming data need no handling
     * here.
     */
    @Override
    public void onServicesDiscovered() {

    }

    @Override
    public void onDataAvailable(byte[] data) {

    }
}
