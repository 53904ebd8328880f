/*
 * Shows either the issue list or the bookmark list in a RecyclerView, chosen by a section number
 * that newInstance stores in the fragment arguments. onCreateView inflates the layout, keeps the
 * RecyclerView and calls updateFragmentData. That method picks a layout manager and an adapter for
 * the section and fills the adapter from a repository that it opens and closes on each call. The
 * hosting activity must be an IssueActivity, since both adapters receive it by cast.
 */
package de.calbenex.epaper.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.calbenex.epaper.IssueActivity;
import de.calbenex.epaper.R;
import de.calbenex.epaper.model.Bookmark;
import de.calbenex.epaper.model.Issue;
import de.calbenex.epaper.model.adapter.BookmarkAdapter;
import de.calbenex.epaper.model.adapter.IssueAdapter;
import de.calbenex.epaper.model.repository.AbstractRepository;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A fragment containing a simple view.
 */
public class IssueListFragment extends Fragment {

    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Only these two values match a case in updateFragmentData; any other section number sets no
     * new adapter.
     */
    private static final int SECTION_NUMBER_MAGAZINS = 1;
    private static final int SECTION_NUMBER_BOOKMARKS = 2;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public IssueListFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static IssueListFragment newInstance(int sectionNumber) {
        // The section number goes into the arguments bundle rather than a field, so it can be read
        // back from getArguments when the fragment is rebuilt.
        IssueListFragment fragment = new IssueListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_issue_main, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.issueView);
        mRecyclerView.setHasFixedSize(true);

        // Must come after the findViewById above, since updateFragmentData sets the layout manager
        // and adapter on mRecyclerView.
        updateFragmentData();

        return rootView;
    }

    /**
     * Can be called again after onCreateView to reload the list; each call builds a fresh layout
     * manager and adapter.
     */
    public void updateFragmentData()
    {
        // Column count is 3 or 2 on a tablet and 2 or 1 on a phone, for landscape and portrait;
        // e.g. a phone turned to landscape gets a two-column grid. Only the issue grid uses it.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        int colCount;
        if(isTablet) {
            // Tablet
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                colCount = 3;
            } else {
                colCount = 2;
            }
        } else {
            // smartphone
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                colCount = 2;
            } else {
                colCount = 1;
            }
        }

        AbstractRepository repo = new AbstractRepository(getActivity());

        int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);

        switch (sectionNumber) {
            case SECTION_NUMBER_MAGAZINS:
                mLayoutManager = new GridLayoutManager(getContext(), colCount);
                mRecyclerView.setLayoutManager(mLayoutManager);
                ArrayList<Issue> collection = repo.getAllIssues();
                // Reversed, so the list shows the last entry returned by getAllIssues first.
                Collections.reverse(collection);
                mAdapter = new IssueAdapter((IssueActivity)getActivity(), collection);
                break;
            case SECTION_NUMBER_BOOKMARKS:
                mLayoutManager = new LinearLayoutManager(getContext());
                mRecyclerView.setLayoutManager(mLayoutManager);
                ArrayList<Bookmark> bmcollection = repo.getAllBookmarks();
                Collections.reverse(bmcollection);
                mAdapter = new BookmarkAdapter((IssueActivity)getActivity(), bmcollection);
                break;
        }

        // For a section number other than 1 or 2, mAdapter keeps its earlier value, which is null
        // on the first call.
        mRecyclerView.setAdapter(mAdapter);

        // Closed only after the list has been read and handed to the adapter.
        repo.close();
    }


}
