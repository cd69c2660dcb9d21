/*
 * Styles a TableLayout that already holds its rows: a rounded, bordered card with thin dividers
 * between rows, a bold header row and a highlighted first column. Only the rows present at call
 * time are touched, so rows added later stay unstyled.
 */
package com.branovex.campo;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

final class TableStyle {
    static void apply(TableLayout table) {
        float scale = table.getResources().getDisplayMetrics().density;
        int line = Math.max(1, (int) scale);
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(AppColors.LINE);
        // The divider is a strip line pixels tall. line is the density truncated but at least 1,
        // so 2.75 gives 2 px, and it also pads the table so that cells do not cover the border.
        divider.setSize(1, line);
        table.setDividerDrawable(divider);
        table.setShowDividers(TableLayout.SHOW_DIVIDER_MIDDLE);
        table.setPadding(line, line, line, line);
        GradientDrawable background = new GradientDrawable();
        background.setColor(AppColors.SURFACE);
        background.setCornerRadius(16 * scale);
        background.setStroke(line, AppColors.LINE);
        table.setBackground(background);
        // Clips the rows to the rounded outline so the corners of the first and last rows stay
        // inside the border.
        table.setClipToOutline(true);

        for (int row = 0; row < table.getChildCount(); row++) {
            View view = table.getChildAt(row);
            if (!(view instanceof TableRow)) continue;
            TableRow tableRow = (TableRow) view;
            for (int cell = 0; cell < tableRow.getChildCount(); cell++) {
                View child = tableRow.getChildAt(cell);
                // The minimum height applies to every cell, including cells that are not
                // TextViews; those cells skip the text styling that follows.
                child.setMinimumHeight((int) (52 * scale));
                if (!(child instanceof TextView)) continue;
                TextView text = (TextView) child;
                if (row == 0) {
                    text.setTextColor(AppColors.INK);
                    text.setTypeface(null, Typeface.BOLD);
                    text.setLetterSpacing(.04f);
                    text.setTextSize(11f);
                } else if (cell == 0) {
                    text.setTextColor(AppColors.BRAND);
                    text.setTypeface(null, Typeface.BOLD);
                }
            }
        }
    }
}
