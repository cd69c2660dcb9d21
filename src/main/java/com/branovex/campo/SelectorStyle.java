/*
 * Restyles a Spinner with a rounded gradient field, a matching popup panel and an adapter over the
 * given strings that formats both the closed field and the dropdown rows. Every size is a dp value
 * multiplied by the screen density, so at density 2 the padding is 24 px and the minimum row
 * height is 88 px.
 */
package com.branovex.campo;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

final class SelectorStyle {
    static void configure(Spinner spinner, List<String> items) {
        float scale = spinner.getResources().getDisplayMetrics().density;
        int horizontal = (int) (12 * scale);
        int height = (int) (44 * scale);
        GradientDrawable field = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{AppColors.SURFACE_ALT, AppColors.SURFACE});
        field.setCornerRadius(10 * scale);
        // The stroke is the density truncated to whole pixels but at least 1, so 2.75 gives 2 and
        // 0.75 gives 1.
        field.setStroke(Math.max(1, (int) scale), AppColors.LINE);
        spinner.setBackground(field);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(AppColors.SURFACE);
        panel.setCornerRadius(10 * scale);
        panel.setStroke(Math.max(1, (int) scale), AppColors.LINE);
        spinner.setPopupBackgroundDrawable(panel);
        spinner.setMinimumHeight(height);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                spinner.getContext(), android.R.layout.simple_spinner_item, items) {
            @Override public android.view.View getView(int position,
                    android.view.View converted, ViewGroup parent) {
                // The superclass may return a recycled view, so every attribute is set on each
                // call rather than only when the view is new.
                TextView text = (TextView) super.getView(position, converted, parent);
                text.setTextColor(AppColors.INK);
                text.setTextSize(12f);
                text.setTypeface(null, Typeface.NORMAL);
                text.setSingleLine(true);
                text.setEllipsize(TextUtils.TruncateAt.END);
                text.setGravity(Gravity.CENTER_VERTICAL);
                text.setPadding(horizontal, 0, horizontal, 0);
                text.setMinimumHeight(height);
                // mutate keeps the tint from reaching other users of the same platform drawable.
                // The bounds must be set by hand because setCompoundDrawables draws with the
                // drawable's own bounds.
                android.graphics.drawable.Drawable icon = spinner.getContext()
                        .getDrawable(android.R.drawable.arrow_down_float).mutate();
                icon.setTint(AppColors.MUTED);
                icon.setBounds(0, 0, (int) (14 * scale), (int) (14 * scale));
                text.setCompoundDrawablePadding(horizontal);
                text.setCompoundDrawables(null, null, icon, null);
                return text;
            }

            @Override public android.view.View getDropDownView(int position,
                    android.view.View converted, ViewGroup parent) {
                TextView text = (TextView) super.getDropDownView(position, converted, parent);
                // Highlights the row that matches the spinner's current selection. Both branches
                // of each style are applied, so a recycled row never keeps an earlier highlight.
                boolean selected = position == spinner.getSelectedItemPosition();
                text.setTextColor(selected ? AppColors.BRAND : AppColors.INK);
                text.setBackgroundColor(selected ? AppColors.SURFACE_ALT : AppColors.SURFACE);
                text.setTextSize(13f);
                text.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                text.setPadding(horizontal, horizontal, horizontal, horizontal);
                text.setMinimumHeight(height);
                return text;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }
}
