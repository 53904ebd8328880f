/*
 * Robolectric tests for the preference, device, network and file helpers, all run against the
 * application context. One local HTTP server on port 8000 is shared by the whole class: it is
 * started before the first test, serves the files under stubs/feed, and is stopped after the last
 * test. The network tests read JSON and file times from that server.
 */
package de.calbenex.epaper.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import de.calbenex.epaper.model.Issue;
import de.calbenex.epaper.model.repository.AbstractRepository;
import feedserver.FeedServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    /**
     * The port here must match the one passed to FeedServer.start below; if they differ, every
     * network test fails.
     */
    private static final String FEED = "http://127.0.0.1:8000/";
    private static HttpServer sServer;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startFeedServer() throws Exception {
        // The path is relative to the working directory. The tests below need issues.json here,
        // with three entries under "issues", and no file named missing.json.
        sServer = FeedServer.start(8000, new File("stubs/feed"));
    }

    @AfterClass
    public static void stopFeedServer() {
        // A delay of zero makes HttpServer stop at once instead of waiting for open exchanges to
        // finish.
        sServer.stop(0);
    }

    @Test
    public void loginIsStoredAndLogoutClearsItAndDisablesAllIssues() {
        // An issue is stored first, so that after logout the isBought check has a row to look up.
        AbstractRepository repository = new AbstractRepository(mContext);
        repository.createIssue(new Issue(0, "a1", "T", "X", "2,99", "c", "", "i", true, false));
        PreferenceHelper.setPreferencesLogin(mContext, "leser", "geheim");
        assertTrue(PreferenceHelper.isPreferenceLoggedIn(mContext));

        PreferenceHelper.setPreferencesLogout(mContext);
        assertFalse(PreferenceHelper.isPreferenceLoggedIn(mContext));
        // Logout must leave the username as the empty string. A helper that returned the null
        // default passed here would fail this check.
        assertEquals("", PreferenceHelper.getStringPreference(mContext, PreferenceHelper.PREFERENCES_GENERAL_USERNAME, null));
        // Logout also changes the issue table, not only the preferences.
        assertFalse(repository.getIssueBySku("a1").isBought());

        // stored credentials without the login flag log in again
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(PreferenceHelper.PREFERENCES_GENERAL_USERNAME, "leser")
                .putString(PreferenceHelper.PREFERENCES_GENERAL_PASSWORD, "geheim").commit();
        assertTrue(PreferenceHelper.isPreferenceLoggedIn(mContext));
        // This class has no per-test teardown, so the repository is closed by hand.
        repository.close();
    }

    @Test
    public void wifiOnlySettingForbidsMobileDownloads() {
        // With no setting made, the network Robolectric reports is enough to download. The false
        // result after wifi-only is set shows that this network is not Wi-Fi.
        assertTrue(DeviceHelper.isDownloadPossible(mContext));
        assertTrue(DeviceHelper.isDownloadAllowed(mContext));

        // commit() writes synchronously, so the very next helper call already sees the setting.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(PreferenceHelper.PREFERENCES_SYNC_WIFI_ONLY, true).commit();
        // Whether a download is possible does not depend on the wifi-only setting. Only whether it
        // is allowed does.
        assertTrue(DeviceHelper.isDownloadPossible(mContext));
        assertFalse(DeviceHelper.isDownloadAllowed(mContext));

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This registers a connected, available Wi-Fi network with the shadow. After that, the
        // wifi-only setting no longer blocks downloads.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(DeviceHelper.isDownloadAllowed(mContext));
    }

    @Test
    public void networkHelperReadsJsonByGetAndPost() {
        // The feed server answers GET and POST with the same file. So the call without a body and
        // the call with "user=leser" both see three issues.
        assertEquals(3, new NetworkHelper(FEED + "issues.json").getJSONFromUrl().optJSONArray("issues").length());
        assertEquals(3, new NetworkHelper(FEED + "issues.json").getJSONFromUrl("user=leser").optJSONArray("issues").length());
        // The server answers 404 for a missing file. The helper must then give an empty JSON
        // object, since length() is called on the result directly.
        assertEquals(0, new NetworkHelper(FEED + "missing.json").getJSONFromUrl().length());
    }

    @Test
    public void networkHelperComparesRemoteFiles() throws Exception {
        assertTrue(new NetworkHelper(FEED + "issues.json").remoteFileExists());
        assertFalse(new NetworkHelper(FEED + "missing.json").remoteFileExists());

        // The local file does not exist yet at this point.
        File local = new File(mContext.getFilesDir(), "issues.json");
        // A local file that does not exist counts as older than the remote one.
        assertTrue(new NetworkHelper(FEED + "issues.json").isRemoteFileNewerThenLocal(local.getPath()));
        // Creating the file now gives it a time later than the Last-Modified header, which the
        // server takes from the feed file. So the remote file is no longer newer.
        local.createNewFile();
        assertFalse(new NetworkHelper(FEED + "issues.json").isRemoteFileNewerThenLocal(local.getPath()));
        // A remote file that answers 404 is never newer.
        assertFalse(new NetworkHelper(FEED + "missing.json").isRemoteFileNewerThenLocal(local.getPath()));
    }

    @Test
    public void fileHelperGivesTheBaseName() {
        // Only the part after the last slash is kept, and a name with no slash comes back
        // unchanged.
        assertEquals("ausgabe.pdf", FileHelper.getBaseName("http://127.0.0.1:8000/a/ausgabe.pdf"));
        assertEquals("ausgabe.pdf", FileHelper.getBaseName("ausgabe.pdf"));
        // as on a device, a missing image decodes to nothing and scales to no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(FileHelper.getScaledBitmapFromResource(mContext.getFilesDir() + "/fehlt.png", 246, 328));
    }
}
