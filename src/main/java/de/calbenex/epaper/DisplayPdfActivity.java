/*
 * Shows a downloaded issue PDF, or its table of contents, in a reader view with a thumbnail strip,
 * and links both to the action bar menu, a search bar and bookmarks. onCreate sets library Global
 * options, builds the layout, reads the issue, table-of-contents flag and start page from the
 * intent, and opens the file from the app's files directory; on an open error it reports an event
 * through the application's trackEvent and finishes. The reader reports page changes through
 * OnPageChanged, which keeps mCurrentPage, the title and the thumbnail position in step, while
 * thumbnail taps come back through OnPageClicked. mCurrentPage is shared by the paging menu items,
 * search, bookmarks and saved state, and onDestroy closes thumbnails, reader and document.
 */
package de.calbenex.epaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFViewThumb;

import de.calbenex.epaper.helper.FileHelper;
import de.calbenex.epaper.model.Bookmark;
import de.calbenex.epaper.model.Issue;
import de.calbenex.epaper.model.repository.AbstractRepository;
import de.calbenex.epaper.view.PDFReaderView;
import de.calbenex.epaper.view.PDFThumbView;

public class DisplayPdfActivity extends AppCompatActivity implements PDFReaderView.PDFReaderListener, PDFViewThumb.PDFThumbListener {

    /**
     * Tag for the annotation debug logs in OnAnnotClicked.
     */
    private static final String TAG             = "DisplayPdfActivity";
    private static final int RESULT_SETTINGS    = 1;
    /**
     * Bundle keys written in onSaveInstanceState and read back under the same names in
     * onRestoreInstanceState.
     */
    static final String STATE_CURRENT_PAGE 		= "currentPage";
    static final String STATE_SEARCHBAR         = "searchBarState";
    static final String STATE_SEARCH_WORD       = "searchWord";

    private Document mDoc                       = null;
    private Context mContext;
    private RelativeLayout mLayout;

    /**
     * Read once in onCreate and used only by the previous and next page menu items to choose a
     * one-page or two-page step.
     */
    private Integer mOrientation;
    /**
     * Zero-based index of the page shown, kept current by OnPageChanged; the title shows it plus
     * one, and bookmarks store it as it is.
     */
    private Integer mCurrentPage                = 0;
    /**
     * Stays 0 unless the document opens, so the next-page bound mPageCount - 1 is then -1 and that
     * menu item does nothing.
     */
    private Integer mPageCount                  = 0;
    private TableLayout mSearchTableLayout      = null;
    private EditText mSearch                    = null;
    private PDFReaderView mReader               = null;
    private PDFThumbView mThumb                 = null;
    /**
     * Last word a search was started for; the search handlers compare against it so that an
     * unchanged word continues the running search instead of restarting it.
     */
    private String mSearchWord                  = "";
    private Issue mIssue;
    /**
     * True when the intent asks for the table-of-contents file; it chooses which file opens and
     * hides the bookmark menu item.
     */
    private boolean mIsToc;
    private String mBookmarkTitle;

    ActionBar mActionBar;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        // The library options are set here, before the reader or thumbnail view is given the
        // document.
        Global.Init( this );
        Global.def_view = 3;
        Global.render_mode= 2;
        Global.zoomStep = 2.0f;
        Global.inkColor = 0x80404040;
        Global.inkWidth = 4;
        Global.rectColor = 0x00000000;
        Global.selColor = 0x80C00000;

