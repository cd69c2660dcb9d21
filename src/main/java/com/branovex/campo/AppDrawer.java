/*
 * The module drawer: a dialog on the left edge with the company and user on top, then the items
 * under their grupo headings (none for an empty grupo). The current item is marked; a tap closes the drawer and hands its id to
 * pick.
 */
package com.branovex.campo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a new dialog on every show call and keeps nothing between calls, so the caller must pass
 * the current id each time for the mark to land on the right item.
 */
final class AppDrawer {
    interface Pick { void run(String id); }

    /**
     * Items are read with optString, so a missing id, grupo or titulo reads as an empty string,
     * and array entries that are not objects are skipped.
     */
    static void show(Activity activity, String company, String user, String current, JSONArray items, Pick pick) {
        Dialog dialog = new Dialog(activity, R.style.AppDialog);
        float scale = activity.getResources().getDisplayMetrics().density;
        // All spacing comes from one 16 dp pad: headings get a full pad above and a quarter below,
        // and entries get half at the sides and three quarters above and below. At density 2 that
        // is 32, 8, 16 and 24 pixels.
        int pad = (int) (16 * scale);
        LinearLayout list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(pad, pad, pad, pad);
        list.addView(line(activity, company, 19, AppColors.INK, Typeface.BOLD));
        list.addView(line(activity, user, 13, AppColors.MUTED, Typeface.NORMAL));
        // group holds the last heading written, not the last item's grupo. An item with an empty
        // grupo leaves it unchanged, so for grupos A, "", A there is only one A heading, above the
        // first item.
        String group = "";
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            String id = item.optString("id");
            if (!item.optString("grupo").equals(group) && !item.optString("grupo").isEmpty()) {
                group = item.optString("grupo");
                TextView heading = line(activity, group.toUpperCase(java.util.Locale.ROOT), 11, AppColors.MUTED, Typeface.BOLD);
                heading.setPadding(0, pad, 0, pad / 4); list.addView(heading);
            }
            boolean marked = id.equals(current);
            TextView entry = line(activity, (marked ? "● " : "") + item.optString("titulo"), 15, marked ? AppColors.BRAND : AppColors.INK, marked ? Typeface.BOLD : Typeface.NORMAL);
            entry.setPadding(pad / 2, pad * 3 / 4, pad / 2, pad * 3 / 4);
            if (marked) entry.setBackgroundColor(AppColors.SURFACE_ALT);
            // The dialog is dismissed before pick runs, so whatever pick opens appears with the
            // drawer already gone.
            entry.setOnClickListener(view -> { dialog.dismiss(); pick.run(id); });
            list.addView(entry);
        }
        ScrollView scroll = new ScrollView(activity); scroll.addView(list); dialog.setContentView(scroll);
        dialog.show();
        // The window is placed only after show, on the start edge, at full height and 80% of the
        // screen width; a 1080-pixel-wide screen gives an 864-pixel drawer.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.START);
            dialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * .8f), MATCH_PARENT);
        }
    }

    /**
     * The size is in sp, the default unit of setTextSize, and a null typeface with a style applies
     * that style to the default font.
     */
    private static TextView line(Activity activity, String text, int size, int color, int style) {
        TextView view = new TextView(activity); view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setTypeface(null, style);
        return view;
    }

    private AppDrawer() {}
}
