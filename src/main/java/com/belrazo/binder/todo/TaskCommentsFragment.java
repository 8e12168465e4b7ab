/*
 * Shows a task's activity feed with a comment box that posts through a static task manager and
 * offers mention suggestions from the board's visible members. The task manager and board session
 * come from static setters, and onViewCreated reads them, so the setters must run first. Write
 * privilege comes from the arguments or saved state, and later from bus event 6. It decides
 * whether the send area is shown. Bus events from the task manager refresh the feed.
 */
package com.belrazo.binder.todo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BaseTodoManager;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.conversation.ParticipantListAdapter;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.message.StopMessage;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.AutoMentionedTextView;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskCommentsFragment extends BaseDialogFragment
        implements View.OnClickListener, ActionBarProvider {
    private static final String TAG = TaskCommentsFragment.class.getSimpleName();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy.
        BusHolder.getInstance().register(this);
        if (savedInstanceState == null) {
            restoreWritePrivilege(getArguments());    // access activity opening arguments.
        } else {
            restoreWritePrivilege(savedInstanceState);        // when restoring from config change
        }
        // Created before onViewCreated hands it to the comment input, so mention filtering and
        // reloadBinderMembers find it.
        mentionedPeopleAdapter = new ParticipantListAdapter(getActivity(), new ArrayList<Member>());
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the key restoreWritePrivilege reads back, so recreation keeps the current
        // privilege, including one changed by event 6.
        outState.putBoolean("@ReadWritePrivilege@", hasWritePrivilege);
    }

    /**
     * Both setters write static fields shared by every instance; onViewCreated reads them, so they
     * must be called before the view is built.
     */
    public static void setTaskModel(BaseTodoManager taskModel) {
        TaskCommentsFragment.taskModel = taskModel;
    }

    public static void setBoardViewModel(BinderSession boardViewModel) {
        TaskCommentsFragment.boardViewModel = boardViewModel;
    }

    private boolean shouldOpenKeyboard() {
        Bundle activityArgs = super.getArguments();
        // False when there are no arguments or no openKeyboard key.
        return activityArgs != null ? activityArgs.getBoolean("openKeyboard", false) : false;
    }

    /**
     * A null bundle leaves the privilege as it was, and a missing key sets it to false, which
     * hides the send area.
     */
    private void restoreWritePrivilege(Bundle bundle) {
        if (bundle != null) {
            hasWritePrivilege = bundle.getBoolean("@ReadWritePrivilege@");
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        BusHolder.getInstance().unregister(this);
        super.onDestroy();
    }

    private TodoActivityAdapter commentsAdapter;
    private ListView commentsList;
    private AutoMentionedTextView commentInput;
    private View sendCommentLayout;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_task_comments, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        commentsList = (ListView) view.findViewById(android.R.id.list);
        commentsList.setDivider(null);
        List<FeedItem> comments = null;
        if (taskModel != null) {
            comments = taskModel.getActivities();
        }
        // A missing model or feed gives an empty list, so the adapter is never built on null.
        if (comments == null) {
            comments = new ArrayList<>();
        }
        commentsAdapter = new TodoActivityAdapter(comments, getActivity());
        commentsList.setAdapter(commentsAdapter);
        final Button submitComment = (Button) view.findViewById(R.id.btn_send);
        submitComment.setOnClickListener(new SendCommentClickListener(this));
        commentInput = (AutoMentionedTextView) view.findViewById(R.id.edt_send_comment);
        commentInput.setAdapter(mentionedPeopleAdapter);
        commentInput.setOnAutoMentionedListener(new MentionListener(this));
        commentInput.addTextChangedListener(new CommentTextWatcher(this, submitComment));
        sendCommentLayout = view.findViewById(R.id.layout_send_comment);
        // Hidden entirely without write privilege, so read-only users cannot post.
        sendCommentLayout.setVisibility((hasWritePrivilege ? View.VISIBLE : View.GONE));
        // Fills the mention suggestions from the static session as soon as the view exists.
        reloadBinderMembers();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so commentInput is already set.
        if (shouldOpenKeyboard()) {
            commentInput.requestFocus();
            Activity activity = getActivity();
            AndroidUtils.setAdjustPan(activity);
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        Activity activity = getActivity();
        // Locked while resumed and released in onPause, so the two calls stay paired.
        AndroidUtils.lockOrientation(true, activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        AndroidUtils.lockOrientation(false, activity);
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean finish) {
        return new CommentsActionBarConfig(this);
    }

    /**
     * View.OnClickListener *
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_right_text:
                UiUtils.finishStackActivity(getActivity());
                break;
        }
    }

    /**
     * Called by SendCommentClickListener. Empty text or a missing task model does nothing;
     * otherwise the text is posted, then the box cleared and the keyboard hidden.
     */
    final void sendComment() {
        if (commentInput != null) {
            String text = commentInput.getText().toString();
            if (!text.isEmpty() && taskModel != null) {
                taskModel.postMessage(text);
                commentInput.setText("");
                UiUtils.hideSoftKeyboard(commentInput.getContext(), commentInput);
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onMXTodoModelEvent(StopMessage event) {
        switch (event.getType()) {
            case 1:
            case 2:
            case 3:
                // Update the adapter when an activity is added, updated or deleted.
                commentsAdapter.setItems(taskModel.getActivities());
                break;
        }
    }

    @com.squareup.otto.Subscribe
    public void onBoardViewEvent(PayloadMessage event) {
        switch (event.getType()) {
            case 6:
                // Event 6 carries the new privilege as a Boolean in key; the layout is checked
                // because the view may not exist yet.
                hasWritePrivilege = (Boolean) event.key;
                if (sendCommentLayout != null) {
                    sendCommentLayout.setVisibility((hasWritePrivilege ? View.VISIBLE : View.GONE));
                }
                reloadBinderMembers();
                break;
        }
    }

    /**
     * Set only through the static setters and shared by every instance.
     */
    private static BinderSession boardViewModel;
    private static BaseTodoManager taskModel;

    private boolean hasWritePrivilege;
    ParticipantListAdapter mentionedPeopleAdapter;

    /**
     * Clears the suggestions, then keeps only non-null visible members, removing the rest from the
     * list getSummaries returned. For example, [visible A, null, hidden B] becomes [A]. An empty
     * result leaves the adapter cleared.
     */
    private void reloadBinderMembers() {
        if (boardViewModel == null) {
            Log.e(TAG, "reloadBinderMembers(), mBoardViewModel is null");
        } else if (mentionedPeopleAdapter != null) {
            mentionedPeopleAdapter.clear();
            List<Member> people = boardViewModel.getSummaries();
            if (people != null) {
                // Iterator removal allows dropping entries while walking the same list.
                for (Iterator<Member> iter = people.iterator(); iter.hasNext(); ) {
                    Member p = iter.next();
                    if (p != null && p.isVisible()) {
                        continue;
                    }
                    iter.remove();
                }
                if (!people.isEmpty()) {
                    mentionedPeopleAdapter.setItems(people);
                }
            }
        } else {
            Log.e(TAG, "reloadBinderMembers(), mMentionedPeopleAdapter is null");
        }
    }
}
