/*
 * Tests that build an Issue from a JSON object and from a plist dictionary, and that copy one
 * through a Parcel. Each test reads the fields back through the getters or toString.
 */
package de.calbenex.epaper.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.dd.plist.NSDictionary;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IssueTest {

    @Test
    public void fromJsonReadsEveryKeyAndStopsAtAMissingOne() throws Exception {
        // org.json's lenient parser accepts the unquoted keys and single quotes.
        JSONObject json = new JSONObject("{sku: 'a1', title: 'T', topics: 'X', price: '0', cover: 'c', toc: '', issue: 'i'}");
        Issue issue = new Issue(json);
        // The toc value is empty, so the expected string has two spaces between "c" and "i".
        assertEquals("a1 T X 0 c  i", issue.getSku() + " " + issue.getTitle() + " " + issue.getTopics() + " "
                + issue.getPrice() + " " + issue.getCover() + " " + issue.getToc() + " " + issue.getIssue());

        // After price is removed, topics (read before it) is still set, while price and issue stay
        // null. This means keys are read in a fixed order and reading stops at the first gap.
        json.remove("price");
        issue = new Issue(json);
        assertEquals("X", issue.getTopics());
        assertNull(issue.getPrice());
        assertNull(issue.getIssue());
    }

    @Test
    public void fromPlistDefaultsTheOptionalKeys() {
        NSDictionary dict = new NSDictionary();
        // Only these five keys are set. The absent topics and Toc URL must come back as "" rather
        // than null.
        dict.put("ID", "a2");
        dict.put("Title", "T");
        dict.put("Price", "1,99");
        dict.put("Cover URL", "c");
        dict.put("Download URL", "i");
        Issue issue = new Issue(dict);
        assertEquals("a2", issue.getSku());
        assertEquals("", issue.getTopics());
        assertEquals("", issue.getToc());
        assertEquals("i", issue.getIssue());

        // The same dictionary is reused with Toc URL added, which shows an optional key is read
        // when it is present.
        dict.put("Toc URL", "t");
        assertEquals("t", new Issue(dict).getToc());
    }

    @Test
    public void parcelKeepsEveryField() {
        Issue issue = new Issue(7, "a3", "T", "X", "0", "c", "t", "i", true, false);
        Parcel parcel = Parcel.obtain();
        issue.writeToParcel(parcel, 0);
        // Rewinding to position zero is needed so createFromParcel reads from the start. Otherwise
        // it would begin after the written data.
        parcel.setDataPosition(0);
        Issue copy = Issue.CREATOR.createFromParcel(parcel);
        // Comparing toString only covers the fields toString prints, so isBought is checked on its
        // own.
        assertEquals(issue.toString(), copy.toString());
        assertTrue(copy.isBought());
    }
}
