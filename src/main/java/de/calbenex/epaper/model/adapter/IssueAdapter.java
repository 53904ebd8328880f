/*
 * Binds a list of Issue objects to RecyclerView rows that show a title, topics, a cover image and
 * buttons for the table of contents, reading and buying. Covers and PDFs are cached in the
 * activity's files directory under the base name of their URL, and binding checks those files to
 * pick each button's icon. A missing cover is fetched by BitmapWorkerTask when a mobile or Wi-Fi
 * connection is reported. A read or TOC click opens DisplayPdfActivity when the file exists;
 * otherwise it starts a DownloadTask, which animates the button and opens the viewer on success.
 * Each row view carries state in its tags: the cover URL on the image and the file URLs on the
 * buttons.
 */
package de.calbenex.epaper.model.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.calbenex.epaper.DisplayPdfActivity;
import de.calbenex.epaper.IssueActivity;
import de.calbenex.epaper.R;
import de.calbenex.epaper.helper.DeviceHelper;
import de.calbenex.epaper.helper.FileHelper;
import de.calbenex.epaper.helper.NetworkHelper;
import de.calbenex.epaper.model.Issue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Stores the list and activity references exactly as passed, so item count and positions follow
 * whatever that list holds when RecyclerView asks.
 */
public class IssueAdapter extends RecyclerView.Adapter<IssueAdapter.ViewHolder> {

    /**
     * Looks up the row's six child views once per inflated row, so binding a recycled row does not
     * search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView mIssueTitle;
        TextView mIssueTopics;
        ImageView mIssueCover;
        Button mButtonToc;
        Button mButtonRead;
        Button mButtonBuy;

        public ViewHolder(View itemView) {
            super(itemView);
            mIssueTitle = (TextView) itemView.findViewById(R.id.issueTitle);
            mIssueTopics = (TextView) itemView.findViewById(R.id.issueTopic);
            mIssueCover = (ImageView) itemView.findViewById(R.id.issueCover);
            mButtonToc = (Button) itemView.findViewById(R.id.buttonToc);
            mButtonRead = (Button) itemView.findViewById(R.id.buttonRead);
            mButtonBuy = (Button) itemView.findViewById(R.id.buttonBuy);
        }
    }

    public static final String TAG = "IssueAdapter";

    private ArrayList<Issue> mIssues;
    /**
     * Used as a plain Context for the files directory, connectivity checks and dialogs, and as
     * IssueActivity for its billing helper and purchase listener.
     */
    private IssueActivity mActivity;

