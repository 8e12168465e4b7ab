/*
 * Base activity that keeps a back stack of fragments in R.id.layout_stack and offers three managed
 * dialogs: alert (100), confirm (101) and text input (102). Each back-stack change reaches
 * onStackChanged through BackStackListener. updateActionBar then lets the top fragment configure
 * the action bar and view stub according to isStackRoot. The show methods pack values into a
 * Bundle and call the platform showDialog. onCreateDialog builds an AlertDialogBuilder for each
 * id, and onPrepareDialog reapplies the same setup methods. Button listeners post event ids on
 * BusHolder.
 */
package com.belrazo.binder.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.ViewStubInflater;
import com.belrazo.binder.fragment.ViewStubProvider;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.AlertDialogBuilder;
import com.belrazo.jhk.R;

public class DialogStackActivity extends FragmentActivity {
    /**
     * Left null by this class; MXStackActivity assigns all three in onCreate. configureActionBar
     * checks actionBar for null, while configureViewStub passes viewStub on as it is.
     */
    protected View contentView;
    protected ActionBarView actionBar;
    protected ViewStub viewStub;

    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Each builder is created in onCreateDialog, so the setup methods change it only from the
     * first show of its id onward.
     */
    private AlertDialogBuilder alertDialog;
    private AlertDialogBuilder confirmDialog;
    /**
     * Set when dialog 102 is first created. inputText is package-private because the input click
     * listeners and ShowKeyboardRunnable read it directly.
     */
    AlertDialogBuilder inputDialog;
    EditText inputText;

    public DialogStackActivity() {
        backStackListener = new BackStackListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here on, every back-stack change, from pushFragment, popFragment or the back key,
        // reaches onStackChanged.
        super.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    protected void updateActionBar() {
        // findFragmentById returns the fragment most recently added to this container, which is
        // the top of the stack because pushFragment adds rather than replaces.
        Fragment topFragment = getSupportFragmentManager().findFragmentById(R.id.layout_stack);

        configureActionBar(topFragment);
        configureViewStub(topFragment);
    }

    private void configureActionBar(Fragment topFragment) {
        // A null top fragment fails every instanceof check, so an empty stack configures nothing.
        if (actionBar != null && topFragment instanceof View.OnClickListener) {
            actionBar.setOnClickListener((View.OnClickListener) topFragment);
        }

        if (topFragment instanceof ActionBarProvider) {
            ActionBarProvider provider = (ActionBarProvider) topFragment;
            // The provider may return null, and then the action bar keeps its current
            // configuration.
            ActionBarConfigurator callback = provider.createActionBarCallback(isStackRoot());
            if (callback != null && actionBar != null) {
                actionBar.setActionBarConfiguration(callback);
            }
        }
    }

    private void configureViewStub(Fragment topFragment) {
        if (topFragment instanceof ViewStubProvider) {
            ViewStubProvider stubProvider = (ViewStubProvider) topFragment;
            // Uses the same root flag as the action bar; a null inflater leaves the stub
            // untouched.
            ViewStubInflater inflater = stubProvider.getInflater(isStackRoot());
            if (inflater != null) {
                inflater.inflate(viewStub);
            }
        }
    }

    public boolean isStackRoot() {
        // Zero or one entries count as root. After one push the count is 1 and this is true; after
        // a second push it is 2 and false.
        return getSupportFragmentManager().getBackStackEntryCount() <= 1;
    }

    /**
     * Adds instead of replacing, so the previous fragment stays below the new one in the container
     * and shows again when this entry is popped.
     */
    public void pushFragment(Fragment fragment, String tag) {
        addFragment(fragment, tag, R.id.layout_stack);
    }

    private void addFragment(Fragment fragment, String tag, int containerViewId) {
        // A null fragment is ignored and creates no back-stack entry.
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(containerViewId, fragment, tag);
            // 0 means no transition animation; the tag also names the back-stack entry.
            transaction.setTransition(0);
            transaction.addToBackStack(tag);
            // commit is asynchronous, so the fragment and the back-stack count change only when
            // the fragment manager runs pending transactions.
            transaction.commit();
        }
    }

    public void popFragment() {
        // Queues a pop of the top entry, and onStackChanged follows once it runs. On an empty back
        // stack it does nothing.
        getSupportFragmentManager().popBackStack();
    }

    public void showInputDialog(CharSequence title, CharSequence message, int positiveEventId, int positiveTextResId,
                                Bundle args) {
        showInputDialog(title, message, null, positiveEventId, positiveTextResId, args);
    }

