/*
 * Shows a screen with two buttons: one starts creating a new binder, the other opens the people
 * list. The activity is closed by the right action-bar text or by certain bus events. The fragment
 * registers on the shared event bus in onCreate and unregisters in onDestroy, so processEvent
 * receives Token events only during that span. Its action bar comes from AddTypeActionBarConfig,
 * created in createActionBarCallback whatever isRootStack is.
 */
package com.belrazo.binder.timeline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.contacts.ContactListFactory;
import com.belrazo.binder.contacts.PeopleListFragment;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

public class AddTypeFragment extends PendingTaskFragment implements View.OnClickListener, ActionBarProvider {

    private Button addNewBinderButton;

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean isRootStack) {
        return new AddTypeActionBarConfig(this);
    }

    @Override
    public void onCreate(Bundle arglist) {
        super.onCreate(arglist);
        BusHolder.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusHolder.getInstance().unregister(this);
    }

    @Subscribe
    public void processEvent(Token token) {
        // Any other token type is ignored.
        switch (token.getType()) {
            case 107:
            case 147:
                // Types 107 and 147 both finish with result code -1, which is Activity.RESULT_OK,
                // and no result data.
                UiUtils.setResultAndFinish(getActivity(), -1, null);
                break;
            case 212:
                // Type 212 closes the stack activity without setting a result; the code then falls
                // into default, which only breaks.
                UiUtils.finishStackActivity(getActivity());
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_add_type, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The button stays in a field, but both buttons are wired to this fragment's onClick,
        // which tells them apart by view id.
        addNewBinderButton = (Button) view.findViewById(R.id.btn_add_new_binder);
        addNewBinderButton.setOnClickListener(this);

        Button openContactBtn = (Button) view.findViewById(R.id.btn_open_contacts);
        openContactBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // btn_right_text is not in this fragment's layout code, so it is taken to come from the
        // action bar, whose right text is Cancel.
        if (id == R.id.btn_right_text) {
            UiUtils.finishStackActivity(getActivity());
        } else if (id == R.id.btn_add_new_binder) {
            createNewBinder();
        } else if (id == R.id.btn_open_contacts) {
            // Starts the people list in a new stack activity, then finishes the current one, so
            // going back from the list does not return to this screen.
            UiUtils.startStackActivity(getActivity(), MXStackActivity.class, PeopleListFragment.class.getName(), null);
            UiUtils.finishStackActivity(getActivity());
        }
    }

    private void createNewBinder() {
        // The contact list is reset before CreateBinderFragment is shown in the same activity
        // through its fragment manager.
        ContactListFactory.resetContactList();
        CreateBinderFragment.start(getActivity());
    }

}
