/*
 * Main screen activity: it restores saved settings from the "setting" SharedPreferences (device
 * names, language, clearance switch, volume and selected basic mode), shows them, and writes each
 * change back under the same keys. A three-item grid is built from three parallel lists. Tapping
 * an item stores its id, re-reads that id to recolour the grid, then opens a popup with a
 * description that can start UploadBasicSetup. The settings button, the preset row and a grid tap
 * without a saved device each start another activity and finish this one. The language is applied
 * before the layout is inflated.
 */
package com.nortatra.mandalaresonator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

//Main top view of the app
public class MainView extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Saved device name, trimmed on load; the literal "None" (also the default) tells a grid tap
     * to open the Bluetooth search instead of selecting a mode.
     */
    private String ble;
    private SharedPreferences prefs;
    private Boolean clearance;
    /**
     * Volume as seek bar progress, from 1 to 100; it is kept in memory while dragging and saved
     * only when the drag ends.
     */
    private int soundvol;
    /**
     * Id of the highlighted grid item, compared against basicid; the default -1 matches no item,
     * so nothing is highlighted.
     */
    private int selectedBasicId;
    private TextView volshow;

    /**
     * Parallel lists: the same index gives one item's id, icon resource name and label, and also
     * its child index in the grid. They are filled once in setupGrid in the order 0, 1, 2, so
     * index equals id.
     */
    private final ArrayList<Integer> basicid = new ArrayList<>();
    private final ArrayList<String> basicname = new ArrayList<>();
    private final ArrayList<String> basicicon = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //read saved preferences for BLE names, current selected Language ID, current Clearance Mode, saved Sound Volume and saved Selected Basic ID
        prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        ble = prefs.getString("ble","None");
        ble = ble.trim();
        String bles = prefs.getString("bles","None");
        int lang = prefs.getInt("lang",0);
        clearance = prefs.getBoolean("clearance",true);
        soundvol = prefs.getInt("soundvol",10);
        selectedBasicId = prefs.getInt("selected_basic_id",-1);

        SysFunc.setLang(this, lang);
        setContentView(R.layout.activity_main);
        setupGrid();

        volshow = findViewById(R.id.vol_show);

        SeekBar volBar = findViewById(R.id.volbar);
        volBar.setMax(100);  //set max volume to 100 as default
        volBar.setMin(1);  //set min volume to 1 as default
        volBar.setOnSeekBarChangeListener(this); //"this" as OnSeekBarChangeListener
        // Integer percentage of the bar's maximum; with the max fixed at 100 it equals the
        // progress, e.g. 10 shows "10%".
        volshow.setText((soundvol*100/volBar.getMax())+"%");
        volBar.setProgress(soundvol);

        Switch plasma = findViewById(R.id.plasma);
        plasma.setChecked(clearance);

        // The listener is attached after setChecked, so restoring the saved state does not trigger
        // a write back to preferences.
        plasma.setOnCheckedChangeListener((buttonView, isChecked) -> {
            //Save latest clearance mode in app setting
            clearance = isChecked;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("clearance",clearance);
            editor.apply();
        });


        LinearLayout presetView =  findViewById(R.id.presetView);
        // Opens the preset screen and finishes this one, so back from there does not return here.
        presetView.setOnClickListener(view -> {
            startActivity(new Intent(MainView.this, PresetView.class));
            this.finish();
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> settingpop());

        TextView tvble = findViewById(R.id.bledevice);
        tvble.setText(ble);

        TextView tvbles = findViewById(R.id.bledevices);
        tvbles.setText(bles);

        // Back simply finishes the activity; nothing more is saved at that point.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The check keeps the listener limited to the volume bar. Only the label and the field
        // change here; saving waits for onStopTracking so preferences are not written on every
        // step.
        if (seekBar.getId() == R.id.volbar) {
            volshow.setText((progress*100/seekBar.getMax())+"%");
            soundvol = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //Save latest sound volume in this.app setting
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("soundvol",soundvol);
        editor.apply();
    }

    /**
     * Shows three entries. Indices 0 and 1 open the Bluetooth search and pass the index as
     * "devscn" so that screen can tell the two apart; index 2 opens the language list.
     */
    private void settingpop(){
        CharSequence[] listdata = new CharSequence[]{getResources().getString(R.string.newblue),
                getResources().getString(R.string.newblues), getResources().getString(R.string.lang)};
        AlertDialog.Builder setpop = new AlertDialog.Builder(this);
        setpop.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.setting)));
        setpop.setAdapter(new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, listdata), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            if(i < 2) {
                Intent intent = new Intent(MainView.this, BluetoothSearchView.class);
                intent.putExtra("devscn",  i);
                startActivity(intent);
                finish();
            }
            else langpopup();
        });
        setpop.create();
        setpop.show();
    }

    /**
     * The tapped index is stored as "lang" and read back in onCreate through SysFunc.setLang.
     * Reordering or inserting entries here therefore changes the meaning of values already saved.
     * After 500 ms the app restarts from SplashScreen and this activity finishes.
     */
    private void langpopup(){
        CharSequence[] langdata = new CharSequence[]{getResources().getString(R.string.english),
                getResources().getString(R.string.cnsim), getResources().getString(R.string.cntrd),
                getResources().getString(R.string.japanese), getResources().getString(R.string.russian), getResources().getString(R.string.hungarian),
                getResources().getString(R.string.french), getResources().getString(R.string.german),
                getResources().getString(R.string.dutch), getResources().getString(R.string.arabic),
                getResources().getString(R.string.thai)};

        AlertDialog.Builder langpop = new AlertDialog.Builder(this);
        langpop.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.lang)));
        langpop.setAdapter(new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, langdata), (dialogInterface, i) -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lang",i);
            editor.apply();
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(() -> {
                startActivity(new Intent(MainView.this, SplashScreen.class));
                finish();
            }, 500);
        });
        langpop.create();
        langpop.show();
    }

    private void setupGrid() {
        GridLayout gridLayout = findViewById(R.id.gridLayout);

        basicid.add(0);
        basicicon.add("iconharmo");
        basicname.add(getResources().getString(R.string.harmo));
        basicid.add(1);
        basicicon.add("iconmeridian");
        basicname.add(getResources().getString(R.string.clockmeridian));
        basicid.add(2);
        basicicon.add("iconenergytransfer");
        basicname.add(getResources().getString(R.string.torsion));

        // Add items to GridLayout
        for (int i = 0; i < basicid.size(); i++) {
            View gridItem = LayoutInflater.from(this).inflate(R.layout.grid_item, gridLayout, false);
            ImageView iconImageView = gridItem.findViewById(R.id.icon);
            TextView nameTextView = gridItem.findViewById(R.id.name);

            // Icon drawable is looked up by its resource name
            String icon = basicicon.get(i);

            // The drawable id is resolved by name at runtime; getIdentifier returns 0 when no
            // drawable has that name.
            iconImageView.setImageResource(getResources().getIdentifier(icon, "drawable", getPackageName()));
            nameTextView.setText(basicname.get(i));

            // Set background based on selection
            if (basicid.get(i) == selectedBasicId) {
                gridItem.setBackgroundResource(R.drawable.bg_grid_selected);
            } else {
                gridItem.setBackgroundResource(R.drawable.bg_grid_normal);
            }

            final int position = i;

            gridItem.setOnClickListener(v -> {
                // With no saved device the tap goes straight to the device search (as devscn 0,
                // like the first settings entry), and no selection is stored.
                if ("None".equals(ble)) {
                    Intent intent = new Intent(MainView.this, BluetoothSearchView.class);
                    intent.putExtra("devscn", 0);
                    startActivity(intent);
                    finish();
                    return;
                }
                    // Save selection
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("selected_basic_id", basicid.get(position));
                    editor.apply();

                    // Refresh grid to update selection background
                    refreshGridSelection(gridLayout);

                    // Show description
                    showBasicDescription(position);

            });


            // A width of 0 plus a column weight of 1 makes the columns share the row width
            // equally. The margins are raw pixels.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.setMargins(16, 16, 16, 16);

            gridLayout.addView(gridItem, params);
        }
    }

    /**
     * Relies on children being added in list order, so child i corresponds to basicid index i; any
     * child past the list gets the normal background.
     */
    private void refreshGridSelection(GridLayout gridLayout) {
        int selectedId = prefs.getInt("selected_basic_id", -1);
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            View child = gridLayout.getChildAt(i);
            if (i < basicid.size() && basicid.get(i) == selectedId) {
                child.setBackgroundResource(R.drawable.bg_grid_selected);
            } else {
                child.setBackgroundResource(R.drawable.bg_grid_normal);
            }
        }
    }

    /**
     * Builds the text from the database first, then from string resources, and shows it in a
     * centred popup whose upload button starts UploadBasicSetup without finishing this activity.
     */
    private void showBasicDescription(int position) {
        // Determine the basic data based on position
        int basicId = basicid.get(position);
        // Fetch description from database
        String description = "";
        // Try-with-resources closes the cursor, database and helper in reverse order. Any failure
        // is swallowed and leaves description empty. With LIKE the id is matched as text, and when
        // several rows match, the last row's third column wins.
        try (DBLibrary dbHandler = new DBLibrary(this)) {
            try (SQLiteDatabase db = dbHandler.getWritableDatabase()) {
                String query = "SELECT * FROM basicdes" +
                        " WHERE basic_id LIKE ?";
                try (Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(basicId)})) {
                    while (cursor.moveToNext()) {
                        description = cursor.getString(2);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Built-in descriptions for the three basic modes
        if (basicId == 0) description = getResources().getString(R.string.harmodes);
        else if (basicId == 1) description = getResources().getString(R.string.meridiandes);
        else if (basicId == 2) description = getResources().getString(R.string.energydes);

        // Inflation or view lookup failures are swallowed, so the tap then simply shows no popup.
        try {
            //Display description pop up
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View desView = inflater.inflate(R.layout.item_showdescription, findViewById(R.id.popup_desitem));
            // Passing true makes the popup focusable. It is shown before its views are filled,
            // which works because the views are updated in place.
            final PopupWindow desPop = new PopupWindow(desView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,true);
            desPop.showAtLocation(desView, Gravity.CENTER, 0, 0);

            ImageView desicon = desView.findViewById(R.id.popupicon);
            TextView desheading = desView.findViewById(R.id.popupheading);
            TextView desdescription = desView.findViewById(R.id.descriptiontxt);

            // Icon drawable is looked up by its resource name
            String icon = basicicon.get(position);

            desicon.setImageResource(getResources().getIdentifier(icon, "drawable", getPackageName()));
            desheading.setText(basicname.get(position));

            desdescription.setText(description);

            Button uploadBtn = desView.findViewById(R.id.btn_upload_popup);
            // Position maps to two boolean extras: 0 gives hamomode true and meridian false, 1
            // gives both true, and 2 gives both false.
            uploadBtn.setOnClickListener(v -> {
                desPop.dismiss();
                 // Send upload intent with the flags of the chosen basic
                if (position == 0) {
                    Intent intent = new Intent(MainView.this, UploadBasicSetup.class);
                    intent.putExtra("hamomode", true);
                    intent.putExtra("meridian", false);
                    startActivity(intent);
                } else if (position == 1) {
                    Intent intent = new Intent(MainView.this, UploadBasicSetup.class);
                    intent.putExtra("hamomode", true);
                    intent.putExtra("meridian", true);
                    startActivity(intent);
                } else if (position == 2) {
                    Intent intent = new Intent(MainView.this, UploadBasicSetup.class);
                    intent.putExtra("hamomode", false);
                    intent.putExtra("meridian", false);
                    startActivity(intent);
                }

            });

            Button closePop = desView.findViewById(R.id.btn_close_popup);
            closePop.setOnClickListener(view1 -> {
                desPop.dismiss();
            });



        } catch (Exception ignored) {
        }
    }
}
