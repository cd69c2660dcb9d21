/*
 * Puts a platform icon before a button's text, chosen from the start of its label and tinted like the
 * text. Labels that match nothing keep the plain text.
 */
package com.branovex.campo;

import android.graphics.drawable.Drawable;
import android.widget.Button;

import java.util.Locale;

final class AppIcons {
    /**
     * PREFIXES and ICONS are parallel arrays: the icon at an index serves the prefix at the same
     * index, so both must change together.
     */
    private static final String[] PREFIXES = {"buscar", "⌕", "＋", "crear", "eliminar", "anular", "editar", "pdf", "excel",
            "cerrar", "volver", "←", "↻", "mapa", "llamar", "whatsapp"};
    private static final int[] ICONS = {android.R.drawable.ic_menu_search, android.R.drawable.ic_menu_search, android.R.drawable.ic_input_add,
            android.R.drawable.ic_input_add, android.R.drawable.ic_menu_delete, android.R.drawable.ic_menu_delete,
            android.R.drawable.ic_menu_edit, android.R.drawable.ic_menu_save, android.R.drawable.ic_menu_save,
            android.R.drawable.ic_menu_close_clear_cancel, android.R.drawable.ic_menu_revert, android.R.drawable.ic_menu_revert,
            android.R.drawable.ic_popup_sync, android.R.drawable.ic_dialog_map, android.R.drawable.ic_menu_call, android.R.drawable.ic_menu_send};

    static void button(Button button, String label) {
        String key = label.toLowerCase(Locale.ROOT);
        // Prefixes are tried in order and the first match wins. The label is lowercased with the
        // root locale first, so "Buscar" and "BUSCAR" both match "buscar", and "＋ Nuevo" matches
        // "＋".
        for (int i = 0; i < PREFIXES.length; i++) if (key.startsWith(PREFIXES[i])) {
            // mutate gives this button its own drawable state, so tinting it leaves the same icon
            // on other buttons untouched.
            Drawable icon = button.getContext().getDrawable(ICONS[i]).mutate();
            icon.setTint(button.getCurrentTextColor());
            // The icon is an 18 dp square, 36 pixels at density 2, with a third of that (12
            // pixels) between the icon and the text.
            int size = (int) (18 * button.getResources().getDisplayMetrics().density);
            icon.setBounds(0, 0, size, size);
            button.setCompoundDrawables(icon, null, null, null);
            button.setCompoundDrawablePadding(size / 3);
            return;
        }
    }

    private AppIcons() {}
}
