/*
 * Deprecated host that shows one fragment inside a FragmentStackDialog filling
 * R.id.embeded_fragment. On a fresh start it instantiates the class named by the fragmentClazz
 * extra, passing all extras as its arguments. A FragmentStackDialog is added directly, and any
 * other fragment is wrapped in a new one through pushWithTag. Activity results are also passed on
 * to that embedded dialog.
 */
package com.belrazo.binder.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.fragment.FragmentStackDialog;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.FragmentUtil;
import com.belrazo.jhk.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class DialogFragmentActivity extends BaseActivity{
    private static final String TAG = DialogFragmentActivity.class.getSimpleName();
    private static Logger logger = LoggerFactory.getLogger(DialogFragmentActivity.class);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_embeded_container);
        Intent intent = getIntent();
        // Only on a fresh start; after recreation the fragment manager restores the embedded
        // fragment itself.
        if (savedInstanceState == null) {
            Bundle args = intent.getExtras();
            // With no extras or no fragmentClazz key, only an error is logged and the container
            // stays empty.
            if (args == null || !args.containsKey("fragmentClazz")) {
                logger.error("{}: no fragment class name", TAG);
            } else {
                String fragmentClassName = args.getString("fragmentClazz");
                Fragment fragment =  Fragment.instantiate(this, fragmentClassName, args);
                fragment.setArguments(args);
                // Example: a plain fragment becomes the first entry of a new FragmentStackDialog,
                // tagged with its simple class name, while a FragmentStackDialog subclass serves
                // as the container itself.
                if (fragment instanceof FragmentStackDialog) {
                    FragmentStackDialog dialog = (FragmentStackDialog) fragment;
                    FragmentUtil.addFragmentById(getSupportFragmentManager(), dialog, null, R.id.embeded_fragment);
                } else {
                    FragmentStackDialog dialog = new FragmentStackDialog();
                    FragmentUtil.addFragmentById(getSupportFragmentManager(), dialog, null, R.id.embeded_fragment);
                    dialog.pushWithTag(fragment, fragment.getClass().getSimpleName());
                }
            }
        }
        // Runs on every create, recreation included, so phones always stay in portrait.
        if (AndroidUtils.isPhone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes above 0xffff skip the inherited handling, so they are neither posted on
        // the bus nor routed by result code. The embedded dialog below still receives every
        // result.
        if (requestCode <= 0xffff)
            super.onActivityResult(requestCode, resultCode, data);

        // Forward the result to the embedded stack dialog fragment
        Fragment fragment = FragmentUtil.findFragmentById(getSupportFragmentManager(), R.id.embeded_fragment);
        if (fragment instanceof FragmentStackDialog) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
