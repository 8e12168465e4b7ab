package com.belrazo.binder.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.FeatureToggles;
import com.belrazo.binder.activity.BaseActivity;
import com.belrazo.binder.adapter.CellItem;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.livemeet.MeetJoinFragment;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.message.ErrorMessage;
import com.belrazo.binder.popover.SimpleCellMenuFragment;
import com.belrazo.binder.profile.ProfileAvatarFragment;
import com.belrazo.binder.profile.ProfileEditorFragment;
import com.belrazo.binder.todo.MXMyTaskListActivity;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.MailUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsFragment extends SimpleCellMenuFragment implements View.OnClickListener, ActionBarProvider {

    public final static String TAG = SettingsFragment.class.getSimpleName();
    protected static Logger LOG = LoggerFactory.getLogger(SettingsFragment.class);

    private View copyrightView;
    private MXAvatarImageView avatarView;
    private TextView nameView;
    private TextView emailView;
    private TextView phoneView;
    private CellItem profileCell;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        copyrightView = inflater.inflate(R.layout.row_copyright, null);
        // Stored in the inherited contentView, which onViewCreated searches for the header views.
        contentView = inflater.inflate(R.layout.fragment_settings, container, false);
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void createAdapter() {
        adapter = new SettingsAdapter(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Header views are looked up in contentView, not in the view argument, so
        // createContentView must already have run.
        avatarView = (MXAvatarImageView) contentView.findViewById(R.id.iv_avatar);
        avatarView.setOnClickListener(this);
        nameView = (TextView) contentView.findViewById(R.id.tv_name);
        emailView = (TextView) contentView.findViewById(R.id.tv_email);
        phoneView = (TextView) contentView.findViewById(R.id.tv_phone);
        contentView.findViewById(R.id.text_view_container).setOnClickListener(this);
        TextView versionView = (TextView) copyrightView.findViewById(R.id.tv_version);
        versionView.setText(getVersionString());
        versionView.setVisibility(View.VISIBLE);

        TextView copyrightView = (TextView) this.copyrightView.findViewById(R.id.tv_copyright);
        copyrightView.setText(getCopyrightString());
        copyrightView.setVisibility(View.VISIBLE);
        // Fills the header now that its views exist; before this point refreshProfileViews skips
        // each view that is still null.
        refreshProfileViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean hasButtonBar() {
        return false;
    }

    @Override
    protected List<CellItem> getItems() {
        List<CellItem> items = new ArrayList<>();
        addSettingsItems(items);
        return items;
    }

    private String getAccountTypeLabel() {
        // Guest accounts get the Business label and all other accounts get Free.
        return AccountManager.getInstance().isGuest() ? getString(R.string.Business) : getString(R.string.Free);
    }

    private void addSettingsItems(List<CellItem> items) {
        // Row cell types follow from the two feature toggles. With both on, the types are Account
        // Type 4, To Do 4, FAQ 0, Send Feedback 2, review 1 and Logout 4. With only feedback on,
        // feedback becomes 1. With only review on, review stays 1. With both off, FAQ becomes 4
        // and neither optional row is added.
        String accountType = getString(R.string.Account_Type);
        CellItem accountTypeItem = new CellItem(null, null, accountType, getAccountTypeLabel(), 4);
        accountTypeItem.setPaddingResId(R.dimen.profile_cell_padding);
        // Not clickable and given no tag, so a tap on it stops at the null-tag check in
        // onListItemClick.
        accountTypeItem.setClickable(false);
        items.add(accountTypeItem);

        String totalTasks = getString(R.string.My_To_Do);
        String assignedTasks = getString(R.string.Assigned_to_me);
        
        // A non-empty assigned-tasks string is appended after a space, in parentheses, to the To
        // Do label.
        if(!TextUtils.isEmpty(assignedTasks)) {
        	totalTasks += " (" + assignedTasks + ")";
        }
        
        CellItem myToDo = new CellItem(null, null, totalTasks, null, 4);
        // The label's string resource id doubles as the row tag; onListItemClick compares against
        // these same ids, so a row and its handler must use the same id.
        myToDo.setTag(Integer.valueOf(R.string.My_To_Do));
        myToDo.setPaddingResId(R.dimen.profile_cell_padding);
        items.add(myToDo);

        boolean sendFeedbackEnabled = FeatureToggles.getInstance().isSendFeedbackEnabled();
        boolean appReviewEnabled = FeatureToggles.getInstance().isAppReviewEnabled();

        String faqStr = getString(R.string.FAQ);
        int cellType = (!sendFeedbackEnabled && !appReviewEnabled) ? 4 : 0;
        CellItem faqCell = new CellItem(null, null, faqStr, null, cellType);
        faqCell.setTag(Integer.valueOf(R.string.FAQ));
        faqCell.setPaddingResId(R.dimen.profile_cell_padding);
        items.add(faqCell);

        if (sendFeedbackEnabled) {
            String sendFeedback = getString(R.string.Send_Feedback);
            cellType = 1;
            if (appReviewEnabled) {
                cellType = 2;
            }
            CellItem sendFeedbackCell = new CellItem(null, null, sendFeedback, null, cellType);
            sendFeedbackCell.setTag(Integer.valueOf(R.string.Send_Feedback));
            sendFeedbackCell.setPaddingResId(R.dimen.profile_cell_padding);
            items.add(sendFeedbackCell);
        }

        if (appReviewEnabled) {
            String rateOnAppStore = getString(R.string.Review_Belrazo_on_App_Store);
            CellItem rateOnAppStoreCell = new CellItem(null, null, rateOnAppStore, null, 1);
            rateOnAppStoreCell.setTag(Integer.valueOf(R.string.Review_Belrazo_on_App_Store));
            rateOnAppStoreCell.setPaddingResId(R.dimen.profile_cell_padding);
            items.add(rateOnAppStoreCell);
        }

        String logout = getString(R.string.Logout);
        CellItem logoutCell = new CellItem(null, null, logout, null, 4);
        // Drawn in red; a tap goes to showErrorDialog.
        logoutCell.setTextColor(Color.RED);
        logoutCell.setTag(Integer.valueOf(R.string.Logout));
        logoutCell.setPaddingResId(R.dimen.profile_cell_padding);
        items.add(logoutCell);
    }

    @Override
    protected void bindViews(LayoutInflater inflater, View view) {
        super.bindViews(inflater, view);
        // Right button shown and left hidden, as in SettingsActionBarBinder; the view is then
        // stretched to fill its parent.
        setRightButtonVisible(true);
        setLeftButtonVisible(false);
        setTitle(getString(R.string.Settings));
        setBannerText(R.string.Settings);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void setUpFooter(final LayoutInflater inflater) {

    }

    @Override
    public void onDestroyView() {
        super.setListAdapter((ListAdapter) null);
        super.onDestroyView();
    }

    public static String getVersionString() {
        // Reads only resources through BinderApplicationDelegate, so no fragment instance is
        // needed. Joins app name, localized Version label, a fixed version and the build number in
        // parentheses, separated by spaces.
        StringBuffer sb = new StringBuffer();
        sb.append("Binderly");
        sb.append(" ");
        sb.append(BinderApplicationDelegate.getString(R.string.Version));
        sb.append(" ");
        sb.append("2.10.1");
        sb.append(String.format(" (%d)", Integer.valueOf(150929)));
        return sb.toString();
    }

    public static String getCopyrightString() {
        // Pieces are joined as they stand, with a single space inserted only before the company
        // name; any other spacing must come from the string resources.
        StringBuffer sb = new StringBuffer();
        sb.append(BinderApplicationDelegate.getString(R.string.Copyright));
        sb.append("©2015");
        sb.append(" ");
        sb.append(BinderApplicationDelegate.getString(R.string.company_name));
        sb.append(BinderApplicationDelegate.getString(R.string.All_rights_reserved));
        return sb.toString();
    }

    @Override
    public void setUpHeader(final LayoutInflater inflater) {
        super.getListView().addFooterView(copyrightView);
    }

    @Override
    public void onClick(View v) {
        // The parent handles the click first; then the view id picks the action, and unknown ids
        // do nothing.
        super.onClick(v);

        int id = v.getId();
        switch (id) {
            case R.id.btn_right_text:
                UiUtils.finishStackActivity(getActivity());
                break;
            case R.id.btn_resend_confirmation:
                resendConfirmation();
                break;
            case R.id.iv_avatar:
                // The avatar opens ProfileAvatarFragment, while the name and email block opens
                // ProfileEditorFragment through openProfile.
                openProfileEditor();
                break;
            case R.id.text_view_container:
                openProfile();
                break;
            default:
                break;
        }
    }

    private void openProfile() {
        final Bundle args = new Bundle();
        args.putBoolean("backStackEnabled", true);
        ProfileEditorFragment profileEditorFragment = new ProfileEditorFragment();
        // The editor receives the current account before it is pushed with back stack enabled.
        profileEditorFragment.setProfile(AccountManager.getInstance().getAccount());
        UiUtils.startFragmentInStack(getActivity(), profileEditorFragment, args, true);
    }

    private void openProfileEditor() {
        final Bundle args = new Bundle();
        args.putBoolean("backStackEnabled", true);
        UiUtils.startFragmentInStack(getActivity(), ProfileAvatarFragment.class, args, true, ProfileAvatarFragment.TAG);
    }

    /**
     * Types 0 and 7 (the user changed) refresh the header. Types 7 and 8 clear the account's enabled
     * flag if it is set. 7 also shows the resent notice and updates the profile row detail; 8 shows
     * a toast, chosen by status code.
     */
    protected void onUserProfileEvent(final ErrorMessage msg) {
        switch (msg.getType()) {
            case 0:
                refreshProfileViews();
                break;
            case 7:
                refreshProfileViews();
                // The enabled flag works as a one-shot: when set, it is cleared and the resent
                // notice is shown, so a repeated event does not show the notice again.
                if (AccountManager.getInstance().isEnabled()) {
                    AccountManager.getInstance().setEnabled(false);
                    showEmailResentMessage();
                }
                // profileCell is never assigned in this class, so this update runs only if
                // something else sets it; the row detail then shows the new email and the adapter
                // redraws.
                if (profileCell != null) {
                    profileCell.setDetail(AccountManager.getInstance().getEmail());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 8:
                if (msg.getStatusCode() == 409) {
                    // status: 409, error: account is already existed
                    UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.There_is_already_an_account_with_this_email_address);
                } else {
                    LOG.error(TAG, "onUserProfileEvent, error=" + msg.getError());
                    UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.Fail_to_update_Email);
                }

                // The flag is cleared on failure too, the same as in the type 7 path.
                if (AccountManager.getInstance().isEnabled()) {
                    AccountManager.getInstance().setEnabled(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Views stay null until onViewCreated, yet bus events can arrive from onCreate on, since
     * ProfileSettingsFragment registers there, so each view is checked before use.
     */
    private void refreshProfileViews() {
        String userId = AccountManager.getInstance().getUserId();
        String contact = AccountManager.getInstance().getEmail();
        String avatarPath = AccountManager.getInstance().getThumbnailPath();

        if (avatarView != null) {
            // The avatar view receives the thumbnail path along with initials computed from the
            // user id and email.
            avatarView.setAvatar(avatarPath, ContactItem.getInitials(userId, contact));
        }
        if (nameView != null) {
            nameView.setText(AccountManager.getInstance().getDisplayName());
        }
        if (emailView != null) {
            emailView.setText(AccountManager.getInstance().getEmail());
        }
        if (phoneView != null) {
            CharSequence displayTitle = AccountManager.getInstance().getDisplayTitle();
            phoneView.setText(displayTitle == null ? "" : displayTitle);
        }
    }

    public void onProfileUpdated() {

    }

    public static void showErrorDialog(Activity activity) {
        // Shows nothing when a meet is in progress or when the activity is null, which getActivity
        // returns once the fragment is detached.
        if (!MeetManager.isMeetInProgress(true)) {
            if (activity != null) {
                activity.showDialog(1);
            }
        }
    }

    private void resendConfirmation() {
        // With no email on the account, the user is asked for one through the parent's input
        // dialog; otherwise the resent notice is shown at once.
        if (TextUtils.isEmpty(AccountManager.getInstance().getEmail())) {
            String inputText = BinderApplicationDelegate.getString(R.string.Enter_Email);
            super.showInputDialog(null, null, inputText, 137,
                    R.string.OK, null);
        } else {
            showEmailResentMessage();
        }
    }

    private void showEmailResentMessage() {
        // The toast appears only when getBinderLimit returns exactly 10001; any other value makes
        // this method do nothing.
        if (AccountManager.getInstance().getBinderLimit() == 10001)
        {
            UiUtils.showCenteredToast(BinderApplicationDelegate.getContext(), R.string.Email_resent);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A position whose item is null, such as the footer added without data, is ignored; the
        // Integer cast relies on every tag set in addSettingsItems being an Integer.
        CellItem item = (CellItem) l.getItemAtPosition(position);
        if (item != null) {
            Integer sender = (Integer) item.getTag();
            // Rows without a tag, such as Account Type, stop here.
            if (sender == null) return;

            if (sender.intValue() == R.string.Send_Feedback) {
                sendFeedback();
            } else if (sender.intValue() == R.string.Review_Belrazo_on_App_Store) {
                openAppStoreReview();
            } else if (sender.intValue() == R.string.Join_Meet) {
                openMeetings();
            } else if (sender.intValue() == R.string.My_To_Do) {
                openMyTasks();
            } else if (sender.intValue() == R.string.FAQ) {
                openFaq();
            } else if (sender.intValue() == R.string.Logout) {
                showErrorDialog(getActivity());
            }
        }
    }

    private void openFaq() {
        // The address is a constant; if it fails to parse, the stack trace is printed and url
        // stays null, so nothing opens.
        URL url = null;
        try {
            url = new URL("http://www.binderly.example/faq");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (url != null) {
            UiUtils.openUrl(BinderApplicationDelegate.getContext(), url);
        }
    }

    private void openMyTasks() {
        // The boards are handed over through a static setter before the activity starts, so this
        // order must be kept.
        MXMyTaskListActivity.setTasks(BinderUtils.getNonEmptyBoards());
        UiUtils.startStackActivity(getActivity(), MXMyTaskListActivity.class, null, null, true);
    }

    private void openMeetings() {
        FragmentActivity activity = super.getActivity();
        // Only a BaseActivity host can start the meet join fragment; with any other host this does
        // nothing.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).startFragment(
                    this, MeetJoinFragment.class.getName(), null);
        }
    }

    protected void openAppStoreReview() {
        // Builds a market URI from this app's package name.
        Uri uri = Uri.parse("market://details?id=" + BinderApplicationDelegate.getContext().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // If no app handles the intent, startActivity throws; the error is logged and the tap has
        // no further effect.
        try {
            startActivity(intent);
        } catch (Exception e) {
            LOG.error(TAG, "error - ", e);
        }
    }

    private void sendFeedback() {
        // Sends mail to the feedback address from resources, with two empty strings as the
        // remaining arguments; the fragment must be attached, since getActivity is dereferenced.
        MailUtil.sendEmail(getActivity(), getActivity().getString(R.string.feedback_mailto), "", "");
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean threePaneMode) {
        return new SettingsActionBarBinder(this);
    }
}
