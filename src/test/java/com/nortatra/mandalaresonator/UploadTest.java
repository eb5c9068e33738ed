/*
 * Drives UploadBasicSetup, UploadPresetView and UploadScanResultView against a DeviceStandIn whose
 * name, saved as "ble", selects the device family. RS4-, BLE2- and RS3-Resonator get binary
 * frames, and the plain name gets text lines. Each test starts an upload, lets the connection wait
 * pass, and compares what the device received with frames built by frame and join. Further tests
 * cover leaving the screen before or during the upload, refused writes or bad data, and Bluetooth
 * off or a dropped device; none of these may end with the upload done dialog.
 */
package com.nortatra.mandalaresonator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The three upload screens, each device family, against the device stand-in. */
public class UploadTest extends AppTestBase {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private DeviceStandIn resonator(String name) {
        // The saved volume of 50 is the second byte of every config frame and the "$50$" field of
        // every text config below.
        prefs().edit().putString("ble", name).putString("bleaddr", ADDRESS).putInt("soundvol", 50).commit();
        return new DeviceStandIn(name, ADDRESS);
    }

    private boolean uploadDoneShown() {
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // Only an upload done message on a dialog that is still showing counts; an older or closed
        // dialog does not.
        return done != null && done.isShowing() && shadowOf(done).getMessage() != null
                && app.getString(R.string.uploaddone).equals(shadowOf(done).getMessage().toString());
    }

    /** Runs the upload until "upload done" shows, after the success sound. */
    private void uploadDone(Activity screen) {
        idle();
        // The 2000 ms cover the wait after connecting, before anything is sent.
        idleFor(2000);
        waitUntil(this::uploadDoneShown);
        assertTrue(successSoundPlayed());
    }

