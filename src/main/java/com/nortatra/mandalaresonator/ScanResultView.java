/*
 * Shows a scan result as a colored list and lets the user upload it or save it as a custom
 * program. onCreate reads the language setting and the intent extras: the total scan count, the
 * scanned element keys and a parallel array of percentages. listviewcre turns each key into a
 * frequency, a labeled name and a color, kept in three lists that share one index. The upload
 * button and listsavetodb both read those lists, and onCreate fills them before it wires the
 * buttons.
 */
package com.nortatra.mandalaresonator;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ScanResultView extends AppCompatActivity {
    /**
     * Language index from preferences, used for the activity locale and for the name and
     * description lookups.
     */
    private int lang;
    /**
     * Replaced in onCreate by the intent extra; indexlist[i] is read for every i here, so that
     * array must be at least as long.
     */
    private ArrayList<String> scannedele = new ArrayList<>();
    /**
     * This list, freq and freqcolor are filled together, so one index refers to the same scanned
     * element in all three.
     */
    private final ArrayList<String> freqname = new ArrayList<>();
    private final ArrayList<String> freq = new ArrayList<>();
    private final ArrayList<String> freqcolor = new ArrayList<>();
    private long[] indexlist;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = mPrefs.getInt("lang", 0);
        SysFunc.setLang(this,lang);

        setContentView(R.layout.activity_scanresult);
        Intent intent = this.getIntent();
        // Defaults to 0 when the extra is absent.
        long totalscnfreq = intent.getLongExtra("totalsc", 0);
        scannedele = intent.getStringArrayListExtra("resultele");
        indexlist = intent.getLongArrayExtra("indexkey");
        listView = findViewById(R.id.listview);
        listviewcre();
        // Locale.US grouping is used whatever language is chosen, so 1234567 is shown as
        // "1,234,567".
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        String formattedValue = numberFormat.format(totalscnfreq);
        TextView timscn = findViewById(R.id.timscn);
        timscn.setText(formattedValue);
        FloatingActionButton uploadbtn= findViewById(R.id.uploadbtn);
        // Only the frequencies and colors are passed on, not the names or keys.
        uploadbtn.setOnClickListener(view -> {
            Intent intentdb = new Intent(ScanResultView.this, UploadScanResultView.class);
            intentdb.putStringArrayListExtra("freqout",freq);
            intentdb.putStringArrayListExtra("freqcolor",freqcolor);
            startActivity(intentdb);
        });
        FloatingActionButton saveprog= findViewById(R.id.savebtn);
        saveprog.setOnClickListener(view -> addprogname());
        FloatingActionButton backbtn = findViewById(R.id.backbtn);
        backbtn.setOnClickListener(view -> {
            Intent intentback = new Intent(ScanResultView.this, PresetView.class);
            startActivity(intentback);
            finish();
        });
        // The system back action ends this screen and opens PresetView, like the back button.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                Intent intent = new Intent(ScanResultView.this, PresetView.class);
                startActivity(intent);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
    private void listviewcre(){
        String temp;
        for (int i =0; i < scannedele.size(); i++) {
            temp = SysFunc.getfreq(this, scannedele.get(i));
            freq.add(temp);
            // Label is the localized name plus the percentage, so a value of 75 gives "<name>
            // 75%".
            temp = SysFunc.getfreqname(this,lang, scannedele.get(i))+" "+indexlist[i]+"%";
            freqname.add(temp);
            temp = SysFunc.getColor(this, scannedele.get(i));
            // A stored color of "#000000" counts as no color, and one is derived from the
            // frequency string just added at index i.
            if ("#000000".equals(temp)){
                temp = SysFunc.frequencyToDynamicRGB(freq.get(i));
            }

            freqcolor.add(temp);
        }
        SysFunc.CustomAdapterIconColor listviewadapter  = new SysFunc.CustomAdapterIconColor(this, freqname, freq, freqcolor);
        listView.setAdapter(listviewadapter);
        listView.invalidateViews();
        //-----Long press shows the frequency description-----
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            String description = SysFunc.getFreqDescription(ScanResultView.this,lang, scannedele.get(position));
            try{
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.item_dialogfreqdescription, findViewById(R.id.popup_desitem));
                // The popup is focusable, so it takes input until closed.
                PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                TextView heading = popupView.findViewById(R.id.heading);
                heading.setText(freqname.get(position));
                TextView descriptiontxt = popupView.findViewById(R.id.descriptiontxt);
                descriptiontxt.setText(description);
                Button popupcancelBtn = popupView.findViewById(R.id.btn_close_popup);
                popupcancelBtn.setOnClickListener(v -> popupWindow.dismiss());
            }catch (Exception ignored){}
            return false;
        });
    }
    private void addprogname(){
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        TextView title = SysFunc.popupheading(this,getResources().getString(R.string.createpre));
        dialog.setCustomTitle(title);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        InputFilter[] filterArray = new InputFilter[1];
        // The typed name is capped at 20 characters; the prefix added on save is not counted.
        filterArray[0] = new InputFilter.LengthFilter(20);
        input.setFilters(filterArray);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setHint(getResources().getString(R.string.insertprename));
        input.setHorizontalScrollBarEnabled(false);
        input.requestFocus();
        LinearLayout layout = new LinearLayout(ScanResultView.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(input);
        dialog.setView(layout);
        // An empty name falls back to the createpre string, and every name gets the same fixed
        // prefix character.
        dialog.setPositiveButton(getResources().getString(R.string.conf), (dialogInterface, whichButton) -> listsavetodb("\uD83D\uDCC7 "+(input.getText().toString().isEmpty()? getResources().getString(R.string.createpre) :input.getText().toString())));
        dialog.setNegativeButton(getResources().getString(R.string.canc), (dialogInterface, whichButton) -> dialogInterface.dismiss());
        dialog.create();
        dialog.show();
    }
    private void listsavetodb(String progname){
        // The month is written out in full in the device's default locale, for example "March 05,
        // 2024 14:30".
        SimpleDateFormat df = new SimpleDateFormat("MMMM dd, yyyy HH:mm");
        String date = df.format(new Date());
        // Stays 0 if the query fails or returns no rows, in which case elements are saved under id
        // 0.
        int progid =0;
        DBCustom databaseHelper = new DBCustom(this);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues programValues = new ContentValues();
        programValues.put("cus_name", progname);
        programValues.put("cus_temp1", date);
        db.insert("cusprogram",null,programValues);
        // The id of the last row is taken as the id of the program just inserted
        try (Cursor cursor = db.rawQuery("SELECT * FROM cusprogram", null)) {
            if (cursor.moveToFirst()) {
                do {
                    progid = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        }catch (Exception ignored){}
        // One cuselement row per scanned element, with the name, frequency, raw key and color
        // taken from the same index.
        for (int i = 0; i < freq.size(); i++) {
            ContentValues elementValues = new ContentValues();
            elementValues.put("cus_id", progid);
            elementValues.put("ele_name", freqname.get(i));
            elementValues.put("ele_freq", freq.get(i));
            elementValues.put("ele_temp1", scannedele.get(i));
            elementValues.put("ele_temp2", freqcolor.get(i));
            db.insert("cuselement",null,elementValues);
        }
        // After closing the database the app returns to PresetView, and finish() removes this
        // screen from the back stack.
        db.close();
        Intent intent = new Intent(ScanResultView.this, PresetView.class);
        startActivity(intent);
        finish();
    }
}
