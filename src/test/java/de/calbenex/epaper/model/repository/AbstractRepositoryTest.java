/*
 * Robolectric tests of AbstractRepository's issue and bookmark tables. Each test gets a new
 * repository on the application context, and it is closed after the test. The tests check inserts
 * that refuse duplicates, lookups, the bought flag, deletes, and that an upgrade leaves both
 * tables empty.
 */
package de.calbenex.epaper.model.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.calbenex.epaper.model.Bookmark;
import de.calbenex.epaper.model.Issue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbstractRepositoryTest {

    private AbstractRepository mRepository;

    @Before
    public void setUp() {
        mRepository = new AbstractRepository(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mRepository.close();
    }

    /**
     * Builds issues that differ only in sku and title, with both flags false.
     */
    private Issue issue(String sku, String title) {
        return new Issue(0, sku, title, "X", "2,99", "c", "", "i", false, false);
    }

    @Test
    public void issuesAreStoredOncePerSkuEnabledDisabledAndDeleted() {
        // createIssue gives a positive row id on success and -1 when the sku is already stored.
        // The second "a1" is refused, so the stored title stays "Alt".
        assertTrue(mRepository.createIssue(issue("a1", "Alt")) > 0);
        assertEquals(-1, mRepository.createIssue(issue("a1", "Neu")));
        mRepository.createIssue(issue("a2", "Zwei"));
        assertEquals(2, mRepository.getAllIssues().size());

        Issue stored = mRepository.getIssueBySku("a1");
        assertEquals("Alt", stored.getTitle());
        mRepository.enableIssue(stored);
        assertTrue(mRepository.getIssueBySku("a1").isBought());
        // Enabling all issues and then disabling all of them leaves every issue not bought,
        // because the later call wins.
        mRepository.enableAllIssues();
        mRepository.disableAllIssues();
        assertFalse(mRepository.getIssueBySku("a2").isBought());

        mRepository.deleteIssue(stored.getId());
        // A sku that is not found still gives an Issue object, only with a null sku. A miss must
        // therefore be detected through getSku(), not by a null check.
        assertNull(mRepository.getIssueBySku("a1").getSku());
        assertEquals(1, mRepository.getAllIssues().size());
    }

    @Test
    public void bookmarksAreStoredOncePerSkuAndPageUpdatedAndDeleted() {
        long id = mRepository.createBookmark(new Bookmark("Erste", "a1", 2));
        // The same sku and page is refused with -1, while the same sku on page 3 is accepted. So a
        // bookmark is unique per sku and page together.
        assertEquals(-1, mRepository.createBookmark(new Bookmark("Zweite", "a1", 2)));
        mRepository.createBookmark(new Bookmark("Dritte", "a1", 3));

        // Index 0 is expected to be the bookmark created first, "Erste".
        Bookmark first = mRepository.getAllBookmarks().get(0);
        assertEquals("Erste a1 2", first.getTitle() + " " + first.getSku() + " " + first.getPageNumber());
        first.setTitle("Umbenannt");
        mRepository.updateBookmark(first);
        assertEquals("Umbenannt", mRepository.getAllBookmarks().get(0).getTitle());

        // The id returned by createBookmark is the key for deleting it. This leaves only the
        // page-3 bookmark.
        mRepository.deleteBookmark(id);
        assertEquals(1, mRepository.getAllBookmarks().size());
        mRepository.deleteAllBookmarks();
        assertTrue(mRepository.getAllBookmarks().isEmpty());
    }

    @Test
    public void upgradeRecreatesEmptyTables() {
        mRepository.createIssue(issue("a1", "Alt"));
        mRepository.createBookmark(new Bookmark("Erste", "a1", 2));
        // onUpgrade is called directly, from version 3 to 4. Afterwards both tables are empty, so
        // the upgrade discards stored rows instead of migrating them.
        mRepository.onUpgrade(mRepository.getWritableDatabase(), 3, 4);
        assertTrue(mRepository.getAllIssues().isEmpty());
        assertTrue(mRepository.getAllBookmarks().isEmpty());
    }
}
