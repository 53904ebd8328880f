/*
 * Wraps one HttpURLConnection to a single URL, opened in the constructor and shared by every
 * request method. getJSONFromUrl sends optional POST data, reads the whole response and parses it
 * into a JSONObject, which is also kept as the last result. remoteFileExists and
 * isRemoteFileNewerThenLocal send a HEAD request instead. Because a connection cannot change its
 * request method once connected, each instance serves one request.
 */
package de.calbenex.epaper.helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHelper {

    public static final String TAG = "NetworkHelper";

    private String mUrl;
    private JSONObject mLastJSONObject;
    private HttpURLConnection mConnection;

    public NetworkHelper(String url) {
        mUrl = url;
        // Starts empty, so getJSONFromUrl returns an empty object when the first response cannot
        // be parsed.
        mLastJSONObject = new JSONObject();

        try {
            URL urlObj = new URL(url);
            // If the URL is malformed, the error is only printed and mConnection stays null.
            mConnection = (HttpURLConnection) urlObj.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getUrl() { return mUrl; }

    public JSONObject getLastJSONObject() { return mLastJSONObject; }

    private HttpURLConnection getConnection() { return mConnection; }

    public JSONObject getJSONFromUrl() {
        return getJSONFromUrl(null);
    }

    public JSONObject getJSONFromUrl(String data) {

        BufferedReader reader=null;
        StringBuilder sb = null;

        try {
            // Non-empty data turns on output, which makes HttpURLConnection send a POST with the
            // data as the body; null or "" keeps a GET.
            if(data != null && !data.isEmpty()) {
                // Output only for post data, so a plain fetch stays a GET
                getConnection().setDoOutput(true);

                // Write Post Variables to URL
                OutputStreamWriter wr = new OutputStreamWriter(getConnection().getOutputStream());
                wr.write(data);
                wr.flush();
                wr.close();
            }

            // Read the response
            reader = new BufferedReader(new InputStreamReader(getConnection().getInputStream()));
            // Each line gets its newline back, since readLine strips it.
            sb = new StringBuilder();
            String line = null;

            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Append server response in string
                sb.append(line + "\n");
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // try parse the string to a JSON object
        try {
            // On a parse error, the previous mLastJSONObject is returned unchanged.
            mLastJSONObject = new JSONObject(sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            return mLastJSONObject;
        }
    }

    public boolean remoteFileExists() {
        try {
            getConnection().setRequestMethod("HEAD");
            // Only status 200 counts as existing; redirects, error codes and any exception give
            // false.
            return (getConnection().getResponseCode() == HttpURLConnection.HTTP_OK);
        }
        catch (Exception e) {
            return false;
        }
    }

    public boolean isRemoteFileNewerThenLocal(String local_file) {
        try {
            getConnection().setRequestMethod("HEAD");
            if (getConnection().getResponseCode() == HttpURLConnection.HTTP_OK) {
                File fileLocal = new File(local_file);
                Date lastModDateLocal = new Date(fileLocal.lastModified());
                // getLastModified gives 0 when the header is missing, and File.lastModified gives
                // 0 for a missing local file. So a missing local file makes any dated remote file
                // newer, while a missing header never counts as newer.
                Date lastModDateRemote = new Date(getConnection().getLastModified());
                return lastModDateRemote.after(lastModDateLocal);
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
