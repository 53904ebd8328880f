/*
 * Tests search and page moves in PDFReaderView on a PDF from stubs/feed, opened through the
 * com.radaee Document class. A proxy listener appends every page index passed to OnPageChanged to
 * pages, and each test asserts that sequence. A search step that finds its hit on the page already
 * shown adds nothing to the list.
 */
package de.calbenex.epaper.view;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.radaee.pdf.Document;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PDFReaderViewTest {

    // Pages the view went to, as its listener heard them.
    private final List<Integer> pages = new ArrayList<>();
    private PDFReaderView view;

    @Before
    public void open() {
        Document doc = new Document();
        // The path is relative to the working directory, there is no password, and the return code
        // is not checked.
        doc.Open("stubs/feed/ausgabe_2026_01.pdf", null);
        view = new PDFReaderView(RuntimeEnvironment.getApplication(), null);
        // The dynamic proxy implements the listener interface without a class. Only OnPageChanged
        // records anything, and every other callback does nothing.
        view.PDFOpen(doc, false, (PDFReaderView.PDFReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { PDFReaderView.PDFReaderListener.class }, (p, m, a) -> {
                    if (m.getName().equals("OnPageChanged")) pages.add((Integer) a[0]);
                    return null;
                }));
    }

    /**
     * Starts a search, then takes one step per entry in dirs (1 forward, -1 back). It returns the
     * shared list, so earlier page changes are included.
     */
    private List<Integer> find(String word, boolean matchCase, boolean wholeWord, int... dirs) {
        view.PDFFindStart(word, matchCase, wholeWord);
        for (int dir : dirs) view.PDFFind(dir);
        return pages;
    }

    @Test
    public void wholeWordSkipsLongerWordsAndStopsAtTheEnd() {
        // Four steps give three pages: the fourth finds no further whole-word hit and leaves the
        // page as it is.
        assertEquals(asList(1, 3, 4), find("Hafen", false, true, 1, 1, 1, 1));
    }

    @Test
    public void partWordFindsLongerWords() {
        assertEquals(asList(1, 2, 3), find("hafen", false, false, 1, 1, 1));
    }

    @Test
    public void matchCaseSkipsOtherCase() {
        assertEquals(asList(1, 4), find("Hafen", true, true, 1, 1));
    }

    @Test
    public void ignoringCaseHandlesUmlauts() {
        // The uppercase Ü in "KÜSTE" must match its lowercase form on page 2 when case is ignored.
        assertEquals(asList(2), find("KÜSTE", false, true, 1));
    }

    @Test
    public void searchStartsOnCurrentPageThenGoesOnFromLastHit() {
        view.PDFGotoPage(4);
        find("Hafen", false, true, -1);
        view.PDFGotoPage(0);
        view.PDFFind(-1);
        // Trace: the move to page 4 records 4, and the backward step finds its hit on page 4
        // itself, so nothing is added. The move to page 0 records 0. The next backward step then
        // goes on from the last hit on page 4, not from page 0, which gives page 3.
        assertEquals(asList(4, 0, 3), pages);
    }

    @Test
    public void pagesStayWithinDocument() {
        view.PDFGotoPage(99);
        view.PDFGotoPage(5);
        view.PDFGotoPage(-1);
        // Only pages 5 and 0 are reported, so no request (99, 5 or -1) leads to a page outside the
        // document. The -1 request comes out as page 0.
        assertEquals(asList(5, 0), pages);
    }
}
