package com.belrazo.binder.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

/**
 * Builds an alert dialog whose title, message, buttons and content view may still be changed
 * after create(): changes made then go straight to the dialog created (as when an activity
 * prepares a managed dialog again before showing it).
 */
public class AlertDialogBuilder {

    private final Context context;
    private CharSequence title;
    private CharSequence message;
    private View view;
    private CharSequence positiveText;
    private DialogInterface.OnClickListener positiveListener;
    private CharSequence negativeText;
    private DialogInterface.OnClickListener negativeListener;
    private boolean negativeHidden;
    private AlertDialog dialog;

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    private CharSequence text(int resId) {
        return resId == 0 ? null : context.getText(resId);
    }

    public AlertDialogBuilder setTitle(int titleResId) {
        return setTitle(text(titleResId));
    }

    public AlertDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        if (dialog != null) {
            dialog.setTitle(title);
        }
        return this;
    }

    public AlertDialogBuilder setMessage(int messageResId) {
        return setMessage(text(messageResId));
    }

    public AlertDialogBuilder setMessage(CharSequence message) {
        this.message = message;
        if (dialog != null) {
            dialog.setMessage(message);
        }
        return this;
    }

    /** The view shown under the message; set it before create(). */
    public AlertDialogBuilder setView(View view) {
        this.view = view;
        if (dialog != null) {
            dialog.setView(view);
        }
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(text(textResId), listener);
    }

    public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        applyButton(DialogInterface.BUTTON_POSITIVE, text, listener, text != null);
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(text(textResId), listener);
    }

    public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        this.negativeHidden = false;
        applyButton(DialogInterface.BUTTON_NEGATIVE, text, listener, text != null);
        return this;
    }

    /** Takes the negative button away until setNegativeButton gives one again. */
    public AlertDialogBuilder hideNegativeButton() {
        this.negativeHidden = true;
        if (dialog != null) {
            Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }
        return this;
    }

    private void applyButton(int which, CharSequence text, DialogInterface.OnClickListener listener,
                             boolean visible) {
        if (dialog == null) {
            return;
        }
        // A button given to a dialog that has not been shown yet is laid out at its first show;
        // on a dialog already laid out, the existing button takes the new text and listener.
        dialog.setButton(which, text, listener);
        Button button = dialog.getButton(which);
        if (button != null) {
            button.setText(text);
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The dialog, made once; later calls return the same dialog. */
    public AlertDialog create() {
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            if (view != null) {
                builder.setView(view);
            }
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, positiveListener);
            }
            if (negativeText != null && !negativeHidden) {
                builder.setNegativeButton(negativeText, negativeListener);
            }
            dialog = builder.create();
        }
        return dialog;
    }

    public AlertDialog show() {
        AlertDialog d = create();
        d.show();
        return d;
    }
}
