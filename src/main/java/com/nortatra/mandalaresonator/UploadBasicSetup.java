/*
 * Uploads one basic configuration preset to a Bluetooth LE device chosen in saved settings, then
 * reports success or failure. onCreate reads the settings and intent flags, shows a loading dialog
 * and binds to BluetoothLeService. Once bound, serviceConnection registers this activity as the
 * callback and connects to the saved address. onConnected waits two seconds and hands off to one
 * of six senders, which run on the executor and post afuploading or afuploadfail back to the main
 * thread. The setting fields are written once in onCreate and then only read, by those worker
 * tasks.
 */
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements BleCallback so the service can report connection changes here; only onConnected and
 * onDisconnected do any work.
 */
public class UploadBasicSetup extends AppCompatActivity implements BluetoothLeService.BleCallback {

    private ExecutorService executor;
    private String bleaddr;
    /**
     * Defaults to true, which every sender encodes as 1.
     */
    private Boolean clearance;
    /**
     * Inverted on the wire: true is sent as 0 and false as 1, except in the meridian byte formats,
     * which always send 0.
     */
    private Boolean hamomode;
    /**
     * Text formats send the decimal value; byte formats keep only the low 8 bits, so 50 goes out
     * as 0x32.
     */
    private int soundvol;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set as soon as the bind is requested, so onDestroy unbinds even if onServiceConnected never
     * runs.
     */
    private boolean isServiceBound = false;
    /**
     * Bound to the main looper, so worker results and the delayed dispatch run on the UI thread.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private SysFunc.LoadingDialog loadingDialog;
    private Boolean meridian;
    /**
     * Its prefix picks the wire format in onConnected; the default "None" matches no prefix and
     * gets the text format.
     */
    private String ble;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each upload is a single task; the pool size only caps how many could run at once.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        // Keeps the screen on while the upload is in progress.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 設定檔
        SharedPreferences setting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        bleaddr = setting.getString("bleaddr", "0");
        clearance = setting.getBoolean("clearance", true);
        soundvol = setting.getInt("soundvol", 50);
        ble = setting.getString("ble", "None");
        // Trimmed so surrounding whitespace cannot defeat the startsWith checks in onConnected.
        ble = ble.trim();
        int lang = setting.getInt("lang", 0);
        SysFunc.setLang(this, lang);
        Intent uploadintent = getIntent();
        hamomode = uploadintent.getBooleanExtra("hamomode", false);
        meridian = uploadintent.getBooleanExtra("meridian", false);
        setContentView(R.layout.activity_uploadpreset);
        loadingDialog = new SysFunc.LoadingDialog(UploadBasicSetup.this);
        // Cancelling the loading dialog leaves the screen; onDestroy then unbinds and drops any
        // pending send.
        loadingDialog.setOnCancelListener(dialog -> {
            finish();
        });
        // Shown before binding and dismissed only in the delayed runnable in onConnected.
        loadingDialog.showDialog();
        connectBle();
        ImageView gifImageView = findViewById(R.id.gifImageView);
        Glide.with(this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(gifImageView);
        // Back simply closes the screen, with no confirmation while an upload runs.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    /**
     * Builds a '$'-separated text command; with volume 50, hamomode false and clearance true it
     * sends "D0$50$1$0$1$%". It pauses 500 ms before the write and 1000 ms after.
     */
    private void blusend(){
        executor.execute(() -> {
            try {
                String toSendString = "D0";
                toSendString = toSendString + "$" + soundvol; //volume
                toSendString = toSendString + "$" + (hamomode ? 0 : 1); //non_smooth[0]
                toSendString = toSendString + "$" + "0"; //smooth_mix_value
                toSendString = toSendString + "$" + (clearance ? 1 : 0); //smooth_clearfield
                toSendString = toSendString + "$%";
                Thread.sleep(500L);
                mBluetoothLeService.write(toSendString.getBytes());
                Thread.sleep(1000L);
            } catch (Exception ignored) {
            }
            // Outside the try, so success is posted even when the write threw.
            mainThreadHandler.post(this::afuploading);
        });
    }

    /**
     * Legacy byte format: a five-byte payload under command 0x00. With volume 50, hamomode false
     * and clearance true the payload is 00 32 01 01 00.
     */
    private void blusendG3() {

        executor.execute(() -> {
            try {
                byte[] payload = {
                        0x00,
                        (byte) soundvol,
                        hamomode ? (byte) 0x00 : (byte) 0x01,
                        (byte) (clearance ? 0x01 : 0x00),
                        0x00
                };
                // The legacy write takes no completion callback, so success is reported after a
                // fixed 300 ms pause.
                sendByteLegacy((byte) 0x00, payload);
                Thread.sleep(300L);
                mainThreadHandler.post(this::afuploading);
            } catch (Exception e) {
                mainThreadHandler.post(this::afuploadfail);
            }
        });
    }

    /**
     * Same payload as blusendG3, but success or failure comes from the service's write callback,
     * not from a sleep.
     */
    private void blusendG4() {

        executor.execute(() -> {
            byte[] payloadCommand = {
                    0x00,
                    (byte) soundvol,
                    hamomode ? (byte) 0x00 : (byte) 0x01,
                    (byte) (clearance ? 0x01 : 0x00),
                    0x00
            };

            try {
                sendByte((byte) 0x00, payloadCommand, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        // The callback's thread is not known here, so both outcomes are posted to
                        // the main handler.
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
                // An exception here is only logged; neither afuploading nor afuploadfail runs.
                Log.e("BLE_UPLOAD", "send preset error", e);
            }
        });
    }

    /**
     * Text format that sends the current local time as well; at 14:05:09 with the defaults it
     * sends "M14:05:09&4$50$1$0$1$%". It waits 2000 ms after the write before reporting success.
     */
    private void blusendmeridian(){
        executor.execute(() -> {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                String strDate = sdf.format(Calendar.getInstance().getTime());
                String toSendString = "M" + strDate;
                toSendString = toSendString + "&4"; //preseted mode
                toSendString = toSendString + "$" + soundvol;  //soundvol
                toSendString = toSendString + "$" + (hamomode ? 0 : 1); //non_smooth[0]
                toSendString = toSendString + "$" + "0";  //smooth_mix_value
                toSendString = toSendString + "$" + (clearance ? 1 : 0); //smooth_clearfield
                toSendString = toSendString + "$%";
                Thread.sleep(500L);
                mBluetoothLeService.write(toSendString.getBytes());
                Thread.sleep(2000L);
            } catch (Exception ignored) {
            }
            mainThreadHandler.post(this::afuploading);
        });
    }

    /**
     * Sends two legacy packets: command 0x01 carrying hour, minute and second as single bytes,
     * then, one second later, command 0x00 with a payload whose first byte is 0x01.
     */
    private void blusendmeridianG3(){
        executor.execute(() -> {
            Calendar calendar = Calendar.getInstance();
            byte[] dateTime = {
                    (byte) calendar.get(Calendar.HOUR_OF_DAY),
                    (byte) calendar.get(Calendar.MINUTE),
                    (byte) calendar.get(Calendar.SECOND)
            };
            byte[] instruction = {
                    0x01,
                    (byte) soundvol,
                    0x00,
                    (byte) (clearance ? 0x01 : 0x00),
                    0x00
            };
            try {
                sendByteLegacy((byte) 0x01, dateTime);
                Thread.sleep(1000L);
                sendByteLegacy((byte) 0x00, instruction);
                Thread.sleep(300L);
                mainThreadHandler.post(this::afuploading);
            } catch (Exception e) {
                mainThreadHandler.post(this::afuploadfail);
            }
        });
    }

    /**
     * Chains two callback writes: the command 0x00 packet is sent only from the time packet's
     * onWriteComplete, so the order holds without sleeps. A failure at either step posts
     * afuploadfail.
     */
    private void blusendmeridianG4(){
        executor.execute(() -> {
            Calendar calendar = Calendar.getInstance();
            byte[] dateTime = {
                    (byte) calendar.get(Calendar.HOUR_OF_DAY),
                    (byte) calendar.get(Calendar.MINUTE),
                    (byte) calendar.get(Calendar.SECOND)
            };
            byte[] payloadCommand = {
                    0x01,
                    (byte) soundvol,
                    0x00,
                    (byte) (clearance ? 0x01 : 0x00),
                    0x00
            };

            try {
                sendByte((byte) 0x01, dateTime, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");
                        try {
                            sendByte((byte) 0x00, payloadCommand, new BluetoothLeService.WriteCallback() {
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
     * Plays the success sound, then shows the completion dialog, which finishes the screen once
     * acknowledged.
     */
    private void afuploading(){
        // A send task can end after the user has left; the screen then shows nothing more.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        SysFunc.soundsuccess(this.getApplicationContext());
        alertcomplete();
    }

    /**
     * Shows a failure toast and closes the screen at once.
     */
    private void afuploadfail(){
        Toast.makeText(this, R.string.operationfail, Toast.LENGTH_LONG).show();
        finish();
    }

    private void alertcomplete() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.app_name)));
        alert.setMessage(getResources().getString(R.string.uploaddone));
        alert.setPositiveButton(getResources().getString(R.string.ok), (dialog, whichButton) -> {
            dialog.dismiss();
            finish();
        });
        // Not cancelable, so the only way out is OK, which also finishes the activity.
        alert.setCancelable(false);
        alert.create();
        alert.show();
    }



    /**
     * Frames a packet as AA 55, cmd, two-byte big-endian length, data, and then an XOR of cmd,
     * both length bytes and the data; the AA 55 header is not included. For cmd 00 and data 00 32
     * 01 01 00 the length is 00 05 and the XOR is 0x05^0x32 = 0x37, giving AA 55 00 00 05 00 32 01
     * 01 00 37.
     */
    private void sendByteLegacy(byte cmd, byte[] data) throws IOException {
        int len = data.length;
        // Only 16 bits of length are kept; the payloads here are 3 or 5 bytes.
        byte lenHigh = (byte) ((len >> 8) & 0xFF);
        byte lenLow = (byte) (len & 0xFF);
        byte xor = (byte) (cmd ^ lenHigh ^ lenLow);
        for (byte b : data) {
            xor ^= b;
        }
        ByteArrayOutputStream packetStream = new ByteArrayOutputStream();
        packetStream.write(0xAA);
        packetStream.write(0x55);
        packetStream.write(cmd);
        packetStream.write(lenHigh);
        packetStream.write(lenLow);
        packetStream.write(data);
        packetStream.write(xor);
        byte[] packet = packetStream.toByteArray();

        mBluetoothLeService.writeChunkedLegacy(packet);
    }



    /**
     * Builds the same frame as sendByteLegacy and logs it as hex. It then hands afterWriteCallback
     * to writeChunked, so the caller learns the outcome from that callback.
     */
    private void sendByte(byte cmd, byte[] payload, BluetoothLeService.WriteCallback afterWriteCallback) throws IOException {
        int len = payload.length;
        byte lenH = (byte) ((len >> 8) & 0xFF);
        byte lenL = (byte) (len & 0xFF);

        byte xor = (byte) (cmd ^ lenH ^ lenL);
        for (byte b : payload) {
            xor ^= b;
        }

        ByteArrayOutputStream packetStream = new ByteArrayOutputStream();
        packetStream.write(0xAA);
        packetStream.write(0x55);
        packetStream.write(cmd);
        packetStream.write(lenH);
        packetStream.write(lenL);
        packetStream.write(payload);
        packetStream.write(xor);
        byte[] packet = packetStream.toByteArray();
        StringBuilder sb = new StringBuilder();
        for (byte b : packet) {
            // %X on a Byte prints its unsigned value, so 0xAA is logged as "AA", not as a negative
            // number.
            sb.append(String.format("%02X ", b));
        }
        Log.d("ByteOutHex", sb.toString());


        mBluetoothLeService.writeChunked(packet, afterWriteCallback);
    }

    /**
     * Only requests the binding; the connect call itself happens in onServiceConnected.
     */
    private void connectBle(){


        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    @Override
    public void onConnected() {
        // After a 2000 ms delay, prefixes "RS4" and "BLE2" select the callback-driven byte
        // senders, "RS3" selects the legacy byte senders, and any other name selects the text
        // senders. Within each group the meridian flag picks the variant.
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }
            if (ble.startsWith("RS4") || ble.startsWith("BLE2")){
                if (meridian){
                    blusendmeridianG4();
                }else{
                    blusendG4();
                }
            } else if (ble.startsWith("RS3")) {
                if (meridian){
                    blusendmeridianG3();
                }else{
                    blusendG3();
                }
            } else {
                if (meridian){
                    blusendmeridian();
                }else{
                    blusend();
                }
            }
        }, 2000);

    }

    @Override
    public void onDisconnected() {
        // Runs on any disconnect, including one in the middle of an upload, and closes the screen.
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If Bluetooth is not ready, the screen closes before any callback is registered or
            // connection attempted.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(UploadBasicSetup.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish(); // 結束 Activity
                return;
            }
            // The callback is registered before connect so that onConnected is delivered to this
            // activity.
            mBluetoothLeService.setBleCallback(UploadBasicSetup.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Incoming data is ignored; success depends only on the local write result or the fixed
     * delays, never on a reply from the device.
     */
    @Override
    public void onDataAvailable(byte[] data) {

    }

    @Override
    public void onServicesDiscovered() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds first and then clears the callback, so the service no longer calls back into
        // this finished activity.
        if (isServiceBound) {
            unbindService(serviceConnection);
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setBleCallback(null);
        }
        // Pending posts, the delayed send among them, are dropped, as the executor rejects new
        // tasks after shutdown. A send task already running still ends; afuploading then returns.
        mainThreadHandler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }
}
