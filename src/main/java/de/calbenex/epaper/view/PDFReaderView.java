package de.calbenex.epaper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

import java.util.regex.Pattern;

/**
 * Shows one page of a document, fitted and centred; a tap reports the link under it, a
 * horizontal fling turns the page. Search finds the pages holding a word.
 */
public class PDFReaderView extends View {

    public interface PDFReaderListener {
        void OnPageModified(int pageno);
        void OnPageChanged(int pageno);
        void OnSelectEnd(String str);
        void OnOpenURI(String url);
        void OnOpenJS(String script);
        void OnOpenMovie(String path);
        void OnOpenSound(int[] paras, String path);
        void OnOpenAttachment(String path);
        void OnOpen3D(String path);
        void OnZoomStart();
        void OnZoomEnd();
        void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);
    }

    private Document mDoc;
    private PDFReaderListener mListener;
    private int mPage;
    private Pattern mFind;
    private int mHit = -1;
    private float mLeft, mTop;
    private final Paint mPaint = new Paint();
    private final GestureDetector mGesture;

    public PDFReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mDoc == null) return false;
                Page p = mDoc.GetPage(mPage);
                float s = fit(p);
                float[] box = p.GetBox();
                // PDF y points up, so it is measured down from the page's top edge.
                Page.Annotation a = p.GetAnnotFromPoint(box[0] + (e.getX() - mLeft) / s, box[3] - (e.getY() - mTop) / s);
                mListener.OnAnnotClicked(new PDFVPage(mPage), a);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) <= Math.abs(vy)) return false;
                PDFGotoPage(vx < 0 ? mPage + 1 : mPage - 1);
                return true;
            }
        });
    }

    /** The flag is not used by this view. */
    public void PDFOpen(Document doc, boolean flag, PDFReaderListener listener) {
        mDoc = doc;
        mListener = listener;
        mPage = 0;
        invalidate();
    }

    public Document PDFGetDoc() {
        return mDoc;
    }

    /** Goes to a page, kept within the document; the listener hears of a change. */
    public void PDFGotoPage(int page) {
        if (mDoc == null) return;
        page = Math.max(0, Math.min(page, mDoc.GetPageCount() - 1));
        if (page == mPage) return;
        mPage = page;
        invalidate();
        mListener.OnPageChanged(page);
    }

    public void PDFCenterPage(int page) {
        PDFGotoPage(page);
    }

    /** Sets the word for PDFFind; whole words have no letter or digit on either side. */
    public void PDFFindStart(String word, boolean matchCase, boolean wholeWord) {
        String q = Pattern.quote(word);
        if (wholeWord) q = "(?<![\\p{L}\\p{N}])" + q + "(?![\\p{L}\\p{N}])";
        mFind = Pattern.compile(q, matchCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        mHit = -1;
    }

    /**
     * Goes to the next (dir 1) or previous (dir -1) page holding the word: first from the
     * current page, then on from the last hit. No wrap-around; without a hit nothing moves.
     */
    public void PDFFind(int dir) {
        if (mDoc == null || mFind == null) return;
        for (int i = mHit < 0 ? mPage : mHit + dir; i >= 0 && i < mDoc.GetPageCount(); i += dir) {
            if (mFind.matcher(mDoc.GetPage(i).GetText()).find()) {
                mHit = i;
                PDFGotoPage(i);
                return;
            }
        }
    }

    public void PDFClose() {
        mDoc = null;
        mListener = null;
        mFind = null;
    }

    // Fits the page into the view, centred: sets mLeft and mTop and returns the scale.
    private float fit(Page p) {
        float s = Math.min(getWidth() / p.GetWidth(), getHeight() / p.GetHeight());
        mLeft = (getWidth() - p.GetWidth() * s) / 2;
        mTop = (getHeight() - p.GetHeight() * s) / 2;
        return s;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.GRAY);
        if (mDoc == null) return;
        // The stand-in renderer draws a page as a blank white sheet.
        Page p = mDoc.GetPage(mPage);
        float s = fit(p);
        canvas.drawRect(mLeft, mTop, mLeft + p.GetWidth() * s, mTop + p.GetHeight() * s, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        mGesture.onTouchEvent(e);
        return true;
    }
}
