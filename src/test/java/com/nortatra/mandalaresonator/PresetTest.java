/*
 * Checks the preset screens against the two SQLite stores. DBCustom holds presets in "cusprogram"
 * and their entries in "cuselement", and DBLibrary holds the library items they are built from.
 * Presets are seeded with savePreset or built through PresetCreateView and ScanResultView, then
 * read back straight from the tables. Each test therefore proves what was stored and in what
 * order, not only what the list shows. The last test checks the SysFunc lookups on the library
 * directly, including that they close their cursors.
 */
package com.nortatra.mandalaresonator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.DragEvent;
import android.view.SurfaceControl;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The preset jobs on the two databases: list, create, edit, and scan results saved as a preset. */
public class PresetTest extends AppTestBase {

    /** Rows of cuselement as name|freq|item id|colour, in stored order. */
    private List<String> elements() {
        // Columns are read by index 2 to 5, so a change in the cuselement column order breaks
        // these expected strings even if the names stay the same.
        List<String> rows = new ArrayList<>();
        try (DBCustom db = new DBCustom(app); SQLiteDatabase sql = db.getReadableDatabase();
             Cursor c = sql.rawQuery("SELECT * FROM cuselement ORDER BY ele_id", null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5));
            }
        }
        return rows;
    }

    private String onlyPresetName() {
        try (DBCustom db = new DBCustom(app); SQLiteDatabase sql = db.getReadableDatabase()) {
            // Fails unless exactly one preset exists, so saving an edited preset must replace it,
            // not add a second one.
            assertEquals(1, DatabaseUtils.queryNumEntries(sql, "cusprogram"));
            return DatabaseUtils.stringForQuery(sql, "SELECT cus_name FROM cusprogram", null);
        }
    }

    @Test
    public void presetListShowsPlaceholderRenamesAndDeletes() {
        ListView list = start(PresetView.class).findViewById(R.id.listview);
        // With no presets, the list shows a single placeholder row and takes no item clicks.
        assertEquals("No program available!", rowText(list, 0, R.id.prename));
        assertNull(list.getOnItemClickListener());

        savePreset("Morning", new String[]{"Tone 174", "174", "1", "#7FEDED"});
        PresetView screen = start(PresetView.class);
        list = screen.findViewById(R.id.listview);
        assertEquals("Morning", rowText(list, 0, R.id.prename));
        assertEquals("December 17, 2026 10:00", rowText(list, 0, R.id.predate));

        tapRow(list, 0);
        chooseInDialog(1);
        // Renaming to blank spaces stores the default createpre text as the name, both in the list
        // and in the table.
        answerDialog("  ");
        assertEquals(screen.getString(R.string.createpre), rowText(list, 0, R.id.prename));
        assertEquals(screen.getString(R.string.createpre), onlyPresetName());

        tapRow(list, 0);
        chooseInDialog(3);
        // Option 3 deletes after the positive confirm, and the preset's entries go with it, so
        // cuselement ends empty.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("No program available!", rowText(list, 0, R.id.prename));
        assertTrue(elements().isEmpty());
    }

    @Test
    public void presetIsBuiltFromLibraryAndCustomFrequencyArrangedAndSaved() throws Exception {
        PresetCreateView screen = start(PresetCreateView.class);
        click(screen, R.id.addnewbtn);
        chooseInDialog(0);
        // Checklist positions 1 and 3 are Tone 285 and Tone 417, and they become rows 0 and 1 in
        // that order.
        tickInDialog(1, 3);
        ListView list = screen.findViewById(R.id.listview);
        assertEquals("Tone 285", rowText(list, 0, R.id.list));
        assertEquals("417 Hz", rowText(list, 1, R.id.num));

        click(screen, R.id.addfreq);
        // A value of 30000000 is out of range: a snackbar says so and no row is added.
        answerDialog("30000000");
        assertEquals(screen.getString(R.string.inputinrange), snackbarText(screen));
        assertEquals(2, list.getAdapter().getCount());
        click(screen, R.id.addfreq);
        // A comma is accepted as the decimal mark, and the frequency is shown with two decimals,
        // 432.50.
        answerDialog("432,5");
        assertEquals("432.50 Hz", rowText(list, 2, R.id.num));

        // Long press on the first entry, dropped on the third: the two swap
        idleFor(100);
        // The long press starts the drag of row 0. DragEvent.obtain is hidden API and ListView has
        // no getter for its drag listener, so both are reached by reflection. The drop is placed
        // at the vertical middle of the third child.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        View third = list.getChildAt(2);
        DragEvent drop = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain",
                ClassParameter.from(int.class, DragEvent.ACTION_DROP), ClassParameter.from(float.class, 0f),
                ClassParameter.from(float.class, (third.getTop() + third.getBottom()) / 2f),
                ClassParameter.from(float.class, 0f), ClassParameter.from(float.class, 0f),
                ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null),
                ClassParameter.from(ClipDescription.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(SurfaceControl.class, null),
                ClassParameter.from(Class.forName("com.android.internal.view.IDragAndDropPermissions"), null),
                ClassParameter.from(boolean.class, false));
        Object listeners = ReflectionHelpers.getField(list, "mListenerInfo");
        View.OnDragListener dragListener = ReflectionHelpers.getField(listeners, "mOnDragListener");
        dragListener.onDrag(list, drop);

        click(screen, R.id.savebtn);
        answerDialog("Evening");
        follow(PresetView.class);
        assertEquals("Evening", onlyPresetName());
        // After the swap, the custom frequency is first and Tone 285 last, and the custom entry
        // has item id 0. Colours come either as a fixed value or from frequencyToDynamicRGB, as
        // each expected row shows.
        assertEquals(Arrays.asList(
                "Frequency|432.50|0|" + SysFunc.frequencyToDynamicRGB("432.50"),
                "Tone 417|417|4|#FF8000",
                "Tone 285|285|2|" + SysFunc.frequencyToDynamicRGB("285")), elements());
    }

    @Test
    public void editedPresetShowsItsItemsAndSavingReplacesIt() {
        // The first entry is stored under "old name", yet the editor lists it as Tone 174, so
        // library entries take their name from item id 1 and not from the stored name.
        savePreset("Mix", new String[]{"old name", "174", "1", "#7FEDED"}, new String[]{"Frequency", "432.00", "0", "#123456"});
        PresetView presets = start(PresetView.class);
        tapRow(presets.findViewById(R.id.listview), 0);
        chooseInDialog(2);
        PresetCreateView screen = follow(PresetCreateView.class);

        assertEquals("Mix", ((TextView) screen.findViewById(R.id.presetnameshow)).getText().toString());
        ListView list = screen.findViewById(R.id.listview);
        assertEquals("Tone 174", rowText(list, 0, R.id.list));
        assertEquals("Frequency", rowText(list, 1, R.id.list));

        tapRow(list, 0);
        // Option 2 on row 0 removes the library entry, leaving only the custom frequency.
        chooseInDialog(2);
        // A colour left half typed keeps the colour the picker shows
        tapRow(list, 0);
        chooseInDialog(1);
        ((EditText) dialog().findViewById(R.id.editHex)).setText("#12");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        click(screen, R.id.savebtn);
        assertEquals("Mix", onlyPresetName());
        // The incomplete "#12" leaves #123456 in place, and the save replaces the preset's entries
        // instead of adding to them.
        assertEquals(Arrays.asList("Frequency|432.00|0|#123456"), elements());
    }

    @Test
    public void libraryItemWithNoNameIsLeftOutOfTheChecklist() {
        try (DBLibrary db = new DBLibrary(app); SQLiteDatabase sql = db.getWritableDatabase()) {
            // Removing the name row of item 2 takes Tone 285 out of the checklist, so position 1
            // now holds Tone 396.
            sql.delete("itemname", "item_id = ?", new String[]{"2"});
        }
        PresetCreateView screen = start(PresetCreateView.class);
        click(screen, R.id.addnewbtn);
        chooseInDialog(0);
        tickInDialog(1);
        ListView list = screen.findViewById(R.id.listview);
        assertEquals("Tone 396", rowText(list, 0, R.id.list));
        assertEquals("396 Hz", rowText(list, 0, R.id.num));
    }

    @Test
    public void scanResultsAreListedDescribedAndSavedAsPreset() {
        // Items 5 and 1 come with scores 100 and 40, which are shown as percentages after the
        // name; the total 1234567 is shown with grouping commas.
        Intent results = new Intent()
                .putStringArrayListExtra("resultele", new ArrayList<>(Arrays.asList("5", "1")))
                .putExtra("indexkey", new long[]{100, 40})
                .putExtra("totalsc", 1234567L);
        ScanResultView screen = start(ScanResultView.class, results);
        ListView list = screen.findViewById(R.id.listview);
        assertEquals("Tone 528 100%", rowText(list, 0, R.id.list));
        assertEquals("Tone 174 40%", rowText(list, 1, R.id.list));
        assertEquals("1,234,567", ((TextView) screen.findViewById(R.id.timscn)).getText().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("A tone of 528 Hz.", ((TextView) popup().findViewById(R.id.descriptiontxt)).getText().toString());

        click(screen, R.id.savebtn);
        ((TextView) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setText("Scan A");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        follow(PresetView.class);
        assertEquals("\uD83D\uDCC7 Scan A", onlyPresetName());
        assertEquals(Arrays.asList("Tone 528 100%|528|5|#00FF00",
                "Tone 174 40%|174|1|" + SysFunc.frequencyToDynamicRGB("174")), elements());
    }

    @Test
    public void libraryColumnsAreWhereTheLookupsReadThem() {
        // Errors already reported are counted first, so only new ones from these lookups could
        // change the count.
        int open = ShadowCloseGuard.getErrors().size();
        // Item ids are passed as strings; the first argument 0 or 10 gives the same name here, and
        // an unknown id gives null.
        assertEquals("Schumann", SysFunc.getfreqname(app, 0, "8"));
        assertEquals("Schumann", SysFunc.getfreqname(app, 10, "8"));
        assertEquals("7.83", SysFunc.getfreq(app, "8"));
        assertEquals("#FF0000", SysFunc.getColor(app, "3"));
        assertEquals("Alpha range, 10 Hz.", SysFunc.getFreqDescription(app, 10, "9"));
        assertNull(SysFunc.getfreqname(app, 0, "999"));
        // Each lookup closes its cursor
        assertEquals(open, ShadowCloseGuard.getErrors().size());
        try (DBLibrary db = new DBLibrary(app); SQLiteDatabase sql = db.getReadableDatabase();
             Cursor c = sql.rawQuery("SELECT * FROM library ORDER BY lib_id", null)) {
            // Reading the first row by column index pins the table layout: columns 1 and 11 must
            // both carry the same text.
            c.moveToFirst();
            assertEquals("Sound tones", c.getString(1));
            assertEquals("Sound tones", c.getString(11));
        }
    }
}
