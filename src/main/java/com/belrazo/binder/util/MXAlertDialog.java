/*
 * Shows modal alert, confirm, list and custom-view dialogs from any Context by starting this
 * activity in a new task. The dialog type and texts go in the intent extras. Callbacks and custom
 * views cannot travel in an intent, so they are parked in static collections keyed by their
 * hashCode, and only that number is passed. The activity shows an AlertDialogFragment, which
 * rebuilds the dialog from the arguments and looks the callback or view up by its id.
 * dismissDialog later removes the entries again, and it is also triggered when onTaskFailed posts
 * a type 205 bus token carrying the same id.
 */
package com.belrazo.binder.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.BaseActivity;
import com.belrazo.binder.message.Token;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MXAlertDialog extends BaseActivity {
    private final static String TAG = MXAlertDialog.class.getSimpleName();
    /**
     * One theme shared by every dialog built below.
     */
    private static int themeResId = AlertDialog.THEME_HOLO_LIGHT;

    private static Logger logger = LoggerFactory.getLogger(MXAlertDialog.class);
    /**
     * Holds each registered callback strongly until dismissDialog removes it; entries are matched
     * only by hashCode.
     */
    private static ArrayList<AlertCallback> callbacks = new ArrayList<AlertCallback>();
    /**
     * Custom views keyed by their hashCode; a second view with the same hash replaces the first.
     */
    private static HashMap<Integer, View> customViews = new HashMap<Integer, View>();

    /**
     * Extra keys shared by the static starters and the fragment that reads them back.
     */
    private static final String MXALERTACTIVITY_CALLBACK_HASHID = "@mxalertactivity_callback_hashid@";
    private static final String MXALERTACTIVITY_CUSTOMIZE_VIEW_HASHID = "@mxalertactivity_customize_view_hashid@";
    private static final String ALERT_DIALOG_TYPE = "@alert_dialog_type@";
    private static final String ALERT_DIALOG_PARAM_TITLE = "@alert_dialog_param_title@";
    private static final String ALERT_DIALOG_PARAM_MESSAGE = "@alert_dialog_param_message@";
    private static final String ALERT_DIALOG_PARAM_POSITIVE_MSG = "@alert_dialog_param_positive_msg@";
    private static final String ALERT_DIALOG_PARAM_ITEMS = "@alert_dialog_param_items@";

    /**
     * The tag is an Integer holding the callback's hashCode. onProcessBelrazoEvent dismisses any
     * alert whose callbackHashId equals it for type 205 tokens.
     */
    public static void onTaskFailed(AlertCallback callback) {
        // Every registered AlertDialogFragment receives this token, and only the one whose
        // callbackHashId equals the tag dismisses.
        Token token = new Token(205);
        token.tag = Integer.valueOf(callback.hashCode());
        BusHolder.getInstance().post(token);
    }

    /**
     * Type 0 dialog with no title; messageId is the text of its only button, and 0 falls back to
     * OK.
     */
    public static void showAlert(Context context, final String message,
                                 int messageId, AlertCallback callback) {
        startAlertDialog(context, 0,
                null, message, messageId, callback);
    }

    /**
     * Same as showAlert with the default OK button.
     */
    public static void showMessage(Context context, final String message,
                                   AlertCallback callback) {
        startAlertDialog(context, 0,
                null, message, 0, callback);
    }

    /**
     * Shared by showAlert and showMessage, both of which pass type 0.
     */
    private static void startAlertDialog(Context context, int dialogType,
                                         String title, String message, int positiveTextId,
                                         AlertCallback callback) {
        logger.debug(TAG, "showDialog type=" + dialogType + " title=" + title
                + " message=" + message);

        Intent intent = new Intent(context, MXAlertDialog.class);
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt(ALERT_DIALOG_TYPE, dialogType);
        if (title != null)
            bundle.putString(ALERT_DIALOG_PARAM_TITLE, title);
        if (message != null)
            bundle.putString(ALERT_DIALOG_PARAM_MESSAGE, message);
        // Stored even when 0, because createAlertDialog maps 0 to R.string.OK.
        bundle.putInt(ALERT_DIALOG_PARAM_POSITIVE_MSG, positiveTextId);
        intent.putExtras(bundle);

        // Without a callback no id extra is written, and onCreate then reads the default 0.
        if (callback != null) {
            callbacks.add(callback);
            intent.putExtra(MXALERTACTIVITY_CALLBACK_HASHID,
                    callback.hashCode());
        }
        context.startActivity(intent);
    }

    public static void showConfirmDialog(Context context, final String title,
                                         final String message, int positiveTextId,
                                         ConfirmCallback callback) {

        Intent intent = new Intent(context, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        // Type 1 is the two-button dialog; title and message are stored even when null.
        bundle.putInt(ALERT_DIALOG_TYPE, 1);
        bundle.putString(ALERT_DIALOG_PARAM_TITLE, title);
        bundle.putString(ALERT_DIALOG_PARAM_MESSAGE, message);
        bundle.putInt(ALERT_DIALOG_PARAM_POSITIVE_MSG, positiveTextId);
        intent.putExtras(bundle);

        if (callback != null) {
            callbacks.add(callback);
            intent.putExtra(MXALERTACTIVITY_CALLBACK_HASHID,
                    callback.hashCode());
        }

        context.startActivity(intent);
    }

    public static void showListDialog(Context context, final String title,
                                      ArrayList<Integer> items, ItemCallback callback) {
        Intent intent = new Intent(context, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        // Type 2; each item must be a string resource id, resolved in createListDialog.
        bundle.putInt(ALERT_DIALOG_TYPE, 2);
        bundle.putString(ALERT_DIALOG_PARAM_TITLE, title);
        bundle.putIntegerArrayList(ALERT_DIALOG_PARAM_ITEMS, items);
        intent.putExtras(bundle);

        if (callback != null) {
            callbacks.add(callback);
            intent.putExtra(MXALERTACTIVITY_CALLBACK_HASHID,
                    callback.hashCode());
        }
        context.startActivity(intent);
    }

    public static void showCustomViewDialog(Context context, final String title,
                                            View customView, int positiveTextId, CustomViewCallback callback) {
        Intent intent = new Intent(context, MXAlertDialog.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        // Type 3; customView must be non-null because its hashCode is taken below.
        bundle.putInt(ALERT_DIALOG_TYPE, 3);
        if (title != null) {
            bundle.putString(ALERT_DIALOG_PARAM_TITLE, title);
        }
        bundle.putInt(ALERT_DIALOG_PARAM_POSITIVE_MSG, positiveTextId);

        // The view stays in the static map until dismissDialog removes it.
        customViews.put(customView.hashCode(), customView);
        bundle.putInt(MXALERTACTIVITY_CUSTOMIZE_VIEW_HASHID,
                customView.hashCode());

        intent.putExtras(bundle);

        if (callback != null) {
            callbacks.add(callback);
            intent.putExtra(MXALERTACTIVITY_CALLBACK_HASHID,
                    callback.hashCode());
        }
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug(TAG, "onCreate");
        // On recreation the fragment manager restores the dialog fragment itself, so showing a new
        // one here would duplicate it.
        if (savedInstanceState == null) {
            Intent intent = super.getIntent();
            if (intent != null) {
                // 0 when the starter had no callback.
                int hashId = intent.getIntExtra(MXALERTACTIVITY_CALLBACK_HASHID, 0);
                int dialogType = intent.getExtras().getInt(ALERT_DIALOG_TYPE);
                showNormalDialog(hashId, intent.getExtras());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showNormalDialog(int hashId, Bundle args) {
        logger.debug(TAG, "showNormalDialog args=" + args);

        FragmentManager localFragmentManager = getSupportFragmentManager();
        AlertDialogFragment frag = new AlertDialogFragment();
        frag.setCallbackHashId(hashId);
        frag.setArguments(args);
        // The fragment tag is the callback id as text, e.g. "0" when no callback was given.
        frag.show(localFragmentManager, String.valueOf(hashId));
    }

    /**
     * Linear search that returns the first callback whose hashCode equals the id, or null if none
     * is registered.
     */
    static AlertCallback findCallback(int hashId) {
        for (AlertCallback callback : callbacks) {
            if (callback.hashCode() == hashId) {
                return callback;
            }
        }
        return null;
    }

    /**
     * remove(Object) drops the first list entry equal to the found callback.
     */
    private static void removeCallback(int hashId) {
        if (findCallback(hashId) != null) {
            callbacks.remove(findCallback(hashId));
        }
    }

    /**
     * The int id is boxed to match the Integer keys used by put.
     */
    private static void removeCustomView(int hashId) {
        if (customViews != null) {
            customViews.remove(hashId);
        }
    }

    /**
     * Builds and owns the dialog for one MXAlertDialog activity. It listens on the bus so
     * onTaskFailed can close it.
     */
    public static class AlertDialogFragment extends DialogFragment {
        private final static String TAG = AlertDialogFragment.class
                .getSimpleName();

        private AlertDialog dialog;
        private View customView;
        private View listCustomView;

        /**
         * Id of the caller's callback, 0 when none; it is saved and restored with the instance
         * state.
         */
        int callbackHashId = 0;

        public void setCallbackHashId(int hashId) {
            callbackHashId = hashId;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Paired with the unregister in onDestroy so dismissal tokens reach only live
            // fragments.
            BusHolder.getInstance().register(this);
            logger.debug(TAG, "showNormalDialog savedInstance="
                    + savedInstanceState);
            // setCallbackHashId runs only on the first show, so a fragment the framework recreates
            // gets its id back from saved state.
            if (savedInstanceState != null) {
                callbackHashId = savedInstanceState
                        .getInt(MXALERTACTIVITY_CALLBACK_HASHID);
            }
            // Without arguments there is no dialog type to build, so the host activity is closed.
            if (getArguments() == null)
                getActivity().finish();
        }

        @Override
        public void onDestroy() {
            // The field is set for types 0, 2 and 3; detaching leaves the shared custom view or
            // list header free of this dialog.
            if (dialog != null) {
                dialog.setView(null);
                dialog.setCustomTitle(null);
            }
            super.onDestroy();
            BusHolder.getInstance().unregister(this);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(MXALERTACTIVITY_CALLBACK_HASHID, callbackHashId);
        }

        @Subscribe
        public void onProcessBelrazoEvent(Token token) {
            // Every type 205 token must carry an Integer tag, as onTaskFailed posts it.
            if (token.getType() == 205) {
                if (((Integer) token.tag).intValue() == callbackHashId) {
                    dismissDialog();
                }
            }
        }

        /**
         * Finishes the host without an exit animation, then forgets the callback and any list
         * header or custom view.
         */
        public void dismissDialog() {
            // overridePendingTransition(0, 0) right after finish suppresses the activity's closing
            // animation.
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);

            // Frees the static list's reference to the caller's callback.
            removeCallback(callbackHashId);

            // listCustomView is set only by createListDialog, customView only by
            // createCustomViewDialog.
            if (listCustomView != null)
                removeCustomView(listCustomView.hashCode());

            if (customView != null)
                removeCustomView(customView.hashCode());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = null;

            // The type written by the static starters picks the builder; any other value leaves
            // dialog null and skips the setup below.
            final int dialogType = getArguments().getInt(ALERT_DIALOG_TYPE);
            logger.debug(TAG, "onCreateDialog args=" + getArguments());
            switch (dialogType) {
                case 0:
                    dialog = createAlertDialog(getArguments());
                    break;
                case 1:
                    dialog = createTwoButtonDialog(getArguments());
                    break;
                case 2:
                    dialog = createListDialog(getArguments());
                    break;
                case 3:
                    dialog = createCustomViewDialog(getArguments());
                    break;
                default:
                    break;
            }
            if (dialog != null) {
                // Back and outside taps cannot cancel, so closing goes through the buttons, the
                // key listener or dismissDialog.
                dialog.setOnKeyListener(new AlertKeyListener(this));
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }
            return dialog;
        }

        private Dialog createAlertDialog(Bundle args) {
            logger.debug(TAG, "createAlertDialog args=" + args);

            final String message = args.getString(ALERT_DIALOG_PARAM_MESSAGE);
            int positiveTextId = args.getInt(ALERT_DIALOG_PARAM_POSITIVE_MSG);
            // showMessage passes 0, so its single button shows R.string.OK.
            if (positiveTextId == 0) {
                positiveTextId = R.string.OK;

            }
            dialog = new AlertDialog.Builder(getActivity(), themeResId)
                    .setMessage(message)
                    .setPositiveButton(positiveTextId,
                            new AlertOkClickListener(this)).create();
            return dialog;
        }

        private Dialog createTwoButtonDialog(Bundle args) {
            Dialog alertDialog = null;
            final String title = args.getString(ALERT_DIALOG_PARAM_TITLE);
            final String message = args.getString(ALERT_DIALOG_PARAM_MESSAGE);
            int positiveTextId = args.getInt(ALERT_DIALOG_PARAM_POSITIVE_MSG);

            // Unlike type 0, the positive text id has no default here; the negative button is
            // always Cancel.
            alertDialog = new AlertDialog.Builder(getActivity(), themeResId)
                    .setMessage(message)
                    .setPositiveButton(positiveTextId,
                            new AlertCallbackClickListener(this))
                    .setNegativeButton(R.string.Cancel,
                            new AlertCancelClickListener(this)).create();

            ((android.app.AlertDialog) alertDialog)
                    .setOnShowListener(new AlertButtonColorShowListener(
                            this, (AlertDialog) alertDialog));

            // An empty or null title leaves the dialog without a title bar.
            if (!TextUtils.isEmpty(title)) {
                ((AlertDialog) alertDialog).setTitle(title);
            }
            return alertDialog;
        }

        private Dialog createListDialog(Bundle args) {
            ArrayList<Integer> items = args
                    .getIntegerArrayList(ALERT_DIALOG_PARAM_ITEMS);
            final String title = args.getString(ALERT_DIALOG_PARAM_TITLE);
            // If the map holds a view under this id, it becomes the list's custom title; otherwise
            // the plain title is used.
            int hashIdOfCustomView = getArguments().getInt(
                    MXAlertDialog.MXALERTACTIVITY_CUSTOMIZE_VIEW_HASHID);
            listCustomView = customViews.get(hashIdOfCustomView);

            // Resource ids are turned into strings in order, e.g. two ids give a two-entry array,
            // and the listener is handed the id list.
            String[] itemStrings = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                itemStrings[i] = getString(items.get(i).intValue());
            }
            dialog = new AlertDialog.Builder(getActivity(), themeResId)
                    .setItems(itemStrings, new AlertListClickListener(this, items))
                    .setNegativeButton(getText(R.string.Cancel),
                            new AlertDismissClickListener(this)).create();


            if (listCustomView != null) {
                // A View can have only one parent, so the old parent is emptied of all its
                // children before the view is attached again.
                ViewParent parentView = listCustomView.getParent();
                if (parentView instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) parentView;
                    vg.removeAllViews();
                }
                dialog.setCustomTitle(listCustomView);
            } else {
                dialog.setTitle(title);
            }
            AndroidUtils.lockOrientation(true, getActivity());

            return dialog;
        }

        private Dialog createCustomViewDialog(Bundle args) {
            final String title = args.getString(ALERT_DIALOG_PARAM_TITLE);
            int hashIdOfCustomView = getArguments().getInt(
                    MXAlertDialog.MXALERTACTIVITY_CUSTOMIZE_VIEW_HASHID);
            customView = customViews.get(hashIdOfCustomView);
            int positiveTextId = args.getInt(ALERT_DIALOG_PARAM_POSITIVE_MSG);
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), themeResId)
                    .setPositiveButton(positiveTextId,
                            new AlertCallbackCancelListener(this))
                    .setNegativeButton(R.string.Cancel,
                            new AlertPositiveClickListener(this)).create();
            alertDialog
                    .setOnShowListener(new AlertButtonShowListener(this,
                            alertDialog));

            if (!TextUtils.isEmpty(title)) {
                alertDialog.setTitle(title);
            }
            // With no view stored under the id, the dialog shows only its title and buttons.
            if (customView != null) {
                ViewParent parentView = customView.getParent();
                if (parentView instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) parentView;
                    vg.removeAllViews();
                }
                alertDialog.setView(customView);
            }
            dialog = alertDialog;
            return dialog;
        }
    }

    /**
     * Base for every callback; its hashCode is its identity in the static list and in the intent
     * extra.
     */
    public interface AlertCallback {
        /**
         * The dialog's plain button (OK, or the button that is not the confirmation). A callback
         * that has nothing to do then leaves this as it is.
         */
        default void onAction() {
        }
    }

    /**
     * Callback type taken by showListDialog.
     */
    public interface ItemCallback extends AlertCallback {
        void onItemSelected(int itemSelected);
    }

    /**
     * Callback type taken by showConfirmDialog.
     */
    public interface ConfirmCallback extends AlertCallback {
        void onConfirm();
    }

    /**
     * Adds nothing to ConfirmCallback; it is the type showCustomViewDialog takes.
     */
    public interface CustomViewCallback extends ConfirmCallback {
    }
}
