/*
 * Builds the start screen: a ViewPager with two IssueListFragment pages and a background SyncTask
 * that fills the issue store from the feed. Stored data reaches the lists only through
 * updateFragments, which runs after the sync, on each resume and after a successful purchase.
 * Purchases use the IabHelper made in onCreate and returned by getIabHelper. Their outcome arrives
 * at mPurchaseFinishedListener, which enables the bought issue by its sku or shows an error
 * dialog.
 */
package de.calbenex.epaper;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import org.json.JSONArray;

import de.calbenex.epaper.fragment.IssueListFragment;
import de.calbenex.epaper.helper.DeviceHelper;
import de.calbenex.epaper.helper.NetworkHelper;
import de.calbenex.epaper.model.Issue;
import de.calbenex.epaper.model.repository.AbstractRepository;
import de.calbenex.epaper.util.IabHelper;
import de.calbenex.epaper.util.IabResult;
import de.calbenex.epaper.util.Purchase;

/**
 * Start screen: syncs the publisher's issue feed and shows two tabs, the issues and the bookmarks.
 */
public class IssueActivity extends AppCompatActivity {

    public static final String TAG = "IssueActivity";

    /**
     * Set in onCreate, so getIabHelper returns null before the activity is created.
     */
    private IabHelper mIabHelper;

    /**
     * Receives the result of a purchase that IssueAdapter starts: a bought issue is enabled.
     */
    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isSuccess()) {
                // A repository is opened for this one change and closed before the lists reload.
                AbstractRepository repository = new AbstractRepository(IssueActivity.this);
                repository.enableIssue(repository.getIssueBySku(purchase.getSku()));
                repository.close();
                // Rebinding the lists is what switches the bought issue's item from Buy to Read.
                updateFragments();
            } else {
                Log.w(TAG, "purchase failed: " + result.getMessage());
                // On failure no issue changes, and the dialog shows a fixed error text, not the
                // result message.
                AlertDialog.Builder builder = new AlertDialog.Builder(IssueActivity.this);
                builder.setTitle(R.string.errorTitle).setMessage(R.string.errorPurchase);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue);

        mIabHelper = new IabHelper(this);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions are zero-based and sections one-based, so page 0 gets section 1
                // (issues) and page 1 gets section 2 (bookmarks).
                return IssueListFragment.newInstance(position + 1);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Any position but 0 is titled bookmarks, which holds because getCount allows only
                // two pages.
                return getString(position == 0 ? R.string.tabIssues : R.string.tabBookmarks);
            }
        });

        // The sync starts on every creation, so a recreated activity fetches the feed again.
        new SyncTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // bookmarks made in the reader show on return
        updateFragments();
    }

    public IabHelper getIabHelper() {
        return mIabHelper;
    }

    private void updateFragments() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Fragments that have no view yet, or whose view is gone, are skipped.
            if (fragment instanceof IssueListFragment && fragment.getView() != null) {
                ((IssueListFragment) fragment).updateFragmentData();
            }
        }
    }

    /**
     * Stores the issues of the feed; createIssue keeps an issue that is already stored.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Without download permission nothing is fetched, but onPostExecute still refreshes
            // the lists from what is stored.
            if (DeviceHelper.isDownloadAllowed(IssueActivity.this)) {
                JSONArray issues = new NetworkHelper(getString(R.string.feedUrl)).getJSONFromUrl().optJSONArray("issues");
                // optJSONArray gives null when the feed has no array under issues; then nothing is
                // stored.
                if (issues != null) {
                    AbstractRepository repository = new AbstractRepository(IssueActivity.this);
                    for (int i = 0; i < issues.length(); i++) {
                        repository.createIssue(new Issue(issues.optJSONObject(i)));
                    }
                    repository.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            updateFragments();
        }
    }
}
