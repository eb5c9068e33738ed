/*
 * Builds or edits a preset: an ordered list of frequency entries shown in a ListView and saved to
 * the cusprogram and cuselement tables. The entries live in four parallel lists. They are filled
 * from stored elements when a presetid is passed, from library checklists, or from a typed custom
 * frequency. Users can reorder them by drag and drop, recolor them or remove them, and each change
 * is followed by listviewcre to redraw the list. Saving an existing preset deletes its rows and
 * inserts the entries again as a new preset under the same name. Saving, the return button and
 * Back all go to PresetView and finish this activity.
 */
package com.nortatra.mandalaresonator;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class PresetCreateView extends AppCompatActivity {

    /**
     * Language index from the "lang" preference, 0 when unset. SysFunc name and description
     * lookups use it, and popupLibrary uses it as a column offset into the library table.
     */
    private int lang;
    private ListView listView;
    /**
     * Null when creating a new preset. When set, onCreate loads that preset's elements and saving
     * replaces the stored rows.
     */
    private String presetid;
    private String presetnames;

    // === Preset entries ===
    private final ArrayList<String> freqid = new ArrayList<>();
    /**
     * With freqid above and the next two lists, index i of each list describes the same entry.
     * Every add, remove, swap and set below touches all four lists at that index so they stay the
     * same length.
     */
    private final ArrayList<String> freqname = new ArrayList<>();
    private final ArrayList<String> freq = new ArrayList<>();
    private final ArrayList<String> freqcolor = new ArrayList<>();

    // === Library lists ===
    private final ArrayList<String> libidlist = new ArrayList<>();
    /**
     * Parallel to libidlist, so row i of the library dialog maps to entry i of both lists.
     */
    private final ArrayList<String> libnamelist = new ArrayList<>();
    /**
     * freqidlist, freqlist and freqlistcolor hold the items of the library chosen last.
     * freqnamelist and freqnamelistshow are filled afterwards, only for items that have a name.
     */
    private final ArrayList<String> freqidlist = new ArrayList<>();
    private final ArrayList<String> freqlist = new ArrayList<>();
    private final ArrayList<String> freqlistcolor = new ArrayList<>();
    private final ArrayList<String> freqnamelist = new ArrayList<>();
    private final ArrayList<String> freqnamelistshow = new ArrayList<>();

    /**
     * -1 means no drag is in progress. A long click sets it and a successful drop resets it.
     */
    private int draggedItemPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // lang is read first because the loaders and name lookups below depend on it.
        lang = prefs.getInt("lang", 0);
        SysFunc.setLang(this,lang);

        // === Read the preset from the intent ===
        Intent intent = getIntent();
        presetid = intent.getStringExtra("presetid");
        presetnames = intent.getStringExtra("presetname");

        setContentView(R.layout.activity_presetcreate);

        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(v -> {
            startActivity(new Intent(this, PresetView.class));
            finish();
        });

        FloatingActionButton savebtn = findViewById(R.id.savebtn);
        savebtn.setOnClickListener(v -> {
            // An empty preset is never saved; a snackbar is shown instead. An existing preset is
            // deleted and written again under its stored name, and a new preset first asks for a
            // name.
            if (!freq.isEmpty()) {
                if (presetid != null) {
                    deletefun(presetid);
                    listsavetodb(presetnames);
                } else {
                    insertPresetName();
                }
            } else {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.presetempty));
            }
        });

        listView = findViewById(R.id.listview);

        ImageButton addnewbtn = findViewById(R.id.addnewbtn);
        addnewbtn.setOnClickListener(v -> popupLibrary());

        ImageButton addfreq = findViewById(R.id.addfreq);
        addfreq.setOnClickListener(v -> addspecialfreq());

        // Only an existing preset is loaded here. A new preset starts with no adapter until the
        // first entry is added.
        if (presetid != null) {
            TextView presetnameshow = findViewById(R.id.presetnameshow);
            presetnameshow.setText(presetnames);
            getpresetinfo();
            listviewcre();
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                startActivity(new Intent(PresetCreateView.this, PresetView.class));
                finish();
            }
        });
    }

    /**
     * Loads every cuselement row of presetid into the four entry lists. A row whose frequency id
     * is "0" is a custom entry and keeps its stored name. Any other row gets its name looked up
     * again in the current language. On an error the lists keep whatever rows were read before it.
     */
    private void getpresetinfo() {
        try (DBCustom dbCustom = new DBCustom(this)) {
            try (SQLiteDatabase db = dbCustom.getWritableDatabase();
                 Cursor cursor = db.rawQuery("SELECT * FROM cuselement WHERE cus_id = ?", new String[]{presetid})) {
                if (cursor.moveToFirst()) {
                    do {
                        // Columns are read by position (4, 2, 3, 5), so this depends on the
                        // table's column order.
                        String tid = cursor.getString(4);
                        String tname = cursor.getString(2);
                        String tfreq = cursor.getString(3);
                        String tcolor = cursor.getString(5);

                        freqid.add(tid);
                        if (!tid.equals("0")) {
                            String getname = SysFunc.getfreqname(this,lang, tid);
                            freqname.add(getname);
                        } else {
                            freqname.add(tname);
                        }
                        freq.add(tfreq);
                        freqcolor.add(tcolor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }
    }

    private void listviewcre() {
        // Every change to the entry lists is followed by a call here, which sets a fresh adapter
        // over the lists and installs the click, long click and drag listeners again.
        SysFunc.CustomAdapterIconColor adapter = new SysFunc.CustomAdapterIconColor(
                PresetCreateView.this, freqname, freq, freqcolor);
        listView.setAdapter(adapter);
        listView.invalidate();

        listView.setOnItemClickListener((parent, view1, position, id) -> {
            String selheading = freqname.get(position);
            itemoption(selheading, position);
        });

        // === Drag & Drop ===
        listView.setOnItemLongClickListener((parent, view1, position, id) -> {
            // The dragged row is tracked by its position in this field. The clip data is empty and
            // only starts the drag.
            draggedItemPosition = position;
            ClipData clipData = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view1);
            view1.startDragAndDrop(clipData, shadowBuilder, view1, 0);
            return true;
        });

        // Only ACTION_DROP changes anything. Returning true for every event, including
        // ACTION_DRAG_STARTED, keeps the list receiving the later events of the drag.
        listView.setOnDragListener((v, event) -> {
            if (event.getAction() == DragEvent.ACTION_DROP) {
                int dropPosition = getPositionFromYCoordinate(event.getY());
                // Entries are swapped, not moved. Dropping row 0 on row 3 of [A,B,C,D] gives
                // [D,B,C,A]. A drop outside any row (-1) changes nothing and leaves
                // draggedItemPosition as it was.
                if (dropPosition >= 0 && dropPosition < freqid.size() && draggedItemPosition != -1) {
                    Collections.swap(freqid, draggedItemPosition, dropPosition);
                    Collections.swap(freq, draggedItemPosition, dropPosition);
                    Collections.swap(freqname, draggedItemPosition, dropPosition);
                    Collections.swap(freqcolor, draggedItemPosition, dropPosition);

                    adapter.notifyDataSetChanged();
                    draggedItemPosition = -1;
                }
            }
            return true;
        });
    }

    /**
     * Maps a y value in the list's coordinates to an adapter position by scanning only the visible
     * child rows. For example, with first visible position 5 and y inside child 2, the result is
     * 7. The comparisons are strict, so y exactly on a row edge returns -1.
     */
    private int getPositionFromYCoordinate(float y) {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (y > child.getTop() && y < child.getBottom()) {
                return firstVisiblePosition + i;
            }
        }
        return -1;
    }

    private void popupLibrary() {
        // Both lists are cleared first because the library table is read again each time the
        // dialog opens.
        libidlist.clear();
        libnamelist.clear();

        try (DBLibrary dbLibrary = new DBLibrary(this)) {
            try (SQLiteDatabase db = dbLibrary.getWritableDatabase();
                 Cursor cursor = db.rawQuery("SELECT * FROM library", null)) {
                if (cursor.moveToFirst()) {
                    do {
                        String libid = cursor.getString(0);
                        // Column 0 is the library id and the name column depends on the language:
                        // lang 0 reads column 1, lang 1 reads column 2.
                        String libname = cursor.getString(lang + 1);
                        libidlist.add(libid);
                        libnamelist.add(libname);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e("ListViewCreation", "Error fetching library data", e);
        }

        CharSequence[] items = libnamelist.toArray(new CharSequence[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.freqlibrary)));
        SysFunc.PopupDialogCustomAdapter adapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, items);
        builder.setAdapter(adapter, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            // The tapped dialog row i indexes both parallel library lists.
            listfreq(libnamelist.get(i), libidlist.get(i));
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Loads one library's items, gives each a color and a display name, and shows them as a
     * checklist. The positive button appends the checked items to the end of the preset. The
     * library lists are cleared first so positions from an earlier library cannot leak in.
     */
    public void listfreq(String heading, String libid) {
        freqidlist.clear();
        freqlist.clear();
        freqlistcolor.clear();
        freqnamelist.clear();
        freqnamelistshow.clear();

        try (DBLibrary dbLibrary = new DBLibrary(this)) {
            try (SQLiteDatabase db = dbLibrary.getWritableDatabase();
                 Cursor cursor = db.rawQuery("SELECT * FROM item WHERE lib_id = ?", new String[]{libid})) {
                if (cursor.moveToFirst()) {
                    do {
                        // Columns are read by position: 0 is the item id, 3 the frequency and 2
                        // the color.
                        String itemid = cursor.getString(0);
                        String itemfreq = cursor.getString(3);
                        String itemcolor = cursor.getString(2);

                        // Default black: derive the color from the frequency
                        if ("#000000".equals(itemcolor)) {
                            itemcolor = SysFunc.frequencyToDynamicRGB(itemfreq);
                        }

                        freqidlist.add(itemid);
                        freqlist.add(itemfreq);
                        freqlistcolor.add(itemcolor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }

        // Build the display names
        for (int i = 0; i < freqidlist.size(); i++) {
            String getname = SysFunc.getfreqname(this, lang, freqidlist.get(i));
            if (getname != null) {
                freqnamelist.add(getname);
                // The checklist shows the name with its frequency, such as "Name (528Hz)", while
                // freqnamelist keeps the bare name for the preset.
                freqnamelistshow.add(getname + " (" + freqlist.get(i) + "Hz)");
            } else {
                // An item with no name is left out of every list, so that a checked row's
                // position still indexes the same item in all of them.
                freqidlist.remove(i);
                freqlist.remove(i);
                freqlistcolor.remove(i);
                i--;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, heading));

        ListView listViewdialog = new ListView(this);
        SysFunc.PopupDialogCustomAdapterColor adapterscheck = new SysFunc.PopupDialogCustomAdapterColor(
                this, freqlistcolor, freqnamelistshow.toArray(new CharSequence[0]));

        listViewdialog.setAdapter(adapterscheck);
        builder.setView(listViewdialog);

        builder.setPositiveButton(getResources().getString(R.string.addselected), (dialog, which) -> {
            // Keys are checklist positions, which index the filtered library lists. Entries whose
            // value is false are skipped. SparseBooleanArray keeps its keys ascending, so checked
            // items are appended in checklist order.
            SparseBooleanArray checkedItems = adapterscheck.getCheckedItems();
            for (int i = 0; i < checkedItems.size(); i++) {
                int key = checkedItems.keyAt(i);
                if (checkedItems.valueAt(i)) {
                    freqid.add(freqidlist.get(key));
                    freq.add(freqlist.get(key));
                    freqcolor.add(freqlistcolor.get(key));
                    freqname.add(freqnamelist.get(key));
                }
            }
            listviewcre();
        });

        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks for a name for a new preset, then saves. A blank or all-space name falls back to the
     * createpre string used as the hint.
     */
    private void insertPresetName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.insertprename)));

        final EditText input = new EditText(this);
        input.setHint(getResources().getString(R.string.createpre));
        input.requestFocus();
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            dialog.dismiss();
            String inputText = input.getText().toString().trim();
            if (inputText.isEmpty()) {
                inputText = getResources().getString(R.string.createpre);
            }
            listsavetodb(inputText);
        });

        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Writes one cusprogram row with the name and the current time, formatted with the default
     * locale. It then writes one cuselement row per entry and returns to PresetView. It runs after
     * every confirmed save, for new and existing presets alike.
     */
    private void listsavetodb(String presetname) {
        String currentDateTime = new SimpleDateFormat("MMMM dd, yyyy HH:mm").format(new Date());

        DBCustom dbCustom = new DBCustom(this);
        SQLiteDatabase db = dbCustom.getWritableDatabase();

        ContentValues valuescp = new ContentValues();
        valuescp.put("cus_name", presetname);
        valuescp.put("cus_temp1", currentDateTime);
        db.insert("cusprogram", null, valuescp);

        // The new preset id is taken from the last row of cusprogram
        int newid = 0;
        // Each row overwrites newid, so it ends as column 0 of the final row the query returns. If
        // the query fails or finds no rows, it stays 0.
        try (Cursor cursor = db.rawQuery("SELECT * FROM cusprogram", null)) {
            if (cursor.moveToFirst()) {
                do {
                    newid = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {}

        // Rows are inserted in the current list order. ele_temp1 holds the frequency id ("0" for a
        // custom entry) and ele_temp2 holds the color string.
        for (int i = 0; i < freqid.size(); i++) {
            ContentValues valuesele = new ContentValues();
            valuesele.put("cus_id", newid);
            valuesele.put("ele_name", freqname.get(i));
            valuesele.put("ele_freq", freq.get(i));
            valuesele.put("ele_temp1", freqid.get(i));
            valuesele.put("ele_temp2", freqcolor.get(i));
            db.insert("cuselement", null, valuesele);
        }

        db.close();
        startActivity(new Intent(this, PresetView.class));
        finish();
    }

    /**
     * Removes the preset's header row and its element rows, ignoring any error. In the save flow,
     * listsavetodb then creates the preset again from the in-memory lists.
     */
    private void deletefun(String selid) {
        try (DBCustom dbCustom = new DBCustom(this);
             SQLiteDatabase db = dbCustom.getWritableDatabase()) {
            db.delete("cusprogram", "cus_id LIKE ?", new String[]{selid});
            db.delete("cuselement", "cus_id LIKE ?", new String[]{selid});
        } catch (Exception ignored) {
        }
        listviewcre();
    }

    /**
     * Adds a typed frequency as a custom entry. The input goes through these checks: empty gives
     * the range message, a comma becomes a point, and the text must be 1 to 8 digits with an
     * optional fraction. The value is then rounded to two decimals and checked against 1 to
     * 25000000. For example, "1234,567" becomes 1234.57 and is added, while "99999999" passes the
     * pattern but fails the range check.
     */
    private void addspecialfreq() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.customfreq)));

        final EditText input = new EditText(this);
        input.setHint("1.00 - 25000000.00 Hz");
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.requestFocus();
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            String inputValue = input.getText().toString().trim();

            if (inputValue.isEmpty()) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputinrange));
                return;
            }

            inputValue = inputValue.replace(',', '.');
            if (!inputValue.matches("^\\d{1,8}(\\.\\d+)?$")) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                return;
            }

            try {
                // Rounding happens before the range check, so the bounds apply to the rounded
                // value. "0.995" becomes 1.00 and is accepted, while "0.994" becomes 0.99 and is
                // rejected.
                BigDecimal value = new BigDecimal(inputValue).setScale(2, RoundingMode.HALF_UP);

                if (value.compareTo(new BigDecimal("1")) < 0 ||
                        value.compareTo(new BigDecimal("25000000")) > 0) {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputinrange));
                    return;
                }

                // The scale of 2 keeps two decimals in the stored text, so "440" becomes "440.00".
                String freqStr = value.toPlainString();
                // Id "0" marks a custom entry. getpresetinfo and freqdescription test for this
                // value.
                String defaultId = "0";

                // Derive the color from the frequency
                String frequencyColor = SysFunc.frequencyToDynamicRGB(freqStr);

                // Add to the list
                freqid.add(defaultId);
                freq.add(freqStr);
                freqname.add(getResources().getString(R.string.freq));
                freqcolor.add(frequencyColor);

                // Refresh the list view
                listviewcre();

            } catch (NumberFormatException e) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Offers description, color and removal for the entry at pos. The dialog row index selects the
     * action: 0, 1 or 2.
     */
    private void itemoption(String selname, int pos) {
        final CharSequence[] optionsmenu = {
                getResources().getString(R.string.des),
                getResources().getString(R.string.selectcolor),
                getResources().getString(R.string.removeop)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, selname));
        SysFunc.PopupDialogCustomAdapter adapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, optionsmenu);

        builder.setAdapter(adapter, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            if (i == 0) {
                freqdescription(freqid.get(pos), selname);
            } else if (i == 1) {
                // === Custom color picker dialog ===
                showColorPickerDialog(pos);
            } else if (i == 2) {
                // Remove the frequency
                freqid.remove(pos);
                freq.remove(pos);
                freqname.remove(pos);
                freqcolor.remove(pos);
                listviewcre();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A custom entry (id "0") shows the customfreq string as its description. Other entries get
     * their description looked up in the current language. If building the popup throws, nothing
     * is shown.
     */
    private void freqdescription(String sel, String headingtxt) {
        String destxt;
        if (sel.equals("0")) {
            destxt = getResources().getString(R.string.customfreq);
        } else {
            destxt = SysFunc.getFreqDescription(this, lang, sel);
        }

        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.item_dialogfreqdescription,
                    findViewById(R.id.popup_desitem));
            PopupWindow popupWindow = new PopupWindow(customView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            // The popup is centered over the screen, and its close button dismisses it.
            popupWindow.showAtLocation(customView, Gravity.CENTER, 0, 0);

            TextView heading = customView.findViewById(R.id.heading);
            heading.setText(headingtxt);
            TextView textView = customView.findViewById(R.id.descriptiontxt);
            textView.setText(destxt);

            Button btnClosePopup = customView.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(view -> popupWindow.dismiss());
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens an RGB editor for one entry. The three seek bars and the hex field are kept in sync,
     * and confirming writes the chosen hex string into freqcolor at position.
     */
    private void showColorPickerDialog(int position) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_color_picker, null);

        View colorPreview = view.findViewById(R.id.viewColorPreview);
        SeekBar seekR = view.findViewById(R.id.seekR);
        SeekBar seekG = view.findViewById(R.id.seekG);
        SeekBar seekB = view.findViewById(R.id.seekB);
        EditText editHex = view.findViewById(R.id.editHex);
        TextView textRVal = view.findViewById(R.id.textRVal);
        TextView textGVal = view.findViewById(R.id.textGVal);
        TextView textBVal = view.findViewById(R.id.textBVal);

        // Current color, white if it can't be parsed
        int currentColor = Color.WHITE;
        try {
            // A stored color that Color.parseColor cannot read leaves the editor starting at
            // white.
            currentColor = Color.parseColor(freqcolor.get(position));
        } catch (Exception ignored) {
        }

        // For example, "#FF8000" gives r 255, g 128 and b 0, and the hex field is rebuilt as
        // "#FF8000".
        int r = Color.red(currentColor);
        int g = Color.green(currentColor);
        int b = Color.blue(currentColor);

        // Initial values
        seekR.setProgress(r);
        seekG.setProgress(g);
        seekB.setProgress(b);
        textRVal.setText(String.valueOf(r));
        textGVal.setText(String.valueOf(g));
        textBVal.setText(String.valueOf(b));
        colorPreview.setBackgroundColor(currentColor);
        editHex.setText(String.format("#%02X%02X%02X", r, g, b));

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int newR = seekR.getProgress();
                int newG = seekG.getProgress();
                int newB = seekB.getProgress();

                textRVal.setText(String.valueOf(newR));
                textGVal.setText(String.valueOf(newG));
                textBVal.setText(String.valueOf(newB));

                int color = Color.rgb(newR, newG, newB);
                colorPreview.setBackgroundColor(color);
                // The hex field is rewritten only for user drags. When the hex watcher sets the
                // progress values, fromUser is false, so the field the user is typing in is not
                // overwritten and the watcher is not triggered again.
                if (fromUser)
                    editHex.setText(String.format("#%02X%02X%02X", newR, newG, newB));
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        };

        seekR.setOnSeekBarChangeListener(listener);
        seekG.setOnSeekBarChangeListener(listener);
        seekB.setOnSeekBarChangeListener(listener);

        editHex.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String hex = s.toString().trim();
                // Accept input without the leading "#"
                if (!hex.startsWith("#")) hex = "#" + hex;
                // Only a full "#" plus six digits is parsed, so partial input such as "#FF8"
                // changes nothing. A non-hex digit makes parseColor throw, and the error is
                // ignored.
                if (hex.length() == 7) {
                    try {
                        int color = Color.parseColor(hex);
                        int rr = Color.red(color);
                        int gg = Color.green(color);
                        int bb = Color.blue(color);
                        seekR.setProgress(rr);
                        seekG.setProgress(gg);
                        seekB.setProgress(bb);
                        colorPreview.setBackgroundColor(color);
                        textRVal.setText(String.valueOf(rr));
                        textGVal.setText(String.valueOf(gg));
                        textBVal.setText(String.valueOf(bb));
                    } catch (Exception ignored) {}
                }
            }
        });


        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(freqname.get(position))
                .setView(view)
                .setPositiveButton(getResources().getString(R.string.conf), (dialogInterface, which) -> {
                    // The saved color is the hex field's text with "#" added if needed. Text that
                    // is not six hex digits falls back to the seek bar values, which the preview
                    // shows.
                    String selectedHex = editHex.getText().toString().trim();
                    if (!selectedHex.startsWith("#")) selectedHex = "#" + selectedHex;
                    if (!selectedHex.matches("#[0-9A-Fa-f]{6}"))
                        selectedHex = String.format("#%02X%02X%02X", seekR.getProgress(), seekG.getProgress(), seekB.getProgress());
                    // The new color replaces only this entry, and the list is redrawn to show it.
                    freqcolor.set(position, selectedHex);
                    listviewcre();
                })
                .setNegativeButton(getResources().getString(R.string.canc), null)
                .show();

    }


}
