/*
 * Shows one page of the live meet and adds two meet-specific paths to the base PageFragment.
 * Desktop-share pages use a PageContainerView and register this fragment as the model's share
 * listener. They forward each monitor and mouse callback to that view and lock both scroll
 * directions. Video and note pages observe the meet model and start playback when a
 * MeetStateObservable update matches their page number; the stored state also lets onPageUpdated
 * resume playback. Scroll changes and hiding are relayed to the board manager when it is a
 * BinderController.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import com.belrazo.binder.board.BinderController;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.BinderTypes.ContentState;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.screenshare.model.AnnotationElement;
import com.belrazo.binder.screenshare.model.PageElement;
import com.belrazo.binder.engineui.DesktopShareEngine.AttendeeListener;
import com.belrazo.binder.overlay.MediaPageView;
import com.belrazo.binder.overlay.PageFragment;
import com.belrazo.binder.overlay.ZoomFrameLayout;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.MXHScrollView;
import com.belrazo.binder.widget.MXScrollView;
import com.belrazo.jhk.R;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meet page fragment
 */
public class MeetPageFragment extends PageFragment
    implements AttendeeListener, Observer {

    private static final String tag = MeetPageFragment.class.getSimpleName();
    private static Logger logger = LoggerFactory.getLogger(MeetPageFragment.class);

    /**
     * Set only when createPageView builds a desktop-share page; released and cleared in onDestroy.
     */
    private PageContainerView desktopShareSink;
    /**
     * Records whether onCreate added this fragment as an observer, so onDestroy removes only what
     * was added.
     */
    private boolean observingMeet;
    /**
     * Last state pushed by the meet model. onPageUpdated restarts playback when it is
     * VIDEO_PLAYING.
     */
    private ContentState videoState;

    /**
     * The page uid goes into the "page_uuid" argument, and the session is set directly on the
     * fragment. A fragment created by the system without this method has no session, which
     * onCreate covers by falling back to the meet model's live model.
     */
    public static PageFragment newInstance(String pageUid, BinderSession pageSource) {
        MeetPageFragment fragment = new MeetPageFragment();
        fragment.setBoardManager(pageSource);

        Bundle args = new Bundle();
        args.putString("page_uuid", pageUid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the base class's onCreate already sees the live model
        // when no session was set.
        if (this.boardManager == null && MeetManager.getMeetModel() != null) {
            this.boardManager = MeetManager.getMeetModel().getLiveModel();
        }
        super.onCreate(savedInstanceState);
        // Without a meet model there is nothing to show, so the host activity is finished.
        if (MeetManager.getMeetModel() == null) {
            getActivity().finish();
        } else {
            if (MeetManager.getMeetModel() != null && page != null) {
                final PageType pageType = page.getPageType();
                // Only video and note pages observe meet state; other page types never receive
                // update callbacks.
                if (pageType== PageType.PAGE_TYPE_VIDEO || pageType== PageType.PAGE_TYPE_NOTE) {
                    observingMeet = true;
                    MeetManager.getMeetModel().addObserver((Observer) this);
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removal needs both a current model and observingMeet; if the model has been cleared
        // meanwhile, no removal is attempted.
        if (MeetManager.getMeetModel() != null && observingMeet) {
            MeetManager.getMeetModel().removeObserver(this);
        }

        // Releases the container's views and drops the reference, so later share callbacks, which
        // check for null, do nothing.
        if (desktopShareSink != null) {
            desktopShareSink.releaseViews();
            desktopShareSink = null;
        }
        logger.debug(tag, "onDestroy pageType=");
    }

    @Override
    protected ZoomFrameLayout createPageView(Context ctx) {
        final ZoomFrameLayout page;
        // Registration happens here, once the container exists, so the forwarded share callbacks
        // have a target.
        if (boardPage.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
            desktopShareSink = new PageContainerView(ctx);
            if (MeetManager.getMeetModel() != null) {
                logger.debug(tag, "onResume register DS Attendee Sink");
                MeetManager.getMeetModel().setShareListener((AttendeeListener) this);
                MeetManager.getMeetModel().refreshSharingInfo();
            }
            page = desktopShareSink;
        } else {
            page = super.createPageView(ctx);
        }
        return page;
    }

	@Override
	protected void updateContents() {
		// Desktop-share pages skip the base content update. When this fragment is the visible one
		// and its container exists, pauseMeet is called on the container instead.
		if (boardPage.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
			if (getUserVisibleHint() && desktopShareSink != null) {
				desktopShareSink.pauseMeet();
			}
		} else {
			super.updateContents();
		}	
	}

	@Override
	public void onPageUpdated() {
		logger.debug("pageUpdated start");
	
		// A changed page that is not desktop share runs the base update and may resume playback. A
		// changed desktop-share page is left alone. An unchanged page, or a null boardPage, still
		// runs the base update.
		if (boardPage != null && isPageChanged(boardPage)) {
			PageType contentType = boardPage.getPageType();
			logger.debug(tag, "pageUpdated(), contentType = " + contentType);
			if (contentType != PageType.PAGE_TYPE_DESKTOPSHARE) {
				super.onPageUpdated();		
				// resume the play
				if (videoState == ContentState.VIDEO_PLAYING 
						&& basePageView instanceof MediaPageView) {
					((MediaPageView) basePageView).playVideo();
				}
			}
		} else {
			super.onPageUpdated();
		}	
	}

    @Override
    public void update(Observable observable, Object data) {
        // Only MeetStateObservable updates are used. The state is stored even when the update
        // concerns another page, but playback starts only when the meeting item has this page's
        // number.
        if (observable instanceof MeetStateObservable) {
            MeetStateObservable stateObservable = (MeetStateObservable) observable;
            PageItem meetingItem = stateObservable.getMeeting();
            videoState = stateObservable.getState();
            long seekTime = stateObservable.getSessionId();
            if (meetingItem != null && page != null && meetingItem.getPageNumber() == page.getPageNumber()) {
                showPage(videoState, seekTime);
            }
        }
    }

    /**
     * Plays the video when loadVector returns a path, treating the page view as a MediaPageView;
     * otherwise it shows a Loading toast.
     */
    private void showPage(ContentState state, long seekTime) {
        if (page != null) {
            String path = page.loadVector();
            logger.debug(tag, "path = " + path);
            if (path!= null) {
                ((MediaPageView) basePageView).playVideo();
        	} else {
        		UiUtils.showToast(getActivity(), getString(R.string.Loading));
        	}
        }
    }

    private boolean isDesktopShare() {
        return (page != null && page.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE);
    }

    @Override
    public boolean isHorizontalScrollLocked(MXHScrollView pageScroller) {
        // Desktop-share pages lock both scroll directions and report ready at once; other pages
        // defer to the base class.
        if (isDesktopShare()) {
            return true;
        } else {
            return super.isHorizontalScrollLocked(pageScroller);
        }
    }

    @Override
    public boolean isVerticalScrollLocked(MXScrollView pageVScroller) {
        if (isDesktopShare()) {
            return true;
        } else {
            return super.isVerticalScrollLocked(pageVScroller);
        }
    }

    @Override
    public boolean isPageReady() {
        if (isDesktopShare()) {
            return true;
        } else {
            return super.isPageReady();
        }
    }

    @Override
    public void onScrollChanged(int x, int y) {
        // Scroll positions reach the controller only when the board manager is a BinderController;
        // any other session type ignores scrolling.
        if (boardManager instanceof BinderController) {
            BinderController controller = (BinderController)boardManager;
            if (controller != null) {
                controller.syncPageScroll(page, x, y);
            }
        }
    }

    @Override
    public void hidePageView() {
        super.hidePageView();
        // The base view is hidden first, then the controller is told to hide the page, again only
        // for a BinderController.
        if (boardManager instanceof BinderController) {
            BinderController controller = (BinderController)boardManager;
            if (controller != null) {
                controller.hidePage(page);
            }
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onMonitorShared(PageElement caller, int[] windowId) {
        // Each share callback is forwarded only while a desktop-share container exists, so on
        // other page types or after onDestroy it is dropped.
        if (desktopShareSink != null) {
            desktopShareSink.onMonitorShared(caller, windowId);
        }
    }

    @Override
    public void onMonitorUnshared(PageElement caller) {
        if (desktopShareSink != null) {
            desktopShareSink.onMonitorUnshared(caller);
        }
    }

    @Override
    public void onMonitorUpdated(PageElement caller, Rect viewport, int[] imageData) {
        if (desktopShareSink != null) {
            desktopShareSink.onMonitorUpdated(caller, viewport, imageData);
        }
    }

    @Override
    public void onMouseUpdate(AnnotationElement mouse) {
        if (desktopShareSink != null) {
            desktopShareSink.onMouseUpdate(mouse);
        }
    }

    @Override
    public void onStartMouseRemoting() {
    }

    @Override
    public void onStartScreenSharing() {
    }

    @Override
    public void onStopScreenSharing() {
    }

}
