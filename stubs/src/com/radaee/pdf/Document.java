// Stand-in for the Radaee PDF library: the real work is handed to Apache PDFBox.
package com.radaee.pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class Document {
    private PDDocument mDoc;
    private Page[] mPages;

    /** 0 ok, -1 password needed or wrong, -2 unknown encryption, -3 damaged file, -10 unreadable path. */
    public int Open(String path, String password) {
        File f = new File(path);
        if (!f.isFile() || !f.canRead()) return -10;
        try {
            mDoc = Loader.loadPDF(f, password == null ? "" : password);
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            // PDFBox has no own exception for an encryption it can't handle, only its message.
            String m = String.valueOf(e.getMessage());
            return m.contains("ecurity handler") || m.contains("ncryption") ? -2 : -3;
        }
        mPages = new Page[mDoc.getNumberOfPages()];
        return 0;
    }

    public int GetPageCount() {
        return mPages == null ? 0 : mPages.length;
    }

    /** Page by index; pages are made once and kept. */
    public Page GetPage(int pageno) {
        if (mPages[pageno] == null) mPages[pageno] = new Page(mDoc, pageno);
        return mPages[pageno];
    }

    public void Close() {
        try {
            if (mDoc != null) mDoc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mDoc = null;
        mPages = null;
    }
}
