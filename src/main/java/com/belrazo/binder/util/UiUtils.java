/*
 * Static UI helpers covering display density and size, launching stack and dialog activities that
 * carry a fragment class name and arguments, tablet or phone routing of fragments, soft keyboard
 * control, intent choosers, toasts and device state checks. The stack launchers build an intent to
 * an MXStackActivity subclass using one shared set of extra keys, and the overloads narrow down to
 * a few methods that fill those keys the same way. Fragment display and dismissal branch on
 * AndroidUtils.isTablet: tablets use a FragmentStackDialog inside the current activity, and phones
 * use a separate DialogFragmentActivity. The only shared state is the enabled flag.
 */
package com.belrazo.binder.util;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.activity.DialogFragmentActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.fragment.FragmentStackDialog;
import com.belrazo.jhk.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class UiUtils {
    /**
     * Starts true and is only read, through isEnabled; no method in this class assigns it.
     */
    private static boolean enabled = true;

    /**
     * Looks up the keyguard service by its literal name and reports whether the lock screen
     * currently restricts input; unlike several helpers here, the context must be non-null.
     */
    public static final boolean isKeyguardLocked(Context context) {
        KeyguardManager kgm = (KeyguardManager) context.getSystemService("keyguard");
        boolean isKeyguard = kgm.inKeyguardRestrictedInputMode();
        return isKeyguard;
    }

    /**
     * Returns true only when some activity would handle the intent, because resolveActivity yields
     * null otherwise; a null intent or context counts as unresolvable rather than throwing.
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        if (intent == null || context == null) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        ComponentName cn = intent.resolveActivity(packageManager);
        return (cn != null);
    }

    /**
     * Returns 0 for a null context, so density checks built on it, such as isMdpi and isXhdpi,
     * report false.
     */
    public static int getDensityDpi(Context context) {
        int densityDpi = 0;

        if (context != null) {
            densityDpi =
                    context.getResources().getDisplayMetrics().densityDpi;
        }

        return densityDpi;
    }

    /**
     * Falls back to a scale of 1.0 for a null context, which makes dp and px values equal.
     */
    public static float getDensity(Context context) {
        float density = 1.0f;

        if (context != null) {
            density =
                    context.getResources().getDisplayMetrics().density;
        }

        return density;
    }

    /**
     * Fills a TextMetrics with the full display width and height in pixels; the context must be
     * non-null.
     */
    public static TextMetrics getScreenSize(Context context) {
        TextMetrics textMetrics = new TextMetrics();

        textMetrics.width = context.getResources().getDisplayMetrics().widthPixels;
        textMetrics.height = context.getResources().getDisplayMetrics().heightPixels;

        return textMetrics;
    }

    /**
     * Starts from the full display size and, for an Activity, narrows it to the window's visible
     * frame, which leaves out system decorations and an open soft keyboard.
     */
    public static TextMetrics getVisibleScreenSize(Context context) {
        TextMetrics textMetrics = getScreenSize(context);

        if (context instanceof Activity) {
            Rect rect = new Rect();
            final Window window = ((Activity) context).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            // A zero-height frame is ignored, so callers never get a zero size; the full display
            // size is kept instead.
            if (rect.height() != 0) {
                textMetrics.height = rect.height();
                textMetrics.width = rect.width();
            }
        }

        return textMetrics;
    }
    
    public static boolean isXhdpi(Context context) {
        boolean isXhdpi = false;
        
        if (context != null) {
            int dpi = getDensityDpi(context);
            // Accepts dpi 201 through 240 inclusive: 240 gives true, while 200 and 320 give false.
            if (dpi > 200 && dpi <= 240) {
                isXhdpi = true;
            }
        }
        
        return isXhdpi;
    }
    
    public static boolean isMdpi(Context context) {
        boolean isMdpi = false;
        // Exact match only; a null context yields dpi 0 and therefore false.
        int dpi = getDensityDpi(context);
        isMdpi = (dpi == 160);

        return isMdpi;
    }

    /**
     * Rounds half up by adding 0.5 before truncating: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0,
     * so 5 px. Negative results truncate toward zero, so they do not round the same way.
     */
    public static int dpToPx(Context context, float dp) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }
    // Activity<--->Fragment
    public static void startStackActivity(Context context, Class<? extends MXStackActivity> stackActivity, final Bundle args) {
        // Casting null to String selects the class-name overload, since a bare null would be
        // ambiguous between the Class and String versions.
        startStackActivity(context, stackActivity, (String)null, args);
    }

    public static void startStackActivity(Context context, Class<? extends MXStackActivity> stackActivity, Class<? extends Fragment> fragment, final Bundle args) {
        // The fragment class must be non-null, because its fully qualified name is what goes into
        // the intent.
        startStackActivity(context, stackActivity, fragment.getName(), args);
    }

    public static void startStackActivity(Context context, Class<? extends MXStackActivity> stackActivity, String mainFragmentClazz,final Bundle args) {
        startStackActivity(context, stackActivity, mainFragmentClazz, args,false);
    }

    public static void startStackActivity(Context context, Class<? extends MXStackActivity> stackActivity, String mainFragmentClazz,final Bundle args,boolean dialogActivity) {
        // A null tag means no tag extra is added.
        startStackActivity(context, stackActivity, mainFragmentClazz, args, null, dialogActivity);
    }

    /**
     * Every startStackActivity overload ends here. An empty class name or tag leaves that extra
     * out, and null args leave out the bundle, so the intent carries only the keys actually
     * supplied.
     */
    public static void startStackActivity(Context context, Class<? extends MXStackActivity> stackActivity, String mainFragmentClazz,final Bundle args, String mainFragmentTag, boolean dialogActivity) {
        Intent intent = new Intent(context, stackActivity);
        if (!TextUtils.isEmpty(mainFragmentClazz)) {
            intent.putExtra("primary_fragment_clazz", mainFragmentClazz);
        }
        if (!TextUtils.isEmpty(mainFragmentTag)) {
            intent.putExtra("primary_fragment_tag", mainFragmentTag);
        }
        if(args != null)
            intent.putExtra("primary_fragment_args", args);
        // An Application context cannot start an activity without FLAG_ACTIVITY_NEW_TASK; an
        // Activity context launches into its own task as usual.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * On tablets the fragment opens as a dialog inside the current activity through fm; on phones
     * fm is not used and a full DialogFragmentActivity is launched instead.
     */
    public static void showFragment(android.support.v4.app.FragmentManager fm, Context context, String clazz, Bundle args) {
        if (AndroidUtils.isTablet(context)) {
            showFragmentInStack(fm, context, clazz, args);
        } else {
            showDialogFragmentActivity(context, clazz, args);
        }
    }

    public static void startFragmentForResult(Context context, Fragment from, int requestCode,
                                              Class<? extends MXStackActivity> stackActivity, String mainFragmentClazz,final Bundle args){
        // A null tag means only the class name and args are sent.
        startFragmentForResult(context,from,requestCode,stackActivity,mainFragmentClazz,args,null);
    }

    public static void startFragmentForResult(Activity from, int requestCode,
                                               Class<? extends MXStackActivity> stackActivity, String mainFragmentClazz,final Bundle args){
        startFragmentForResult(from,requestCode,stackActivity,mainFragmentClazz,args,null);
    }

    /**
     * The result is delivered to the given fragment's onActivityResult, and context only supplies
     * the package for the intent. This uses the same extra keys as startStackActivity but never
     * adds FLAG_ACTIVITY_NEW_TASK.
     */
    public static void startFragmentForResult(Context context, Fragment from, int requestCode,
                                              Class<? extends MXStackActivity> stackActivity, String mainFragmentClazz,final Bundle args, String mainFragmentTag){
        Intent intent = new Intent(context, stackActivity);
        if (!TextUtils.isEmpty(mainFragmentClazz)) {
            intent.putExtra("primary_fragment_clazz", mainFragmentClazz);
        }
        if(args != null)
            intent.putExtra("primary_fragment_args", args);
        if (!TextUtils.isEmpty(mainFragmentTag)) {
            intent.putExtra("primary_fragment_tag", mainFragmentTag);
        }
        from.startActivityForResult(intent, requestCode);
    }

    public static void startFragmentForResult(Activity from, int requestCode,
                                              Class<? extends MXStackActivity> stackActivity, String mainFragmentClazz,final Bundle args, String mainFragmentTag){
        // A null activity returns silently here, whereas the Fragment overload needs from to be
        // non-null.
        if(from == null)
            return;

        Intent intent = new Intent(from, stackActivity);
        if (!TextUtils.isEmpty(mainFragmentClazz)) {
            intent.putExtra("primary_fragment_clazz", mainFragmentClazz);
        }
        if(args != null)
            intent.putExtra("primary_fragment_args", args);
        if (!TextUtils.isEmpty(mainFragmentTag)) {
            intent.putExtra("primary_fragment_tag", mainFragmentTag);
        }
        from.startActivityForResult(intent, requestCode);
    }
    
    /**
     * Closes whatever container shows the fragment: on tablets the surrounding
     * FragmentStackDialog, on phones the hosting activity. A null fragment does nothing.
     */
    public static void finishFragment(Context context, Fragment fragment) {
        if (fragment != null) {
            if (AndroidUtils.isTablet(context)) {
                Fragment parent = fragment.getParentFragment();
                if (parent != null) {
                    // The fragment may sit one level deeper, inside a child of the dialog, so the
                    // grandparent is tried once; nesting deeper than that is not searched.
                    if (!(parent instanceof FragmentStackDialog)) {
                        parent = parent.getParentFragment();
                    }
                    // dismissAllowingStateLoss still works after the activity has saved its state,
                    // where a plain dismiss would throw.
                    if (parent instanceof FragmentStackDialog) {
                        ((FragmentStackDialog)parent).dismissAllowingStateLoss();
                    }
                }
            } else {
                Activity activity = fragment.getActivity();
                // Other activity types are left open, so a fragment embedded elsewhere never
                // closes its host.
                if (activity instanceof DialogFragmentActivity || 
                    activity instanceof MXStackActivity) {
                    activity.finish();
                }
            }
        }
    }
    
    /**
     * -1 is the sentinel for no result expected, so the launch goes through startActivity.
     */
    public static void showDialogFragmentActivity(Context context, String clazz, Bundle args) {
        startDialogFragmentActivity(context, clazz, args, -1);
    }
    
    private static void startDialogFragmentActivity(Context context, String clazz, Bundle args, int requestCode) {
        Intent intent = new Intent(context, DialogFragmentActivity.class);
        intent.putExtra("fragmentClazz", clazz);
        // Args are merged into the top-level extras next to fragmentClazz, unlike the stack
        // launchers that nest them under one key, so an args entry named fragmentClazz would
        // replace the class name.
        if(args != null)
            intent.putExtras(args);

        // Only an Activity context launches anything; any other context makes this a silent no-op,
        // and no NEW_TASK flag is ever added.
        if (context instanceof Activity) {
            if(requestCode != -1){
                ((Activity)context).startActivityForResult(intent, requestCode);
            }else {
                context.startActivity(intent);
            }
        }
    }

    private static void showFragmentInStack(android.support.v4.app.FragmentManager fm, Context context, String clazz, Bundle args) {
        // Creates the fragment by class name through its no-argument constructor; arguments are
        // attached before it is shown.
        Fragment fragment = Fragment.instantiate(context, clazz);
        if(args != null)
            fragment.setArguments(args);

        // A fragment that is already a FragmentStackDialog is shown directly; anything else
        // becomes the top fragment of a new one. Both are shown without a tag.
        if (fragment instanceof FragmentStackDialog) {
            ((FragmentStackDialog) fragment).show(fm, null);
        } else {
            FragmentStackDialog fragmentStackDialog = new FragmentStackDialog();
            fragmentStackDialog.setTopFragment(fragment);
            fragmentStackDialog.show(fm, null);
        }
    }

    /**
     * Counts the IME Done action or a hardware Enter press. Only ACTION_DOWN is accepted, so one
     * key press, which also sends ACTION_UP, is counted once.
     */
    public static boolean isImeActionDone(int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * False for a null context or package manager; otherwise reports whether the device declares
     * the telephony feature.
     */
    public static boolean hasTelephony(Context context) {
        boolean result = false;

        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                result = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            }
        }

        return result;
    }

    /**
     * Null arguments are ignored; SHOW_IMPLICIT marks the request as not explicitly made by the
     * user.
     */
    public static void showSoftKeyboard(Context context, EditText edittext) {
        if (context == null || edittext == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftInput(Context context, EditText edittext) {
        // Alias of hideSoftKeyboard(Context, EditText).
        hideSoftKeyboard(context, edittext);
    }

    /**
     * True when the app has no activity in the foreground.
     */
    public static boolean isAppInBackground(Context context) {
        return AppStateTracker.getInstance().isInBackground();
    }

    public static void hideSoftKeyboard(Context context, EditText edittext) {
        if (context == null || edittext == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Passing 0 sets neither HIDE_IMPLICIT_ONLY nor HIDE_NOT_ALWAYS; the window token ties the
        // request to the edit text's window.
        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
    }
    
    public static void hideSoftKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager)activity.
                  getSystemService(Context.INPUT_METHOD_SERVICE); 

            // check if no view has focus:
            View focusedView = activity.getCurrentFocus();
            // Without a focused view there is no window token to target, so nothing is hidden.
            if (focusedView != null) {
                // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
                inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public static void showKeyboardDelayed(final EditText editText, long delayMillis) {
        if (editText == null) {
            return;
        }

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, normally the main thread; the task runs there after delayMillis.
        Handler handler = new Handler();
        handler.postDelayed(new KeyboardShowTask(editText), delayMillis);
    }

    public static void startFragmentInStack(Activity stackActivity, Class<? extends Fragment> fragment, final Bundle args, boolean animation) {
        // Passes a null tag through to the Fragment-based overload, which does the push.
        startFragmentInStack(stackActivity, fragment, args, animation, null);
    }

    public static void startFragmentInStack(Activity stackActivity, Fragment mainFragment, final Bundle args, boolean animation) {
        startFragmentInStack(stackActivity, mainFragment, args, animation, null);
    }

    public static void startFragmentInStack(Activity stackActivity, Class<? extends Fragment> fragment, final Bundle args, boolean animation, String mainFragmentTag) {
        // Instantiates with null arguments; the real args are attached by the overload below
        // before the push.
        Fragment mainFragment = Fragment.instantiate(stackActivity, fragment.getName(), null);
        startFragmentInStack(stackActivity, mainFragment, args, animation, mainFragmentTag);
    }

    public static void startFragmentInStack(Activity stackActivity, Fragment mainFragment, final Bundle args, boolean animation, String mainFragmentTag) {
        // Null activity or fragment returns before any arguments are touched.
        if(stackActivity == null || mainFragment == null) {
            return;
        }

        // Replaces any arguments the fragment already had; null args clears them. This happens
        // even when the activity is not an MXStackActivity and nothing is pushed.
        mainFragment.setArguments(args);

        if(MXStackActivity.class.isInstance(stackActivity)){
            MXStackActivity delegate = (MXStackActivity)stackActivity;
            delegate.pushFragment(mainFragment, mainFragmentTag);
        }
    }

    public static void popFragment(Activity stackActivity) {
        // Pops the top fragment only when the activity is an MXStackActivity; other activities are
        // ignored.
        if(MXStackActivity.class.isInstance(stackActivity)){
            MXStackActivity delegate = (MXStackActivity)stackActivity;
            delegate.popFragment();
        }
    }

    public static void finishStackActivity(Activity stackActivity) {
        if(MXStackActivity.class.isInstance(stackActivity)){
            MXStackActivity delegate = (MXStackActivity)stackActivity;
            delegate.finish();

            if(AndroidUtils.isTablet(stackActivity)){
                // overridePendingTransition must follow finish to replace the exit animation;
                // passing 0,0 removes it on tablets only, while phones keep the default.
                delegate.overridePendingTransition(0,0);
            }
        }
    }

    public static void setResultAndFinish(Activity stackActivity, int resultCode, Intent intent) {
        if (MXStackActivity.class.isInstance(stackActivity)) {
            MXStackActivity delegate = (MXStackActivity) stackActivity;
            // The result is set before finish so the caller's onActivityResult receives this code
            // and intent; tablets also drop the exit animation.
            delegate.setResult(resultCode, intent);
            delegate.finish();

            if (AndroidUtils.isTablet(stackActivity)) {
                delegate.overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Same as setResultAndFinish but never overrides the transition, so the default exit animation
     * plays on every device.
     */
    public static void setResultAndFinishKeepingAnimation(Activity stackActivity, int resultCode, Intent intent) {
        if (MXStackActivity.class.isInstance(stackActivity)) {
            MXStackActivity delegate = (MXStackActivity) stackActivity;
            delegate.setResult(resultCode, intent);
            delegate.finish();
        }
    }

    public static <T> T getSystemServiceByName(Context context, String serviceName) {
        // Unchecked cast: a mismatched T throws ClassCastException at the caller's assignment, not
        // here.
        return (T)context.getSystemService(serviceName);
    }

    public static void openUrl(Context context, URL url) {
        if(context == null || url == null)
            return;

        Uri uri = UriUtils.parseUri(url);
        // A null Uri from UriUtils.parseUri ends the call without opening anything.
        if(uri == null)
            return;

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets any context, including a non-activity one, start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Shows a chooser over the matching activities, leaving out this app's own packages
    private static boolean startChooser(Context context, Intent intent) {
        // Returns false when there is nothing to show, letting the caller report failure, and true
        // once the chooser has been started.
        if (intent == null) {
            return false;
        }

        List<Intent> targetIntentList = new ArrayList<Intent>();
        // Asks for every activity matching the intent, with no extra query flags.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, 0);

        if(resInfoList == null || resInfoList.isEmpty()){
            return false;
        }

        for(ResolveInfo resolveInfo : resInfoList) {
            // Each target is a clone pinned to one package, so the chooser lists exactly the kept
            // apps.
            Intent targetIntent = (Intent) intent.clone();
            // Skips entries with an empty package name or one containing the filter text.
            if (TextUtils.isEmpty(resolveInfo.activityInfo.packageName)
                    || resolveInfo.activityInfo.packageName.contains("com.belrazo")) {
                continue;
            }
            targetIntent.setPackage(resolveInfo.activityInfo.packageName);
            targetIntentList.add(targetIntent);
        }

        if (targetIntentList.isEmpty()) {
            return false;
        }

        // The first kept target becomes the chooser's base intent and the rest go in
        // EXTRA_INITIAL_INTENTS: with three matches and one skipped, one is the base and one is
        // extra. A null title gives the system default.
        Intent chooserIntent = Intent.createChooser(targetIntentList.remove(0), null);
        // NEW_TASK lets a non-activity context start the chooser.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntentList.toArray(new Parcelable[]{}));
        context.startActivity(chooserIntent);

        return true;
    }

    public static void playVideo(Context context, String videoFile) {
        // An empty or null path does nothing and shows no toast; otherwise the string is parsed as
        // a URI and offered to video players, with a Failed toast when none remains after
        // filtering.
        if (!TextUtils.isEmpty(videoFile)) {
            Uri apkUri = Uri.parse(videoFile);
            Intent videoIntent = new Intent(Intent.ACTION_VIEW);
            // setDataAndType sets both at once, because setData alone would clear the type and
            // setType alone would clear the data.
            videoIntent.setDataAndType(apkUri, "video/*");
            videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!startChooser(context, videoIntent)) {
                UiUtils.showToast(context, context.getString(R.string.Failed));
            }
        }
    }

    /**
     * Same flow as playVideo, with an audio MIME type.
     */
    public static void playAudio(Context context, String audioFile) {
        if (!TextUtils.isEmpty(audioFile)) {
            Uri apkUri = Uri.parse(audioFile);
            Intent audioIntent = new Intent(Intent.ACTION_VIEW);
            audioIntent.setDataAndType(apkUri, "audio/*");
            audioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!startChooser(context, audioIntent)) {
                UiUtils.showToast(context, context.getString(R.string.Failed));
            }
        }
    }

    /**
     * Show system app chooser to share a text
     * @param context  The context calling the method
     * @param subject  The subject of the text
     * @param shareText The text to share
     */
    public static void shareText(Context context, String subject, String shareText) {
        // A null context does nothing; subject and text may be null and are added as they are.
        if (context != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // CLEAR_WHEN_TASK_RESET marks the share target's activity to be cleared when its task
            // is reset from the launcher.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            // The chooser title comes from the application-wide string lookup rather than from the
            // passed context.
            Intent chooserIntent = Intent.createChooser(shareIntent, BinderApplicationDelegate.getString(R.string.Share));
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void refresh(Activity stackActivity) {
        // Resets the stack to its root fragment when the activity is an MXStackActivity; other
        // activities are untouched.
        if (MXStackActivity.class.isInstance(stackActivity)) {
            MXStackActivity delegate = (MXStackActivity) stackActivity;
            delegate.popToRoot();
        }
    }

    /**
     * Centers the toast with zero offsets instead of using the default bottom position.
     */
    public static void showCenteredToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    public static void showCenteredToast(Context context, int msgId) {
        Toast toast = Toast.makeText(context, msgId, Toast.LENGTH_SHORT);

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Short-duration toasts at the default position; the int overloads take a string resource id.
     */
    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int msgId) {
        Toast.makeText(context, msgId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, int msgId) {
        Toast.makeText(context, msgId, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Context context, CharSequence c) {
        Toast.makeText(context, c, Toast.LENGTH_LONG).show();
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when the connectivity service is unavailable or when no network is active, so
        // callers must check before use.
        return (cm != null)? cm.getActiveNetworkInfo(): null;
    }

    /**
     * Starts from the dimension resource; on non-phones, when the first screen-size value exceeds
     * three times that width, a third of the screen is used instead. Example: a width of 300 px
     * and a screen of 1200 px give 1200 > 900, so the result is 400.
     */
    public static int getLeftPaneMinWidth(Context context) {
        int width = (int) context.getResources().getDimension(R.dimen.left_sliding_or_pane_min_width);

        if (!AndroidUtils.isPhone(context)) {
            int[] screenSize = AndroidUtils.getScreenSize();
            if (screenSize[0] > width * 3) {
                width = screenSize[0]/3;
            }
        }
        return width;
    }

    public static boolean isDownloadsEnabled(final Context context) {
        // True only when the system downloads provider is not in any of the three disabled states
        // and external storage is mounted; the default and enabled states both pass.
        final int downloads = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");

        return downloads != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                && downloads != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && downloads != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
                Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