    public void showInputDialog(CharSequence title, CharSequence message, CharSequence hint, int positiveEventId, int positiveTextResId,
                                Bundle args) {
        // setupInputDialog reads these keys back. args is merged last, so its values override the
        // ones set here. It can also supply negativeEventId, negativeTextResId, negativeHidden and
        // textInput.
        Bundle bundle = new Bundle();
        bundle.putCharSequence("title", title);
        // For an empty or null message the key is left out, and setupInputDialog then reads null.
        if (!TextUtils.isEmpty(message)) {
            bundle.putCharSequence("message", message);
        }
        bundle.putInt("positiveEventId", positiveEventId);
        bundle.putInt("positiveTextResId", positiveTextResId);
        // Always stored, even as null, so onCreateDialog's containsKey check passes on this path
        // and setHint gets null when no hint was given.
        bundle.putCharSequence("hintText", hint);
        if (args != null) {
            bundle.putAll(args);
        }

        // The first show of id 102 runs onCreateDialog, which calls setupInputDialog, and
        // onPrepareDialog then runs it again; later shows run only onPrepareDialog.
        showDialog(102, bundle);

        // Selects the current text, prefilled or empty, so that typing replaces it.
        if (inputText != null) {
            inputText.selectAll();
        }
    }

    public void showAlertDialogWithData(int titleResId, CharSequence message, android.content.Intent data) {
        Bundle args = new Bundle();
        args.putInt("titleResId", titleResId);
        args.putCharSequence("message", message);
        args.putParcelable("data", data);
        showDialog(100, args);
    }

    public void showDialogWithIntent(int dialogId, android.content.Intent data) {
        Bundle args = new Bundle();
        args.putParcelable("data", data);
        showDialog(dialogId, args);
    }


    /**
     * Caller args are merged after the title and message, so they can override both and can add
     * finishActivity for FinishOnClickListener.
     */
    public void showAlertDialog(int titleResId, CharSequence message, Bundle args) {
        Bundle bundle = new Bundle();
        bundle.putInt("titleResId", titleResId);
        bundle.putCharSequence("message", message);
        if (args != null) {
            bundle.putAll(args);
        }
        showDialog(100, bundle);
    }

    public void showAlertDialog(int titleResId, CharSequence message) {
        Bundle bundle = new Bundle();
        bundle.putInt("titleResId", titleResId);
        bundle.putCharSequence("message", message);
        showDialog(100, bundle);
    }

    /**
     * Works for any id. 100, 101 and 102 use the builders below with args as their settings; this
     * is the only shown way to open confirm dialog 101.
     */
    public void showDialogWithArgs(int dialogId, Bundle args) {
        showDialog(dialogId, args);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndroidUtils.recycleView(contentView);
        // Removes the listener registered in onCreate and drops the builders, which were
        // constructed with this activity.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        inputDialog = null;
        confirmDialog = null;
        alertDialog = null;
    }

    //Override this method to listen backstack change in Activity
    protected void onStackChanged() {
    }

    protected Fragment getStackFragment(int container) {
        return getSupportFragmentManager().findFragmentById(container);
    }

