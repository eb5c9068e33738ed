/*
 * Shows the user's saved programs from the cusprogram table in a list and offers upload, rename,
 * edit and delete for each row, plus a way into scanning. onCreate reads the stored language and
 * Bluetooth settings, wires the buttons and calls listviewcre, which refills three parallel lists
 * that both the adapter and the click handlers index by list position. Rename and delete write to
 * the database and then call listviewcre again to reload. The scan path runs showScanNotification,
 * then scanOption, then either ScanView directly or popupLibrary, which passes the chosen library
 * ids on to ScanView.
 */
package com.nortatra.mandalaresonator;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class PresetView extends AppCompatActivity {

    /**
     * Value of the "ble" setting, trimmed. "None" (the default when the key is missing) makes the
     * upload action open BluetoothSearchView instead of UploadPresetView.
     */
    private String ble;
    /**
     * Value of the "bles" setting. "None" picks the iconscang image and sends the scan button to
     * BluetoothSearchView; any other value leads to the scan popup.
     */
    private String blescn;
    /**
     * Language index from settings. It is passed to SysFunc.setLang and also used as a column
     * offset when reading library names in popupLibrary.
     */
    private int lang;
    /**
     * preid, prename and predate are parallel: index i in each belongs to the same cusprogram row,
     * and a ListView position indexes all three. They are final and cleared in place, so the
     * adapter and click listener always see the current contents.
     */
    private final ArrayList<String> preid = new ArrayList<>();
    private final ArrayList<String> prename = new ArrayList<>();
    private final ArrayList<String> predate = new ArrayList<>();
    private ListView listView;
    /**
     * libidlist and libnamelist are parallel over the library table rows; selectedList collects
     * the ids of checked rows for ScanView.
     */
    private final ArrayList<String> libidlist = new ArrayList<>();
    private final ArrayList<String> libnamelist = new ArrayList<>();
    private final ArrayList<String> selectedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = pref.getInt("lang",0);
        ble = pref.getString("ble","None");
        // Only ble is trimmed, so a stored value with spaces around "None" still counts as no
        // device at upload time.
        ble = ble.trim();
        blescn = pref.getString("bles","None");
        // Runs before setContentView, so whatever it changes is in place when the layout is
        // inflated.
        SysFunc.setLang(this,lang);

        setContentView(R.layout.activity_preset);
        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        // MainView is started fresh and this activity finished, rather than returning through the
        // back stack; the back callback below does the same.
        returnbtn.setOnClickListener(view -> {
            Intent intent = new Intent(PresetView.this, MainView.class);
            startActivity(intent);
            finish();
        });

        FloatingActionButton scanbtn = findViewById(R.id.scanbtn);
        if (blescn.equals("None")){
            scanbtn.setImageResource(R.drawable.iconscang);
        } else {
            scanbtn.setImageResource(R.drawable.iconscan);
        }
        scanbtn.setOnClickListener(view -> {
            // devscn 1 marks a search started from the scan button; the upload path sends 0.
            if ("None".equals(blescn)) {
                Intent intent = new Intent(PresetView.this, BluetoothSearchView.class);
                intent.putExtra("devscn", 1);
                startActivity(intent);
                finish();
            } else {
                showScanNotification();
            }
        });

        ImageButton addprebtn = findViewById(R.id.addnewbtn);
        listView = findViewById(R.id.listview);

        addprebtn.setOnClickListener(view -> {
            Intent intent = new Intent(PresetView.this, PresetCreateView.class);
            startActivity(intent);
            finish();
        });

        // Must run after listView is assigned above, since listviewcre sets its adapter and click
        // listener.
        listviewcre();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                Intent intent = new Intent(PresetView.this, MainView.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void showScanNotification(){
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The popup has a Continue button that opens the scan choice dialog and a Close button
            // that only dismisses it.
            View customView = inflater.inflate(R.layout.item_scannotice, findViewById(R.id.popup_scannotice));
            final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.showAtLocation(customView, Gravity.CENTER, 0, 0);
            Button nextbtn = customView.findViewById(R.id.btn_upload_popup);
            nextbtn.setOnClickListener(view -> {
                scanOption();
                popupWindow.dismiss();
            });
            Button cancbtn = customView.findViewById(R.id.btn_close_popup);
            cancbtn.setOnClickListener(view -> popupWindow.dismiss());
        } catch (InflateException e) {
            Log.e("PopupError", "Failed to inflate layout for popup", e);
        } catch (Exception e) {
            Log.e("PopupError", "Failed to show popup", e);
        }
    }

    /**
     * Reads every cusprogram row into the parallel lists, taking column 0 as the id, column 1 as
     * the name and column 2 as the date. If the query fails partway, the rows read so far are kept
     * and the error is logged; zero rows lead to the placeholder branch.
     */
    private void listviewcre(){
        //get all cus programe
        preid.clear();
        prename.clear();
        predate.clear();
        try (DBCustom dbHelper = new DBCustom(this);
             SQLiteDatabase db = dbHelper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM cusprogram", null)) {
            //Extract data from the Cursor
            if (cursor.moveToFirst()) {
                do {
                    //Access the Cursor data by index that is in the same order as used when creating the table
                    String idpre = cursor.getString(0);
                    String namepre = cursor.getString(1);
                    String datepre = cursor.getString(2);
                    preid.add(idpre);
                    prename.add(namepre);
                    predate.add(datepre);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("ListViewCreation", "Error fetching library data", e);
        }
        if (!preid.isEmpty()) {
            SysFunc.CustomAdapterPreset adapter = new SysFunc.CustomAdapterPreset(this, prename, predate);
            listView.setAdapter(adapter);
            listView.invalidate();
            // The listener reads prename when the row is clicked, so after a reload it picks up
            // the refilled list without being set again.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                String presetname = prename.get(position);
                settingpreset(presetname,position);
            });
        } else {
            // Placeholder row with id "0" so the adapter has one row to show. The next listviewcre
            // call clears it together with the real rows.
            preid.add("0");
            prename.add("No program available!");
            predate.add("-");
            SysFunc.CustomAdapterPreset adapter = new SysFunc.CustomAdapterPreset(this, prename, predate);
            listView.setAdapter(adapter);
            listView.invalidate();
            // The placeholder row must not open the preset menu
            listView.setOnItemClickListener(null);
        }
    }

    /**
     * position is the list position, not the database id. The id is looked up through preid.
     */
    private void settingpreset(String name, int position) {
        // The order of these four entries fixes the which values handled below: 0 upload, 1
        // rename, 2 edit, 3 delete.
        CharSequence[] items = new CharSequence[4];
        items[0] = getResources().getString(R.string.uploadbtn);
        items[1] = getResources().getString(R.string.changename);
        items[2] = getResources().getString(R.string.editpreset);
        items[3] = getResources().getString(R.string.delete);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this,name));
        ListAdapter listAdapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, items);
        builder.setAdapter(listAdapter, (dialog, which) -> {
            // Handle item click
            dialog.dismiss();
            // Upload needs a stored device. Without one the user goes to BluetoothSearchView and
            // this activity finishes; with one, UploadPresetView gets the preset id and this
            // activity stays on the back stack.
            if (which == 0) {
                if ("None".equals(ble)) {
                    Intent intent = new Intent(PresetView.this, BluetoothSearchView.class);
                    intent.putExtra("devscn", 0);
                    startActivity(intent);
                    finish();
                } else{
                    Intent intent = new Intent(PresetView.this, UploadPresetView.class);
                    intent.putExtra("presetid", preid.get(position));
                    startActivity(intent);
                }
            } else if (which == 1) {
                // Handle change name
                changePresetName( preid.get(position), prename.get(position));
            } else if (which == 2) {
                // Handle edit
                Intent intent = new Intent(PresetView.this, PresetCreateView.class);
                // The editor receives both id and name of the chosen row, and this activity
                // finishes, so returning comes through PresetCreateView.
                intent.putExtra("presetid",  preid.get(position));
                intent.putExtra("presetname", prename.get(position));
                startActivity(intent);
                finish();
            } else if (which == 3) {
                // Handle delete
                confirmdel(preid.get(position), prename.get(position));
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Shows a confirmation dialog titled with the preset name. Only the positive button calls
     * deletefun; cancel leaves the data alone.
     */
    private void confirmdel(String presetid, String prename) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCustomTitle(SysFunc.popupheading(this,prename));
        alertDialogBuilder.setMessage(getResources().getString(R.string.deletepreset));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.delete),
                (dialog, id) -> deletefun(presetid));
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.canc),
                (dialog, id) -> dialog.cancel());
        alertDialogBuilder.show();
    }

    private void deletefun(String presetid) {
        try (DBCustom dbHelper = new DBCustom(this);
             SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            // LIKE with the id as the pattern matches the same rows as equality when the id holds
            // no % or _ characters.
            String whereClause = "cus_id LIKE ?";
            db.delete("cusprogram", whereClause, new String[]{presetid});
            // The same cus_id is removed from cuselement too, so the program's element rows go
            // with its cusprogram row.
            db.delete("cuselement", whereClause, new String[]{presetid});
        } catch (Exception e) {
            // Failures are ignored; the list is reloaded either way
        }
        listviewcre();
    }

    private void changePresetName(String presetid, String oldname) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this,getResources().getString(R.string.changename)));
        final EditText input = new EditText(this);
        input.setText(oldname);
        input.requestFocus();
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            dialog.dismiss();
            // Blank input falls back to the createpre text; for example "   " trims to "" and the
            // preset gets that default name.
            String newname = input.getText().toString().trim();
            if (newname.isEmpty()) {
                newname = getResources().getString(R.string.createpre);
            }
            updateprename(newname, presetid);
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Sets cus_name on the cusprogram row whose cus_id equals id, closes the database and reloads
     * the list so the new name shows.
     */
    private void updateprename( String name, String id) {
        DBCustom dbHelper = new DBCustom(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cus_name",  name);
        // Define the WHERE clause to specify the row(s) to update
        String selection = "cus_id = ?";
        String[] selectionArgs = {id};
        // Execute the update statement
        db.update("cusprogram", values, selection, selectionArgs);
        // Close the database
        db.close();
        listviewcre();
    }

    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Choice 0 starts ScanView with func 0 and finishes this activity; choice 1 opens the library
     * picker, keeping this activity open.
     */
    private void scanOption(){
        CharSequence[] items = new CharSequence[2];
        items[0] = getResources().getString(R.string.smartscn);
        items[1] = getResources().getString(R.string.freqlibrary);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this,getResources().getString(R.string.scnoption)));
        ListAdapter listAdapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, items);
        builder.setAdapter(listAdapter, (dialog, which) -> {
            // Handle item click
            dialog.dismiss();
            if (which == 0) {
                Intent intent = new Intent(PresetView.this, ScanView.class);
                intent.putExtra("func", 0);
                startActivity(intent);
                finish();
            } else if (which == 1) {
                popupLibrary();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Reloads the library ids and names and shows them as a checkbox list in a dialog; the
     * positive button sends the checked ids to ScanView.
     */
    private void popupLibrary(){
        //Clear List
        libidlist.clear();
        libnamelist.clear();
        selectedList.clear();
        try (DBLibrary dbHelper = new DBLibrary(this);
             SQLiteDatabase db = dbHelper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM library", null)) {
            //Extract data from the Cursor
            if (cursor.moveToFirst()) {
                do {
                    //Access the Cursor data by index that is in the same order as used when creating the table
                    String idlib = cursor.getString(0);
                    // Names are stored one column per language after the id, so lang selects the
                    // column: lang 0 reads column 1, lang 2 reads column 3. If that column does
                    // not exist the call throws before the row is added, the error is logged and
                    // the dialog lists no rows.
                    String namelib = cursor.getString(lang + 1);
                    libidlist.add(idlib);
                    libnamelist.add(namelib);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("ListViewCreation", "Error fetching library data", e);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this,getResources().getString(R.string.scnoption)));
        ListView checkboxList = new ListView(this);
        // Adapter positions match libnamelist indices, which line up with libidlist, so a checked
        // position maps straight to a library id.
        SysFunc.PopupDialogCustomAdapterCheck customAdapter = new SysFunc.PopupDialogCustomAdapterCheck(this, libnamelist.toArray(new CharSequence[0]));
        checkboxList.setAdapter(customAdapter);
        builder.setView(checkboxList);

        builder.setPositiveButton(getResources().getString(R.string.addselected), (dialog, which) -> {
            // Handle save action
            SparseBooleanArray checkedItems = customAdapter.getCheckedItems();
            dialog.dismiss();
            // The array can hold entries whose box was unchecked again. Those carry false and are
            // skipped below, and an array with no true entry counts as no choice.
            if (checkedItems.indexOfValue(true) >= 0) {
                for (int i = 0; i < checkedItems.size(); i++) {
                    // Keys are list positions. For example, checked positions 0 and 2 add
                    // libidlist.get(0) and libidlist.get(2) to selectedList in that order.
                    int position = checkedItems.keyAt(i);
                    boolean isChecked = checkedItems.valueAt(i);
                    if (isChecked) {
                        selectedList.add(libidlist.get(position));
                    }
                }
                // func 1 tells ScanView to scan the passed list; this activity is not finished, so
                // back returns here.
                Intent intent = new Intent(PresetView.this, ScanView.class);
                intent.putExtra("func", 1);
                intent.putStringArrayListExtra("listscan", selectedList);
                startActivity(intent);
            } else {
                // Uses the application context because the dialog has just been dismissed.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.listempty), Toast.LENGTH_LONG).show();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> {
            // Handle cancel action
            dialog.dismiss();
        });

        builder.create();
        builder.show();
    }
}
