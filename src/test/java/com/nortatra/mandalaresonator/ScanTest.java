/*
 * Runs both scan modes against a DeviceStandIn registered under the saved scan device ("bles",
 * "blesaddr"). openScanOptions takes the user's path to the scan choice dialog, where item 0 is
 * smart scan and item 1 is library scan. Readings sent by the device are counted on ScanView and
 * passed on to ScanResultView. The last test checks that a library scan with no library ticked
 * stops with a toast and starts nothing.
 */
package com.nortatra.mandalaresonator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Smart scan and library scan from PresetView with the scan device stand-in. */
public class ScanTest extends AppTestBase {

    private static final String ADDRESS = "00:11:22:33:44:66";

    private DeviceStandIn scanner;
    private PresetView presets;

    /** Opens the scan options as the user does: the scan button, then Next on the notice. */
    private void openScanOptions() {
        prefs().edit().putString("bles", "Scanner").putString("blesaddr", ADDRESS).commit();
        scanner = new DeviceStandIn("Scanner", ADDRESS);
        presets = start(PresetView.class);
        click(presets, R.id.scanbtn);
        popup().findViewById(R.id.btn_upload_popup).performClick();
        idle();
    }

    private String timscn(android.app.Activity screen) {
        return ((TextView) screen.findViewById(R.id.timscn)).getText().toString();
    }

    @Test
    public void smartScanCountsReadingsAndListsTheFavouredItemsFirst() {
        openScanOptions();
        chooseInDialog(0);
        ScanView scan = follow(ScanView.class);
        idle();
        // 12 library items: readings 0, 12, 24 and 36 hit the first, 1 and 13 the second, 2 the third
        assertTrue(scanner.send((byte) 0, (byte) 12, (byte) 1, (byte) 24));
        assertTrue(scanner.send((byte) 36, (byte) 13, (byte) 2));
        idle();
        assertEquals("7", timscn(scan));

        click(scan, R.id.intepurt);
        ScanResultView results = follow(ScanResultView.class);
        ListView list = results.findViewById(R.id.listview);
        assertEquals("Tone 174 100%", rowText(list, 0, R.id.list));
        assertEquals("Tone 285 50%", rowText(list, 1, R.id.list));
        assertEquals("Tone 396 25%", rowText(list, 2, R.id.list));
        assertEquals("7", timscn(results));
    }

    @Test
    public void libraryScanOnlyYieldsItemsOfTheChosenLibrary() {
        openScanOptions();
        chooseInDialog(1);
        // All 256 byte values go in one send. The chosen library yields items 6 to 9, each with
        // the same score of 100, and totalsc counts every reading.
        tickInDialog(1);
        ScanView scan = follow(ScanView.class);
        idle();
        byte[] readings = new byte[256];
        for (int i = 0; i < readings.length; i++) {
            readings[i] = (byte) i;
        }
        scanner.send(readings);
        idle();
        click(scan, R.id.intepurt);

        // The results screen is not followed; its extras are read from the intent that would start
        // it.
        Intent results = shadowOf(app).getNextStartedActivity();
        assertEquals(Arrays.asList("6", "7", "8", "9"), results.getStringArrayListExtra("resultele"));
        assertArrayEquals(new long[]{100, 100, 100, 100}, results.getLongArrayExtra("indexkey"));
        assertEquals(256, results.getLongExtra("totalsc", 0));
    }

    @Test
    public void libraryScanWithNoLibraryChosenStartsNoScan() {
        openScanOptions();
        chooseInDialog(1);
        tickInDialog();
        assertEquals(presets.getString(R.string.listempty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A library ticked and unticked again is no choice either
        ShadowToast.reset();
        click(presets, R.id.scanbtn);
        popup().findViewById(R.id.btn_upload_popup).performClick();
        idle();
        chooseInDialog(1);
        tickInDialog(1, 1);
        assertEquals(presets.getString(R.string.listempty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
