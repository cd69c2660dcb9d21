/*
 * The app's dark palette: light ink on navy surfaces, a teal brand with dark text on it.
 */
package com.branovex.campo;

final class AppColors {
    static final int BACKGROUND = 0xff0f1722, SURFACE = 0xff182330, SURFACE_ALT = 0xff1f2d3d, LINE = 0xff2e4257,
            INK = 0xffe8eef5, MUTED = 0xff93a4b8, BRAND = 0xff23a3b8, ON_BRAND = 0xff06222a, NAV = 0xff0a111a,
            ERROR_SURFACE = 0xff3a1f27, DANGER = 0xffff7a8a, SUCCESS = 0xff4cc38a;

    private AppColors() {}
}
