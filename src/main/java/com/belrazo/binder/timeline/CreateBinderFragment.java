/*
 * Asks for a binder topic and passes it on to the invite screen. After the view is created, a
 * ShowKeyboardTask is posted so the keyboard opens on the topic field. The right action-bar
 * control calls submitTopic. That stores the name and mode 0 in the CreateBinderModel singleton,
 * then starts MXInviteActivity with invite type 1 and the topic. The left control hides the
 * keyboard, then finishes the activity if this is the stack root or pops this fragment otherwise.
 */
package com.belrazo.binder.timeline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.board.CreateBinderModel;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

public class CreateBinderFragment extends PendingTaskFragment implements
        View.OnClickListener, ActionBarProvider {

    /**
     * Package-visible so ShowKeyboardTask can reach it; it is null until onViewCreated runs.
     */
    EditText topicEditText;
    private ImageButton coverButton;

    public CreateBinderFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_create_binder, container, false);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The left control only acts inside a DialogStackActivity; in any other host the click
        // does nothing.
        if (R.id.btn_left_text == id) {
            FragmentActivity t = getActivity();
            if (t instanceof DialogStackActivity) {
                UiUtils.hideSoftInput(BinderApplicationDelegate.getContext(), topicEditText);
                // At the stack root there is nothing to pop back to, so the whole activity is
                // finished instead.
                if (((DialogStackActivity) t).isStackRoot()) {
                    t.finish();
                } else {
                    UiUtils.popFragment(t);
                }
            }
        } else if (R.id.btn_right_text == id) {
            submitTopic();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topicEditText = (EditText) view.findViewById(R.id.et_topic);
        // Posting defers the keyboard request until this callback has returned and the view is
        // attached.
        topicEditText.post(new ShowKeyboardTask(this));

        coverButton = (ImageButton) view.findViewById(R.id.btn_cover_placeholder);
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean isRootStack) {
        // isRootStack becomes showCancel, so a root screen shows Cancel on the left and a pushed
        // one shows Back.
        return new TopicActionBarConfig(this, isRootStack);

    }

    public static void start(Activity activity) {
        // The activity must be a FragmentActivity, or the cast throws ClassCastException.
        UiUtils.showFragment(((FragmentActivity) activity).getSupportFragmentManager(), activity,
                CreateBinderFragment.class.getName(), null);
    }

    private void submitTopic() {
        // Unlike the team screen, an empty topic is not rejected here; an empty string goes on to
        // createBinder.
        if (topicEditText != null) {
            String topic = topicEditText.getText().toString();
            createBinder(topic);
        }
    }

    private void createBinder(String topic) {
        // The keyboard is hidden before the new activity starts.
        UiUtils.hideSoftInput(BinderApplicationDelegate.getContext(), topicEditText);

        CreateBinderModel bindModel = CreateBinderModel.getInstance();
        bindModel.setBinderName(topic);
        bindModel.setMode(0);

        Bundle args = new Bundle();
        // The topic travels both in the CreateBinderModel singleton and as the initial_topic
        // extra.
        args.putInt("invite_type", 1);
        args.putString("initial_topic", topic);
        UiUtils.startStackActivity(getActivity(), MXInviteActivity.class, null, args, true);
    }

}