    public IssueAdapter(IssueActivity context, ArrayList<Issue> issues) {
        mActivity = context;
        mIssues = issues;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params are built for it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_issue, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final Issue issue = mIssues.get(position);

        // A title that holds a literal backslash followed by n is shown on two lines, because that
        // two-character sequence becomes the system line separator.
        holder.mIssueTitle.setText(issue.getTitle().replace("\\n", System.getProperty("line.separator")));
        holder.mIssueTopics.setText(issue.getTopics());

        File coverFile;
        // Same naming scheme as BitmapWorkerTask uses for its output file, so a cover it downloads
        // is found here on the next bind.
        final String coverPath = mActivity.getFilesDir() + "/" + FileHelper.getBaseName(issue.getCover());
        // Must be set before BitmapWorkerTask is created: its constructor reads the URL from this
        // tag, and its onPostExecute compares against it to spot a recycled row.
        holder.mIssueCover.setTag(issue.getCover());
        coverFile = new File(coverPath);
        if (coverFile.exists()) {
            Bitmap bm = BitmapFactory.decodeFile(coverPath);
            if (bm != null) {
                holder.mIssueCover.setImageBitmap(bm);
            }
        } else {
            // A reused ImageView drops the cover it showed before; with no connection it stays
            // empty.
            holder.mIssueCover.setImageDrawable(null);
            // Each bind of a row without a cached cover starts a separate task when a connection
            // is reported.
            if (DeviceHelper.isMobileConnected(mActivity) || DeviceHelper.isWifiConnected(mActivity)) {
                new BitmapWorkerTask(mActivity, holder.mIssueCover, this).execute();
            }
        }

        // An empty issue URL gives the read button an empty tag, so a reused button keeps no
        // earlier issue's file; the read click handler takes its file name from that tag.
        if (!issue.getIssue().equals("")) {
            holder.mButtonRead.setTag(issue.getIssue());
        } else {
            holder.mButtonRead.setTag("");
        }

        // Buy shows only for an issue that is not bought and whose price string is not exactly
        // "0"; the check compares strings, so a price of "0.00" still shows Buy and hides Read.
        if(issue.isBought()) {
            holder.mButtonBuy.setVisibility(View.GONE);
            holder.mButtonRead.setVisibility(View.VISIBLE);
        } else {
            if(issue.getPrice().equals("0")) {
                holder.mButtonBuy.setVisibility(View.GONE);
                holder.mButtonRead.setVisibility(View.VISIBLE);
            } else {
                holder.mButtonBuy.setVisibility(View.VISIBLE);
                holder.mButtonRead.setVisibility(View.GONE);
            }
        }
        holder.mButtonBuy.setTag(issue.getSku());
        holder.mButtonBuy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The purchase result is delivered to the activity's mPurchaseFinishedListener
                // rather than to the adapter.
                mActivity.getIabHelper().launchPurchaseFlow(mActivity, issue.getSku(), 10001, mActivity.mPurchaseFinishedListener, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
            }
        });

        // The listener is installed again on every bind and captures this position's issue, so the
        // intent always carries the issue currently shown in the row.
        holder.mButtonRead.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String basename = FileHelper.getBaseName((String) v.getTag());
                String path = mActivity.getFilesDir() + "/" + basename;
                File pdfFile = new File(path);
                Button b = (Button) v;
                if (pdfFile.exists()) {
                    // The icon switches to the eye before the viewer starts, so the row already
                    // shows the cached state when the user returns.
                    b.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mActivity, R.drawable.ic_remove_red_eye_black_24dp), null, null, null);
                    Intent openPdf = new Intent(mActivity, DisplayPdfActivity.class);
                    openPdf.putExtra("issue", issue);
                    openPdf.putExtra("isToc", false);
                    mActivity.startActivity(openPdf);
                } else {
                    if (DeviceHelper.isMobileConnected(mActivity) || DeviceHelper.isWifiConnected(mActivity)) {
                        // The button is handed to the task so it can animate its icon during the
                        // download and restore it afterwards.
                        new DownloadTask(mActivity, issue, b).execute("");
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(R.string.errorTitle).setMessage(R.string.errorDownloadNotAllowed);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            }
        });

        // The TOC button shows only when the issue has a TOC URL; its tag and listener are set
        // only in that case.
        if (!issue.getToc().equals("")) {
            holder.mButtonToc.setVisibility(View.VISIBLE);
            holder.mButtonToc.setTag(issue.getToc());
            holder.mButtonToc.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String basename = FileHelper.getBaseName((String) v.getTag());
                    String path = mActivity.getFilesDir() + "/" + basename;
                    File pdfFile = new File(path);
                    Button b = (Button) v;
                    if (pdfFile.exists()) {
                        b.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mActivity, R.drawable.ic_remove_red_eye_black_24dp), null, null, null);
                        Intent openPdf = new Intent(mActivity, DisplayPdfActivity.class);
                        openPdf.putExtra("issue", issue);
                        openPdf.putExtra("isToc", true);
                        mActivity.startActivity(openPdf);
                    } else {
                        if (DeviceHelper.isMobileConnected(mActivity) || DeviceHelper.isWifiConnected(mActivity)) {
                            // Passing true makes the task fetch the TOC URL and open the viewer
                            // with isToc true.
                            new DownloadTask(mActivity, issue, true, b).execute("");
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle(R.string.errorTitle).setMessage(R.string.errorDownloadNotAllowed);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
            });
        } else {
            holder.mButtonToc.setVisibility(View.GONE);
        }

        // Icons follow file presence alone: a download arrow when the cached PDF is absent, the
        // eye when it is present.
        String issueFilename = mActivity.getFilesDir() + "/"  +  FileHelper.getBaseName(issue.getIssue());
        if (!(new File(issueFilename)).exists()) {
            holder.mButtonRead.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mActivity, R.drawable.ic_file_download_black_24dp), null, null, null);
        } else {
            holder.mButtonRead.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mActivity, R.drawable.ic_remove_red_eye_black_24dp), null, null, null);
        }

        // Runs even when the TOC button is hidden, so the icon is already correct if a later bind
        // shows the button.
        String tocFilename = mActivity.getFilesDir() + "/"  +  FileHelper.getBaseName(issue.getToc());
        if (!(new File(tocFilename)).exists()) {
            holder.mButtonToc.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mActivity, R.drawable.ic_file_download_black_24dp), null, null, null);
        } else {
            holder.mButtonToc.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mActivity, R.drawable.ic_remove_red_eye_black_24dp), null, null, null);
        }
    }

    @Override
    public int getItemCount() {
        return mIssues.size();
    }


    /**
     * Downloads a cover when it is not cached or the server copy is newer, decodes a scaled bitmap
     * on the worker thread, and sets it on the UI thread only if the view still shows that cover's
     * URL.
     */
    public class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {

        public static final String TAG = "BitmapWorkerTask";
        /**
         * A weak reference keeps a pending download from holding a recycled or destroyed row view
         * in memory.
         */
        private final WeakReference<ImageView> mImageViewReference;
        private Context mContext;
        private String mUrl;
        private String mBaseName;
        private String mAbsolutePath;

        public BitmapWorkerTask(Context ctx, ImageView view, IssueAdapter adapter) {
            mContext = ctx;
            // The URL comes from the view's tag, so a view without a tag fails here with a
            // NullPointerException.
            mUrl = view.getTag().toString();
            mBaseName = FileHelper.getBaseName(mUrl);
            mAbsolutePath = mContext.getFilesDir() + "/" + mBaseName;
            mImageViewReference = new WeakReference<>(view);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // When a cached file exists and NetworkHelper does not report a newer remote copy, the
            // download is skipped and the existing file is decoded directly.
            if (!new File(mAbsolutePath).exists() || new NetworkHelper(mUrl).isRemoteFileNewerThenLocal(mAbsolutePath)) {
                try {
                    URL url = new URL(mUrl);
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    // openFileOutput writes into the files directory under the same base name as
                    // mAbsolutePath, and MODE_PRIVATE replaces any older cover there.
                    OutputStream output = mContext.openFileOutput(mBaseName, Context.MODE_PRIVATE);

                    // Copies in 2048-byte chunks until read returns -1 at end of stream, writing
                    // only the count actually read.
                    byte data[] = new byte[2048];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A download that breaks off leaves no partial cover, so the next bind loads
                    // it again. No bitmap is returned, so onPostExecute leaves the view unchanged.
                    new File(mAbsolutePath).delete();
                    return null;
                }
            }

            // Decoding and scaling run here on the worker thread, so onPostExecute on the UI
            // thread only assigns the finished bitmap.
            Bitmap b = FileHelper.getScaledBitmapFromResource(mAbsolutePath, 246, 328);
            return b;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The view may already be gone, or bound to another issue's cover, by the time the
            // download finishes.
            if (bitmap != null && mImageViewReference != null) {
                final ImageView mImageView = mImageViewReference.get();
                // Comparing the URL with the current tag keeps a slow download from overwriting a
                // row that has been rebound to another issue.
                if (mImageView != null && mUrl.equals(mImageView.getTag())) {
                    mImageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Downloads an issue PDF or its TOC PDF into the files directory, toggles an hourglass icon on
     * the button while bytes arrive, then opens the viewer or shows an error dialog.
     */
    public class DownloadTask extends AsyncTask<String, Integer, Boolean> {

        private static final String TAG = "DownloadTask";

        private IssueActivity mActivity;
        private Button mButton;
        private Issue mIssue;
        private String mUrl;
        private String mAbsolutePath;
        private boolean mIsToc;

        /**
         * Sets mIsToc to false, so this form always targets the issue PDF; the TOC button uses the
         * four-argument form.
         */
        public DownloadTask(Activity context, Issue issue, Button button) {
            mIssue = issue;
            mIsToc = false;
            mUrl = mIssue.getIssue();
            if (mIsToc) {
                mUrl = mIssue.getToc();
            }
            // Same path scheme as the bind and click code check, so after a completed download
            // those checks find the file and show the eye icon.
            mAbsolutePath = context.getFilesDir() + "/" + FileHelper.getBaseName(mUrl);

            // The context must be an IssueActivity; any other Activity throws ClassCastException
            // here.
            mActivity = (IssueActivity) context;
            mButton = button;
        }

        /**
         * With isToc true, the URL and the local path come from the TOC instead of the issue.
         */
        public DownloadTask(Activity context, Issue issue, boolean isToc, Button button) {
            mIssue = issue;
            mIsToc = isToc;
            mUrl = mIssue.getIssue();
            if (mIsToc) {
                mUrl = mIssue.getToc();
            }
            mAbsolutePath = context.getFilesDir() + "/" + FileHelper.getBaseName(mUrl);

            mActivity = (IssueActivity) context;
            mButton = button;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Alternates icons on the parity of the percentage. For a 5000-byte file read in
            // 1024-byte chunks, the values 20, 40 and 61 give empty, empty and then full.
            if(progress[0] % 2 == 0) {
                mButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mActivity, R.drawable.ic_hourglass_empty_black_24dp), null, null, null);
            } else {
                mButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mActivity, R.drawable.ic_hourglass_full_black_24dp), null, null, null);
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... urls) {

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;


            try {
                URL url = new URL(mUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Remote copy is not newer: succeed only if a local copy is present
                if (!new NetworkHelper(mUrl).isRemoteFileNewerThenLocal(mAbsolutePath)) {
                    // No body is read on this path, and the finally block still closes the
                    // connection.
                    return (new File(mAbsolutePath)).exists();
                }

                input = connection.getInputStream();
                // FileOutputStream truncates an existing file at this path, so an older copy is
                // replaced rather than appended to.
                output = new FileOutputStream(mAbsolutePath);

                byte data[] = new byte[1024];
                int total = 0;
                int count;
                // The percentage is derived from the Content-Length header the server reports.
                int filesize = connection.getContentLength();

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Progress is published before the chunk is written, and each call is
                    // delivered to onProgressUpdate on the UI thread.
                    publishProgress(total * 100 / filesize);
                    output.write(data, 0, count);
                }

                // Success is reported as the file's presence once the whole stream has been
                // copied.
                return (new File(mAbsolutePath)).exists();
            } catch (Exception e) {
                e.printStackTrace();
                // A download that breaks off leaves no partial file to be opened later.
                if (output != null) {
                    new File(mAbsolutePath).delete();
                }
                return false;
            } finally {
                // Runs on every exit, including the early return and the catch path, so streams
                // and the connection are released in each case.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The button is made visible again whatever the result, then its icon and the next
            // step follow the outcome.
            mButton.setVisibility(View.VISIBLE);

            if (result) {
                mButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mActivity, R.drawable.ic_remove_red_eye_black_24dp), null, null, null);
                Intent openPdf = new Intent(mActivity, DisplayPdfActivity.class);
                openPdf.putExtra("issue", mIssue);
                // mIsToc tells the viewer which of the issue's two files to show, matching the URL
                // this task downloaded.
                openPdf.putExtra("isToc", mIsToc);
                mActivity.startActivity(openPdf);
            } else {
                // On failure the download arrow is restored, so the user can tap again to retry,
                // and the error dialog explains why.
                mButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mActivity, R.drawable.ic_file_download_black_24dp), null, null, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.errorTitle).setMessage(R.string.errorWhileDownload);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }
}
