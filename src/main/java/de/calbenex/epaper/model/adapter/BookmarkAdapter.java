/*
 * Binds a list of bookmarks to rows in a RecyclerView shown by an IssueActivity, each row with the
 * bookmark title and open and delete buttons. Opening looks up the bookmark's issue by SKU through
 * a repository and builds the downloaded file's path in the app's files directory from the base
 * name of the issue's download URL. If that file exists, it starts DisplayPdfActivity at the
 * bookmark's page; otherwise it shows an error dialog. Deleting removes the bookmark from the
 * database and from the list the adapter was built with, then refreshes the view.
 */
package de.calbenex.epaper.model.adapter;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import de.calbenex.epaper.DisplayPdfActivity;
import de.calbenex.epaper.IssueActivity;
import de.calbenex.epaper.R;
import de.calbenex.epaper.helper.FileHelper;
import de.calbenex.epaper.model.Bookmark;
import de.calbenex.epaper.model.Issue;
import de.calbenex.epaper.model.repository.AbstractRepository;

import java.io.File;
import java.util.ArrayList;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.ViewHolder>
{
    private IssueActivity mActivity;

    /**
     * The caller's list itself is stored, not a copy, so deletions here also change the caller's
     * list.
     */
    private ArrayList<Bookmark> mBookmarks;

    public static final String TAG = "BookmarkAdapter";

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView mBookmarkTitle;
        ImageButton mBookmarkButtonOpen;
        ImageButton mBookmarkButtonDelete;

        public ViewHolder(View itemView)
        {
            super(itemView);
            mBookmarkTitle = (TextView) itemView.findViewById(R.id.bookmarkTitle);
            mBookmarkButtonOpen = (ImageButton) itemView.findViewById(R.id.buttonOpen);
            mBookmarkButtonDelete = (ImageButton) itemView.findViewById(R.id.buttonDelete);
        }
    }

    public BookmarkAdapter(IssueActivity context, ArrayList<Bookmark> bookmarks)
    {
        mActivity = context;
        mBookmarks = bookmarks;
    }

    @Override
    public BookmarkAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookmark, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(BookmarkAdapter.ViewHolder holder, int position)
    {
        // The listeners capture the bookmark object, not the position. A click after earlier rows
        // were deleted therefore still acts on the right bookmark.
        final Bookmark bookmark = mBookmarks.get(position);
        holder.mBookmarkTitle.setText(bookmark.getTitle());
        holder.mBookmarkButtonOpen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A repository is opened and closed on each click rather than held by the adapter.
                AbstractRepository dh = new AbstractRepository(mActivity);
                Issue issue = dh.getIssueBySku(bookmark.getSku());
                dh.close();

                // The local copy is expected at files dir + "/" + the base name of the download
                // URL, the same name derived from the URL each time.
                String fileName = FileHelper.getBaseName(issue.getIssue());
                String localFilePath = mActivity.getFilesDir() + "/" +fileName;
                File file = new File(localFilePath);
                if (file.exists())
                {
                    // The extras mark this as the issue itself rather than its table of contents
                    // and pass the page to open at.
                    Intent displayIssue = new Intent(mActivity, DisplayPdfActivity.class);
                    displayIssue.putExtra("issue", issue);
                    displayIssue.putExtra("isToc", false);
                    displayIssue.putExtra("pagenumber", bookmark.getPageNumber());
                    mActivity.startActivity(displayIssue);
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.errorTitle).setMessage(R.string.errorRequestedFileNotFound);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        holder.mBookmarkButtonDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The row is deleted in the database first and then removed from the in-memory
                // list by object equality. notifyDataSetChanged rebinds every row so positions
                // after the removed one shift up.
                AbstractRepository dh = new AbstractRepository(mActivity);
                dh.deleteBookmark(bookmark.getId());
                dh.close();
                mBookmarks.remove(bookmark);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return mBookmarks.size();
    }
}
