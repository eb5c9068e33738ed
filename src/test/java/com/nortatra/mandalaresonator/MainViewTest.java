/*
 * Exercises MainView, reached from SplashScreen or started directly, against the shared
 * preferences it reads and writes. Saved keys such as "ble", "bles", "soundvol" and "clearance"
 * are seeded before start and checked on screen. User input, such as seek bar touches, the plasma
 * switch, the language dialog and grid taps, is checked back in preferences or in the next started
 * activity. The grid tests show that a basic mode needs an upload device: without "ble" a tap
 * leads to BluetoothSearchView instead of a selection.
 */
package com.nortatra.mandalaresonator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Start, volume, clearance, language and the basic-mode grid on MainView. */
public class MainViewTest extends AppTestBase {

    private String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Native graphics mode makes the decor view draw real pixels, so the PNG saved under
     * target/screens is a real picture of the laid-out screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherOpensMainViewWithSavedSettings() throws Exception {
        prefs().edit().putString("ble", "RS4-Resonator").putString("bles", "Scanner-7")
                .putInt("soundvol", 37).putBoolean("clearance", false).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        // The launcher entry is SplashScreen, and MainView is followed from it after 2000 ms of
        // idle time.
        start(SplashScreen.class, launch);
        idleFor(2000);
        MainView main = follow(MainView.class);

        assertEquals("RS4-Resonator", text(main, R.id.bledevice));
        assertEquals("Scanner-7", text(main, R.id.bledevices));
        assertEquals("37%", text(main, R.id.vol_show));
        assertFalse(((android.widget.Switch) main.findViewById(R.id.plasma)).isChecked());

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screens/MainView.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + main.getClass().getSimpleName() + ", picture " + png.getPath());
    }

    @Test
    public void volumeTouchShowsPercentAndSavesWhenItEnds() {
        MainView main = start(MainView.class);
        SeekBar bar = main.findViewById(R.id.volbar);
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Touches land at 70% and then 60% of the bar's width, moving the progress. While the
        // finger is down, "soundvol" still reads the default 10; the new value is stored only
        // after ACTION_UP.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.7f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.6f, y, 0));
        assertEquals(10, prefs().getInt("soundvol", 10));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, bar.getWidth() * 0.6f, y, 0));

        int volume = bar.getProgress();
        assertNotEquals(10, volume);
        assertEquals(volume + "%", text(main, R.id.vol_show));
        assertEquals(volume, prefs().getInt("soundvol", 10));
    }

    @Test
    public void clearanceSwitchIsSaved() {
        MainView main = start(MainView.class);
        // Each click flips the switch: the first stores clearance false, and the second stores
        // true again.
        click(main, R.id.plasma);
        assertFalse(prefs().getBoolean("clearance", true));
        click(main, R.id.plasma);
        assertTrue(prefs().getBoolean("clearance", false));
    }

    @Test
    public void chosenLanguageIsSavedAndTheAppReopensInIt() {
        MainView main = start(MainView.class);
        // The floating button opens a dialog; its item 2 leads to a second choice, where item 6 is
        // stored as "lang" 6.
        click(main, R.id.fab);
        chooseInDialog(2);
        chooseInDialog(6);
        assertEquals(6, prefs().getInt("lang", 0));

        // After half a second the app restarts at SplashScreen with a French locale, then goes on
        // to MainView as it does at launch.
        idleFor(500);
        SplashScreen splash = follow(SplashScreen.class);
        assertEquals("fr", splash.getResources().getConfiguration().getLocales().get(0).getLanguage());
        idleFor(2000);
        follow(MainView.class);
    }

    @Test
    public void basicModeWithoutUploadDeviceOpensDeviceSearch() {
        MainView main = start(MainView.class);
        ((GridLayout) main.findViewById(R.id.gridLayout)).getChildAt(0).performClick();

        // Without a saved "ble" device, the tap starts the search for the upload device (devscn 0)
        // and leaves "selected_basic_id" unset.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothSearchView.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("devscn", -1));
        assertEquals(-1, prefs().getInt("selected_basic_id", -1));
    }

    @Test
    public void basicModeIsSelectedDescribedAndUploaded() {
        prefs().edit().putString("ble", "RS4-Resonator").commit();
        MainView main = start(MainView.class);
        GridLayout grid = main.findViewById(R.id.gridLayout);
        grid.getChildAt(1).performClick();
        idle();

        assertEquals(1, prefs().getInt("selected_basic_id", -1));
        // Selecting grid child 1 puts the selected background on it and the normal one on child 0,
        // and opens a popup describing the meridian mode.
        assertEquals(R.drawable.bg_grid_selected, shadowOf(grid.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_grid_normal, shadowOf(grid.getChildAt(0).getBackground()).getCreatedFromResId());
        View popup = popup();
        assertEquals(main.getString(R.string.clockmeridian), ((TextView) popup.findViewById(R.id.popupheading)).getText().toString());
        assertEquals(main.getString(R.string.meridiandes), ((TextView) popup.findViewById(R.id.descriptiontxt)).getText().toString());

        popup.findViewById(R.id.btn_upload_popup).performClick();
        // Upload from the popup passes both flags for this mode to UploadBasicSetup.
        Intent upload = shadowOf(app).getNextStartedActivity();
        assertEquals(UploadBasicSetup.class.getName(), upload.getComponent().getClassName());
        assertTrue(upload.getBooleanExtra("hamomode", false));
        assertTrue(upload.getBooleanExtra("meridian", false));
    }
}
