package com.belrazo.binder.pageview;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.BaseActivity;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.media.NoteRecorder;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.overlay.PageFragment;
import com.belrazo.binder.service.AudioPlayerManager;
import com.belrazo.binder.share2.PageShareHelper;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.FragmentUtil;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Base class for PageViewActivity
 */
public abstract class BasePageViewActivity
    extends BaseActivity
    implements BasePageViewFragment.PageSwitchListener, BasePageViewFragment.PageHostListener {

    /**
     * Created while the activity is constructed, so it posts to that thread's looper. It only ever
     * carries the delayed hide of webIndicator.
     */
    private Handler messageHandler = new PageViewHandler( this );
    protected BinderSession sdkModel;
    protected BasePageViewFragment pageFragment;
    /**
     * Makes initBinderModel attach a fragment to sdkModel at most once per activity instance.
     * Nothing here resets it to false.
     */
    protected boolean modelInited;

    /**
     * Static, so it is shared by every instance. It must be set through setFragmentClass before
     * any activity creates its content fragment, because createContentFragment reads its name.
     */
    private static Class<? extends BasePageViewFragment> fragmentClass;
    /**
     * Each entry is {page id, fresh random UUID string}. The queue is created on the first
     * enqueue.
     */
    private Queue<String[]> pendingPageIds = null;
    /**
     * True while enqueuePageIds drains the queue. A re-entrant call made from loadPage then only
     * appends, and the outer loop imports those ids.
     */
    private boolean isQueueProcessing = false;
    /**
     * Package-private so PageViewHandler can hide it.
     */
    ImageView webIndicator; /* package */

    public static void setFragmentClass( Class<? extends BasePageViewFragment> cls ) {
        fragmentClass = cls;
    }

    /**
     * Back first closes an open editor, then is swallowed by a blocking fragment. Otherwise the
     * activity closes only while NoteRecorder is inactive.
     */
    @Override
    public void onBackPressed() {
        if( pageFragment != null ) {
            if( pageFragment.isCommentsViewOpen() ) {
                pageFragment.hideCommentsView();
                return;
            }
            if( pageFragment.isBackBlocked() ) {
                return;
            }
        }

        if( !NoteRecorder.getInstance().isActive() ) {
            super.onBackPressed();
        }
    }

    /**
     * sdkModel must exist before super.onCreate. Restoring saved fragments there calls
     * onAttachFragment, which hands sdkModel to each fragment.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        Log.d( "PageView", "onCreate" );

        initSdkModel();
        // init UI
        super.onCreate( savedInstanceState );

        super.setContentView( R.layout.activity_page_detail );
        webIndicator = ( ImageView ) findViewById( R.id.iv_web_indicator );
        webIndicator.setVisibility( View.GONE );
        // After a restore the container already holds the fragment, so this rewires it instead of
        // adding a second one.
        initContentFragment();
        // Unregistered in onDestroy.
        BusHolder.getInstance().register( this );
    }

    /**
     * Extras are consumed on the first resume that sees them, so a later resume does not repeat
     * the action.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handleIntentExtras();
    }

    /**
     * Null yields false. Otherwise the board is compared with the session held by PageViewManager.
     */
    boolean isInputBinder( BoardState binder ) {

        return binder == null ? false : binder.isSameBoard( PageViewManager.getInstance().getSession() );
    }

    /*
     * Callback used when a fragment is attached to an activity.
     * You shouldn't need to call this method directly
     * @see android.support.v4.app.FragmentActivity#onAttachFragment(android.support.v4.app.Fragment)
     */
    @Override
    public void onAttachFragment( Fragment fragment ) {

        Log.d( "PageView", "onAttachFragment fragment=" + fragment );

        super.onAttachFragment( fragment );

        // Every BasePageViewFragment receives sdkModel, but only the first one becomes pageFragment
        // and triggers initBinderModel.
        if( fragment instanceof BasePageViewFragment ) {
            ( ( BasePageViewFragment ) fragment ).setBoardManager( sdkModel );
            if( pageFragment == null ) {
                this.pageFragment = ( ( BasePageViewFragment ) fragment );
                initBinderModel();
            }
        }
        // A PageFragment attached before pageFragment is known gets no listener here.
        if( fragment instanceof PageFragment ) {
            ( ( PageFragment ) fragment ).setBoardManager( sdkModel );
            if( pageFragment != null ) {
                ( ( PageFragment ) fragment ).setListener( pageFragment );
            }
        }

        Log.d( "PageView", "onAttachFragment end fragment=" + fragment );
    }

    /**
     * The viewer draws its own title bar and panels, so the activity's action bar, where the
     * theme gives one, is kept hidden whenever the options menu is asked for.
     */
    protected void initOptionsMenu() {
        ActionBar actionBar = getActionBar();
        if( actionBar != null ) {
            actionBar.hide();
        }
    }

    @Override
    public void showInfo() {

        MediaUtil.pickImage( pageFragment, 8 );
    }

    /**
     * Only the first call fetches a session. Later calls only log.
     */
    protected void initSdkModel() {

        Log.d( "PageView", "onInitSdkViewModel start mSdkModel=" + sdkModel );

        if( sdkModel == null ) {
            sdkModel = BinderApplicationDelegate.getSession().getBinderSession();
            // If the container already holds a fragment, bind it now. Otherwise
            // initContentFragment or onAttachFragment binds it.
            if( findContentFragment() ) {
                initBinderModel();
            }
        }

        Log.d( "PageView", "onInitSdkViewModel end mSdkModel.id=" + sdkModel.getLabel() );
    }

    /**
     * Each flag is removed from the intent once read, even when pageFragment is null and nothing
     * is enabled.
     */
    private void handleIntentExtras() {

        Intent in = super.getIntent();
        if( in != null ) {
            if( in.hasExtra( "autoEnableComment" ) ) {
                boolean autoEnableComment = in.getBooleanExtra( "autoEnableComment", false );
                in.removeExtra( "autoEnableComment" );
                if( autoEnableComment && pageFragment != null ) {
                    pageFragment.onCommentsClicked( null );
                }
            }
            if( in.hasExtra( "autoEnableAnno" ) ) {
                boolean autoEnableAnno = in.getBooleanExtra( "autoEnableAnno", false );
                in.removeExtra( "autoEnableAnno" );
                if( autoEnableAnno && pageFragment != null ) {
                    pageFragment.enableAnnotation( true );
                }
            }

            // Only the presence of autoEditWebDoc matters; its value is never read.
            if( in.hasExtra( "autoEditWebDoc" ) ) {
                in.removeExtra( "autoEditWebDoc" );
                pageFragment.openWebPageEditor( sdkModel.fetchResult( PageViewManager.getInstance().getCurrentPage(), null ) );
            }
        }
    }

    /**
     * Locate or create content fragment that displays selected binder page
     */
    protected void initContentFragment() {

        // Runs first so the fragment below receives a non-null board manager.
        initSdkModel();

        if( !findContentFragment() ) {
            pageFragment = createContentFragment();
            pageFragment.setBoardManager( sdkModel );
            pageFragment.setCurrentPage( PageViewManager.getInstance().getCurrentPage() );

            // Create fragment for required content
            Intent in = getIntent();
            // The launching intent's extras become the fragment's arguments.
            FragmentUtil.addFragment( getSupportFragmentManager(), pageFragment, in.getExtras() );

            initBinderModel();
        } else {
            pageFragment.setBoardManager( sdkModel );
        }

        // Listeners are set on both the new and the found fragment.
        if( pageFragment != null ) {
            pageFragment.setHostListener( this );
            pageFragment.setPageSwitchListener( this );
        }
    }

    /**
     * Has a side effect: pageFragment becomes whatever the container holds. That must be a
     * BasePageViewFragment, or the cast throws ClassCastException.
     */
    protected boolean findContentFragment() {

        FragmentManager manager = getSupportFragmentManager();
        if( manager.findFragmentById( R.id.layout_content_container ) != null ) {
            pageFragment = ( BasePageViewFragment ) manager.findFragmentById( R.id.layout_content_container );
            return true;
        }
        return false;
    }

    /**
     * Attaches pageFragment with the session from PageViewManager. This happens once; later calls
     * only log.
     */
    protected void initBinderModel() {

        BoardState inputBinder = PageViewManager.getInstance().getSession();

        Log.i( "PageView", "onInitSdkViewModel inputBinder=" + inputBinder + ", mIsModelInited=" + modelInited );

        if( !modelInited ) {
            sdkModel.handleRequestForFlags( pageFragment, inputBinder, true, false );
            modelInited = true;
        }
    }

    /**
     * Fragment.instantiate needs fragmentClass to have a public no-argument constructor.
     */
    protected BasePageViewFragment createContentFragment() {

        return ( BasePageViewFragment ) Fragment.instantiate( this, fragmentClass.getName() );
    }

    /**
     * The old fragment is removed and pageFragment cleared so that initContentFragment builds a
     * new one for the new page.
     */
    @Override
    protected void onNewIntent( Intent in ) {
        super.onNewIntent( in );

        if( pageFragment != null ) {
            FragmentUtil.removeFragmentById( getSupportFragmentManager(), R.id.layout_content_container );
            pageFragment = null;
        }

        initContentFragment();
    }

    @Override
    protected void onPause() {

        super.onPause();

        Log.d( "PageView", "onPause" );

        // The shared page cache and PageViewManager are cleared only when the activity is
        // finishing, not when it is merely backgrounded or recreated.
        if( super.isFinishing() ) {
            PageFragment.getPageCache().clear();
            PageViewManager.getInstance().reset();
        }
    }

    @Override
    public void onDestroy() {
        Log.d( "PageView", "onDestroy()" );
        BusHolder.getInstance().unregister( this );
        PageShareHelper.getInstance().reset();
        if( sdkModel != null ) {
            sdkModel.release();
            sdkModel = null;
        }

        // Playback is stopped only on a real finish, so a configuration change keeps audio
        // playing.
        if( super.isFinishing() && AudioPlayerManager.getInstance().isPlaying() ) {
            AudioPlayerManager.getInstance().stop( this, null );
        }
        super.onDestroy();
    }

    @Override
    public void finishActivity() {
        super.finish();
    }

    @Override
    public void onPageChanged( PageItem page ) {

    }

    @Override
    public void onPageSwitched( PageItem page, boolean bUpdateUI, boolean bUpdateUICache ) {

        Log.d( "PageView", "onPageSwitched bShowAnnot=" + bUpdateUI );

        if( page != null && webIndicator != null ) {
            BinderTypes.PageType pageType = page.getPageType();
            // Web and URL pages show the indicator for 1000 ms. Any other page hides it at once.
            if( pageType == BinderTypes.PageType.PAGE_TYPE_WEB || pageType == BinderTypes.PageType.PAGE_TYPE_URL ) {
                webIndicator.setVisibility( View.VISIBLE );
                messageHandler.sendEmptyMessageDelayed( PageViewHandler.MSG_HIDE_HINT, 1000 );
            } else {
                webIndicator.setVisibility( View.GONE );
            }
        }
    }

    @Override
    public void onLoadingFinished() {

    }

    @Override
    public void onBoardSyncChanged( boolean isSynced ) {
        // A binder that was loaded already (the files list holds it) is not loaded again, only
        // reported up to date: the viewer then lists its pages here.
        if( isSynced && pageFragment != null && !pageFragment.hasPages() ) {
            onSessionReady();
        }
    }

    /**
     * Reads from sdkModel, so it is valid only between initSdkModel and onDestroy.
     */
    protected BoardState getInputBinder() {
        return sdkModel.getBoardState();
    }

    /**
     * Handle import and copy events
     *
     * @param evt the event token
     */
    protected void processEvent( Token evt ) {

        switch( evt.getType() ) {
            // The progress HUD appears after the checks. The import runs only when the event's
            // sourceBoardId matches the open board.
            case 164:
                Bundle b = evt.getBundle();
                if( b != null ) {
                    String sourceBinderId = b.getString( "sourceBoardId" );
                    if( getInputBinder() != null && TextUtils.equals( getInputBinder().getBoardUid(), sourceBinderId ) ) {
                        ProgressHud.show( this, BinderApplicationDelegate.getString( R.string.Import ) );
                        BinderSession req = BinderApplicationDelegate.getSession().getBinderSession();
                        // A separate session is queued against the board; SdkTaskCallback releases
                        // it and dismisses the HUD on success or error.
                        req.sendRequest( new SdkTaskCallback( this, req ), getInputBinder() );
                        // Mixed content is added only when the tag is a BoardState.
                        if( evt.tag instanceof BoardState ) {
                            req.addMixed(
                                ( List<PageItem> ) evt.getAttached(),
                                ( List ) evt.data,
                                ( BoardState ) evt.tag,
                                null,
                                false );
                        }
                    }
                }
                break;

            // Only requests tagged "PAGE_VIEW" queue page imports.
            case 166:
                b = evt.getBundle();
                if( "PAGE_VIEW".equals( b.getString( "REQUEST_FROM" ) ) ) {
                    enqueuePageIds( ( List<String> ) evt.getSpare() );
                }
                break;
        }
    }

    /**
     * Every id gets a new UUID, so enqueuing the same page twice produces two imports. For
     * example, ["p1","p2"] becomes {"p1",u1} and {"p2",u2}, imported in order. An empty list only
     * drains leftovers. Always returns true.
     */
    public boolean enqueuePageIds( List<String> pageIds ) {

        if( pendingPageIds == null ) {
            pendingPageIds = new LinkedList<String[]>();
        }

        for( int i = 0; i < pageIds.size(); i++ ) {

            String[] ids = new String[2];
            ids[0] = pageIds.get( i );
            ids[1] = UUID.randomUUID().toString();

            pendingPageIds.offer( ids );
        }

        if( !isQueueProcessing ) {
            isQueueProcessing = true;

            while( !pendingPageIds.isEmpty() ) {
                String[] ids = pendingPageIds.poll();
                if( ids != null ) {
                    loadPage( ids );
                }
            }

            isQueueProcessing = false;
        }
        return true;
    }

    /**
     * When no board or sdkModel is available, the already polled entry is dropped.
     */
    private void loadPage( String[] ids ) {
        BoardState binder = getInputBinder();
        if( binder != null && sdkModel != null ) {
            sdkModel.sendBoardRequest( ids[0], binder, null, ids[1] );
        }
    }

    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();
    }

    /**
     * Releases the orientation lock.
     */
    @Override
    public void dismissLoading() {

        AndroidUtils.lockOrientation( false, this );
    }

    /**
     * The binder's pages are loaded: the viewer lists them and shows the page it was opened on.
     */
    @Override
    public void onSessionReady() {
        if( pageFragment != null ) {
            pageFragment.onVisibilityChanged( true );
        }
    }

    /**
     * Open the page view to start page. A file object as started page is only logged as a warning.
     *
     * @param context     A Context of the application package
     * @param session the BoardState object of the binder which will be opened.
     * @param startedPage   the PageItem object of the page which will be opened.
     */
    public static void openPageView( Context context, BoardState session, PageItem startedPage ) {

        // A file as the start page is only logged, unlike openPageViewWithComment.
        if( startedPage instanceof PageGroupItem ) {
            Log.w( "PageView", "openPageViewAtPage(), the started page is a file" );
        }
        // The intent carries no page data. The activity reads both values from PageViewManager, so
        // the last call before launch wins.
        PageViewManager.getInstance().setSession( session );
        PageViewManager.getInstance().setCurrentPage( startedPage );
        Intent in = new Intent( context, PageViewActivity.class );
        context.startActivity( in );
    }

    /**
     * Open the page view with annotation to start page.
     *
     * @param context     A Context of the application package
     * @param session the BoardState object of the binder which will be opened.
     * @param startedPage   the PageItem object of the page which will be opened.
     * @param bCallerSdk    whether caller is from SDKs
     */
    public static void openPageViewWithAnnotation( Context context, BoardState session, PageItem startedPage, boolean bCallerSdk ) {

        PageViewManager.getInstance().setSession( session );
        PageViewManager.getInstance().setCurrentPage( startedPage );
        Intent in = new Intent( context, PageViewActivity.class );
        in.putExtra( "autoEnableAnno", true );
        in.putExtra( "caller_annotation_sdk", bCallerSdk );
        // Launches from SDK callers also skip the transition animation.
        if( bCallerSdk ) {
            in.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
        }
        context.startActivity( in );
    }

    /**
     * Open the editor screen of the specified web page
     *
     * @param context    A Context of the application package
     * @param session the binder object contained the specified web page.
     * @param startedPage  the binder page object of the web page which will be opened.
     * @param bCallerSdk   whether caller is from SDKs
     */
    public static void openWebDocEditor( final Context context, BoardState session, PageItem startedPage, boolean bCallerSdk ) {

        PageViewManager.getInstance().setSession( session );
        PageViewManager.getInstance().setCurrentPage( startedPage );
        Intent in = new Intent( context, PageViewActivity.class );
        in.putExtra( "autoEditWebDoc", true );
        context.startActivity( in );
    }

    /**
     * Open the page view with recording functions for the specified page.
     *
     * @param context     A Context of the application package
     * @param session the BoardState object of the binder which will be opened.
     * @param startedPage   the PageItem object of the page which will be opened.
     */
    public static void openPageViewForRecording( Context context, BoardState session, PageItem startedPage ) {
        PageViewManager.getInstance().setSession( session );
        PageViewManager.getInstance().setCurrentPage( startedPage );
        Intent in = new Intent( context, PageViewActivity.class );
        in.putExtra( "startRecording", true );
        context.startActivity( in );
    }

    /**
     * Open the page view with comments showing to start page. Note: The started page must not be a file object.
     *
     * @param context     A Context of the application package
     * @param session the BoardState object of the binder which will be opened
     * @param binder    the PageNode object which will be browsed
     * @param startPage   the PageItem object of the page which will be opened.
     */
    public static void openPageViewWithComment( Context context, BoardState session, PageNode binder, PageItem startPage ) {
        // Rejects a file start page before any shared state is changed.
        if( startPage instanceof PageGroupItem ) {
            throw new IllegalArgumentException( "The value of <startedPage> parameter cannot be a file object." );
        }
        PageViewManager.getInstance().setSession( session );
        PageViewManager.getInstance().setCurrentPage( startPage );
        PageViewManager.getInstance().setPageSet( binder );
        Intent in = new Intent( context, PageViewActivity.class );
        in.putExtra( "autoEnableComment", true );
        context.startActivity( in );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if( resultCode == RESULT_OK ) {
            // Finishes only on RESULT_OK for request code 100.
            switch( requestCode ) {
                case 100:
                    super.finish();
                    break;
            }
        }

        // Every result, including 100, still reaches super.
        super.onActivityResult( requestCode, resultCode, data );
    }
}
