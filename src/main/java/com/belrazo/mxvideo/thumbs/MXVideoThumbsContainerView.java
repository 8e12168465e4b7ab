/*
 * Manages a thumbnail strip that shows one of three child views at a time: an expanded list of
 * every roster, a collapsed view of a single roster, or a restore icon. The add, update and remove
 * roster methods keep mRostersList current and pass each change to whichever child exists. The
 * switch methods first remove the other children through the hide methods, then build the new
 * child and request layout. onMeasure, onLayout and the expected-size getters size the container
 * by checking which child is attached. Item and click callbacks from the children are forwarded to
 * the registered OnThumbsListener.
 */
package com.belrazo.mxvideo.thumbs;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.mxvideo.IAVProvider;
import com.belrazo.mxvideo.MXVideoRoster;
import com.belrazo.mxvideo.main.MXVideoCollapsedView;
import com.belrazo.mxvideo.main.MXVideoThumbItem;
import com.belrazo.mxvideo.res.MXVideoResMgr;

import java.util.ArrayList;
import java.util.List;

public class MXVideoThumbsContainerView extends FrameLayout implements
        AdapterView.OnItemClickListener, MXVideoCollapsedView.OnCollapsedViewListener,
        MXVideoThumbsListView.OnItemChangedListener {
    private final static String TAG = MXVideoThumbsContainerView.class
            .getSimpleName();
    /**
     * Each mode carries a fixed integer from getValue: 0 for expanded, 1 for collapsed, 2 for
     * minimized.
     */
    public static enum E_ThumbsViewMode{
        EXPAND_MODE(0),
        COLLAPSED_MODE(1),
        MINIMIZED_MODE(2);

        private int mValue = 0;
        private E_ThumbsViewMode(int value) {
            this.mValue = value;
        }
        public int getValue() {
            return mValue;
        }
    }

    /**
     * Set by each init method but never reset by the hide methods, so after setVisibility(GONE) it
     * still reports the last mode built.
     */
    private E_ThumbsViewMode m_viewMode = E_ThumbsViewMode.COLLAPSED_MODE;
    private MXVideoExpandModeView mExpandModeView;
    private MXVideoCollapsedView mCollapseModeView;
    private ImageView mMinmizeModeView;
    private MXVideoRoster mMyRoster;
    private List<MXVideoRoster> mRostersList = new ArrayList<MXVideoRoster>();
    private OnThumbsListener mOnThumbsListener;
    /**
     * Null until setVideoWindowMode is called, so isPresentingMode is false and the normal-mode
     * visibility checks do not match.
     */
    private IAVProvider.E_AVVideoWindowMode m_videoWindowMode;

    /**
     * The roster list is empty here, so isOnlyMyself is false and a collapse view is built with a
     * null own roster. It starts GONE until updateCollapseView decides visibility. No listener is
     * set yet, so no display event fires.
     */
    public MXVideoThumbsContainerView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        switchToCollapseMode();
        mCollapseModeView.setVisibility(View.GONE);
    }

    /**
     * Besides taps, the listener also receives the display and hidden events of thumbnail items,
     * including the collapse view itself.
     */
    public static interface OnThumbsListener extends MXVideoThumbsListView.OnItemChangedListener {

        void onItemSingleTap(MXVideoRoster roster);
    }

    public void setOnItemChangedListener(OnThumbsListener listener) {
        mOnThumbsListener = listener;
    }

    private boolean isPresentingMode() {
        return m_videoWindowMode == IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModePresenting;
    }

    /**
     * The child is laid out at once with the current size so it has bounds before the next layout
     * pass. It is then given mRostersList to list.
     */
    private void initExpandView() {
        m_viewMode = E_ThumbsViewMode.EXPAND_MODE;
        mExpandModeView = new MXVideoExpandModeView(getContext());
        mExpandModeView.setOnItemListener(this);
        mExpandModeView.setOnItemClickListener(this);
        mExpandModeView.setOnItemChangedListener(this);
        addView(mExpandModeView);
        mExpandModeView.layout(0, 0, getWidth(), getHeight());
        mExpandModeView.getThumbsListView().setRosters(mRostersList);
    }

    /**
     * In presenting mode the presenter roster is shown. Otherwise getCollapsedRoster picks one,
     * which is the other participant in a 1-on-1 call.
     */
    private void initCollapseView() {
        m_viewMode = E_ThumbsViewMode.COLLAPSED_MODE;
        mCollapseModeView = new MXVideoCollapsedView(getContext());
        mCollapseModeView.setOnVideoThumbItemListener(this);
        mCollapseModeView.showRightIconAsExpand();
        mCollapseModeView.showLeftIcon(true);
        if (isPresentingMode()) {
            MXVideoRoster presenter = getPresenterModeItem();
            mCollapseModeView.setRoster(presenter);
            Log.w(TAG, "is presenter Mode presenter="+presenter);
        } else {
            mCollapseModeView.setRoster(getCollapsedRoster());
        }
        // These bounds are temporary; onLayout later moves the view to the right edge using its
        // expected width.
        mCollapseModeView.layout(0, 0, getWidth(), getHeight());
        addView(mCollapseModeView);
        if (mOnThumbsListener != null) {
            mOnThumbsListener.onItemDisplay(mCollapseModeView);
        }
    }

    /**
     * The icon wraps its content, sits right-aligned and vertically centred, and a click on it
     * returns to collapse mode.
     */
    private void initMinimizedView() {
        m_viewMode = E_ThumbsViewMode.MINIMIZED_MODE;
        mMinmizeModeView = new ImageView(getContext());
        mMinmizeModeView.setImageBitmap(MXVideoResMgr.getRestoreIcon());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        addView(mMinmizeModeView);
        mMinmizeModeView.setLayoutParams(params);
        mMinmizeModeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchToCollapseMode();
            }
        });
    }

    /**
     * Only presenting mode triggers work. With other participants present, the old collapse view
     * is dropped first so the rebuilt one shows the presenter. If the list holds only the own
     * roster, switchToCollapseMode returns early and the existing child stays.
     */
    public void setVideoWindowMode(IAVProvider.E_AVVideoWindowMode mode) {
        Log.w(TAG, "setVideoWindowMode mode="+mode);
        m_videoWindowMode = mode;
        if (isPresentingMode()) {
            if (!isOnlyMyself()) {
                hideCollapseView();
            }
            switchToCollapseMode();
        }
    }

    public MXVideoRoster getMyRoster() {
        return mMyRoster;
    }

    public E_ThumbsViewMode getViewMode() {
        return m_viewMode;
    }

    /**
     * The listener is told the view is hidden before the reference is dropped, so it can stop
     * drawing into it.
     */
    private void hideCollapseView() {
        if (mCollapseModeView!=null) {
            removeView(mCollapseModeView);
            if (mOnThumbsListener!=null) {
                mOnThumbsListener.onItemHidden(mCollapseModeView);
            }
            mCollapseModeView.setVisibility(GONE);
            mCollapseModeView = null;
        }
    }
    private void hideMinimizeView() {
        if (mMinmizeModeView!=null) {
            removeView(mMinmizeModeView);
            mMinmizeModeView.setImageBitmap(null);
            mMinmizeModeView = null;
        }
    }
    /**
     * The list's rosters are cleared before the view is removed from the container.
     */
    private void hideExpandView() {
        if (mExpandModeView!=null&&indexOfChild(mExpandModeView) != -1) {
            mExpandModeView.getThumbsListView().setRosters(null);
            removeView(mExpandModeView);
            mExpandModeView = null;
        }
    }

    /**
     * When the list holds only the own roster this returns without hiding anything, so whichever
     * child is attached stays in place.
     */
    final void switchToCollapseMode() {
        Log.w(TAG, "switchToCollapseMode");
        if (isOnlyMyself()) {
            return;
        }
        hideExpandView();
        hideMinimizeView();
        initCollapseView();
        requestLayout();
    }

    /**
     * updateMinimizeView runs after the icon is created so its visibility matches the current
     * roster list.
     */
    private void switchToMinimizedMode() {
        hideCollapseView();
        hideExpandView();
        initMinimizedView();
        updateMinimizeView(mMyRoster);
        requestLayout();
    }

    private void switchToExpandMode() {
        hideCollapseView();
        hideMinimizeView();
        initExpandView();
        requestLayout();
    }

    /**
     * With exactly two rosters this returns the first roster that is not the own one; otherwise it
     * returns the first host. If no roster matches, it falls back to mMyRoster, which is null
     * before the own roster is added.
     */
    public MXVideoRoster getActiveRoster() {
        for (int i = 0; i < mRostersList.size(); i++) {
            MXVideoRoster roster = mRostersList.get(i);
            if (is1On1Mode() ? !roster.isMyRoster() : roster.isHost()) {
                return roster;
            }
        }
        return mMyRoster;
    }

    public MXVideoRoster getPresenterModeItem() {
        for (int i = 0; i < mRostersList.size(); i++) {
            if (mRostersList.get(i).isPresenter()) return mRostersList.get(i);
        }
        return getMyRoster();
    }

    /**
     * Nothing checks for duplicates, so adding an equal roster twice stores it twice.
     */
    public void addVideoRoster(MXVideoRoster roster) {
        if (roster.isMyRoster()) {
            mMyRoster = roster;
        }
        // The expanded list is not told about the own roster while it is alone, because of the
        // check after the add. When a second roster arrives, the own roster is sent first and then
        // the newcomer.
        if (isOnlyMyself()&&mExpandModeView!=null) {
            Log.d(TAG, "addVideoRoster only myself, need add");
            mExpandModeView.getThumbsListView().onRosterAdded(mMyRoster);
        }
        mRostersList.add(roster);
        updateMinimizeView(roster);
        updateCollapseView(roster);
        if(mExpandModeView!=null && !isOnlyMyself()) {
            mExpandModeView.getThumbsListView().onRosterAdded(roster);
        }
    }

    /**
     * The incoming roster's data is merged into the stored equal roster. The child views are
     * refreshed with the incoming object, not the stored one.
     */
    public void updateVideoRoster(MXVideoRoster roster) {
        if (roster==null) return;
        MXVideoRoster item = null;
        if (roster.isMyRoster()) {
            mMyRoster = roster;
        }
        for (int i = 0; i < mRostersList.size(); i++) {
            if (mRostersList.get(i).equals(roster)) {
                item = mRostersList.get(i);
                item.updateWith(roster);
                break;
            }
        }
        // If no stored roster is equal, item stays null and null is what the expanded list
        // receives.
        if (mExpandModeView!=null&& !isOnlyMyself()) {
            mExpandModeView.getThumbsListView().onRosterUpdated(item);
        }
        updateMinimizeView(roster);
        updateCollapseView(roster);
    }

    /**
     * Only the first equal roster is removed. The collapse and minimize views are refreshed even
     * when nothing matched, with a null roster.
     */
    public void removeVideoRoster(MXVideoRoster roster) {
        MXVideoRoster item = null;
        for (int i = 0; i < mRostersList.size(); i++) {
            if (mRostersList.get(i).equals(roster)) {
                item = mRostersList.get(i);
                mRostersList.remove(item);
                break;
            }
        }
        if (mExpandModeView!=null) {
            mExpandModeView.getThumbsListView().onRosterRemoved(item);
        }
        updateCollapseView(item);
        updateMinimizeView(item);
    }

    /**
     * The icon is hidden when the only roster is the own one in normal window mode, and shown
     * otherwise.
     */
    private void updateMinimizeView(MXVideoRoster roster) {
        if (mMinmizeModeView!=null) {
            if (roster!=null&&roster.isMyRoster()) {
                mMinmizeModeView.setImageBitmap(MXVideoResMgr.getRestoreIcon());
            }
            if (isOnlyMyself()&&m_videoWindowMode == IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModeNormal) {
                mMinmizeModeView.setVisibility(GONE);
            } else {
                mMinmizeModeView.setVisibility(VISIBLE);
            }
        }

    }

    /**
     * Only an own-roster change is pushed into the collapse view's current roster. The displayed
     * roster is then chosen again from the list, so a roster that joins or leaves can change what
     * is shown.
     */
    private void updateCollapseView(MXVideoRoster roster) {
        Log.d(TAG, "updateCollapseView roster="+roster);
        if (mCollapseModeView!=null) {
            if (roster!=null&&roster.isMyRoster()) {
                mCollapseModeView.updateRoster(roster);
            }
            if (isOnlyMyself()&&m_videoWindowMode == IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModeNormal) {
                mCollapseModeView.setVisibility(GONE);
            } else {
                mCollapseModeView.set1On1Mode(is1On1Mode());
                mCollapseModeView.setVisibility(VISIBLE);
                if (isPresentingMode()) {
                    mCollapseModeView.setRoster(getPresenterModeItem());
                } else {
                    MXVideoRoster currentItem = mCollapseModeView.getRoster();
                    Log.d(TAG, "updateCollapseView set to roster="+getCollapsedRoster());
                    Log.d(TAG, "updateCollapseView current Collapsed roster="+currentItem);
                    mCollapseModeView.setRoster(getCollapsedRoster());
                }
            }

            // A visible view with a roster is reported as displayed when its video has started,
            // and as hidden otherwise, so the listener can start or stop rendering.
            if (mOnThumbsListener!=null&&mCollapseModeView.getRoster()!=null&&mCollapseModeView.getVisibility() == View.VISIBLE) {
                if (mCollapseModeView.getRoster().isVideoStarted()) {
                    mOnThumbsListener.onItemDisplay(mCollapseModeView);
                } else {
                    mOnThumbsListener.onItemHidden(mCollapseModeView);
                }
            }
        }
    }
    /**
     * For example, with rosters A (the active user) and B, this returns B. If both are active
     * users it falls back to mMyRoster.
     */
    private MXVideoRoster getCollapsedRoster() {
        if (is1On1Mode() && !isOnlyMyself()) {
            // in 1-on-1 mode show the first roster that is not the active user
            for (MXVideoRoster roster : mRostersList) {
                if (!roster.isActiveUser()) {
                    return roster;
                }
            }
            return mMyRoster;
        } else {
            return mMyRoster;
        }
    }

    /**
     * This is true only for a list of exactly one roster that is the own one, so an empty list
     * gives false.
     */
    public boolean isOnlyMyself() {
        if (mRostersList.size()==1) {
            return mRostersList.get(0).isMyRoster();
        }
        return false;
    }

    /**
     * This counts rosters only: any two participants, whichever they are.
     */
    public boolean is1On1Mode() {
        return mRostersList.size() == 2;
    }
    /**
     * A zero constraint gives 0. In expanded mode, if every thumbnail fits, for example constraint
     * 500 with item width 100 and 3 rosters (500/100=5 ≥ 3), the width is 300. With 6 rosters the
     * constraint 500 is returned unchanged. Without an expanded view, the collapse view's width is
     * used, or else the icon width plus 30.
     */
    public int getExpectedWidth(int widthConstraint) {
        int width = 0;
        if ((width = widthConstraint) == 0) {
            width = 0;
        } else {
            if (mExpandModeView != null) {
                int itemWidth = MXVideoThumbItem.getItemViewWidth();
                if (widthConstraint/itemWidth>=mRostersList.size()) {
                    width = mRostersList.size()*itemWidth;
                }
            } else {
                if (mCollapseModeView!=null) {
                    mCollapseModeView.set1On1Mode(is1On1Mode());
                    width = mCollapseModeView.getExpectedWidth();
                } else {
                    width = MXVideoResMgr.getRestoreIcon().getWidth() + 30;
                }
            }
        }
        return width;
    }
    /**
     * When no minimized or collapse child is attached, which covers expanded mode, the height of
     * one thumbnail item is used.
     */
    public int getExpectedHeight() {
        if (indexOfChild(mMinmizeModeView) != -1) {
            return MXVideoResMgr.getRestoreIcon().getHeight();
        } else if  (indexOfChild(mCollapseModeView) != -1){
            mCollapseModeView.set1On1Mode(is1On1Mode());
            return mCollapseModeView.getExpectedHeight();
        } else {
            return MXVideoThumbItem.getItemViewHeight();
        }
    }

    /**
     * The expanded list's item events are passed straight through to the outer listener.
     */
    @Override
    public void onItemHidden(MXVideoThumbItem item) {
        if (mOnThumbsListener!=null) {
            mOnThumbsListener.onItemHidden(item);
        }

    }

    @Override
    public void onItemDisplay(MXVideoThumbItem item) {
        if (mOnThumbsListener!=null) {
            mOnThumbsListener.onItemDisplay(item);
        }
    }

    /**
     * Minimized mode uses the icon width for both sides, plus 30 on the width. Collapsed mode
     * takes its size from the child's expected values rather than the incoming specs, then
     * measures the child with those specs. Expanded mode falls back to FrameLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (indexOfChild(mMinmizeModeView) != -1) {
            int width = MXVideoResMgr.getRestoreIcon().getWidth();
            setMeasuredDimension(width + 30, width);
        } else  if (indexOfChild(mCollapseModeView) != -1) {

            mCollapseModeView.set1On1Mode(is1On1Mode());

            setMeasuredDimension(mCollapseModeView.getExpectedWidth(),
                    mCollapseModeView.getExpectedHeight());
            mCollapseModeView.measure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The collapse view is right-aligned. For example, a width of 400 and an expected width of 150
     * give left 250 and right 400. The icon is right-aligned with its top offset so that it is
     * vertically centred.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (indexOfChild(mExpandModeView)!=-1) {
            mExpandModeView.layout(0, 0, width, height);
        }
        if (indexOfChild(mCollapseModeView)!=-1) {
            int l =  width - mCollapseModeView.getExpectedWidth();
            mCollapseModeView.layout(l, 0, width, height);
        }
        if (indexOfChild(mMinmizeModeView)!=-1) {
            int l = width - MXVideoResMgr.getRestoreIcon().getWidth();
            int t = (height - MXVideoResMgr.getRestoreIcon().getHeight()) / 2;
            mMinmizeModeView.layout(l, t, width, height);
        }
    }
    

    /**
     * Any non-visible state tears down all children. Becoming visible rebuilds the collapse view
     * from scratch; when the list holds only the own roster, the rebuild returns early and no
     * child remains.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility!=View.VISIBLE) {
            hideCollapseView();
            hideExpandView();
            hideMinimizeView();
        } else {
            if (mCollapseModeView!=null) {
                hideCollapseView();
            }
            switchToCollapseMode();
        }
        super.setVisibility(visibility);
    }
    /**
     * The clicked view is cast to MXVideoThumbItem, and only its roster is reported as a single
     * tap.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Log.d(TAG, "position=" + position + " view=" + view);
        if (mOnThumbsListener!=null) {
            MXVideoThumbItem item = (MXVideoThumbItem) view;
            if (item != null)
                mOnThumbsListener.onItemSingleTap(item.getRoster());
        }
    }

    @Override
    public void onCollapseClicked() {
        switchToCollapseMode();
    }

    @Override
    public void onMinmizeClicked() {
        switchToMinimizedMode();
    }

    @Override
    public void onExpandClicked() {
        switchToExpandMode();
    }

    /**
     * Taps are acted on only in a 1-on-1 call with a listener set. After the tap is reported, the
     * collapse view is rebuilt so it picks its roster again.
     */
    @Override
    public void onVideoClicked(MXVideoThumbItem item) {
        Log.d(TAG, "onVideoClicked videoItem=" + item.getRoster()
                + " is1On1="
                + is1On1Mode());
        if (is1On1Mode() && item != null && mOnThumbsListener!=null) {
            mOnThumbsListener.onItemSingleTap(item.getRoster());
            hideCollapseView();
            switchToCollapseMode();
        }

    }



}
