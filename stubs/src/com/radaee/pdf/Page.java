// Stand-in for the Radaee PDF library: the real work is handed to Apache PDFBox.
package com.radaee.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.text.PDFTextStripper;

/** One page: its box (PDF user space), text and link annotations. It renders as a blank white sheet. */
public class Page {
    private final PDDocument mDoc;
    private final int mNo;
    private final float[] mBox;
    private final List<Annotation> mAnnots = new ArrayList<>();
    private String mText;

    Page(PDDocument doc, int pageno) {
        mDoc = doc;
        mNo = pageno;
        PDPage page = doc.getPage(pageno);
        PDRectangle r = page.getCropBox();
        mBox = new float[] { r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY() };
        try {
            for (PDAnnotation a : page.getAnnotations())
                if (a instanceof PDAnnotationLink) mAnnots.add(new Annotation((PDAnnotationLink) a));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Left, bottom, right, top of the page in PDF user space. */
    public float[] GetBox() {
        return mBox;
    }

    public float GetWidth() {
        return mBox[2] - mBox[0];
    }

    public float GetHeight() {
        return mBox[3] - mBox[1];
    }

    /** The page's text, extracted on first use. */
    public String GetText() {
        if (mText == null) {
            try {
                PDFTextStripper s = new PDFTextStripper();
                s.setStartPage(mNo + 1);
                s.setEndPage(mNo + 1);
                mText = s.getText(mDoc);
            } catch (IOException e) {
                mText = "";
            }
        }
        return mText;
    }

    /** The link under a point in PDF user space, or null. */
    public Annotation GetAnnotFromPoint(float x, float y) {
        for (Annotation a : mAnnots) {
            float[] r = a.GetRect();
            if (x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3]) return a;
        }
        return null;
    }

    /** A link annotation: type 2, target page index or -1, URI or null. */
    public static class Annotation {
        private final float[] mRect;
        private int mDest = -1;
        private String mUri;

        Annotation(PDAnnotationLink link) throws IOException {
            PDRectangle r = link.getRectangle();
            mRect = new float[] { r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY() };
            PDAction action = link.getAction();
            PDDestination dest = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
            if (dest instanceof PDPageDestination) mDest = ((PDPageDestination) dest).retrievePageNumber();
            if (action instanceof PDActionURI) mUri = ((PDActionURI) action).getURI();
        }

        public int GetType() {
            return 2;
        }

        public int GetDest() {
            return mDest;
        }

        public String GetURI() {
            return mUri;
        }

        /** Left, bottom, right, top in PDF user space. */
        public float[] GetRect() {
            return mRect;
        }
    }
}
