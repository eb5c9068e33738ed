package com.nortatra.mandalaresonator;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

public class UploadScanResultView extends AppCompatActivity implements BluetoothLeService.BleCallback {

    private String bleaddr;
    private BluetoothLeService mBluetoothLeService;
    private Boolean clearance;
    private Boolean hamomode;
    private int soundvol;
    private String ble;
    private ArrayList<String> freq=new ArrayList<>(),freqcolor=new ArrayList<>(); // store output frequency array


    private SysFunc.LoadingDialog loadingDialog;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor; // Executor for background tasks
    private boolean isServiceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int cpuCores = Runtime.getRuntime().availableProcessors(); // Number of CPU cores
        // A fixed pool sized to the core count. The upload tasks sleep for seconds, so they must
        // stay off the main thread.
        executor = Executors.newFixedThreadPool(cpuCores);

        // hold the brightness
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //get data from setting page
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        bleaddr=sharedPreferences.getString("bleaddr","0");
        clearance=sharedPreferences.getBoolean("clearance", true);
        hamomode=sharedPreferences.getBoolean("hamomode", true);
        soundvol=sharedPreferences.getInt("soundvol",50);
        ble=sharedPreferences.getString("ble","None");
        ble=ble.trim();

        //language
        int lang=sharedPreferences.getInt("lang",0);
        SysFunc.setLang(this,lang);

        Intent intent = getIntent();
        freq = intent.getStringArrayListExtra("freqout");
        freqcolor=intent.getStringArrayListExtra("freqcolor");

        setContentView(R.layout.activity_uploadpreset);
        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the loading dialog before the device connects closes the screen.
        loadingDialog.setOnCancelListener(dialog -> {
            finish();
        });
        loadingDialog.showDialog();
        connectBle();

        ImageView gifImageView = findViewById(R.id.gifImageView);

        Glide.with(this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(gifImageView);

        // handle backpress
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Text protocol for devices that are neither RS4/BLE2 nor RS3. It sends "B" to set the mode,
     * then one "A" record per frequency, then a closing "D" command, with 2-second pauses between
     * writes.
     */
    private void sendBluetoothData() {
        executor.execute(() -> {
            try {
                // Inverted: harmonizer mode on is sent as "0".
                String nonSmooth = hamomode ? "0" : "1"; // Harmonizer Status
                String clear = clearance ? "1" : "0"; // Clip clearance

                //==Set mode:Send B to Micro-Controller to set the mode==//
                mBluetoothLeService.write("B".getBytes());
                Thread.sleep(2000);

                // Send each frequency data
                for (int i = 0; i < freq.size(); i++) {
                    int note = SysFunc.getNoteFromFrequency(freq.get(i)); // Convert frequency to note
                    int[] rgb = SysFunc.hexStringToRGB(freqcolor.get(i)); // Get RGB color
                    // With freq "528", a note of 5 and a null colour, this sends "A528$5$0$0$0$".
                    // A colour that does not convert sends 0 for all three channels.
                    String data = "A" + freq.get(i) + "$" + note + "$" + // Add note value
                            ((rgb != null) ? rgb[0] : 0) + "$" +
                            ((rgb != null) ? rgb[1] : 0) + "$" +
                            ((rgb != null) ? rgb[2] : 0) + "$";

                    Thread.sleep(2000);
                    mBluetoothLeService.write(data.getBytes());
                }

                Thread.sleep(2000);
                //==Send the last SET PRESET command==//
                String data = (freq.size() == 1 ? "D3$" : "D2$") +
                        soundvol + "$" +
                        nonSmooth + "$" +
                        "0$" + clear + "$%";

                mBluetoothLeService.write(data.getBytes());

                // Notify the user that the upload is complete
                mainThreadHandler.post(this::afuploading);

            } catch (InterruptedException e) {
                // Restores the interrupt flag so the pool thread still sees the interruption.
                Thread.currentThread().interrupt();
                Log.e("BluetoothDataPreset", "Thread interrupted while sending data", e);
            } catch (Exception e) {
                // Other failures are only logged. The completion dialog is posted only after every
                // write has gone through.
                Log.e("BluetoothDataPreset", "Error occurred while sending Bluetooth data preset", e);
            }
        });
    }

    private void sendBluetoothDataG3() {
        executor.execute(() -> {
            // Everything runs inside the try, so a frequency that can't be sent or a failed send
            // ends the task with the failure message instead of the completion dialog.
            try {
                // Build payload for all PRESET frequencies
                int count = freq.size();
                // Each entry takes 8 bytes: a 4-byte little-endian frequency in hundredths of a
                // hertz, one note byte and three colour bytes, so 3 entries need 24 bytes.
                ByteBuffer payloadBuf = ByteBuffer.allocate(count * 8).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < count; i++) {
                    // "123.45" becomes 12345 here. A non-numeric string or an out-of-range value
                    // throws, which ends the task before anything is sent.
                    long hz100 = Math.round(Double.parseDouble(freq.get(i)) * 100.0);
                    // Guard uint32 range
                    if (hz100 < 0 || hz100 > 0xFFFFFFFFL) {
                        throw new IllegalArgumentException("Frequency out of uint32 range: " + hz100);
                    }
                    // Values above 0x7FFFFFFF go through the int cast with their bits intact, so
                    // the receiver reads them as an unsigned 32-bit value.
                    payloadBuf.putInt((int) hz100);
                    // note (1 byte)
                    payloadBuf.put((byte) SysFunc.getNoteFromFrequency(freq.get(i)));
                    // color RGB (3 bytes)
                    int[] rgb = SysFunc.hexStringToRGB(freqcolor.get(i));
                    payloadBuf.put((byte) (rgb != null ? rgb[0] : 0));
                    payloadBuf.put((byte) (rgb != null ? rgb[1] : 0));
                    payloadBuf.put((byte) (rgb != null ? rgb[2] : 0));
                }
                // The count is cast to a byte, so the receiver sees the count modulo 256.
                // Harmonizer mode is always sent as 0 in this frame.
                byte[] payloadPreset = payloadBuf.array();

                // Build config payload
                byte[] payloadConfig = new byte[]{
                        2,
                        (byte) soundvol,
                        0x00, // HamoMode placeholder
                        (byte) (clearance ? 0x01 : 0x00),
                        (byte) count
                };

                // 1) Send preset first
                sendByteLegacy((byte) 2, payloadPreset);
                // The preset frame is sent before the config frame, and the order is kept only by
                // this fixed pause.
                Thread.sleep(2000); // gap between commands
                // 2) Then send config
                sendByteLegacy((byte) 0, payloadConfig);
                Thread.sleep(300);

                // Reached only when every step above went through.
                mainThreadHandler.post(this::afuploading);
            } catch (Exception e) {
                mainThreadHandler.post(this::afuploadfail);
            }

        });
    }

