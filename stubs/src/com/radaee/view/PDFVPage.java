// Stand-in for the Radaee PDF library: the real work is handed to Apache PDFBox.
package com.radaee.view;

/** The page of the reader view that a tap landed on. */
public class PDFVPage {
    private final int mPageNo;

    public PDFVPage(int pageno) {
        mPageNo = pageno;
    }

    public int GetPageNo() {
        return mPageNo;
    }
}
