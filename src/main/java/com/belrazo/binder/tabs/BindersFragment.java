/*
 * Hosts the binder list, a TimelineFragment, in a left pane and, on tablets, a conversation
 * fragment in a right pane, switching between three modes: list expanded, conversation expanded,
 * or both side by side. updatePaneLayout applies a mode to the views and records it in
 * lastScreenMode and, on two-pane screens, screenModeInLandscape; these, lastBinderId and
 * binderOpenedInSinglePane survive re-creation through the saved bundle. Lifecycle callbacks, bus
 * events, back presses and thumbnail toggles from the conversation all end in updatePanes or
 * updatePaneLayout. switchToBinder opens or updates a conversation by board uid, while
 * openBinderPage only hands a uid to the ClipRegistry listener.
 */
package com.belrazo.binder.tabs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.callback.ClipRegistry;
import com.belrazo.binder.conversation.AbsConversationFragment;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.timeline.TimelineFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.FragmentUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

/**
 * Fragment dealing with the binder list
 * 
 */
public class BindersFragment extends BaseFragment implements DialogStackActivity.BackPressHandler, AbsConversationFragment.ThumbnailToggleListener {

    // Whether the binder is opened with conversation fragment.
    private boolean binderOpenedInSinglePane;

    // Last screen mode: 1 = left expanded, 2 = right expanded, 3 = both panes.
    private int lastScreenMode = 3;

    // Screen mode in landscape mode.
    private int screenModeInLandscape;

    /**
     * Screen size read from AndroidUtils once in onViewCreated.
     */
    private int[] layoutSizes;

    // Last opened binder id.
    private String lastBinderId;

    // Bundle which saved last UI state
    private Bundle savedState;

    /**
     * Left pane container; updatePaneLayout does nothing until this and both pane views have been
     * looked up.
     */
    private View leftLayout;

    /**
     * Right pane view, looked up only on tablets, so on phones it stays null and updatePaneLayout
     * returns early.
     */
    private View rightView;

    private View leftView;

    /**
     * Divider between the panes; it may be absent, so each use is null-checked.
     */
    private View separateLine;

    /**
     * Child TimelineFragment in R.id.left_fragment, added on a fresh start or found again by id
     * after re-creation.
     */
    private Fragment leftFragment;

    /**
     * Conversation fragment in the right pane; null until a binder is opened, and set back to null
     * when the opened binder is removed.
     */
    private Fragment rightFragment;

