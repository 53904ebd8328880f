// Stand-in for the Radaee PDF library: the real work is handed to Apache PDFBox.
package com.radaee.pdf;

import android.content.Context;

/** Library-wide settings; the reader sets them, this stand-in only keeps them. */
public class Global {
    public static int def_view;
    public static int render_mode;
    public static float zoomStep;
    public static int inkColor;
    public static float inkWidth;
    public static int rectColor;
    public static int selColor;

    // PDFBox keeps no native state or temp files, so there is nothing to set up or remove.
    public static void Init(Context ctx) {
    }

    public static void RemoveTmp() {
    }
}