    protected Fragment getTaggedFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy's CalligraphyContextWrapper so that library's
        // font handling applies to views inflated by this activity.
        super.attachBaseContext(uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper.wrap(newBase));
    }

    @Deprecated
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // For managed dialogs, onCreateDialog runs once per id and this method runs before every
        // show, the first one included. So on a first show the setup runs twice, and on later
        // shows once.
        switch (id) {
            case 100:
                setupAlertDialog(args);
                break;
            case 101:
                setupConfirmDialog(args);
                break;
            case 102:
                setupInputDialog(args);
                break;
            default:
                super.onPrepareDialog(id, dialog, args);
                break;
        }
    }

    private void setupAlertDialog(Bundle args) {
        int titleResId = args.getInt("titleResId");
        CharSequence message = args.getCharSequence("message");

        if (alertDialog != null) {
            alertDialog.setTitle(titleResId);
            alertDialog.setMessage(message);
            // A new listener on each setup carries this show's args, so finishActivity is read
            // again for every show.
            alertDialog.setPositiveButton(R.string.OK, new FinishOnClickListener(this, args));
        }
    }

    /**
     * Does nothing for null args. It builds the button listeners from this show's args, resets the
     * text and fills it from textInput if given, then updates the builder if one exists.
     */
    private void setupInputDialog(Bundle args) {
        if (args != null) {
            CharSequence title = args.getCharSequence("title");
            CharSequence message = args.getCharSequence("message");
            int positiveTextResId = args.getInt("positiveTextResId", 0);
            int negativeTextResId = args.getInt("negativeTextResId", 0);
            boolean negativeHidden = args.getBoolean("negativeHidden", false);
            // The label defaults to Cancel unless negativeHidden is true. In that case, with no
            // label given, it stays 0 and no negative button is set below.
            if (negativeTextResId == 0 && !negativeHidden) {
                negativeTextResId = R.string.Cancel;
            }
            // An event id of -1 tells the listeners to post nothing on click.
            int positiveEventId = args.getInt("positiveEventId", -1);
            int negativeEventId = args.getInt("negativeEventId", -1);
            DialogInterface.OnClickListener positiveButtonClickListener = new InputPositiveClickListener(this, positiveEventId, args);
            DialogInterface.OnClickListener negativeButtonClickListener = new InputNegativeClickListener(this, negativeEventId, args);

            // Clears text left from an earlier show before the optional textInput prefill.
            if (inputText != null) {
                inputText.setText("");
            }
            if (args != null && args.containsKey("textInput")) {
                String text = args.getString("textInput");
                if (!TextUtils.isEmpty(text)) {
                    inputText.setText(text);
                }
            }
            if (inputDialog != null) {
                inputDialog.setTitle(title);
                inputDialog.setMessage(message);
                inputDialog.setPositiveButton(positiveTextResId, positiveButtonClickListener);
                if (negativeTextResId != 0) {
                    inputDialog.setNegativeButton(negativeTextResId, negativeButtonClickListener);
                }
            }
        }
    }

    /**
     * Requires confirmDialog to be set, which onCreateDialog does just before calling this for id
     * 101.
     */
    private void setupConfirmDialog(Bundle args) {
        if (args != null) {
            int titleResId = args.getInt("titleResId", 0);
            CharSequence message = args.getCharSequence("message");
            int positiveTextResId = args.getInt("positiveTextResId", 0);
            int negativeTextResId = args.getInt("negativeTextResId", 0);
            // Unlike the input dialog, the Cancel default applies even when negativeHidden is set,
            // because hiding is decided separately below.
            if (negativeTextResId == 0) {
                negativeTextResId = R.string.Cancel;
            }
            int positiveEventId = args.getInt("positiveEventId", -1);
            int negativeEventId = args.getInt("negativeEventId", -1);
            DialogInterface.OnClickListener positiveButtonClickListener = new AlertPositiveClickListener(this, positiveEventId, args);
            DialogInterface.OnClickListener negativeButtonClickListener = new AlertNegativeClickListener(this, negativeEventId, args);

            confirmDialog.setTitle(titleResId);
            confirmDialog.setMessage(message);
            confirmDialog.setPositiveButton(positiveTextResId, positiveButtonClickListener);
            // With negativeHidden the button is hidden and the negative listener is never
            // attached.
            if (args.getBoolean("negativeHidden", false)) {
                confirmDialog.hideNegativeButton();
            } else {
                confirmDialog.setNegativeButton(negativeTextResId, negativeButtonClickListener);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        // Each case creates a new builder and keeps it in its field for later onPrepareDialog
        // calls, applies the matching setup and builds the Dialog. Unknown ids go to the platform
        // default.
        switch (id) {
            case 100:
                alertDialog = new AlertDialogBuilder(this);
                setupAlertDialog(args);
                dialog = alertDialog.create();
                break;
            case 101:
                confirmDialog = new AlertDialogBuilder(this);
                setupConfirmDialog(args);
                dialog = confirmDialog.create();
                break;
            case 102:
                inputDialog = new AlertDialogBuilder(this);
                inputText = (EditText) getLayoutInflater().inflate(R.layout.layout_input_dialog_edittext, null);
                inputText.addTextChangedListener(new InputTextWatcher(this));
                inputDialog.setView(inputText);

                inputText.requestFocus();
                // The keyboard is requested 200 ms later through the EditText's handler, after
                // requestFocus above has given the field focus.
                inputText.postDelayed(new ShowKeyboardRunnable(this), 200);

                // The hint is applied only here at creation. Later shows reuse this EditText, and
                // setupInputDialog never sets a hint, so a new hint on a later show is not
                // applied.
                if (args != null && args.containsKey("hintText")) {
                    inputText.setHint(args.getCharSequence("hintText"));
                }

                setupInputDialog(args);
                dialog = inputDialog.create();
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    /**
     * Lets a fragment claim the back key. MXStackActivity.onBackPressed asks the top fragment and
     * skips its own pop or finish when isBackHandled returns true.
     */
    public static interface BackPressHandler {
        boolean isBackHandled();
    }
}
