/*
 * Settings screen for one binder. It shows the binder's title, category, cover and notification
 * switch in a MemberSettingsTable and acts on row taps. On each onResume, refreshView copies the
 * current values from boardMemberManager into the table. Taps are routed by row type to cover
 * picking, category selection, notification toggling, description editing, email, sharing,
 * duplication or leaving. Edits stay in the table and in coverPath until canInvite writes the
 * title, read-only flag and cover back through boardMemberManager. coverPath is saved under the
 * "cover_path" key and restored in onViewCreated, and the fragment stays registered with
 * ActionDispatcher from view creation until onDestroyView.
 */
package com.belrazo.binder.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ArrayAdapter;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.GroupDataSource;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BinderViewManager;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.ErrorHelper;
import com.belrazo.binder.FeatureToggles;
import com.belrazo.binder.category.BinderInfoTable;
import com.belrazo.binder.category.CategoryHolder;
import com.belrazo.binder.category.CategorySelectionFragment;
import com.belrazo.binder.conversation.BinderEmailFragment;
import com.belrazo.binder.conversation.EditDescriptionDialog;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.share2.BinderShareHelper;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.jhk.R;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinderSettingsFragment extends BinderMemberFragment implements OnCellClickListener,
        Observer {

    private final static String className = BinderSettingsFragment.class.getSimpleName();
    private static Logger logger = LoggerFactory.getLogger(BinderSettingsFragment.class);

    /**
     * the background cover path
     */
    private String coverPath;

    /**
     * Created by createMemberAdapter and null until then; each method here that touches it checks
     * for null first.
     */
    protected MemberSettingsTable settingsTable;

    /**
     * Forwards Token events received from the Otto bus to the base class unchanged.
     */
    @Override
    @com.squareup.otto.Subscribe
    public void processEvent(Token event) {
        super.processEvent(event);
    }

    
    /**
     * Closes the screen when a type-2 ResumeMessage carries a BoardState for the binder shown
     * here; other types, a null state or a different board leave it open.
     */
    @com.squareup.otto.Subscribe
    public void onUserContactEvent(ResumeMessage event) {
        switch (event.getType()) {
            case 2:
                BoardState boardState = (BoardState) event.getData();
                if (boardState != null && boardState.isSameBoard(binder)) {
                    closeActivity();
                }
            default:
                break;
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores a cover picked before the fragment was recreated; without saved state coverPath
        // keeps its current value, which is null on first creation.
        if (savedInstanceState != null) {
            coverPath = savedInstanceState.getString("cover_path", null);
        }

        // Registers with ActionDispatcher; onDestroyView undoes this.
        rebuildGroupViews();
    }

    protected void rebuildGroupViews() {
        ActionDispatcher.register(this);
    }

    /**
     * Read by refreshView: true fills the category name row, false clears it.
     */
    protected boolean shouldShowCover() {
        return true;
    }

    /**
     * Always true, so refreshView always takes the branch that shows a cover image.
     */
    private boolean refreshGroupViews() {
        return true;
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration from rebuildGroupViews and clears the dispatcher's selected
        // category before the base class tears the view down.
        ActionDispatcher.unregister(this);
        ActionDispatcher.getInstance().setSelectedCategory((CategoryEntry) null);
        super.onDestroyView();
    }

    @Override
    public void onEntryHidden() {
    }

    @Override
    public void onBoardError(int errCode, String extra) {
        // Any board error code clears the loading HUD.
        ProgressHud.dismissLocked();
    }

    /**
     * Clears the loading HUD when the viewer link request fails.
     */
    @Override
    public void notifyViewerError(int errCode, String extra) {
        ProgressHud.dismissLocked();
    }

    /**
     * Clears the loading HUD when the server refuses the viewer link request or it times out.
     */
    @Override
    public void onViewTokenError(int errCode, String extra) {
        ProgressHud.dismissLocked();
    }

    @Override
    public void notifyDownloadError(int errCode, String extra) {
        ProgressHud.dismissLocked();
    }

    @Override
    public void onPropertiesChanged(String type, String v1, String v2) {
        // The base class handles the property change first, and the HUD is dismissed afterwards.
        super.onPropertiesChanged(type, v1, v2);
        ProgressHud.dismissLocked();
    }

    @Override
    public void onBoardPageResult(String type, String v1, String v2, BoardPage page) {
    }

    @Override
    public void onBoardPageFailed(int errCode, String extra, BoardPage page) {
    }

    @Override
    public void onLoadFailed(int errCode, String extra) {
        ProgressHud.dismissLocked();
    }

    @Override
    public void onPinFailed(int evt, String extra) {
    }

    @Override
    public void onNameChanged(String extra) {
    }

    @Override
    public void onPageItemFailed(int errCode, String extra, PageItem resource) {
    }

    @Override
    public void onPageItemResult(String evt, PageItem resource) {
    }

    @Override
    public void onResourceCopied() {
    }

    @Override
    public void onDeleteFailed(int index, String value) {
    }

    @Override
    public void onTagAdded(String value) {

    }

    @Override
    public void onBoardPageProgress(BoardPage page, long progress, long fileSize) {

    }

    @Override
    public void onBoardPageCreated(BoardPage page) {

    }

    @Override
    public void onCommentDeleted(CommentResource page) {

    }

    @Override
    public void onBoardItemCreated(BoardItem item) {

    }

    @Override
    public void onBoardItemUpdated(BoardItem item) {

    }

    @Override
    public void onBoardItemDeleted(BoardItem item) {

    }

    @Override
    public void onEntrySynced() {

    }

    @Override
    public void onBoardSaved() {

    }

    @Override
    public void onSyncFailed(int arg0, String arg1) {

    }

    @Override
    public void onUnloadFailed(int index, String value) {

    }

    @Override
    public void onInviteFailed(int newStatus, String sessionKey) {

    }

    @Override
    public void onUnpinFailed(int index, String value) {

    }

    @Override
    public void onDataSaved(Object tag) {

    }

    @Override
    public void onDataCleared(Object tag) {

    }

    @Override
    public void onTransferCompleted(long job, long collab, Object tag) {

    }

    @Override
    public void onTagRemoved(String value) {

    }

    @Override
    public void onUrlReceived(String value) {

    }


    /**
     * Builds the table with type 2, which yields the cover, description, share, duplicate and
     * delete-or-leave rows, and keeps it in settingsTable for the click and refresh code.
     */
    @Override
    protected BinderInfoTable createMemberAdapter(BoardController controller) {
        this.settingsTable = new MemberSettingsTable(controller, 2);
        return settingsTable;
    }


    /**
     * Copies the table's pending edits to boardMemberManager and returns true in every case, even
     * when the manager or table is null and nothing is written. A non-empty title that differs
     * from the current binder name triggers rename. The read-only flag is set to the inverse of
     * the notification switch, so a switch that is on gives setReadOnly(false). A non-null,
     * unarchived binder then gets notifyBinderInfoChanged.
     */
    @Override
    protected boolean canInvite() {

        if (boardMemberManager != null && settingsTable != null) {

            String title = settingsTable.getTeamName();
            if (!TextUtils.isEmpty(title)
                    && !TextUtils.equals(title, boardMemberManager.getBinderName())) {
                boardMemberManager.rename(title);
            }

            // notification option maps to readOnly
            boolean readOnly = !settingsTable.addCategoryRow();
            boardMemberManager.setReadOnly(readOnly);

            if (binder != null && !binder.isArchived()) {
                boardMemberManager.notifyBinderInfoChanged();
            }

            // TextUtils.equals treats two nulls as equal, so with no picked cover and no stored
            // board name the base cover handler is skipped; a picked path that matches
            // getBoardName is skipped as well.
            boolean teamChanged = !TextUtils.equals(coverPath, boardMemberManager.getBoardName());

            if (teamChanged) {
                super.onBinderCoverChanged(coverPath);
            }
        }
        return true;
    }

    @Override
    protected int getInviteType() {
        return 4;
    }

    /**
     * Converts the manager's current CategoryEntry to a display name through BinderUtils, then
     * redraws the list unless listView is null.
     */
    private void showCategoryName() {

        if (boardMemberManager != null && settingsTable != null) {
            CategoryEntry category = boardMemberManager.getBinderInfo();
            String categoryName = BinderUtils.getCategoryName(category);
            settingsTable.setCategoryName(categoryName);
            if (listView != null) {
                listView.reloadData();
            }
        }
    }

    /**
     * Hides the soft keyboard first, then dispatches on the row type the table reports. Cover,
     * share and duplicate (types 2, 6 and 7) run only if ensureWritable passes for the activity.
     * The other handled types run directly, and unknown types do nothing.
     */
    @Override
    public void onCellClick(View cellView, IndexPath type) {
        AndroidUtils.hideSoftInput(BinderApplicationDelegate.getContext(), cellView);
        if (settingsTable != null && boardMemberManager != null) {
            switch (settingsTable.getItemType(type)) {
                case 2:
                    if (boardMemberManager.ensureWritable(getActivity())) {
                        showCoverChoiceDialog();
                    }
                    break;
                case 3:
                    openCategorySelection();
                    break;
                case 4:
                    toggleNotifications();
                    break;
                case 6:
                    if (boardMemberManager.ensureWritable(getActivity())) {
                        shareTaskBinder();
                    }
                    break;
                case 7:
                    if (boardMemberManager.ensureWritable(getActivity())) {
                        copyBinder();
                    }
                    break;
                case 8:
                    leaveOrDeleteBinder();
                    break;
                case 11:
                    sendBinderEmail();
                    break;
                case 12:
                    reloadMembers();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens EditDescriptionDialog prefilled with the session's getOwnerId value, or an empty
     * string when the session or the value is missing, and hands it the session, which may be
     * null, as its receiver.
     */
    private void reloadMembers() {
        if (boardMemberManager != null) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // Removing an existing "descriptionEditor" fragment in the same transaction keeps at
            // most one such dialog; the transaction goes on the back stack before show commits it.
            Fragment prev = fm.findFragmentByTag("descriptionEditor");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack((String) null);

            String msg = null;
            BinderSession session = boardMemberManager.getSession();
            if (session != null) {
                msg = session.getOwnerId();
            }

            EditDescriptionDialog newFragment = EditDescriptionDialog.newInstance(TextUtils
                    .isEmpty(msg) ? "" : msg);

            newFragment.setDescriptionReceiver(session);
            newFragment.show(ft, "descriptionEditor");
        }
    }

    /**
     * Builds the address passed as "binder_email" to BinderEmailFragment. When BinderViewManager
     * has a non-empty key, the result is the session's local part, "@", then the key, so local
     * part L and key K give "L@K". Otherwise the session's full email address is used.
     */
    private void sendBinderEmail() {
        if (boardMemberManager != null && boardMemberManager.getSession() != null) {

            String email = null;
            if (!TextUtils.isEmpty(BinderViewManager.getInstance().getKey())) {
                email = boardMemberManager.getSession().getEmailLocalPart() + "@"
                        + BinderViewManager.getInstance().getKey();
            } else {
                email = boardMemberManager.getSession().getEmailAddress();
            }

            BinderEmailFragment fragment = new BinderEmailFragment();
            Bundle extras = new Bundle();
            extras.putString("binder_email", email);
            UiUtils.startFragmentInStack(getActivity(), fragment, extras, true);
        }
    }

    /**
     * Flips the switch in the table only and redraws; the new state reaches the board when
     * canInvite maps it to the read-only flag.
     */
    private void toggleNotifications() {
        if (settingsTable != null) {
            boolean originalFlag = settingsTable.addCategoryRow();
            boolean newFlag = !originalFlag;
            settingsTable.setNotificationsOn(newFlag);
            listView.reloadData();
        }
    }

    private void shareTaskBinder() {
        // Reset runs before the ErrorHelper check, so it happens even when sharing stops there.
        BinderShareHelper.getInstance().reset();

        if (ErrorHelper.isEnabled(getActivity())) {
            BinderShareHelper.getInstance().setActivity(getActivity());
        } else {
            return;
        }

        if (boardMemberManager != null) {
            BinderShareHelper.getInstance().setFeedManager(boardMemberManager.getSession());

            if (boardMemberManager.isPermitted()) {
                ProgressHud.showLoading(getActivity());
            } else {
                super.showMessage(0,
                        getString(R.string.Network_connectivity_is_required_to_complete_the_task));
            }
        }
    }

    /**
     * Closes the screen before posting anything. It then posts Token 161 when binderOption is 0,
     * or Token 199 carrying the binder otherwise; with a null binder only the close happens.
     */
    private void leaveOrDeleteBinder() {
        closeActivity();

        if (binder != null) {
            if (binderOption == 0) {
                Token event = new Token(161);
                BusHolder.getInstance().post(event);
            } else {
                Token event = new Token(199);
                event.setSpare(binder);
                BusHolder.getInstance().post(event);
            }
        }
    }

    /**
     * Requests a duplicate whose name is the current binder name formatted into R.string._s_Copy.
     * A result of 10001 posts Token 105 when binderOption is 0, or Token 202 otherwise; any other
     * result shows the network-required toast. The screen closes whenever the manager exists,
     * whatever the outcome and even when the data source is null.
     */
    private void copyBinder() {
        if (boardMemberManager != null) {
            String teamName = boardMemberManager.getBinderName();

            String duplicateBinderName = getString(R.string._s_Copy, teamName);
            if (!TextUtils.isEmpty(duplicateBinderName)) {
                GroupDataSource dataSource = ActionDispatcher.getInstance().getDataSource();

                if (dataSource != null) {
                    int err = dataSource.duplicateBinder(binder, duplicateBinderName);
                    if (err == 10001) {
                        if (binderOption == 0) {
                            Token event = new Token(105);
                            BusHolder.getInstance().post(event);
                        } else {
                            Token event = new Token(202);
                            BusHolder.getInstance().post(event);
                        }
                    } else {
                        UiUtils.showLongToast(BinderApplicationDelegate.getContext(),
                                R.string.Network_connectivity_is_required_to_complete_the_task);
                    }
                }
            }
            closeActivity();
        }
    }

    /**
     * Lists two cover sources keyed 0 and 1. CoverChoiceListener compares the tapped row's adapter
     * item id with those same keys, so the keys and the listener must change together.
     */
    private void showCoverChoiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Choose_Cover);

        SparseIntArray map = new SparseIntArray();
        map.put(0, R.string.Choose_from_Binder);
        map.put(1, R.string.Choose_from_Photos);

        ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(getActivity(), map);
        builder.setAdapter(adapter, new CoverChoiceListener(this, adapter));
        builder.setNegativeButton(R.string.Cancel, new CancelClickListener(this));
        builder.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onViewCreated reads, so a pick made before recreation is
        // restored.
        outState.putString("cover_path", coverPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick returns here and leaves coverPath and the table unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        handleCoverResult(requestCode, resultCode, data);
    }

    /**
     * Turns a picked image Uri into a local path. Content Uris go through
     * MediaUtil.getFilePathFromUri; any other scheme, or none, uses the Uri's path, so a file Uri
     * for /a/b.jpg gives "/a/b.jpg". A null Uri changes nothing.
     */
    private void handleCoverResult(int requestCode, int resultCode, Intent data) {
        // 101: picked from photos, 102: picked from a binder page
        if (requestCode == 101 || requestCode == 102) {

            Uri selectedImage = data.getData();
            if (selectedImage != null) {

                String selectedImagePath = null;

                String scheme = selectedImage.getScheme();
                logger.info("onActivityResult(), scheme = " + scheme);
                if (scheme != null) {
                    if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                        selectedImagePath = MediaUtil.getFilePathFromUri(
                                BinderApplicationDelegate.getContext(), selectedImage);
                    } else {
                        selectedImagePath = selectedImage.getPath();
                    }
                } else {
                    selectedImagePath = selectedImage.getPath();
                }

                logger.info("onActivityResult(), path = " + selectedImagePath);

                // Stored even when empty, so an empty result drops an earlier pick and refreshView
                // falls back to the board's own cover.
                coverPath = selectedImagePath;

                if (settingsTable != null) {
                    // The table gets null rather than an empty path, the same value refreshView's
                    // no-cover branch passes.
                    if (!TextUtils.isEmpty(selectedImagePath)) {
                        settingsTable.setBinderInfo(binder, selectedImagePath);
                    } else {
                        logger.warn("onActivityResult(), path is empty");
                        settingsTable.setBinderInfo(binder, null);
                    }
                }
            }
        }
    }

    /**
     * Package-private so CoverChoiceListener can call it; request code 101 brings the result back
     * to handleCoverResult.
     */
    final void pickCoverFromPhotos() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK);
        pickPhoto.setType("image/*");
        super.startActivityForResult(pickPhoto, 101);
    }

    /**
     * Opens SelectBinderFragment inside MXStackActivity in page choice mode 1, hiding the
     * create-binder entry and the current binder and showing pages; its result returns with
     * request code 102.
     */
    final void pickCoverFromBinder() {
        Bundle extras = new Bundle();
        extras.putInt("page_choice_mode", 1);
        extras.putBoolean("show_create_binder", false);
        extras.putBoolean("show_current_binder", false);
        extras.putBoolean("show_pages", true);
        UiUtils.startFragmentForResult(getActivity(), this, 102,
                MXStackActivity.class, SelectBinderFragment.class.getName(), extras);
    }

    /**
     * The current category reaches the picker through the CategoryHolder singleton, not the extras
     * bundle, which stays empty.
     */
    private void openCategorySelection() {
        if (boardMemberManager != null) {
            CategorySelectionFragment fragment = new CategorySelectionFragment();
            Bundle extras = new Bundle();
            CategoryHolder.getInstance().setCategory(boardMemberManager.getBinderInfo());
            UiUtils.startFragmentInStack(getActivity(), fragment, extras, true);
        }
    }

    /**
     * Observer callback carrying the newly chosen category. arg must be a CategoryEntry or null
     * because it is cast directly. The name row is refreshed even when the manager is null.
     */
    @Override
    public void update(Observable o, Object arg) {

        if (boardMemberManager != null) {
            CategoryEntry entry = (CategoryEntry) arg;
            boardMemberManager.setBinderInfo(entry);
        }
        showCategoryName();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on every resume shows changes made in the pickers this screen opens.
        refreshView();
    }

    /**
     * Fills the table in this order: title, category name, cover, notification switch, then a
     * redraw. The cover comes from coverPath first, then the manager's getBoardName, then the
     * FeatureToggles default, so with no pick and an empty board name the default branding path is
     * used. The switch is reset to the inverse of isReadOnly, so a toggle not yet written by
     * canInvite is replaced on each resume.
     */
    private void refreshView() {
        if (boardMemberManager != null && settingsTable != null) {
            settingsTable.setTeamName(BinderUtils.getBoardTitle(binder));

            if (shouldShowCover()) {
                showCategoryName();
            } else {
                settingsTable.setCategoryName(null);
            }

            if (refreshGroupViews()) {
                if (!TextUtils.isEmpty(coverPath)) {
                    settingsTable.setBinderInfo(binder, coverPath);
                } else {
                    String brandingCoverPath = boardMemberManager.getBoardName();
                    if (TextUtils.isEmpty(brandingCoverPath)) {
                        brandingCoverPath = FeatureToggles.getInstance()
                                .getDefaultBrandingCoverPath();
                    }
                    settingsTable.setBinderInfo(binder, brandingCoverPath);
                }
            } else {
                settingsTable.setBinderInfo(binder, null);
            }

            settingsTable.setNotificationsOn(!boardMemberManager.isReadOnly());
            listView.reloadData();
        }
    }

}