    private static byte[] frame(int cmd, byte... payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Frame layout: 0xAA, 0x55, the command, the payload length as high then low byte, the
        // payload, then one check byte. The check byte XORs the command, both length bytes and
        // every payload byte. A five-byte payload thus gives an 11-byte frame.
        byte xor = (byte) (cmd ^ (payload.length >> 8) ^ payload.length);
        for (byte b : payload) {
            xor ^= b;
        }
        out.write(0xAA);
        out.write(0x55);
        out.write(cmd);
        out.write(payload.length >> 8);
        out.write(payload.length);
        out.write(payload, 0, payload.length);
        out.write(xor);
        return out.toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static List<String> texts(DeviceStandIn device) {
        List<String> texts = new ArrayList<>();
        for (byte[] write : device.writes()) {
            // Each write is decoded as ASCII into one string, so the expected lists also check how
            // the text is split into writes.
            texts.add(new String(write, StandardCharsets.US_ASCII));
        }
        return texts;
    }

    private UploadBasicSetup basic(boolean hamomode, boolean meridian) {
        return start(UploadBasicSetup.class, new Intent().putExtra("hamomode", hamomode).putExtra("meridian", meridian));
    }

    @Test
    public void basicSetupSendsFramedConfigInChunksToRs4() {
        DeviceStandIn device = resonator("RS4-Resonator");
        uploadDone(basic(true, false));
        // The config payload here is 0, 50, 0, 1, 0. Its first byte is 0 here, 1 with meridian and
        // 2 for presets and scan results. Across these tests, the last byte matches the number of
        // entries sent: 0, 2 or 1.
        assertArrayEquals(frame(0x00, (byte) 0, (byte) 50, (byte) 0, (byte) 1, (byte) 0), device.bytes());
    }

    @Test
    public void meridianSendsTimeBeforeConfigToRs4() {
        DeviceStandIn device = resonator("BLE2-Resonator");
        uploadDone(basic(true, true));
        byte[] sent = device.bytes();
        // The time frame comes first, and its third byte is command 0x01. Its 9 bytes are a 3-byte
        // payload plus 6 bytes of framing, so the 11-byte config frame fills bytes 9 to 19.
        assertEquals(9 + 11, sent.length);
        assertEquals(0x01, sent[2]);
        assertArrayEquals(frame(0x00, (byte) 1, (byte) 50, (byte) 0, (byte) 1, (byte) 0), Arrays.copyOfRange(sent, 9, 20));
    }

    @Test
    public void meridianSendsTimeBeforeConfigToRs3WithLegacyWrites() {
        DeviceStandIn device = resonator("RS3-Resonator");
        uploadDone(basic(false, true));
        byte[] sent = device.bytes();
        // Byte 4 is the low length byte, so the RS3 time frame also carries 3 payload bytes.
        assertEquals(3, sent[4]);
        assertArrayEquals(frame(0x00, (byte) 1, (byte) 50, (byte) 0, (byte) 1, (byte) 0), Arrays.copyOfRange(sent, 9, 20));
    }

    @Test
    public void basicSetupSendsTextFrameToOtherDevices() {
        DeviceStandIn device = resonator("Resonator");
        uploadDone(basic(false, false));
        // Devices outside the binary families get the basic config as one text line.
        assertEquals(Arrays.asList("D0$50$1$0$1$%"), texts(device));
    }

    /** Saves a preset of two entries and uploads it from the preset list. */
    private UploadPresetView uploadPreset() {
        savePreset("Two", new String[]{"Frequency", "432.10", "0", "#FF0000"}, new String[]{"Tone 528", "528", "5", "#00FF00"});
        tapRow(start(PresetView.class).findViewById(R.id.listview), 0);
        chooseInDialog(0);
        return follow(UploadPresetView.class);
    }

    @Test
    public void presetGoesAsTextLinesToOtherDevices() {
        DeviceStandIn device = resonator("Resonator");
        uploadDone(uploadPreset());
        // Text uploads start with "B", then send one "A" line per entry with the frequency, the
        // note and the colour as decimal red, green and blue. They end with the config line.
        assertEquals(Arrays.asList("B", "A432.10$" + SysFunc.getNoteFromFrequency("432.10") + "$255$0$0$",
                "A528$" + SysFunc.getNoteFromFrequency("528") + "$0$255$0$", "D2$50$0$0$1$%"), texts(device));
    }

    @Test
    public void presetGoesAsEightByteEntriesToRs3() {
        DeviceStandIn device = resonator("RS3-Resonator");
        uploadDone(uploadPreset());
        // RS3 entries are 8 bytes: two leading bytes, two zero bytes, the note, then red, green
        // and blue from the stored colour.
        byte[] entries = {(byte) 0xCA, (byte) 0xA8, 0, 0, (byte) SysFunc.getNoteFromFrequency("432.10"), (byte) 255, 0, 0,
                (byte) 0x40, (byte) 0xCE, 0, 0, (byte) SysFunc.getNoteFromFrequency("528"), 0, (byte) 255, 0};
        assertArrayEquals(join(frame(0x02, entries), frame(0x00, (byte) 2, (byte) 50, (byte) 0, (byte) 1, (byte) 2)), device.bytes());
    }

    @Test
    public void presetGoesAsTwelveByteEntriesToRs4() {
        DeviceStandIn device = resonator("RS4-Resonator");
        uploadDone(uploadPreset());
        // RS4 entries follow the RS3 layout with four more zero bytes before the note, giving 12
        // bytes each.
        byte[] entries = {(byte) 0xCA, (byte) 0xA8, 0, 0, 0, 0, 0, 0, (byte) SysFunc.getNoteFromFrequency("432.10"), (byte) 255, 0, 0,
                (byte) 0x40, (byte) 0xCE, 0, 0, 0, 0, 0, 0, (byte) SysFunc.getNoteFromFrequency("528"), 0, (byte) 255, 0};
        assertArrayEquals(join(frame(0x02, entries), frame(0x00, (byte) 2, (byte) 50, (byte) 0, (byte) 1, (byte) 2)), device.bytes());
        // 30 bytes leave in two writes of at most 20
        assertEquals(20, device.writes().get(0).length);
    }

    @Test
    public void scanResultGoesToTheDevice() {
        DeviceStandIn device = resonator("RS4-Resonator");
        uploadDone(uploadScanResult());
        // Item 8 is 7.83 Hz with the stored colour #000000, so the colour is derived from it
        int[] rgb = SysFunc.hexStringToRGB(SysFunc.frequencyToDynamicRGB("7.83"));
        byte[] entry = {(byte) 0x0F, (byte) 0x03, 0, 0, 0, 0, 0, 0, (byte) SysFunc.getNoteFromFrequency("7.83"),
                (byte) rgb[0], (byte) rgb[1], (byte) rgb[2]};
        assertArrayEquals(join(frame(0x02, entry), frame(0x00, (byte) 2, (byte) 50, (byte) 0, (byte) 1, (byte) 1)), device.bytes());
    }

    /** Opens the upload of one scan result from the result screen. */
    private UploadScanResultView uploadScanResult() {
        Intent result = new Intent()
                .putStringArrayListExtra("resultele", new ArrayList<>(Arrays.asList("8")))
                .putExtra("indexkey", new long[]{100});
        // The upload button on the result screen opens UploadScanResultView with the single item.
        click(start(ScanResultView.class, result), R.id.uploadbtn);
        return follow(UploadScanResultView.class);
    }

    @Test
    public void leavingBeforeTheUploadStartsSendsNothing() {
        DeviceStandIn device = resonator("Resonator");
        UploadBasicSetup basic = basic(false, false);
        idle();
        leave(basic);
        // The 2 s wait after connecting ends with the screen gone
        idleFor(2000);

        UploadScanResultView scan = uploadScanResult();
        idle();
        leave(scan);
        idleFor(2000);
        assertTrue(device.writes().isEmpty());
    }

    /** Leaves the screen once the upload task has started, then lets the task end. */
    private void leaveDuringUpload(Activity screen) throws InterruptedException {
        idle();
        idleFor(2000);
        leave(screen);
        // Thread.sleep passes real time, so work running off the main looper can finish before the
        // looper is idled again and the checks run.
        Thread.sleep(3000);
        idle();
        assertFalse(uploadDoneShown());
        assertFalse(successSoundPlayed());
    }

    @Test
    public void leavingDuringTheUploadShowsNoCompletion() throws InterruptedException {
        resonator("Resonator");
        leaveDuringUpload(basic(false, false));
        // The RS3 settings stay in place for the preset and scan result uploads that follow.
        resonator("RS3-Resonator");
        leaveDuringUpload(uploadPreset());
        leaveDuringUpload(uploadScanResult());
    }

    /** Runs the upload until the screen reports that it failed and closes. */
    private void uploadFails(Activity screen) {
        idle();
        idleFor(2000);
        waitUntil(() -> screen.getString(R.string.operationfail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.isFinishing());
        assertFalse(uploadDoneShown());
        // The toast is cleared, so the next call waits for a new failure message and not this one.
        ShadowToast.reset();
    }

    @Test
    public void failedUploadsSayTheyFailed() {
        resonator("RS4-Resonator").refuseWrites();
        uploadFails(basic(true, false));
        resonator("BLE2-Resonator").refuseWrites();
        uploadFails(basic(true, true));

        // A stored frequency that is not a number
        resonator("RS3-Resonator");
        // Here the device accepts writes, so the failure comes from the preset data alone.
        savePreset("Bad", new String[]{"Frequency", "abc", "0", "#FF0000"});
        tapRow(start(PresetView.class).findViewById(R.id.listview), 0);
        chooseInDialog(0);
        uploadFails(follow(UploadPresetView.class));
    }

    @Test
    public void bluetoothOffOrDeviceDroppingClosesTheScreen() {
        resonator("RS4-Resonator");
        // With the adapter off, the preset upload cannot connect; it reports this and finishes.
        BluetoothAdapter.getDefaultAdapter().disable();
        UploadPresetView screen = uploadPreset();
        idle();
        assertEquals(screen.getString(R.string.failtoconnectdevice), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        ShadowToast.reset();
        DeviceStandIn device = resonator("RS4-Resonator");
        UploadBasicSetup basic = basic(true, false);
        idle();
        // A device that drops after connecting gives the same message; the toast was reset, so
        // this one is new.
        device.drop();
        idle();
        assertEquals(screen.getString(R.string.failtoconnectdevice), ShadowToast.getTextOfLatestToast());
        assertTrue(basic.isFinishing());
    }
}
