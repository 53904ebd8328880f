/*
 * Runs IssueActivity under Robolectric against a local HTTP server that serves stubs/feed on port
 * 8000 for the whole class, with AsyncTask work run inline. Helpers reach each tab's RecyclerView
 * through the pager's fragment tag, lay it out so its items are bound, click item buttons and
 * drain the main looper. They also change stored issues through AbstractRepository, then pause and
 * resume so onResume rebinds the lists. The checks read item buttons and icons, dialog messages,
 * files in the files dir and the intents started for the reader.
 */
package de.calbenex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.calbenex.epaper.model.Bookmark;
import de.calbenex.epaper.model.Issue;
import de.calbenex.epaper.model.adapter.IssueAdapter;
import de.calbenex.epaper.model.repository.AbstractRepository;
import de.calbenex.epaper.util.IabHelper;
import de.calbenex.epaper.util.IabResult;
import de.calbenex.epaper.util.Purchase;
import feedserver.FeedServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class IssueActivityTest {

    private static HttpServer sServer;
    private ActivityController<IssueActivity> mController;
    private IssueActivity mActivity;

    @BeforeClass
    public static void startFeedServer() throws Exception {
        // One server serves all the tests; stopFeedServer stops it with no delay.
        sServer = FeedServer.start(8000, new File("stubs/feed"));
    }

    @AfterClass
    public static void stopFeedServer() {
        sServer.stop(0);
    }

    @Before
    public void setUp() {
        // background work runs at once, so a click's download is done when the click returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void start() {
        mController = Robolectric.buildActivity(IssueActivity.class).setup();
        mActivity = mController.get();
    }

    /** The list of a tab (1 issues, 2 bookmarks), bound and laid out. */
    private RecyclerView list(int section) {
        // Draining the looper first lets fragment creation and the sync's refresh finish before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, and the
        // position is the section minus 1.
        RecyclerView list = mActivity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + (section - 1)).getView().findViewById(R.id.issueView);
        // An explicit measure and layout make the RecyclerView create and bind its holders.
        // Without it, findViewHolderForAdapterPosition would find none.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 2000);
        return list;
    }

    private View item(int section, int position) {
        return list(section).findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean shown(View item, int id) {
        return item.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks a button of an item; what the click posts runs before it returns. */
    private void click(View item, int id) {
        item.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int icon(View item, int id) {
        // Gives the resource id the left compound drawable was made from, which tells the download
        // icon from the view icon.
        return shadowOf(((TextView) item.findViewById(id)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private Issue issue(String sku) {
        AbstractRepository repository = new AbstractRepository(mActivity);
        Issue issue = repository.getIssueBySku(sku);
        repository.close();
        return issue;
    }

    /** Saves a changed issue and shows the lists again. */
    private void store(Issue issue) {
        AbstractRepository repository = new AbstractRepository(mActivity);
        repository.updateIssue(issue);
        repository.close();
        // Pausing and resuming runs onResume, whose updateFragments rebinds the lists with the
        // stored change.
        mController.pause().resume();
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startSyncsFeedAndListsIssues() {
        start();
        ViewPager pager = mActivity.findViewById(R.id.pager);
        assertEquals("Ausgaben", pager.getAdapter().getPageTitle(0));
        assertEquals("Lesezeichen", pager.getAdapter().getPageTitle(1));

        // newest first: März (free, no TOC), Februar (priced), Januar (free, TOC)
        for (int i = 0; i < 3; i++) {
            // Only prints the titles; nothing is asserted here.
            System.out.println("Ausgabe: " + ((TextView) item(1, i).findViewById(R.id.issueTitle)).getText());
        }
        View march = item(1, 0);
        assertTrue(shown(march, R.id.buttonRead) && !shown(march, R.id.buttonBuy) && !shown(march, R.id.buttonToc));
        View february = item(1, 1);
        assertTrue(shown(february, R.id.buttonBuy) && !shown(february, R.id.buttonRead) && shown(february, R.id.buttonToc));
        View january = item(1, 2);
        // The title spans two lines, joined with the platform line separator.
        assertEquals("Ausgabe Januar" + System.lineSeparator() + "2026", ((TextView) january.findViewById(R.id.issueTitle)).getText().toString());
        assertEquals("Winter im Norden, Der Hafen im Nebel, Besuch an der Küste", ((TextView) january.findViewById(R.id.issueTopic)).getText().toString());
        assertTrue(shown(january, R.id.buttonRead) && !shown(january, R.id.buttonBuy) && shown(january, R.id.buttonToc));
        // Before any download, Read shows the download icon.
        assertEquals(R.drawable.ic_file_download_black_24dp, icon(january, R.id.buttonRead));
        // The cover is already in the files dir after start, with no click.
        assertTrue(new File(mActivity.getFilesDir(), "cover_2026_01.png").exists());
    }

    @Test
    public void buyIsRefusedByTheStandInAndEnablesThePaidIssue() {
        start();
        // With the helper made in onCreate, the purchase ends in the error dialog and the issue
        // stays unbought.
        click(item(1, 1), R.id.buttonBuy);
        assertEquals(mActivity.getString(R.string.errorPurchase), dialogMessage());
        assertFalse(issue("ausgabe_2026_02").isBought());

        // test code alone makes the store answer paid
        ReflectionHelpers.setField(mActivity, "mIabHelper", new IabHelper(mActivity) {
            @Override
            public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
                // Response 0 counts as success, and the Purchase carries the clicked sku, so the
                // listener it is given receives a success for that sku.
                listener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase(sku));
            }
        });
        click(item(1, 1), R.id.buttonBuy);
        assertTrue(issue("ausgabe_2026_02").isBought());
        View february = item(1, 1);
        // The lists were rebound after the purchase, so the item now offers Read instead of Buy.
        assertTrue(shown(february, R.id.buttonRead) && !shown(february, R.id.buttonBuy));
    }

    /**
     * Clicks a button of the third item. The file downloads at once because background work runs
     * inline, the icon turns to the view icon, and DisplayPdfActivity is started with that issue.
     */
    private void assertOpensReader(int button, String file, boolean isToc) {
        start();
        click(item(1, 2), button);
        assertTrue(new File(mActivity.getFilesDir(), file).exists());
        assertEquals(R.drawable.ic_remove_red_eye_black_24dp, icon(item(1, 2), button));
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(DisplayPdfActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ausgabe_2026_01", started.<Issue>getParcelableExtra("issue").getSku());
        // The default is the opposite of the expected value, so a missing isToc extra fails.
        assertEquals(isToc, started.getBooleanExtra("isToc", !isToc));
    }

    @Test
    public void readDownloadsTheIssueAndOpensTheReader() {
        assertOpensReader(R.id.buttonRead, "ausgabe_2026_01.pdf", false);
    }

    @Test
    public void tocDownloadsTheTocAndOpensTheReaderInTocMode() {
        assertOpensReader(R.id.buttonToc, "toc_2026_01.pdf", true);
    }

    @Test
    public void readShowsAnErrorWithoutNetworkOrWhenTheDownloadFails() throws Exception {
        start();
        Issue march = issue("ausgabe_2026_03");
        // A file the feed server lacks makes the Read click end in the download error dialog.
        march.setIssue("http://127.0.0.1:8000/missing.pdf");
        store(march);
        click(item(1, 0), R.id.buttonRead);
        assertEquals(mActivity.getString(R.string.errorWhileDownload), dialogMessage());

        // a download that breaks off leaves no partial issue or cover behind
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 8001), 0);
        broken.createContext("/", ex -> {
            ex.getResponseHeaders().set("Last-Modified", "Thu, 17 Dec 2026 10:00:00 GMT");
            if (ex.getRequestMethod().equals("HEAD")) {
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[1000]);
            ex.getResponseBody().flush();
            throw new IOException("Abbruch");
        });
        broken.start();
        march.setIssue("http://127.0.0.1:8001/abbruch.pdf");
        march.setCover("http://127.0.0.1:8001/abbruch.png");
        store(march);
        click(item(1, 0), R.id.buttonRead);
        // Stopping right after the click is enough, because the download ran inline.
        broken.stop(0);
        assertEquals(mActivity.getString(R.string.errorWhileDownload), dialogMessage());
        assertFalse(new File(mActivity.getFilesDir(), "abbruch.pdf").exists());
        assertFalse(new File(mActivity.getFilesDir(), "abbruch.png").exists());

        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(ConnectivityManager.class);
        // With neither mobile nor wifi network info, downloads count as not allowed and nothing is
        // written.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        click(item(1, 2), R.id.buttonRead);
        assertEquals(mActivity.getString(R.string.errorDownloadNotAllowed), dialogMessage());
        assertFalse(new File(mActivity.getFilesDir(), "ausgabe_2026_01.pdf").exists());
    }

    @Test
    public void reusedItemShowsItsOwnCoverAndIssue() {
        start();
        Issue march = issue("ausgabe_2026_03");
        // The first item's issue now has an empty issue address.
        march.setIssue("");
        store(march);
        RecyclerView list = list(1);
        IssueAdapter adapter = (IssueAdapter) list.getAdapter();
        // A holder of its own, bound twice by hand as a recycled item would be.
        IssueAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        ImageView cover = holder.itemView.findViewById(R.id.issueCover);

        // January's cover is still loading when the item is bound to March
        new File(mActivity.getFilesDir(), "cover_2026_01.png").delete();
        // Position 2 is the issue whose cover was just deleted and must be fetched again.
        adapter.onBindViewHolder(holder, 2);
        // Binding position 0 next: its drawable must survive the pending cover load, and its Read
        // tag must not keep the first-bound issue's address.
        adapter.onBindViewHolder(holder, 0);
        Drawable marchCover = cover.getDrawable();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(marchCover, cover.getDrawable());

        // March has no issue file: Read keeps nothing of January's
        assertNotEquals(issue("ausgabe_2026_01").getIssue(), holder.itemView.findViewById(R.id.buttonRead).getTag());
    }

    @Test
    public void bookmarksTabOpensTheIssueAtItsPageAndDeletes() throws Exception {
        start();
        AbstractRepository repository = new AbstractRepository(mActivity);
        // A bookmark on page 3 of an issue whose PDF is not yet in the files dir, so Open shows
        // the file-not-found dialog.
        repository.createBookmark(new Bookmark("Hafen", "ausgabe_2026_01", 3));
        mController.pause().resume();
        click(item(2, 0), R.id.buttonOpen);
        assertEquals(mActivity.getString(R.string.errorRequestedFileNotFound), dialogMessage());

        Files.copy(new File("stubs/feed/ausgabe_2026_01.pdf").toPath(), new File(mActivity.getFilesDir(), "ausgabe_2026_01.pdf").toPath());
        click(item(2, 0), R.id.buttonOpen);
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("ausgabe_2026_01", started.<Issue>getParcelableExtra("issue").getSku());
        // The bookmark's page goes through unchanged as pagenumber, and isToc false is checked
        // against a default of true.
        assertEquals(3, started.getIntExtra("pagenumber", 0));
        assertFalse(started.getBooleanExtra("isToc", true));

        click(item(2, 0), R.id.buttonDelete);
        // Delete removes the row from the store, and the bookmarks list shows no item once it is
        // laid out again.
        assertTrue(repository.getAllBookmarks().isEmpty());
        assertEquals(0, list(2).getChildCount());
        repository.close();
    }
}
