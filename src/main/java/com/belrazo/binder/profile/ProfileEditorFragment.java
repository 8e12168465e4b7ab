/*
 * Edits the user's first name, last name, email and phone for a UserStatsBase object that is given
 * through setProfile before the view is created. onCreateView fills the fields from that object,
 * and onResume locks the email field for guests and for verified emails. Saving, from the save
 * button or the keyboard Done action, sends the names and any changed phone to the profile, passes
 * a changed email to AccountManager.setDisplayName, and finishes the host activity.
 */
package com.belrazo.binder.profile;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.UserStatsBase;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

public class ProfileEditorFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener,
		ActionBarProvider {
	public static final String TAG = ProfileEditorFragment.class.getSimpleName();

	private EditText firstNameEdit = null;
	private EditText lastNameEdit = null;
	private EditText emailEdit = null;
	private EditText phoneEdit = null;

	/**
	 * May stay null; then the fields start empty, the email field keeps its layout state, and
	 * saving only closes the activity.
	 */
	private UserStatsBase profile = null;

	public void setProfile(UserStatsBase profile) {
		this.profile = profile;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_profile_editor, container, false);
		
		firstNameEdit = (EditText) contentView.findViewById(R.id.edt_first_name);
        lastNameEdit = (EditText) contentView.findViewById(R.id.edt_last_name);
        emailEdit = (EditText) contentView.findViewById(R.id.edit_profile_email);
        phoneEdit = (EditText) contentView.findViewById(R.id.edit_profile_phone);
		
		// API level 10 and below get left, vertically centred gravity on all four fields; newer
		// levels keep the layout's gravity.
		if (Build.VERSION.SDK_INT <= 10) {
			firstNameEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			lastNameEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			emailEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            phoneEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
        // Only the phone field is wired to onEditorAction, so Done on the other fields does not
        // save.
        phoneEdit.setOnEditorActionListener(this);
        if(profile != null) {
            emailEdit.setText(profile.getEmail());

            String phoneNo = profile.getPhone();
            // An empty stored phone leaves the field untouched.
            if (!StringUtils.isEmpty(phoneNo)) {
                phoneEdit.setText(phoneNo);
            }
        }
        if (profile != null && firstNameEdit != null){
            firstNameEdit.setText(profile.getFirstName());            
        }
        if(profile != null && lastNameEdit != null){           
            lastNameEdit.setText(profile.getLastName());
        }
		  
		Button btnSave = (Button)contentView.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(this);
		
		return contentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
        if(profile != null && emailEdit != null)
        {
        	// Checked on every resume, so a change in guest or verified state since the last
        	// resume shows up.
        	if(profile.isGuest() || profile.isEmailVerified())
        	{
        		emailEdit.setEnabled(false);
        		emailEdit.setTextColor(Color.GRAY);
        	}
        	else
        	{
        		emailEdit.setEnabled(true);
        		emailEdit.setTextColor(Color.BLACK);
        	}
        }
	}

	@Override
	public ActionBarConfigurator createActionBarCallback(boolean isRoot) {
		return new EditorActionBarConfig(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Other actions return false, so the system's default handling still runs.
		if(actionId == EditorInfo.IME_ACTION_DONE)  {
			saveProfile();
			handled = true;
		}
		return handled;
	}
	
	@Override
	public void onClick(View view) {
	switch (view.getId()) {
		case R.id.btn_save:
            saveProfile();
			break;
        case R.id.btn_left_text:
        	UiUtils.popFragment(getActivity());
			break;
		}
	}
	
	/**
	 * The keyboard is hidden first, and the host activity finishes even when profile is null.
	 */
	private void saveProfile() { 
        AndroidUtils.hideSoftInput(getActivity(), getView());
        if (profile != null) {
            // Save first name and last name
                String firstName = firstNameEdit.getText().toString();
                String lastName = lastNameEdit.getText().toString();
                // Both names are sent every time, whether they changed or not.
                profile.getCountByKeyPair(firstName, lastName);
                
                String oldPhone = profile.getPhone();
                String curPhone = phoneEdit.getText().toString().trim();
                // Example: a stored phone of 555 and a typed value of " 555 " are equal after the
                // trim, so getCountByKey is not called.
                if(!TextUtils.equals(oldPhone, curPhone)) {
                    profile.getCountByKey(curPhone);
                }

                String oldEmail = profile.getEmail();
                String newEmail = emailEdit.getText().toString();
                // The email is not trimmed, so a trailing space counts as a change; a null stored
                // email against an empty field also differs and triggers the call.
                if(!TextUtils.equals(oldEmail, newEmail)) {
                    AccountManager.getInstance().setDisplayName(newEmail);
                }
            
        }
        getHostActivity().finish();
		
	}
}