        // get context, orientation and action bar
        mContext = getBaseContext();
        mOrientation = getResources().getConfiguration().orientation;
        mActionBar = getSupportActionBar();
        if(mActionBar != null){
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The views are looked up in the inflated tree rather than via the activity, since
        // setContentView runs only at the end of onCreate.
        mLayout = (RelativeLayout)LayoutInflater.from( this ).inflate( R.layout.activity_display_pdf, null );
        mReader = (PDFReaderView)mLayout.findViewById( R.id.pdf_view );
        mThumb = (PDFThumbView)mLayout.findViewById( R.id.thumbs );

        // set search bar
        mSearchTableLayout = (TableLayout)mLayout.findViewById( R.id.tl_search );
        mSearch = (EditText)mLayout.findViewById( R.id.inp_search );

        // search bar on editor action listener
        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the keyboard action only when a non-empty word was
                // searched; every other case returns false and leaves the action to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow( mSearch.getWindowToken(), 0);

                    String searchWord = mSearch.getText().toString();

                    if( !searchWord.equals("") ) {
                        if(!mSearchWord.equals(searchWord)) {
                            mSearchWord = searchWord;
                            // A new word starts a fresh search; the same word skips this, so
                            // PDFFind below moves on to the next hit.
                            mReader.PDFFindStart( searchWord, false, true );
                        }

                        // Direction 1 searches forward, matching the next button; the previous
                        // button uses -1.
                        mReader.PDFFind(1);

                        return true;

                    } else {

                        return false;
                    }
                } else {
                    return false;
                }
            }
        });

        Button searchPrev = (Button)mLayout.findViewById( R.id.btn_search_prev );
        searchPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow( mSearch.getWindowToken(), 0);

                String searchWord = mSearch.getText().toString();

                if( !searchWord.equals("") ){
                    if(!mSearchWord.equals(searchWord)) {
                        mSearchWord = searchWord;
                        mReader.PDFFindStart( searchWord, false, true );
                    }

                    mReader.PDFFind(-1);
                }
            }
        });

        Button searchNext = (Button)mLayout.findViewById( R.id.btn_search_next );
        searchNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow( mSearch.getWindowToken(), 0);

                String searchWord = mSearch.getText().toString();

                if( !searchWord.equals("") ){
                    if(!mSearchWord.equals(searchWord)) {
                        mSearchWord = searchWord;
                        mReader.PDFFindStart( searchWord, false, true );
                    }

                    mReader.PDFFind(1);
                    // Centers the page in mCurrentPage, the value OnPageChanged last stored.
                    mReader.PDFCenterPage( mCurrentPage );
                }
            }
        });

        ReaderApplication application = (ReaderApplication)getApplication();
        Intent i = getIntent();
        mIssue = i.getParcelableExtra( "issue" );
        // pagenumber is a zero-based index like mCurrentPage; 0, also the default when the extra
        // is missing, skips the jump below.
        mIsToc = i.getBooleanExtra( "isToc", false );
        int pagenumber = i.getIntExtra( "pagenumber" , 0 );

        if( mDoc != null ) {
            mDoc.Close();
            mDoc = null;
        }

        // get and open issue document
        mDoc = new Document();

        // Only the base name of the issue or table-of-contents entry is kept and joined to the
        // files directory, so the file must already lie directly in that directory.
        String basename = FileHelper.getBaseName( mIssue.getIssue() );
        if( mIsToc ) {
            basename = FileHelper.getBaseName( mIssue.getToc() );
        }

        String path = mContext.getFilesDir() + "/" + basename;

        int ret =  mDoc.Open( path, null );
        switch( ret ){
            case 0: // OK
                application.trackEvent( "Reader", "Open", mIssue.getSku() );
                mReader.PDFOpen( mDoc, false, this );
                // mPageCount is set only on success; the paging bounds and the title depend on it.
                mPageCount = mDoc.GetPageCount();

                // jump to requested page number
                if (pagenumber != 0) {
                    mReader.PDFGotoPage( pagenumber );
                }

                break;

            case -1: // NOT OK, ret == -1
            case -2: // NOT OK, ret == -2
            case -3: // NOT OK, ret == -3
                application.trackEvent( "Reader", "Error", mIssue.getSku() + ": need input password or unknown encryption or damaged/invalid format" );
                finish();
                break;

            case -10: // NOT OK, ret == -10
                application.trackEvent( "Reader", "Error", mIssue.getSku() + ": access denied or invalid file path" );
                Toast.makeText( mContext, getString(R.string.errorPdfNotFound), Toast.LENGTH_LONG ).show();
                finish();
                break;

            default: // NOT OK, ret == unknown number
                application.trackEvent( "Reader", "Error", mIssue.getSku() + ": unknown error" );
                finish();
                break;
        }

        // set actionbar / page number
        if(mActionBar != null) {
            // OnPageChanged has already set mCurrentPage to a requested start page.
            mActionBar.setTitle( String.format( getString(R.string.messagePageXofY), (mCurrentPage + 1), mPageCount ) );
        } else {
            this.setTitle( String.format( getString( R.string.messagePageXofY ), ( mCurrentPage + 1 ), mPageCount ) );
        }

        // open thumbnails
        mThumb.thumbOpen( mReader.PDFGetDoc(), this );

        setContentView(mLayout);
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        // The search bar visibility is saved as the raw View constant and compared with
        // View.VISIBLE on restore.
        savedInstanceState.putInt(STATE_CURRENT_PAGE, mCurrentPage);
        savedInstanceState.putInt(STATE_SEARCHBAR, mSearchTableLayout.getVisibility());
        savedInstanceState.putString(STATE_SEARCH_WORD, mSearchWord);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );

        // read current page number
        mCurrentPage = savedInstanceState.getInt( STATE_CURRENT_PAGE );
        mSearchWord = savedInstanceState.getString( STATE_SEARCH_WORD );

        // set searchbar state
        if ( savedInstanceState.getInt( STATE_SEARCHBAR ) == View.VISIBLE ) {
            mSearchTableLayout.setVisibility(View.VISIBLE);
            mSearch.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput( mSearch, InputMethodManager.SHOW_IMPLICIT);
        } else {
            mSearchTableLayout.setVisibility(View.GONE);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow( mSearch.getWindowToken(), 0);
        }

        mReader.PDFGotoPage( mCurrentPage );

        // set search word to edit text
        if( !mSearchWord.isEmpty() ) {
            mSearch.setText( mSearchWord );
            // The new reader has no search yet, and the search buttons start none for an
            // unchanged word.
            mReader.PDFFindStart( mSearchWord, false, true );
        }
    }

    @Override public void onDestroy()
    {
        // The thumbnail and reader views were opened on mDoc, so they are closed before the
        // document itself is closed; each reference is nulled after closing.
        if( mThumb != null ) {
            mThumb.thumbClose();
            mThumb = null;
        }
        if( mReader != null ) {
            mReader.PDFClose();
            mReader = null;
        }
        if( mDoc != null ) {
            mDoc.Close();
            mDoc = null;
        }
        Global.RemoveTmp();
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        super.onPrepareOptionsMenu( menu );
        // Hiding runs on every menu preparation, so a table-of-contents view never shows the
        // bookmark item.
        if ( mIsToc ) {
            MenuItem item = menu.findItem(R.id.action_bookmarks);
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res   = true;
        int state;

        switch (item.getItemId()) {

            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;

            case R.id.action_search:
                // Search and thumbnails each toggle between GONE and VISIBLE; for the search bar
                // the keyboard is shown or hidden along with it.
                state = mSearchTableLayout.getVisibility();
                if (state == View.GONE) {
                    mSearchTableLayout.setVisibility(View.VISIBLE);
                    mSearch.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput( mSearch, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    mSearchTableLayout.setVisibility(View.GONE);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow( mSearch.getWindowToken(), 0);
                }
                break;

            case R.id.action_bookmarks:
                addBookmark();
                break;

            case R.id.action_thumbnails:
                state = mThumb.getVisibility();
                if (state == View.GONE) {
                    mThumb.setVisibility(View.VISIBLE);
                } else {
                    mThumb.setVisibility(View.GONE);
                }
                break;

            // Portrait steps one page. Any other orientation steps two, e.g. index 4 goes to 2
            // here or 6 below, but never past the first or last page.
            case R.id.action_page_previous:
                if ( mCurrentPage > 0 ) {
                    if ( mOrientation == Configuration.ORIENTATION_PORTRAIT ) {
                        mCurrentPage--;
                    } else {
                        mCurrentPage = Math.max( mCurrentPage - 2, 0 );
                    }
                    mReader.PDFGotoPage( mCurrentPage );
                }
                break;

            case R.id.action_page_next:
                // Example with 10 pages in landscape: index 8 goes to min(10, 9) = 9; at index 9
                // the condition fails and nothing moves.
                if ( mCurrentPage < ( mPageCount - 1 ) ) {
                    if ( mOrientation == Configuration.ORIENTATION_PORTRAIT ) {
                        mCurrentPage++;
                    } else {
                        mCurrentPage = Math.min( mCurrentPage + 2, mPageCount - 1 );
                    }
                    mReader.PDFGotoPage( mCurrentPage );
                }
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * Asks for a bookmark name in a dialog and saves the current issue and page under it.
     */
    public void addBookmark() {

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("Geben Sie einen Namen an");

        // The positive button gets a null listener here and its real handler after show, because
        // only the shown dialog exposes its buttons.
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Lesezeichen erstellen")
                .setView(input)
                .setPositiveButton("Ja", null)
                .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setCancelable(false)
                .create();
        alertDialog.show();
        // Set on the shown button, so a blank name keeps the dialog open and shows its error.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The check trims, so "   " is refused, but the stored title keeps the text as
                // typed, spaces included.
                if ( !input.getText().toString().trim().isEmpty() ) {
                    Bookmark bookmark = new Bookmark( input.getText().toString(), mIssue.getSku(), mCurrentPage );
                    // A repository is created for this one insert and closed right after it.
                    AbstractRepository repository = new AbstractRepository( mContext );
                    repository.createBookmark( bookmark );
                    repository.close();

                    alertDialog.dismiss();

                } else {
                    input.setError("Dieses Feld darf nicht leer sein!");
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_display_issue, menu);
        return true;
    }

    @Override
    public void OnPageClicked(int pageNo) {
        mReader.PDFGotoPage(pageNo);
    }

    @Override
    public void OnPageModified(int pageno) {

    }

    @Override
    public void OnPageChanged(int pageno) {
        // Indices 0 and 1 set def_view to 4 and any later index to 6.
        if ( pageno > 1 ) {
            Global.def_view = 6;
        } else {
            Global.def_view = 4;
        }
        // Moving the thumbnail strip here keeps it following pages turned in the reader, the
        // reverse of OnPageClicked.
        mThumb.thumbGotoPage( pageno );
        mCurrentPage = pageno;

        if( mActionBar != null ) {
            // Uses pageno directly; both branches give the same text because mCurrentPage was just
            // set to pageno.
            mActionBar.setTitle( String.format( getString( R.string.messagePageXofY ), ( pageno + 1 ), mPageCount ) );
        } else {
            this.setTitle( String.format( getString(R.string.messagePageXofY ), ( mCurrentPage + 1 ), mPageCount ) );
        }
    }

    @Override
    public void OnSelectEnd(String str) {

    }

    @Override
    public void OnOpenURI(String url) {

    }

    @Override
    public void OnOpenJS(String script) {

    }

    @Override
    public void OnOpenMovie(String path) {

    }

    @Override
    public void OnOpenSound(int[] paras, String path) {

    }

    @Override
    public void OnOpenAttachment(String path) {

    }

    @Override
    public void OnOpen3D(String path) {

    }

    @Override
    public void OnZoomStart() {

    }

    @Override
    public void OnZoomEnd() {

    }

    @Override
    public void OnAnnotClicked( PDFVPage vpage, Page.Annotation annot ) {
        if( annot != null ) {
            // Both the destination and URI are logged before the type is checked, for any
            // annotation type.
            Log.d(TAG, "annotation dest: " + annot.GetDest());
            Log.d(TAG, "annotation url: " + annot.GetURI());
            switch( annot.GetType() ) {
                case 2: // link annotation

                    // link to page
                    if ( annot.GetDest() != -1 ) {
                        mReader.PDFGotoPage( annot.GetDest() );

                        // link to website
                    } else if ( annot.GetURI() != null ) {
                        String url = annot.GetURI();

                        // mail app
                        if ( url.startsWith("mailto") ) {
                            // Splitting on ':' gives the address as the second part, e.g.
                            // "mailto:name@host" yields "name@host"; a bare "mailto" yields one
                            // part and an empty recipient.
                            String[] urlsplit = url.split(":");

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            // The chooser lets the user pick a mail app; the intent carries only
                            // the recipient, with no subject or body.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setType("vnd.android.cursor.item/email");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { urlsplit.length > 1 ? urlsplit[1] : "" });

                            Intent mailer = Intent.createChooser(intent, null);
                            startActivity(mailer);

                            // browser
                        } else if ( !url.startsWith("http://") && !url.startsWith("https://") ) {
                            url = "http://" + url;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    }

                    break;
            }
        } else {
            Log.d(TAG, "annotation is null");
        }
    }
}
