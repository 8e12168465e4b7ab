/*
 * Hosts a settings fragment whose concrete class is chosen through a static setter, and offers a
 * logout confirmation dialog. On a fresh start addPrimaryFragment builds the fragment from
 * fragmentClass and pushes it under the tag settings_fragment; after recreation it finds the
 * fragment again by that tag. The activity is registered with the shared bus from onCreate to
 * onDestroy. Results with request code 6709 are passed to the fragment tagged
 * ProfileAvatarFragment.TAG.
 */
package com.belrazo.binder.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.settings.SettingsFragment;
import com.belrazo.jhk.R;

public class ProfileActivity extends MXStackActivity {

    private final static String TAG = ProfileActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. It must be set before a fresh start, because
     * addPrimaryFragment calls getName() on it when there is no saved state.
     */
    private static Class<? extends SettingsFragment> fragmentClass;

    public static Class<? extends SettingsFragment> getFragmentClass() {
        return fragmentClass;
    }

    public static void setFragmentClass(Class<? extends SettingsFragment> fragmentClass) {
        ProfileActivity.fragmentClass = fragmentClass;
    }

    /**
     * Package-private so that LogoutClickListener can call onProfileUpdated on it before the
     * activity finishes.
     */
    SettingsFragment settingsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusHolder.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        BusHolder.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void addPrimaryFragment(Bundle savedInstanceState) {
        // Both branches use the same tag, so renaming it in one place without the other would make
        // the lookup after a restore miss.
        if (savedInstanceState == null) {
            settingsFragment = (SettingsFragment) Fragment.instantiate(this,
                    getFragmentClass().getName());
            pushFragment(settingsFragment, "settings_fragment");
        } else {
            settingsFragment = (SettingsFragment) getTaggedFragment("settings_fragment");
        }
    }

    @Override
    protected Dialog onCreateDialog(int code, Bundle data) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (code) {
            // Code 1 builds the logout confirmation with Logout and Cancel buttons; any other code
            // goes to the superclass.
            case 1:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.Are_you_sure_you_want_to_Logout);
                builder.setPositiveButton(R.string.Logout, new LogoutClickListener(this));
                builder.setNegativeButton(R.string.Cancel, new CancelClickListener(this));
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(code, data);
                break;
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Forwarded to the avatar fragment found by its tag.
            case 6709: {
                getTaggedFragment(ProfileAvatarFragment.TAG)
                        .onActivityResult(requestCode, resultCode, data);
                break;
            }
            default:
                break;
        }
    }
}