    /**
     * Bus registration lasts from onCreate to onDestroy, longer than the view, so events can
     * arrive while no view exists; updatePaneLayout and the handlers check views and fragments for
     * null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // register the bus for receiving the message from board
        BusHolder.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the inherited contentView, which onViewCreated uses for every view lookup.
        contentView = inflater.inflate(R.layout.fragment_tab_binders, container, false);
        return contentView;
    }

    /**
     * Applies mode 1, 2 or 3 to the pane views, locks or unlocks the activity drawer, tells the
     * conversation whether its thumbnail is expanded, and records the mode. Any other value
     * changes no view but still unlocks nothing, sets the drawer flag false and is recorded.
     * Example: onExpand passes 2, so the right pane takes MATCH_PARENT width, the left pane
     * becomes GONE, and drawerEnabled is true.
     */
    private void updatePaneLayout(int mode) {
        // Nothing is applied or recorded on phones, where rightView is never looked up, or before
        // onViewCreated has run.
        if (rightView == null || leftLayout == null || leftView == null) {
            return;
        }
        switch (mode) {
        case 1:
            // binder list fragment is expanded
            leftView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            leftView.setVisibility(View.VISIBLE);
            if (separateLine != null) {
                separateLine.setVisibility(View.INVISIBLE);
            }

            rightView.setVisibility(View.INVISIBLE);

            break;
        case 2:
            // conversation fragment is expanded
            rightView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            rightView.setVisibility(View.VISIBLE);
            if (separateLine != null) {
                separateLine.setVisibility(View.GONE);
            }
            leftView.setVisibility(View.GONE);
            break;
        // The left pane returns to its minimum width and the right pane gets layout weight 1 to
        // share the row with it.
        case 3:
            // both panes are shown side by side
            rightView.setVisibility(View.VISIBLE);
            if (separateLine != null) {
                separateLine.setVisibility(View.VISIBLE);
            }
            leftView.setVisibility(View.VISIBLE);
            leftView.getLayoutParams().width = UiUtils.getLeftPaneMinWidth(getActivity());
            ((LinearLayout.LayoutParams) rightView.getLayoutParams()).weight = 1;
            break;
        }
        // disable the drawer indicator when display in expand mode
        boolean drawerEnabled = mode == 2;
        ((MainActivity) getActivity()).setDrawerLockEnabled(drawerEnabled);
        // The open conversation's thumbnail state follows the same flag, true only in mode 2.
        if(rightFragment != null)
            ((AbsConversationFragment) rightFragment).setThumbnailExpanded(drawerEnabled);
        // Only a two-pane screen records its mode for landscape, so modes set while in a single
        // pane do not overwrite it.
        if (AndroidUtils.isTwoPane(getActivity())) {
            screenModeInLandscape = mode;
        }
        lastScreenMode = mode;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutSizes = AndroidUtils.getScreenSize();

        leftLayout = contentView.findViewById(R.id.left_layout);
        leftView = contentView.findViewById(R.id.left_fragment);
        separateLine = contentView.findViewById(R.id.separate_line);

        // Missing keys default to mode 3; this restore must come before the two-pane check below,
        // which overrides screenModeInLandscape on single-pane screens.
        if (savedInstanceState != null) {
            binderOpenedInSinglePane = savedInstanceState.getBoolean("IsBinderOpenedInSinglePane");
            lastBinderId = savedInstanceState.getString("LastBinderId");
            screenModeInLandscape = savedInstanceState.getInt("ScreenModeInLandscape", 3);

            lastScreenMode = savedInstanceState.getInt("LastScreenMode", 3);
        }

        // A single-pane screen resets the landscape mode to 3, so a later two-pane layout restored
        // from this state shows both panes; a two-pane screen starts the left pane at its minimum
        // width.
        if (!AndroidUtils.isTwoPane(getActivity())) {
            screenModeInLandscape = 3;
        } else {
            leftView.getLayoutParams().width = UiUtils.getLeftPaneMinWidth(getActivity());
        }

        if (AndroidUtils.isTablet(getActivity())) {
            rightView = contentView.findViewById(R.id.right_fragment);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fragmentManager = super.getChildFragmentManager();
        // A fresh start adds a new list to the left pane; the leftFragment check avoids adding a
        // second one if this runs again on the same instance.
        if (savedInstanceState == null && leftFragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            leftFragment = new TimelineFragment();
            transaction.add(R.id.left_fragment, leftFragment);
            transaction.commit();
        } else {
            // After re-creation the child manager has already restored the panes, so the fields
            // are re-linked by container id and the restored conversation gets this fragment as
            // its thumbnail listener again.
            leftFragment = FragmentUtil.findFragmentById(fragmentManager, R.id.left_fragment);
            if (AndroidUtils.isTablet(getActivity())) {
                rightFragment = FragmentUtil.findFragmentById(fragmentManager, R.id.right_fragment);
                if(null != rightFragment){
                    ((AbsConversationFragment) rightFragment).setThumbnailListener(this);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        updatePanes();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves exactly the four values onViewCreated reads back, under the same keys.
        outState.putString("LastBinderId", lastBinderId);
        outState.putBoolean("IsBinderOpenedInSinglePane", binderOpenedInSinglePane);

        outState.putInt("ScreenModeInLandscape", screenModeInLandscape);
        outState.putInt("LastScreenMode", lastScreenMode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Method to handle the events
     * 
     * @param boardEvent the board view event data it contains, please refer
     *        {@link PayloadMessage}
     */
    @com.squareup.otto.Subscribe
    public void onBoardViewEvent(PayloadMessage boardEvent) {
        // Actions 54 and 59 share one branch that logs and, on tablets only, dismisses the locked
        // progress HUD; every other action is ignored.
        switch (boardEvent.getAction()) {
        case 54:
        case 59:
            Log.d("BoardViewEvent", "Action_onAllFeedsLoaded");

            if (AndroidUtils.isTablet(getActivity())) {
                ProgressHud.dismissLocked();
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister the bus
        BusHolder.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePanes();
    }

    /**
     * Chooses the pane mode on tablets and does nothing on phones. On a two-pane screen with no
     * saved state, no open conversation and a list present, it first opens the list's selected
     * binder or, with none selected, expands the list. Then two panes take screenModeInLandscape,
     * while a single pane shows the conversation (mode 2) only if one exists and was opened for
     * single pane, else the list (mode 1).
     */
    private void updatePanes() {
        if (AndroidUtils.isTablet(getActivity())) {
            if (savedState == null && AndroidUtils.isTwoPane(getActivity()) && rightFragment == null && leftFragment != null) {
                BoardState selectedBinder = ((TimelineFragment) leftFragment).getSelectedItem();
                if (selectedBinder == null) {
                    updatePaneLayout(1);
                } else {
                    openBinderPage(selectedBinder);
                }
            }
            if (AndroidUtils.isTwoPane(getActivity())) {
                updatePaneLayout(screenModeInLandscape);
                // Setting this flag on two panes lets a later single-pane layout keep the
                // conversation expanded instead of falling back to the list.
                binderOpenedInSinglePane = true;
            } else {
                if (rightFragment != null && binderOpenedInSinglePane) {
                    updatePaneLayout(2);
                } else {
                    updatePaneLayout(1);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On tablets, results go on to the conversation, which is a child fragment here and would
        // not receive them otherwise.
        if (AndroidUtils.isTablet(getActivity()) && rightFragment != null) {
            rightFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens nothing directly: it passes the board uid and target view 0 to the ClipRegistry
     * listener, and does nothing when the binder or the listener is null.
     */
    private void openBinderPage(final BoardState binder) {
        if (binder != null && ClipRegistry.getListener() != null) {
            Bundle extras = new Bundle();
            extras.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            ClipRegistry.getListener().onResult(binder.getBoardUid(), extras);
        }
    }

    /**
     * A thumbnail expand asks for mode 2 on any screen; phones skip it inside updatePaneLayout.
     */
    @Override
    public void onExpand() {
        updatePaneLayout(2);
    }

    /**
     * On a single pane, collapsing returns to the list and clears binderOpenedInSinglePane, so
     * updatePanes will not re-expand the conversation; on two panes both panes are shown.
     */
    @Override
    public void onCollapse() {
        if (!AndroidUtils.isTwoPane(getActivity())) {
            updatePaneLayout(1);
            binderOpenedInSinglePane = false;
        } else {
            updatePaneLayout(3);
        }
    }

    /**
     * Keeps a copy of the bundle; while it is set, updatePanes skips opening the list's selected
     * binder on its own.
     */
    public void setSavedState(Bundle savedState) {
        this.savedState = new Bundle(savedState);
    }

    /**
     * On tablets, back is first offered to the conversation when it shows item 0 or 1. If that
     * does not consume it, two panes in mode 2 return to both panes, and a single pane showing the
     * right pane returns to the list. Returns false on phones and when no case applies.
     */
    @Override
    public boolean isBackHandled() {
        boolean ret = false;
        if (!AndroidUtils.isTablet(getActivity())) {
            // don't handle it for phone
            return false;
        }
        if (null != rightFragment && (((AbsConversationFragment) rightFragment).getCurrentItem() == 0 || ((AbsConversationFragment) rightFragment).getCurrentItem() == 1)) {
            ret = ((AbsConversationFragment) rightFragment).isBackHandled();
        }
        if (!ret && AndroidUtils.isTwoPane(getActivity()) && screenModeInLandscape == 2) {
            updatePaneLayout(3);
            ret = true;
        }
        if (!ret && !AndroidUtils.isTwoPane(getActivity()) && rightView != null && rightView.isShown()) {
            updatePaneLayout(1);
            ret = true;
        }
        return ret;
    }

    /**
     * Receive the message when the binder list get updated.
     * 
     * @param listEvent The message received.
     */
    @com.squareup.otto.Subscribe
    public void onUserContactEvent(ResumeMessage listEvent) {
        // The list gets every update first, on phones too; only the pane handling below is limited
        // to tablets.
        if (leftFragment != null) {
            ((TimelineFragment) leftFragment).onListUpdateEvent(listEvent);
        }
        if (AndroidUtils.isPhone((Context) getActivity())) {
            return;
        }
        switch (listEvent.getAction()) {
        // On two panes, if the list was last expanded alone, both panes come back and the list's
        // selected binder is reopened through openBinderPage.
        case 0:
            if (AndroidUtils.isTwoPane(getActivity())) {
                if (lastScreenMode == 1 && leftFragment != null) {
                    // restore the last state
                    BoardState selectedBinder = ((TimelineFragment) leftFragment).getSelectedItem();
                    screenModeInLandscape = 3;
                    updatePaneLayout(3);
                    openBinderPage(selectedBinder);
                }
            }
            break;
        // Action 2 carries the removed BoardState; only removal of the binder last opened by
        // openConversation closes the right pane, and with none opened lastBinderId is null and
        // never matches.
        case 2:
            BoardState binderToRemove = (BoardState) listEvent.getData();
            if (binderToRemove.getBoardUid().equals(lastBinderId)) {
                // if current opened binder is gone, we close the
                // binder content and open the selected binder in list
                FragmentUtil.removeFragmentById(getChildFragmentManager(), R.id.right_fragment);
                rightFragment = null;
                // A single pane with the conversation expanded falls back to the list; two panes
                // open the list's current selection, or expand the list alone if nothing is
                // selected; a single pane in another mode keeps its layout.
                if (!AndroidUtils.isTwoPane(getActivity()) && lastScreenMode == 2) {
                    updatePaneLayout(1);
                } else {
                    if (AndroidUtils.isTwoPane(getActivity()) && leftFragment != null) {
                        BoardState selectedBinder = ((TimelineFragment) leftFragment).getSelectedItem();
                        if (selectedBinder == null) {
                            updatePaneLayout(1);
                            return;
                        }

                        openBinderPage(selectedBinder);
                    }
                }
            }
            break;
        }
    }

    /**
     * Shows a loading HUD and creates a new conversation fragment from the class
     * MXConversationActivity.onRegisterSucceeded() returns. It then marks the binder as selected
     * in the list and puts the fragment in the right pane, replacing one already there. Given args
     * are added after the binder id, so they can override it; without args the target view
     * defaults to 0.
     */
    private void openConversation(String binderId, Bundle args) {
        ProgressHud.showLoadingCancelable(getActivity(), false);
        rightFragment = Fragment.instantiate(getActivity(), MXConversationActivity.onRegisterSucceeded().getName());
        ((AbsConversationFragment) rightFragment).setThumbnailListener(this);
        if (leftFragment != null) {
            ((TimelineFragment) leftFragment).selectBinder(binderId);
        }
        Bundle rightPaneArgs = new Bundle();
        rightPaneArgs.putString("@BELRAZO_BINDER_TARGET_BINDER_ID@", binderId);
        if (args != null)
            rightPaneArgs.putAll(args);
        else
            rightPaneArgs.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
        if (FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.right_fragment) != null) {
            FragmentUtil.replaceFragmentById(getChildFragmentManager(), rightFragment, rightPaneArgs, R.id.right_fragment);
        } else {
            FragmentUtil.addFragmentById(getChildFragmentManager(), rightFragment, rightPaneArgs, R.id.right_fragment);
        }
        // switchToBinder and the removal handler compare against lastBinderId; the application
        // delegate is handed the same id.
        lastBinderId = binderId;
        BinderApplicationDelegate.getInstance().setUserAccount(binderId);
    }

    /**
     * Needs non-null args and logs and returns otherwise. The board is sought in BinderModel, then
     * the dispatcher, and the call stops if neither has it. A uid other than lastBinderId opens a
     * new conversation, while the same uid only passes args to the existing one. Example: two
     * calls with uid A open A once and then update it in place.
     */
    public void switchToBinder(String boardUid, Bundle args) {
        if (args == null){
            Log.e("BindersFragment", "switchToView extras is null");
            return;
        }
        BoardState board = BinderModel.getInstance().getBoard(boardUid);
        if (board == null) {
            board = ActionDispatcher.getInstance().findBoard(boardUid);
        }

        if (board == null) {
            Log.e("BindersFragment", "switchToChat, binder not loaded");
            return;
        }
        BinderManager.getInstance().setActiveBoard(board);
        if (!boardUid.equals(lastBinderId)) {
            openConversation(boardUid, args);
        } else if (rightFragment != null) {
            ((AbsConversationFragment) rightFragment).updateWithArgs(args);
        }

        // After a switch, two panes always show both panes; a single pane, with the flag now true,
        // expands the conversation when the fragment exists and shows the list otherwise.
        binderOpenedInSinglePane = true;
        screenModeInLandscape = 3;
        if (AndroidUtils.isTwoPane(getActivity())) {
            updatePaneLayout(screenModeInLandscape);
            binderOpenedInSinglePane = true;
        } else {
            if (rightFragment != null && binderOpenedInSinglePane) {
                updatePaneLayout(2);
            } else {
                updatePaneLayout(1);
            }
        }
    }
}
