package com.belrazo.binder.landingpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.belrazo.binder.BelrazoBinderApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start job: the application the manifest names, the launcher activity that the package
 * manager finds, and the splash screen's own delayed handler taking a person with no stored user
 * to the signed-out screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashGoesToSignedOutWhenNoUserIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BelrazoBinderApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", launch);
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(BelrazoSplashActivity.class, type);

        ActivityController<? extends Activity> splash = Robolectric.buildActivity(type, launch).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull("left the splash before its delay", shadowOf(app).peekNextStartedActivity());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("the splash went nowhere", next);
        assertEquals(SignedOutActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        Robolectric.buildActivity(SignedOutActivity.class, next).setup();
    }
}