    private void sendBluetoothDataG4() {
        executor.execute(() -> {

            int count = freq.size();      // Number of frequency entries

            // Calculate buffer size: First 8 bytes are for frequency in Hz, followed by note (1 byte), and color RGB (3 bytes)
            int bufferSize = count * (8 + 1 + 3); // 8 bytes for frequency, 1 byte for note, and 3 bytes for color RGB

            // Using ByteBuffer to store the payload in little-endian format
            ByteBuffer payloadBuf = ByteBuffer.allocate(bufferSize).order(ByteOrder.LITTLE_ENDIAN);

            // Each entry is 12 bytes: an 8-byte little-endian long in hundredths of a hertz, a
            // note byte and three colour bytes, so 2 entries fill 24 bytes.
            for (int i = 0; i < count; i++) {
                // Parse frequency as double to handle decimal values
                double freqDouble;
                try {
                    freqDouble = Double.parseDouble(freq.get(i)); // Parse the frequency as a double
                } catch (NumberFormatException e) {
                    Log.e("BLE_UPLOAD", "Invalid frequency at index " + i + ": " + freq.get(i), e);
                    // Returning ends the task with the failure message instead of the completion
                    // dialog.
                    mainThreadHandler.post(this::afuploadfail);
                    return;  // Abort the upload if parsing fails
                }

                // Multiply by 100 to preserve decimal precision (e.g., 123.45 becomes 12345)
                long scaledHz = Math.round(freqDouble * 100.0); // Round to nearest integer

                // Only negative values are rejected, because any non-negative long fits the 8-byte
                // field.
                if (scaledHz < 0) {
                    Log.e("BLE_UPLOAD", "Invalid scaled frequency at index " + i + ": " + scaledHz);
                    mainThreadHandler.post(this::afuploadfail);
                    return;  // Skip the upload if the scaled frequency is invalid
                }

                // Store the scaled frequency in 8 bytes (long) in Little-Endian format
                payloadBuf.putLong(scaledHz); // Store as long (8 bytes)

                // Store the note as a single byte
                payloadBuf.put((byte) SysFunc.getNoteFromFrequency(freq.get(i))); // Store note data (1 byte)

                // Store color as RGB (3 bytes)
                int[] rgb = SysFunc.hexStringToRGB(freqcolor.get(i)); // Convert hex color string to RGB
                payloadBuf.put((byte) (rgb != null ? rgb[0] : 0)); // Red
                payloadBuf.put((byte) (rgb != null ? rgb[1] : 0)); // Green
                payloadBuf.put((byte) (rgb != null ? rgb[2] : 0)); // Blue
            }

            // Final payload to be sent to the BLE device
            byte[] payload = payloadBuf.array(); // The final payload array
            byte[] payloadCommand = new byte[]{
                    2,                   // First byte: command id
                    (byte) soundvol,     // Volume level
                    0x00,                // HamoMode status
                    (byte) (clearance ? 0x01 : 0x00), // Clearance flag
                    (byte) count         // Number of frequencies being uploaded
            };


            // The config frame is sent only from the preset write's completion callback, so the
            // order depends on that callback and not on a sleep. A failed write in either step
            // shows the failure message instead of the completion dialog.
            try {
                // Step 1: Send the preset payload
                sendByte((byte) 2, payload, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");
                        try {
                            // Step 2: Send the config command
                            sendByte((byte) 0, payloadCommand, new BluetoothLeService.WriteCallback() {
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
                        } catch (Exception e) {
                            Log.e("BLE_UPLOAD", "send config error", e);
                        }
                    }

                    @Override
                    public void onWriteFailed(int status) {
                        Log.e("BLE_UPLOAD", "Preset payload failed. status=" + status);
                        mainThreadHandler.post(() -> afuploadfail());
                    }
                });
            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "send preset error", e);
            }
        });
    }

    /**
     * Frames the payload as AA 55, type, a 16-bit big-endian length, the payload, then an XOR
     * checksum over the type, both length bytes and every payload byte. The two start bytes are
     * left out of the checksum. A 300-byte payload gives length bytes 0x01 0x2C. Payloads must
     * stay under 65536 bytes or the length field keeps only the low 16 bits.
     */
    private void sendByteLegacy(byte type, byte[] payload) throws IOException {
        int length = payload.length;
        byte lengthHigh = (byte) ((length >> 8) & 0xFF);
        byte lengthLow = (byte) (length & 0xFF);

        byte checksum = (byte) (type ^ lengthHigh ^ lengthLow);
        for (byte b : payload) {
            checksum ^= b;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(0xAA); // start byte 1
        output.write(0x55); // start byte 2
        output.write(type);
        output.write(lengthHigh);
        output.write(lengthLow);
        output.write(payload);
        output.write(checksum); // Add checksum byte to the complete packet

        byte[] fullPayload = output.toByteArray(); // Convert the ByteArrayOutputStream to a byte array

        mBluetoothLeService.writeChunkedLegacy(fullPayload);
    }

    /**
     * Builds the same frame as sendByteLegacy, logs it as hex, and hands it to writeChunked, whose
     * callback reports the outcome of the write.
     */
    private void sendByte(byte type, byte[] payload, BluetoothLeService.WriteCallback callback) throws IOException {
        int length = payload.length;
        byte lengthHigh = (byte) ((length >> 8) & 0xFF);
        byte lengthLow = (byte) (length & 0xFF);

        byte checksum = (byte) (type ^ lengthHigh ^ lengthLow);
        for (byte b : payload) {
            checksum ^= b;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(0xAA); // start byte 1
        output.write(0x55); // start byte 2
        output.write(type);
        output.write(lengthHigh);
        output.write(lengthLow);
        output.write(payload);
        output.write(checksum); // Add checksum byte to the complete packet

        byte[] fullPayload = output.toByteArray(); // Convert the ByteArrayOutputStream to a byte array

        // Step 1: Log the full packet before sending
        StringBuilder hexString = new StringBuilder();
        for (byte b : fullPayload) {
            hexString.append(String.format("%02X ", b)); // Use "%02X" for hexadecimal output
        }
        Log.d("ByteOutHex", hexString.toString());

        // Step 2: Send the full packet
        mBluetoothLeService.writeChunked(fullPayload, callback);
    }

    private void afuploading() {
        // An upload task can end after the user has left; the screen then shows nothing more.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        SysFunc.soundsuccess(getApplicationContext());
        alertcomplete();
    }

    private void afuploadfail() {
        Toast.makeText(this, R.string.operationfail, Toast.LENGTH_LONG).show();
        finish();
    }

    private void alertcomplete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.app_name)));
        builder.setMessage(getResources().getString(R.string.uploaddone));
        builder.setPositiveButton(getResources().getString(R.string.ok), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            finish();
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) iBinder;
            mBluetoothLeService = binder.getService();

            // When Bluetooth is not ready, the screen closes without trying to connect.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(UploadScanResultView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // The callback is registered before connect, so the activity is already listening when
            // the connection attempt starts.
            mBluetoothLeService.setBleCallback(UploadScanResultView.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private void connectBle() {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    @Override public void onConnected() {
        // Waits 2 seconds on the main thread before uploading. The protocol is picked by the
        // prefix of the trimmed "ble" setting, and the default "None" falls through to the text
        // protocol.
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null) loadingDialog.dismissDialog();

            if (ble.startsWith("RS4") || ble.startsWith("BLE2")) {
                sendBluetoothDataG4();
            } else if(ble.startsWith("RS3")) {
                sendBluetoothDataG3();
            }else{
                sendBluetoothData();
            }
        }, 2000);
    }

    @Override public void onDisconnected() {
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isServiceBound) {
            unbindService(serviceConnection);
        }
        // Detaches this activity from the service so it no longer acts as the service's callback.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setBleCallback(null);
        }
        // Pending posts, the delayed upload among them, are dropped, as the executor rejects new
        // tasks after shutdown. shutdown lets an upload that is already running finish and does
        // not interrupt it; afuploading then returns.
        mainThreadHandler.removeCallbacksAndMessages(null);
        executor.shutdown(); // Shut down the executor when activity is destroyed
    }


    @Override public void onDataAvailable(byte[] data) { }
    @Override public void onServicesDiscovered() { }
}
