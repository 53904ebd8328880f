package de.calbenex.epaper.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFViewThumb;

/**
 * A strip of page thumbnails: white sheets of the page's proportions with the page number.
 * A tap reports the page; the current page is marked.
 */
public class PDFThumbView extends HorizontalScrollView {

    private static final int MARKED = 0xFF80B0E0;

    private final LinearLayout mStrip;
    // The reader opens on the first page.
    private int mCur = 0;

    public PDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStrip = new LinearLayout(context);
        addView(mStrip);
    }

    public void thumbOpen(Document doc, final PDFViewThumb.PDFThumbListener listener) {
        thumbClose();
        if (doc == null) return;
        int h = (int) (80 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < doc.GetPageCount(); i++) {
            Page p = doc.GetPage(i);
            TextView tv = new TextView(getContext());
            tv.setText(String.valueOf(i + 1));
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.DKGRAY);
            tv.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (h * p.GetWidth() / p.GetHeight()), h);
            lp.setMargins(h / 10, h / 10, h / 10, h / 10);
            final int page = i;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.OnPageClicked(page);
                }
            });
            mStrip.addView(tv, lp);
        }
        // A page marked before the strip was filled.
        mark(mCur, MARKED);
    }

    /** Marks a page, unmarking the previous one, and scrolls to it. */
    public void thumbGotoPage(int page) {
        mark(mCur, Color.WHITE);
        mCur = page;
        View v = mark(page, MARKED);
        if (v != null) smoothScrollTo(v.getLeft(), 0);
    }

    public void thumbClose() {
        mStrip.removeAllViews();
    }

    private View mark(int page, int color) {
        View v = mStrip.getChildAt(page);
        if (v != null) v.setBackgroundColor(color);
        return v;
    }
}
