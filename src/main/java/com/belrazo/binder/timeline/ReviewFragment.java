/*
 * Drives the last step of creating a binder. It shows the pending topic, cover, category and
 * invitees held in CreateBinderModel, and suggests existing binders matched from those invitees.
 * The topic row opens TopicEditorDialog, which writes back through setTopicText. The cover row
 * offers a binder page (request 102) or a photo (request 101), and both end in onActivityResult.
 * The category row opens CategorySelectionFragment, and a chosen entry arrives in update(). Create
 * copies name, mode and cover path into the model and restarts MainActivity with a create action.
 * Only the cover path is saved across recreation.
 */
package com.belrazo.binder.timeline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.FeatureToggles;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.binder.board.ContactList;
import com.belrazo.binder.board.CreateBinderModel;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.category.CategoryHolder;
import com.belrazo.binder.category.CategorySelectionFragment;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as its own click listener, dispatching on view id in onClick, and as an Observer whose
 * update() takes a CategoryEntry.
 */
public class ReviewFragment extends PendingTaskFragment
        implements View.OnClickListener, ActionBarProvider, Observer {

    private static Logger logger = LoggerFactory.getLogger(ReviewFragment.class);

    private TextView topicView;
    private ImageView coverView;
    private TextView categoryView;
    private LinearListView memberList;
    private TextView memberCountView;

    /**
     * Cover to show and to hand to CreateBinderModel on Create. It starts as the branding default,
     * is restored from saved state, and is replaced by each successful picker result, even one
     * with no usable path.
     */
    private String coverImagePath;
    /**
     * Topic from the "initial_topic" argument, or null. It is read once in onCreate and used only
     * when non-empty.
     */
    private String initialTopic;

    private View membersRow;
    private LinearListView binderList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start takes the default branding cover. On recreation the saved value is used,
        // and a missing key yields null rather than the default.
        if (savedInstanceState == null) {
            FeatureToggles feature = FeatureToggles.getInstance();
            coverImagePath = feature.getDefaultBrandingCoverPath();
        } else {
            coverImagePath = savedInstanceState.getString("cover_image_path", null);
        }
        initialTopic = readInitialTopic();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back.
        outState.putString("cover_image_path", coverImagePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated view is stored in the inherited contentView field as well as returned.
        contentView = inflater.inflate(R.layout.fragment_review, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the unregister in onDestroyView.
        ActionDispatcher.register(this);

        topicView = (TextView) view.findViewById(R.id.tv_topic);
        coverView = (ImageView) view.findViewById(R.id.iv_cover);
        // At this point coverImagePath may be the branding default, a restored path or null.
        ImageLoadHelper.loadHomeThumb(coverView, coverImagePath, false);

        boolean fromGroup = CreateBinderModel.getInstance().isFromGroup();
        // Topic precedence is a non-empty initial topic, then the group name when creation started
        // from a group, then BinderUtils.nextTopicName(). For example, with no "initial_topic"
        // argument and isFromGroup() true, the label shows the group name.
        String topic = initialTopic;
        if (TextUtils.isEmpty(topic)) {
            if (fromGroup) {
                topic = CreateBinderModel.getInstance().getGroupName();
            } else {
                topic = BinderUtils.nextTopicName();
            }
        }
        topicView.setText(topic);

        // The three rows share onClick, which tells them apart by view id.
        view.findViewById(R.id.row_topic).setOnClickListener(this);
        view.findViewById(R.id.row_cover_image).setOnClickListener(this);
        view.findViewById(R.id.row_category).setOnClickListener(this);

        categoryView = (TextView) view.findViewById(R.id.tv_category);
        CategoryEntry category = CreateBinderModel.getInstance().getSettings();
        String categoryName = BinderUtils.getCategoryName(category);
        categoryView.setText(categoryName);

        memberCountView = (TextView) view.findViewById(R.id.tv_member_count);
        membersRow = view.findViewById(R.id.row_members);
        memberList = (LinearListView) view.findViewById(R.id.member_list);

        View similarContainer = view.findViewById(R.id.similar_binders_container);
        // The suggestions section stays hidden unless the lookup below returns at least one
        // binder.
        similarContainer.setVisibility(View.GONE);
        binderList = (LinearListView) view.findViewById(R.id.binder_list);

        // With no contact list, the member list, its count and the suggestions keep their inflated
        // state.
        ContactList list = CreateBinderModel.getInstance().getContactList();
        if (list != null) {
            InvitedMemberAdapter adapter = new InvitedMemberAdapter(getActivity(), list.getContacts());
            memberList.setAdapter(adapter);
            String members = BinderApplicationDelegate.getPluralString(R.plurals.members,
                    adapter.getCount(), adapter.getCount());
            memberCountView.setText(members);

            List<ContactItem<?>> items = list.getContacts();
            if (items != null) {
                List<String> names = new ArrayList<String>();
                List<String> emails = new ArrayList<String>();
                List<String> ids = new ArrayList<String>();
                // Invitees are split three ways. Binder items add their group id to ids, and guest
                // items add their user id. Any other contact adds its title to names, or its email
                // to emails when the title is empty, or nothing when both are empty. Null items
                // are skipped. For example, a contact with an empty title and an email adds only
                // the email.
                for (ContactItem item : items) {
                    if (item != null) {
                        // The casts below rely on isBinder and isGuest matching the contact type.
                        if (item.isBinder()) {
                            GroupWrapper group = (GroupWrapper) item.getContact();
                            ids.add(group.getGroupId());
                        } else if (item.isGuest()) {
                            Member guest = (Member) item.getContact();
                            ids.add(guest.getUserId());
                        } else {
                            String name = item.getTitle();
                            String email = item.getEmail();
                            if (!TextUtils.isEmpty(name)) {
                                names.add(name);
                            } else if (!TextUtils.isEmpty(email)) {
                                emails.add(email);
                            }
                        }
                    }
                }

                BinderModel model = BinderModel.getInstance();
                // Suggestions are shown only for a non-null, non-empty result.
                List<BoardState> binders = model.getBoardsFromLists(names, emails, ids);
                if (binders != null && !binders.isEmpty()) {
                    similarContainer.setVisibility(View.VISIBLE);
                    SimilarBindersAdapter binderAdapter = new SimilarBindersAdapter(getActivity());
                    binderAdapter.setItems(binders);
                    binderList.setAdapter(binderAdapter);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The selected category is cleared here, so no category chosen on this screen stays
        // selected in ActionDispatcher after the view is gone.
        ActionDispatcher.unregister(this);
        ActionDispatcher.getInstance().setSelectedCategory(null);
        super.onDestroyView();
    }

    @Override
    public void update(Observable obs, Object data) {
        // Any non-null data must be a CategoryEntry or the cast throws, and null is ignored. The
        // model is updated even when the view is gone; the label is updated only when categoryView
        // exists.
        CategoryEntry entry = (CategoryEntry) data;
        if (entry != null) {
            CreateBinderModel.getInstance().setSettings(entry);
            if (categoryView != null) {
                String categoryName = BinderUtils.getCategoryName(entry);
                categoryView.setText(categoryName);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The left action-bar text closes the stack activity without writing anything to the
        // model.
        if (id == R.id.btn_left_text) {
            UiUtils.finishStackActivity(getActivity());
        } else if (id == R.id.btn_right_text) {
            // Create needs a non-empty topic; with an empty one the click does nothing. Otherwise
            // name, mode 0 and the cover path (possibly null) are written to CreateBinderModel.
            // MainActivity is then started with the create action and FLAG_ACTIVITY_CLEAR_TOP.
            String topic = topicView.getText().toString();
            if (!TextUtils.isEmpty(topic)) {
                CreateBinderModel.getInstance().setBinderName(topic);
                CreateBinderModel.getInstance().setMode(0);
                CreateBinderModel.getInstance().setCoverPath(coverImagePath);

                Intent i = new Intent(getActivity(), MainActivity.class);
                i.setAction("com.belrazo.action.CREATE_BINDER");
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                super.startActivity(i);
            }
        } else if (id == R.id.row_topic) {
            showTopicEditor();
        } else if (id == R.id.row_cover_image) {
            showCoverChoice(v);
        } else if (id == R.id.row_category) {
            openCategoryPicker(v);
        }
    }

    private void openCategoryPicker(View v) {
        CategorySelectionFragment fragment = new CategorySelectionFragment();
        Bundle args = new Bundle();
        CategoryEntry category = CreateBinderModel.getInstance().getSettings();
        // The current category is handed over through CategoryHolder, and args stays empty.
        CategoryHolder.getInstance().setCategory(category);
        UiUtils.startFragmentInStack(getActivity(), fragment, args, true);
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean showBackButton) {
        // A new configurator is built on every call, always bound to this fragment.
        return new ReviewActionBarConfig(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results and other request codes leave the cover untouched.
        if (resultCode == Activity.RESULT_OK) {
            // 101: image picked from photos, 102: page picked from a binder
            if (requestCode == 101 || requestCode == 102) {
                // A RESULT_OK result for these codes is expected to carry an Intent. Its data URI
                // may still be null, and that case is skipped.
                Uri uri = data.getData();
                logger.debug("onActivityResult(), path = {}", uri);
                if (uri != null) {
                    String scheme = uri.getScheme();
                    String path = null;
                    if (scheme != null) {
                        if (scheme.equals("content")) {
                            path = MediaUtil.getFilePathFromUri(BinderApplicationDelegate
                                    .getContext(), uri);
                        } else {
                            path = uri.getPath();
                        }
                    } else {
                        path = uri.getPath();
                    }
                    // The field is overwritten even when path is null or empty, but the thumbnail
                    // is reloaded only for a non-empty path.
                    coverImagePath = path;
                    if (!TextUtils.isEmpty(path)) {
                        ImageLoadHelper.loadHomeThumb(coverView, path, false);
                    }
                }
            }
        }
    }

    /**
     * Called from TopicConfirmListener. Does nothing once the view is gone.
     */
    void setTopicText(String text) {
        if (topicView != null) {
            topicView.setText(text);
        }
    }

    private void showTopicEditor() {
        // Any earlier topic editor is removed in the same transaction, and the transaction goes on
        // the back stack so Back pops the dialog. show() adds the new dialog and commits.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("topic_editor");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack((String) null);

        // Create and show the dialog.
        TopicEditorDialog dialog = new TopicEditorDialog();
        // The target fragment is how TopicConfirmListener finds this fragment to write the edited
        // topic back.
        dialog.setTargetFragment(this, 0);
        Bundle args = new Bundle();
        // The editor is seeded with the current label text, not the model's name.
        args.putString("topic", topicView.getText().toString());
        dialog.setArguments(args);
        dialog.show(ft, "topic_editor");
    }

    private void showCoverChoice(View v) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.Choose_Cover);

        // Keys 0 and 1 are the ids CoverChoiceListener switches on; the values are the string
        // resources shown.
        SparseIntArray items = new SparseIntArray();
        items.put(0, R.string.Choose_from_Binder);
        items.put(1, R.string.Choose_from_Photos);

        ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(getActivity(), items);
        // The listener gets the adapter so it can turn the tapped position into an item id.
        b.setAdapter(adapter, new CoverChoiceListener(this, adapter));
        b.setNegativeButton(R.string.Cancel, new DismissListener(this));
        b.show();
    }

    final void openPagePicker() {
        Bundle args = new Bundle();
        // These arguments make SelectBinderFragment show pages and hide the create and current
        // binder entries. Its result comes back to onActivityResult with request code 102.
        args.putInt("page_choice_mode", 1);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", false);
        args.putBoolean("show_pages", true);
        UiUtils.startFragmentForResult(getActivity(), this, 102,
                MXStackActivity.class, SelectBinderFragment.class.getName(), args);
    }

    final void pickCoverImage() {
        // Asks the system for any image. The result returns to onActivityResult with request code
        // 101.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        super.startActivityForResult(intent, 101);
    }

    private String readInitialTopic() {
        // Returns null when there are no arguments or no "initial_topic" key.
        if (super.getArguments() != null) {
            return super.getArguments().getString("initial_topic", null);
        }
        return null;
    }

    /**
     * Public and static so the fragment manager can recreate the dialog without a ReviewFragment
     * instance.
     */
    public static class TopicEditorDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.Edit);
            // Inflated with a null root because the AlertDialog hosts the view.
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
            EditText text = (EditText) view.findViewById(R.id.editText);
            // Arguments must be set, as showTopicEditor does, and a missing "topic" key gives an
            // empty field. Selecting all lets typing replace the old topic.
            text.setText(super.getArguments().getString("topic", ""));
            text.selectAll();
            builder.setView(view);

            // Done copies the text to the target fragment, and Cancel only hides the keyboard.
            // AlertDialog dismisses itself after either button.
            builder.setPositiveButton(R.string.Done, new TopicConfirmListener(this, text));
            builder.setNegativeButton(R.string.Cancel, new TopicCancelListener(this, text));
            return builder.create();
        }
    }
}
