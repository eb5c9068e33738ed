/*
 * Static helpers and list adapters for a frequency library screen. Frequencies arrive as decimal
 * strings and are turned into a display colour, a brightness check and a note index. Item names,
 * frequencies, colours and descriptions are read from DBLibrary tables keyed by item_id, and each
 * lookup opens and closes its own connection. The adapters bind parallel lists (names,
 * frequencies, colours) by row position, so those lists must line up index for index.
 * LoadingDialog and popupheading build the dialog pieces.
 */
package com.nortatra.mandalaresonator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public class SysFunc {

    /**
     * Maps a language code from 0 to 10 to a Locale and applies it to both the JVM default and
     * this context's resources, so later string lookups through ctx resolve in that language.
     */
    public static void setLang(Context ctx, int lan) {
        Locale locale;
        switch (lan) {
            case 0:
                locale = Locale.ENGLISH;
                break;
            case 1:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 2:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case 3:
                locale = Locale.JAPANESE;
                break;
            case 4:
                locale = new Locale("ru", "RU");
                break;
            case 5:
                locale = new Locale("hu", "HU");
                break;
            case 6:
                locale = new Locale("fr", "FR");
                break;
            case 7:
                locale = new Locale("de", "DE");
                break;
            case 8:
                locale = new Locale("nl", "NL");
                break;
            case 9:
                locale = new Locale("ar", "SA");
                break;
            case 10:
                locale = new Locale("th", "TH");
                break;
            default:
                // Any other code, including negatives, re-applies whatever the current default
                // locale already is, so the resources keep their language.
                locale = Locale.getDefault();
                break;
        }

        // The default is set before the resources are updated so that locale-sensitive formatting
        // and resource lookups agree. The configuration is copied rather than edited in place, so
        // only the locale changes.
        Locale.setDefault(locale);
        Resources resources = ctx.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Shows a long-duration snackbar anchored to anchorView, with the background recoloured after
     * creation because Snackbar exposes its view only once it is made.
     */
    public static void showSnackbar(View anchorView, String msg) {
        Snackbar snackbar = Snackbar.make(anchorView, msg, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        // The eight-digit form puts alpha first, giving a mostly opaque version of the same brown
        // used by popupheading.
        snackbarView.setBackgroundColor(Color.parseColor("#E6422C18"));
        snackbar.show();
    }

    /**
     * Plays the bundled success sound once through RingtoneManager, without blocking the caller.
     */
    public static void soundsuccess(Context ctx) {
        // An android.resource URI built from the package name and the raw resource id addresses
        // the sound inside the app's own package.
        Uri uri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.succs);
        // Any exception from the lookup or from playback is caught and printed, so a sound failure
        // never reaches the caller.
        try {
            Ringtone r = RingtoneManager.getRingtone(ctx, uri);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a frequency string into an "#RRGGBB" colour by placing it on a log scale up to 25 MHz
     * and feeding the position into three phase-shifted sine waves. Unparseable input gives
     * "#000000".
     */
    public static String frequencyToDynamicRGB(String freqStr) {
        try {
            double freq = Double.parseDouble(freqStr);
            double maxFreq = 25000000.0;

            // 1 Hz maps to 0 and 25 MHz maps to 1; higher frequencies go past 1 and keep cycling
            // through colours.
            double normalized = Math.log10(freq) / Math.log10(maxFreq);
            // Multiplying by 4π runs two full colour cycles across the range, so frequencies far
            // apart on the log scale can share a colour.
            double phase = normalized * Math.PI * 4;

            double amplitude = 0.5;
            double baseline = 0.5;

            // Each channel is sin scaled into 0..1 and then multiplied by 255, so it always lands
            // in 0..255 and fits two hex digits. Green is offset by π/3 and blue by 2π/3 from red.
            int red = (int) ((Math.sin(phase) * amplitude + baseline) * 255);
            int green = (int) ((Math.sin(Math.PI / 3 + phase) * amplitude + baseline) * 255);
            int blue = (int) ((Math.sin(phase + 2 * Math.PI / 3) * amplitude + baseline) * 255);

            // Example: "1" gives phase 0, red (0.5·255)=127, green and blue (0.933·255)=237, so
            // "#7FEDED".
            return String.format("#%02X%02X%02X", red, green, blue);
        } catch (NumberFormatException e) {
            Log.e("frequencyToDynamicRGB", "Invalid frequency: " + freqStr, e);
            return "#000000";
        }
    }

    /**
     * Treats a colour as bright when its weighted channel sum is above 180 on a 0–255 scale. A
     * string that Color.parseColor rejects counts as not bright.
     */
    public static boolean isBright(String colorCode) {
        try {
            int color = Color.parseColor(colorCode);
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            // Example: #FFFF00 gives 255·(299+587)/1000 = 225.9, so it is bright; #808080 gives
            // 128, so it is not.
            double brightness = (red * 299 + green * 587 + blue * 114) / 1000.0;
            double threshold = 180;

            return brightness > threshold;
        } catch (IllegalArgumentException e) {
            Log.e("isBright", "Invalid color code: " + colorCode, e);
            return false;
        }
    }

    /**
     * Maps a frequency from 1 Hz to 25 MHz linearly on a log scale onto the integers 43 to 84.
     * Out-of-range values give 0 and unparseable text gives 43.
     */
    public static int getNoteFromFrequency(String freqStr) {
        try {
            double freq = Double.parseDouble(freqStr);

            // Ensure frequency is within the range [1Hz, 25MHz]
            if (freq < 1 || freq > 25000000) {
                Logger.getLogger("getNoteFromFrequency").warning("Frequency out of range: " + freq);
                return 0;
            }

            double minFreq = 1.0;
            double maxFreq = 25000000.0;

            double logFreq = Math.log10(freq);
            double logMin = Math.log10(minFreq);
            double logMax = Math.log10(maxFreq);

            // Example: 5000 Hz is exactly halfway in log terms, because 5000² = 25,000,000. That
            // gives 43 + 20.5 = 63.5, which rounds to 64. 1 Hz gives 43 and 25 MHz gives 84.
            return (int) Math.round(43.0 + 41.0 * (logFreq - logMin) / (logMax - logMin));
        } catch (NumberFormatException e) {
            Logger.getLogger("getNoteFromFrequency").warning("Invalid frequency: " + freqStr);
            // Unparseable text returns 43, the same value as 1 Hz, while an out-of-range number
            // returns 0, so callers cannot tell bad text from the bottom of the range.
            return 43;
        }
    }

    /**
     * Splits a six-digit hex colour, with or without one leading '#', into {red, green, blue} from
     * 0 to 255, or returns null on a wrong length or bad digits. hexString must not be null,
     * because startsWith is called on it first.
     */
    public static int[] hexStringToRGB(String hexString) {
        if (hexString.startsWith("#")) {
            hexString = hexString.substring(1);
        }

        // The length check rules out both the eight-digit alpha form and the three-digit short
        // form.
        if (hexString.length() != 6) {
            Log.e("hexStringToRGB", "Invalid hex string: " + hexString);
            return null;
        }

        try {
            int rgb = Integer.parseInt(hexString, 16);
            // Example: "#1A2B3C" parses to 0x1A2B3C, and the shifts and masks give 26, 43 and 60.
            int red = (rgb >> 16) & 0xFF;
            int green = (rgb >> 8) & 0xFF;
            int blue = rgb & 0xFF;

            return new int[]{red, green, blue};
        } catch (NumberFormatException e) {
            Log.e("hexStringToRGB", "Error parsing hex string: " + hexString, e);
            return null;
        }
    }

    /**
     * When lang points past the last column, getString throws inside the try, so the catch logs it
     * and null comes back.
     */
    public static String getfreqname(Context context, int lang, String itemId) {
        String freqName = null;
        // Resources close in reverse order: the cursor, the database and then the helper. Every
        // lookup opens and closes its own connection.
        try (DBLibrary db = new DBLibrary(context); SQLiteDatabase database = db.getWritableDatabase();
             Cursor cursor = database.rawQuery("SELECT * FROM itemname WHERE item_id = ?", new String[]{itemId})) {
            if (cursor.moveToFirst()) {
                do {
                    // The column index is offset by two, so lang 0 reads the third column.
                    // SELECT * makes this depend on the table's column order. With several
                    // matching rows, the last one wins. The method returns null when no row
                    // matches or the query fails.
                    freqName = cursor.getString(lang + 2);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }
        return freqName;
    }

    /**
     * Returns column index 3 of the item row for itemId as text. As with the other lookups, the
     * last matching row wins and null means no match or a failed query.
     */
    public static String getfreq(Context context, String itemId) {
        String freq = null;
        try (DBLibrary db = new DBLibrary(context); SQLiteDatabase database = db.getWritableDatabase();
             Cursor cursor = database.rawQuery("SELECT * FROM item WHERE item_id = ?", new String[]{itemId})) {
            if (cursor.moveToFirst()) {
                do {
                    // The frequency's position depends on SELECT * keeping the item table's column
                    // order; getColor reads index 2 of the same row.
                    freq = cursor.getString(3);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }
        return freq;
    }

    /**
     * Reads the colour string for itemId from column index 2 of item, returning null on no match
     * or error. Its format is whatever is stored there, and it is not validated.
     */
    public static String getColor(Context context, String itemId) {
        String color = null;
        try (DBLibrary db = new DBLibrary(context); SQLiteDatabase database = db.getWritableDatabase();
             Cursor cursor = database.rawQuery("SELECT * FROM item WHERE item_id = ?", new String[]{itemId})) {
            if (cursor.moveToFirst()) {
                do {
                    color = cursor.getString(2);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("ColorList", "Error fetching color data", e);
        }
        return color;
    }

    public static String getFreqDescription(Context context, int lang, String itemId) {
        String description = null;
        try (DBLibrary db = new DBLibrary(context); SQLiteDatabase database = db.getWritableDatabase();
             Cursor cursor = database.rawQuery("SELECT * FROM itemdes WHERE item_id = ?", new String[]{itemId})) {
            if (cursor.moveToFirst()) {
                do {
                    // Same column rule as getfreqname: lang 0 reads the third column of
                    // itemdes, and the last matching row wins.
                    description = cursor.getString(lang + 2);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }
        return description;
    }

    /**
     * Shows a transparent, cancelable loading dialog with an animated GIF near the bottom of the
     * screen. It forwards cancel events to a listener that callers may set at any time.
     */
    public static class LoadingDialog {
        private final Activity activity;
        private Dialog dialog;
        private DialogInterface.OnCancelListener onCancelListener;

        public LoadingDialog(Activity activity) {
            this.activity = activity;
        }

        public void showDialog() {
            // Every call builds a fresh Dialog and overwrites the field, so dismissDialog reaches
            // only the most recently shown one.
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.item_dialogloading);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(dialog.getWindow().getAttributes());
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                // Converts 80 dp to pixels with rounding. At density 2.0 that is 160.5, truncated
                // to 160. Because gravity is BOTTOM, y lifts the dialog that far from the bottom
                // edge.
                params.y = (int) (80 * activity.getResources().getDisplayMetrics().density + 0.5f);

                dialog.getWindow().setAttributes(params);
                // setLayout runs after setAttributes, so the full-width, content-height size is
                // what the window finally gets.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            // The lookup has to come after setContentView, because before that the dialog has no
            // views to search.
            ImageView gifImageView = dialog.findViewById(R.id.gifImageView);
            Glide.with(activity)
                    .asGif()
                    .load(R.drawable.loadingww)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(gifImageView);

            // The lambda reads onCancelListener when the cancel happens, not when the dialog is
            // shown, so a listener set after showDialog still receives the event.
            dialog.setOnCancelListener(dialog -> {
                if (onCancelListener != null) {
                    onCancelListener.onCancel(dialog);
                }
            });

            dialog.show();
        }

        /**
         * Safe to call before showDialog or twice in a row: a null or already hidden dialog is
         * left alone.
         */
        public void dismissDialog() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Pass null to stop forwarding cancel events; the dialog itself stays cancelable either
         * way.
         */
        public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.onCancelListener = listener;
        }
    }

    /**
     * Binds three parallel lists to rows. Names set the row count, frequencies are optional, and a
     * colour is required for every row, tinting the icon and both texts.
     */
    static class CustomAdapterIconColor extends ArrayAdapter<String> {

        private final Context context;
        private final ArrayList<String> libnameList;
        private final ArrayList<String> libFreqList;
        private final ArrayList<String> libFreqListColor;

        public CustomAdapterIconColor(Context context, ArrayList<String> libnameList, ArrayList<String> libFreqList, ArrayList<String> libFreqListColor) {
            // Only libnameList goes to the superclass, so getCount follows the names.
            // libFreqListColor must be at least as long, and each entry must be parseable by
            // Color.parseColor or getView throws.
            super(context, R.layout.itemlist_iconfrequency, libnameList);
            this.context = context;
            this.libnameList = libnameList;
            this.libFreqList = libFreqList;
            this.libFreqListColor = libFreqListColor;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A new row is inflated and its views cached in a ViewHolder tag; a recycled row
            // reuses the cached views instead of searching again.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.itemlist_iconfrequency, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.ivIcon = convertView.findViewById(R.id.iconlist);
                viewHolder.tvName = convertView.findViewById(R.id.list);
                viewHolder.tvFreq = convertView.findViewById(R.id.num);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.tvName.setText(libnameList.get(position));

            // A missing or shorter frequency list hides the frequency text, rather than failing,
            // for positions it does not cover.
            if (libFreqList != null && position < libFreqList.size()) {
                viewHolder.tvFreq.setText(libFreqList.get(position) + " Hz");
                viewHolder.tvFreq.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tvFreq.setVisibility(View.GONE);
            }

            // Apply color filter
            viewHolder.ivIcon.setColorFilter(Color.parseColor(libFreqListColor.get(position)), PorterDuff.Mode.SRC_IN);

            // Set text color
            viewHolder.tvFreq.setTextColor(Color.parseColor(libFreqListColor.get(position)));
            viewHolder.tvName.setTextColor(Color.parseColor(libFreqListColor.get(position)));

            // Check if the color is bright, then set the background color to #000000
            if (isBright(libFreqListColor.get(position))) {
                // Bright colours would be hard to read on a light surface, so they get black. The
                // else branch has to reset to transparent because a recycled row may still carry
                // black from an earlier bright item.
                viewHolder.ivIcon.setBackgroundColor(Color.BLACK); // Set background to #000000
                viewHolder.tvFreq.setBackgroundColor(Color.BLACK); // Set background to #000000
                viewHolder.tvName.setBackgroundColor(Color.BLACK); // Set background to #000000
            } else {
                // Otherwise keep the background transparent
                viewHolder.ivIcon.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.tvFreq.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.tvName.setBackgroundColor(Color.TRANSPARENT);
            }

            if (position == -1) {
                convertView.setBackgroundColor(Color.DKGRAY);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }

        /**
         * Holds the three child views of one row, stored as the row view's tag.
         */
        private static class ViewHolder {
            ImageView ivIcon;
            TextView tvName;
            TextView tvFreq;
        }
    }

    /**
     * Shows plain text items in a caller-supplied layout and gives every row the same highlight
     * background drawable.
     */
    static class PopupDialogCustomAdapter extends ArrayAdapter<CharSequence> {

        private final LayoutInflater inflater;
        private final int mResource;

        public PopupDialogCustomAdapter(@NonNull Context context, int resource, @NonNull CharSequence[] objects) {
            super(context, resource, objects);
            this.inflater = LayoutInflater.from(context);
            this.mResource = resource;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Inflate the layout if the view is null
            if (convertView == null) {
                convertView = inflater.inflate(mResource, parent, false);
            }

            // Set the text for the TextView
            TextView itemTitle = convertView.findViewById(R.id.itemTitle);
            // A layout without an itemTitle view is still shown, just without text.
            if (itemTitle != null) {
                itemTitle.setText(getItem(position));
            }

            // Set on every bind, so recycled rows always carry the highlight background whatever
            // they held before.
            convertView.setBackgroundResource(R.drawable.listselecthilight);

            return convertView;
        }
    }

    /**
     * Text rows with a checkbox whose checked state is kept by position in checkedItems, outside
     * the views, so it survives scrolling and recycling.
     */
    static class PopupDialogCustomAdapterCheck extends ArrayAdapter<CharSequence> {

        private final Context mContext;
        private final SparseBooleanArray checkedItems;

        public PopupDialogCustomAdapterCheck(@NonNull Context context, @NonNull CharSequence[] objects) {
            super(context, R.layout.itemlistpopup_checkbox, objects);
            mContext = context;
            checkedItems = new SparseBooleanArray();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.itemlistpopup_checkbox, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.item_text);
                holder.checkBox = convertView.findViewById(R.id.item_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setText(getItem(position));
            holder.checkBox.setOnCheckedChangeListener(null); // Avoid triggering the listener during recycling
            // Positions never toggled are missing from the map and read as unchecked.
            holder.checkBox.setChecked(checkedItems.get(position, false));
            // The lambda captures this bind's position, so a toggle is recorded under the item
            // currently shown, not the one the recycled view held before.
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> checkedItems.put(position, isChecked));

            return convertView;
        }

        /**
         * Returns the adapter's own map, not a copy, so later toggles show up in it. Entries that
         * were unchecked stay present with false.
         */
        public SparseBooleanArray getCheckedItems() {
            return checkedItems;
        }

        static class ViewHolder {
            TextView textView;
            CheckBox checkBox;
        }
    }

    /**
     * Same checkbox behaviour as PopupDialogCustomAdapterCheck, with each item's text tinted by
     * the matching entry in freqColors.
     */
    static class PopupDialogCustomAdapterColor extends ArrayAdapter<CharSequence> {

        private final Context mContext;
        private final SparseBooleanArray checkedItems;
        private final List<String> freqColors;

        public PopupDialogCustomAdapterColor(@NonNull Context context, List<String> freqColors, @NonNull CharSequence[] objects) {
            super(context, R.layout.itemlistpopup_checkbox, objects);
            mContext = context;
            this.freqColors = freqColors;
            checkedItems = new SparseBooleanArray();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.itemlistpopup_checkbox, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.item_text);
                holder.checkBox = convertView.findViewById(R.id.item_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setText(getItem(position));
            // freqColors is indexed like the items, so it needs an entry for every position, and
            // each one must be parseable by Color.parseColor.
            holder.textView.setTextColor(Color.parseColor(freqColors.get(position)));
            holder.checkBox.setOnCheckedChangeListener(null); // Avoid triggering the listener during recycling
            holder.checkBox.setChecked(checkedItems.get(position, false));
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> checkedItems.put(position, isChecked));

            return convertView;
        }

        public SparseBooleanArray getCheckedItems() {
            return checkedItems;
        }

        static class ViewHolder {
            TextView textView;
            CheckBox checkBox;
        }
    }

    /**
     * Shows preset names and their paired dates from two parallel lists; preDateList must be at
     * least as long as preNameList.
     */
    static class CustomAdapterPreset extends ArrayAdapter<String> {

        private final Context context;
        private final ArrayList<String> preNameList;
        private final ArrayList<String> preDateList;


        public CustomAdapterPreset(Context context, ArrayList<String> preNameList, ArrayList<String> preDateList) {
            super(context, R.layout.itemlist_iconfrequency, preNameList);
            this.context = context;
            this.preNameList = preNameList;
            this.preDateList = preDateList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // No holder is cached here, so both text views are looked up again on every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.itemlist_iconpreset, parent, false);
            }

            TextView tvprename = convertView.findViewById(R.id.prename);
            TextView tvpredate = convertView.findViewById(R.id.predate);

            tvprename.setText(preNameList.get(position));
            tvpredate.setText(preDateList.get(position));

            return convertView;
        }
    }

    /**
     * Builds a bold header TextView with a leading icon on a brown background, for use as a
     * dialog's custom title.
     */
    public static TextView popupheading(Context context, String message) {

        TextView headerTextView = new TextView(context);
        headerTextView.setText(message);

        // Padding is given in raw pixels, while setTextSize(20) is read as sp, so the header's
        // spacing and its text scale differently across screen densities.
        headerTextView.setPadding(20, 30, 20, 30);
        headerTextView.setTextSize(20);
        headerTextView.setTypeface(null, Typeface.BOLD);
        headerTextView.setTypeface(ResourcesCompat.getFont(context, R.font.rubikregular), Typeface.BOLD);
        headerTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.resized_icon), null, null, null);
        headerTextView.setCompoundDrawablePadding(20);
        headerTextView.setGravity(Gravity.CENTER_VERTICAL);
        headerTextView.setBackgroundColor(Color.parseColor("#422C18"));

        return headerTextView;
    }

}
