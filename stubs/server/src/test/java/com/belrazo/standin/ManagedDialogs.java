package com.belrazo.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * An activity's managed dialogs as Android shows them: Robolectric's ShadowActivity builds them
 * with onCreateDialog(int) only, so a dialog that the app builds in onCreateDialog(int, Bundle)
 * (the log-out confirmations, a team's rename) never showed. Where the shadow's way shows none, this runs
 * Android's own showDialog (the shadow keeps its record of the last id). Named in
 * robolectric.properties, for every test alike.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return super.showDialog(id, args) || reflector(AndroidActivity.class, activity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface AndroidActivity {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
