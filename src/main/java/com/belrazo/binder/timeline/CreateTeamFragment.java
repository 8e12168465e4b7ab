/*
 * Asks for a team name and, when it is not empty, stores it in the BinderModel singleton and opens
 * the invite screen with invite type 13. It registers on the event bus before super.onCreate and
 * unregisters before super.onDestroy. It closes its stack activity when a Token of type 225
 * arrives. TeamActionBarConfig hides the right control and passes the bar back through
 * actionBarView. onResume shows Next on the right again if the field already holds text. The
 * keyboard is opened by a ShowTeamKeyboardTask posted 500 ms after the view is created.
 */
package com.belrazo.binder.timeline;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

public class CreateTeamFragment extends PendingTaskFragment implements View.OnClickListener,
        ActionBarProvider {

    /**
     * Package-visible so ShowTeamKeyboardTask and the text watcher can reach it; it is null before
     * onViewCreated.
     */
    EditText topicEditText;
    /**
     * Set by TeamActionBarConfig.configureActionBar and null until then, which is why onResume
     * checks it.
     */
    ActionBarView actionBarView;

    public CreateTeamFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle arglist) {
        BusHolder.getInstance().register(this);
        super.onCreate(arglist);
    }

    @Override
    public void onDestroy() {
        BusHolder.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_create_team, container, false);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Inside a DialogStackActivity, the left control hides the keyboard and then closes or
        // pops the screen; in any other host the click is ignored.
        if (R.id.btn_left_text == id) {
            FragmentActivity t = getActivity();
            if (t instanceof DialogStackActivity) {
                UiUtils.hideSoftInput(BinderApplicationDelegate.getContext(), topicEditText);
                if (((DialogStackActivity) t).isStackRoot()) {
                    // Unlike the binder screen, the root case goes through
                    // UiUtils.finishStackActivity instead of calling finish directly.
                    UiUtils.finishStackActivity(getActivity());
                } else {
                    UiUtils.popFragment(t);
                }
            }
        } else if (R.id.btn_right_text == id) {
            submitTeam();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topicEditText = (EditText) view.findViewById(R.id.et_topic);
        // The 500 ms delay, unlike the plain post in the binder screen, gives the screen time to
        // settle before the keyboard request.
        topicEditText.postDelayed(new ShowTeamKeyboardTask(this), 500);
        topicEditText.addTextChangedListener(new TopicTextWatcher(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A field with, say, "A" left in it after returning to this screen gets Next back, since
        // the action bar setup hides the right control.
        if (topicEditText.getText().toString().length() > 0 && actionBarView != null) {
            actionBarView.setRightBoldText(R.string.Next);
        }
    }

    @Subscribe
    public void processEvent(Token token) {
        switch (token.getType()) {
            // Only type 225 is handled; every other token is ignored.
            case 225:
                UiUtils.finishStackActivity(getActivity());
                break;
            default:
                break;
        }
    }

    public static void start(Context context) {
        // Opens this fragment in a new MXStackActivity; a context is enough here because no
        // fragment manager is needed.
        UiUtils.startStackActivity(context, MXStackActivity.class, CreateTeamFragment.class.getName(), null);
    }


    @Override
    public ActionBarConfigurator createActionBarCallback(boolean isRootStack) {
        return new TeamActionBarConfig(this, isRootStack);
    }

    private void submitTeam() {
        if (topicEditText != null) {
            String topic = topicEditText.getText().toString();

            // An empty name, null or "", keeps the user on the screen and moves focus back to the
            // field instead of going on.
            if (TextUtils.isEmpty(topic)) {
                topicEditText.requestFocus();
            } else {
                createTeam(topic);
            }
        }
    }

    private void createTeam(String topic) {
        UiUtils.hideSoftInput(BinderApplicationDelegate.getContext(), topicEditText);
        // The team name is stored with setUserId, and no name extra is put in the arguments, so
        // the invite screen gets it only through BinderModel.
        BinderModel.getInstance().setUserId(topic);
        Bundle args = new Bundle();
        args.putInt("invite_type", 13);

        UiUtils.startStackActivity(getActivity(), MXInviteActivity.class, null, args, true);

    }
}
