package com.belrazo.standin;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.binder.reactor.Reactor;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The screens a test opens. The app's process outlives a test here: after each test its screens go,
 * and the reactor leaves this test's context.
 */
abstract class Screens {
    final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<?> c : screens) c.destroy();
        Reactor.getInstance().setContext(null);
    }

    /** Opens the activity as Android would start it with this intent, set up to its resumed state. */
    <T extends Activity> T openScreen(Class<T> c, Intent intent) {
        ActivityController<T> s = Robolectric.buildActivity(c, intent).setup();
        screens.add(s);
        return s.get();
    }
}
