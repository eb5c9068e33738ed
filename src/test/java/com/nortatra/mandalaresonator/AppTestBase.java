/*
 * Base for Robolectric tests that drive the app's screens in sequence: start one, act on its views
 * and dialogs, then follow the intent it opened. Before each test, setUpHost makes bindService
 * hand out the binder of one real BluetoothLeService. It also raises the ring volume, registers
 * the success sound with the shadow media player and records every player created. start keeps
 * each screen's controller so leave can end its lifecycle later. The helpers that act on the UI
 * idle the main looper afterwards, so posted work has run before the test checks results.
 */
package com.nortatra.mandalaresonator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the screens as the app joins them: each test starts a screen and follows its intents. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Screens started here, mapped to the controllers that drive their lifecycle.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // The host binds BluetoothLeService for the screens, as Android does
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        // The phone's ring volume is up and its media player knows the success sound (0.25 s)
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.addMediaInfo(successSound(), new ShadowMediaPlayer.MediaInfo(250, 0));
        // Records the shadow of each player the app creates, so successSoundPlayed can inspect
        // them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private DataSource successSound() {
        // Built the same way on each call, so it can be compared with a player's data source.
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.succs));
    }

    /** Whether the success sound was started. */
    protected boolean successSoundPlayed() {
        for (ShadowMediaPlayer player : players) {
            // Counts only a player that is still in the started state for this sound.
            if (successSound().equals(player.getDataSource()) && player.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("setting", 0);
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup runs the screen through create, start and resume, so it is ready to use.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup();
        // Kept so leave can drive the rest of this screen's lifecycle.
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Leaves a screen with back: it finishes, and Android destroys it. */
    protected void leave(Activity screen) {
        ((ComponentActivity) screen).getOnBackPressedDispatcher().onBackPressed();
        // The screen must have come from start or follow, or no controller is found. The
        // controller then runs pause, stop and destroy, so the screen's onDestroy cleanup runs.
        controllers.get(screen).pause().stop().destroy();
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent());
    }

    /** The screen the app opened last, started as Android would start it. */
    protected <T extends Activity> T follow(Class<T> screen) {
        // Takes the next started-activity intent off Robolectric's list, so the same intent is
        // never followed twice.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen was opened", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Started with the intent the app built, so its extras reach the new screen.
        return start(screen, next);
    }

    protected void idle() {
        // Runs every main-looper task due now, including the callbacks BluetoothLeService posts
        // through deliver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long millis) {
        // Advances the main looper's clock and runs the tasks posted with a delay up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper and the app's own threads run until the condition holds. */
    protected void waitUntil(BooleanSupplier condition) {
        // Gives up after 30 seconds of real time.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Runs main-thread work posted by background threads before each check.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Pauses briefly so the app's own threads can make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    protected AlertDialog dialog() {
        // Acts on the most recently shown dialog and fails the test when none was shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    protected void chooseInDialog(int position) {
        shadowOf(dialog()).clickOnItem(position);
        idle();
    }

    protected void pressDialogButton(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Types into the text field a dialog asks with, then presses its positive button. */
    protected void answerDialog(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Ticks rows of the checklist a dialog shows, then presses its positive button. */
    protected void tickInDialog(int... positions) {
        // The dialog's custom view must be a ListView whose rows contain item_checkbox.
        ListView list = (ListView) shadowOf(dialog()).getView();
        for (int position : positions) {
            // Clicks the checkbox of a freshly built row, so the tick takes effect only through
            // the adapter's click handling.
            list.getAdapter().getView(position, null, list).findViewById(R.id.item_checkbox).performClick();
        }
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    protected View popup() {
        // Content of the latest popup window the app showed.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    protected String rowText(ListView list, int position, int viewId) {
        // A row built fresh by the adapter for that position, not the one on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    protected void tapRow(ListView list, int position) {
        // The position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    protected void click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        idle();
    }

    /** The text of the snackbar the screen shows, or null. */
    protected String snackbarText(Activity screen) {
        // Looks up the Material snackbar's text view in the window; the result is null when no
        // snackbar is attached.
        TextView text = screen.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Saves a preset as the create screen does, and returns its id. */
    protected long savePreset(String name, String[]... elements) {
        // Both the helper and the database are closed once the preset is written.
        try (DBCustom db = new DBCustom(app); SQLiteDatabase sql = db.getWritableDatabase()) {
            ContentValues program = new ContentValues();
            program.put("cus_name", name);
            program.put("cus_temp1", "December 17, 2026 10:00");
            // The new row id becomes the cus_id of each element.
            long id = sql.insert("cusprogram", null, program);
            // Each element array must hold name, frequency, ele_temp1 and ele_temp2 in that order.
            for (String[] element : elements) {
                ContentValues row = new ContentValues();
                row.put("cus_id", id);
                row.put("ele_name", element[0]);
                row.put("ele_freq", element[1]);
                row.put("ele_temp1", element[2]);
                row.put("ele_temp2", element[3]);
                sql.insert("cuselement", null, row);
            }
            return id;
        }
    }
}
