// Stand-in for the Radaee PDF library: the real work is handed to Apache PDFBox.
package com.radaee.view;

public class PDFViewThumb {
    public interface PDFThumbListener {
        void OnPageClicked(int pageno);
    }
}
