/*
 * Shows the current meet's dial-in numbers, meet id and participant id, and lets the user pick a
 * number to call. onCreate reads the numbers and builds the DialInConfirmCallback from the
 * presenter. onCreateView fills the id labels and hands the same list to a DialInNumberAdapter.
 * onItemClick stores selectedNumber and shows a confirm dialog, and that dialog's callback reads
 * selectedNumber back. An audio event of type 1796 finishes the host activity.
 */
package com.belrazo.binder.livemeet;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * The dial in fragment, it shows the dial in numbers, meet id, attendee id
 */
public class DialInFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        ActionBarProvider {
    private ListView listView;
    private TextView meetIdView;
    private TextView participantIdView;

    /**
     * Starts empty so the adapter still gets a list when onCreate finds no presenter; otherwise
     * onCreate replaces it.
     */
    private List<BelrazoMessages.TelephonyNumber> telephonyNumbers = new ArrayList<>();
    /**
     * Stays null when onCreate finds no meet presenter.
     */
    private MXAlertDialog.ConfirmCallback dialConfirmDialog;
    /**
     * Set by onItemClick just before the confirm dialog is shown, and read by
     * DialInConfirmCallback.onConfirm when it builds the call number.
     */
    BelrazoMessages.TelephonyNumber selectedNumber;

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean finish) {
        return new DialInActionBarConfig(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LiveMeetPresenter presenter = MeetManager.getMeetModel();
        if (presenter != null) {
            // Get dial in numbers list
            presenter.logMessage("onCreate(), call getTelephonyNumbers()");
            // A null result is swapped for an empty list so the adapter always receives a non-null
            // list.
            telephonyNumbers = presenter.getDialInNumbers();
            if (telephonyNumbers == null) {
                presenter.logMessage("onCreate(), getTelephonyNumbers() returns null");
                telephonyNumbers = new ArrayList<>();
            }

            // Register the meeting observers
            MeetEventBus.registerEvents(this);

            // The callback keeps a reference to this fragment, so it reads selectedNumber at
            // confirm time, not now.
            dialConfirmDialog = new DialInConfirmCallback(this, presenter);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        // Unregister the meeting observers
        MeetEventBus.unregisterEvents(this);

        super.onStop();
    }

    /**
     * Delivered through Otto while this fragment is registered on MeetEventBus, from onCreate
     * (when a presenter exists) until onStop.
     */
    @com.squareup.otto.Subscribe
    public void onAudioEvent(final MeetEventBus.AudioEvent audioEvent) {
        if (audioEvent.getEventType() == 1796) {
            getHostActivity().finish();
            MXAlertDialog.onTaskFailed(dialConfirmDialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_dial_in, container, false);

        listView = (ListView) contentView.findViewById(android.R.id.list);
        meetIdView = (TextView) contentView.findViewById(R.id.tv_meet_id);
        participantIdView = (TextView) contentView.findViewById(R.id.tv_participant_id);

        // Update meet id and attendee id info
        LiveMeetPresenter presenter = MeetManager.getMeetModel();
        if (presenter != null) {
            String meetId = presenter.getMeetUrl();
            // Inserts a space after every group of three characters, then appends #; for example,
            // meet id 123456789 becomes "123 456 789 #".
            String meetIdText = meetId.replaceAll("(.{3})", "$1 ");
            meetIdView.setText(meetIdText + "#");

            // The attendee id shown is the current attendee's participant id, followed by " #".
            participantIdView.setText(String.valueOf(MeetManager.getCurrentAttendee().getRoster().getParticipantId()) + " #");
        }

        // The adapter is backed by the telephonyNumbers list, so a clicked position indexes that
        // list directly.
        DialInNumberAdapter adapter = new DialInNumberAdapter(this.getHostActivity(), telephonyNumbers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only the right text button is handled; any other view id is ignored.
            case R.id.btn_right_text:
                closeDialog();
                break;
        }
    }

    private void closeDialog() {
        UiUtils.finishStackActivity(getHostActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedNumber = telephonyNumbers.get(position);

        PackageManager packageManager = BinderApplicationDelegate.getContext().getPackageManager();
        ApplicationInfo packageInfo = BinderApplicationDelegate.getContext().getApplicationInfo();
        // The app's display label fills the Dial_return format string, which is joined to
        // Dial_confirm by a newline.
        String appName = packageManager.getApplicationLabel(packageInfo).toString();
        String message = getString(R.string.Dial_confirm) + "\n" + String.format(getString(R.string.Dial_return), appName);
        MXAlertDialog.showConfirmDialog(getHostActivity(), null, message, R.string.Dial, dialConfirmDialog);
    }
}
