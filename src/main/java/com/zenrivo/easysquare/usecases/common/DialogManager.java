/*
 * Shows modal AlertDialogs: free-form prompts, OK-only messages, confirmations, a waiting dialog,
 * discard-changes and edit-script prompts, and an image-resolution chooser. It does this through
 * static methods that take a Context and through instance methods that use the Context given at
 * construction. Both kinds share the static mAlertDialog slot. Each show method first returns if
 * the Activity is destroyed or finishing, then dismisses what the slot holds, and builds and shows
 * the new dialog; all but the resolution chooser also store it in the slot. The Context must be an
 * Activity, because each show method casts it.
 */
package com.zenrivo.easysquare.usecases.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.actions.Confirmation;

public class DialogManager {
    /**
     * Static, so a dialog shown through one instance or static call is dismissed by the next show
     * from any other; it keeps the last dialog stored even after that dialog has closed.
     */
    private static AlertDialog mAlertDialog;
    /**
     * Must be an Activity; isActivityFinish casts it, so another Context type throws
     * ClassCastException on the first show.
     */
    private final Context mContext;

    public DialogManager(Context context) {
        this.mContext = context;
    }

    /**
     * Does nothing when the slot is empty or its dialog is no longer showing.
     */
    public static void dismissShowDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    public static void showDialog(Context context, String title, String message, String textAccept, String textNegative,
                                  @Nullable DialogInterface.OnClickListener doOnAccept,
                                  @Nullable DialogInterface.OnClickListener doNegative) {
        // A Context that is not an Activity throws ClassCastException here; a destroyed or
        // finishing Activity makes the call a no-op.
        Activity activity = (Activity) context;
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        dismissShowDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // TextUtils.isEmpty treats null and "" alike, so an empty title, message or label leaves
        // that part out; with both labels empty the dialog has no buttons and, being
        // non-cancelable, closes only through dismissShowDialog or another show call.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (!TextUtils.isEmpty(textAccept)) {
            if (doOnAccept != null) {
                builder.setPositiveButton(textAccept, doOnAccept);
            } else {
                // Without a callback the button just closes the shared dialog.
                builder.setPositiveButton(textAccept, (dialogInterface, i) -> dismissShowDialog());
            }
        }
        if (!TextUtils.isEmpty(textNegative)) {
            if (doNegative != null) {
                builder.setNegativeButton(textNegative, doNegative);
            } else {
                builder.setNegativeButton(textNegative, (dialogInterface, i) -> dismissShowDialog());
            }
        }
        mAlertDialog = builder.create();

        // With both flags off, neither back nor an outside tap closes the dialog; only a button
        // does.
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setCancelable(false);

        mAlertDialog.show();
    }

    public static void showBasicDialog(Context context, DialogInterface.OnClickListener onClickListener, int message) {
        // Resolves the string resource id and delegates to the String overload.
        showBasicDialog(context, onClickListener, context.getString(message));
    }

    public static void showBasicDialog(Context context, DialogInterface.OnClickListener onClickListener, String message) {
        Activity activity = (Activity) context;
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        dismissShowDialog();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(message);
        // The single OK button sits in the negative slot, so its listener receives
        // DialogInterface.BUTTON_NEGATIVE as which.
        alertDialogBuilder.setNegativeButton(R.string.general_ok, onClickListener);
        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
        mAlertDialog.setCancelable(false);
        mAlertDialog.setCanceledOnTouchOutside(false);
    }

    public static void showConfirmationDialog(Context context, Confirmation confirmation,
                                              @Nullable DialogInterface.OnClickListener doOnAccept,
                                              @Nullable DialogInterface.OnClickListener doOnCancel) {
        Activity activity = (Activity) context;
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        dismissShowDialog();

        String title = confirmation.getTitle();
        String message = confirmation.getMessage();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Unlike showDialog, only null is skipped here; an empty string still sets an empty title
        // or message.
        if (message != null) {
            builder.setMessage(message);
        }
        if (title != null) {
            builder.setTitle(title);
        }

        String accept = confirmation.getAcceptButtonTitle();
        // A button appears when it has a label or a callback: a null accept title with a callback
        // gives an OK button, and a label with a null callback gives a button that only closes the
        // dialog.
        if (accept != null || doOnAccept != null) {
            builder.setPositiveButton((accept != null) ? accept : context.getString(R.string.general_ok), doOnAccept);
        }

        String cancel = confirmation.getCancelButtonTitle();
        if (cancel != null || doOnCancel != null) {
            builder.setNegativeButton((cancel != null) ? cancel : context.getString(R.string.general_cancel), doOnCancel);
        }

        mAlertDialog = builder.create();
        mAlertDialog.show();
        // Only outside taps are blocked; setCancelable stays at its default, so back can close
        // this dialog.
        mAlertDialog.setCanceledOnTouchOutside(false);
    }

    public static void showWaitingForServerDialog(Context context) {
        Activity activity = (Activity) context;
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        dismissShowDialog();

        // No buttons are added and only outside taps are blocked, so the dialog stays until back
        // is pressed or a dismiss or show call closes it.
        mAlertDialog = new AlertDialog.Builder(context)
                .setView(R.layout.dialog_waiting)
                .create();

        if (mAlertDialog != null) {
            mAlertDialog.show();
            mAlertDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Show dialog to discard changes done in form (discard).
     *
     * @param onClickListener called when the user confirms discarding
     */
    public static void showDiscardChangesDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        Activity activity = (Activity) context;
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        dismissShowDialog();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.form_dialogdiscardtitle);
        alertDialogBuilder.setMessage(R.string.form_dialogdiscardtext);
        alertDialogBuilder.setNegativeButton(R.string.general_cancel,
                (dialog, which) -> mAlertDialog.dismiss());
        alertDialogBuilder.setPositiveButton(R.string.form_dialogdiscardButton, onClickListener);
        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
        mAlertDialog.setCancelable(false);
        mAlertDialog.setCanceledOnTouchOutside(false);
    }

    public static void showEditScriptDialog(Context context, DialogInterface.OnClickListener onClickListener, boolean containsUserScript) {
        Activity activity = (Activity) context;
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        dismissShowDialog();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // Both buttons share one listener, which has to tell them apart by which (BUTTON_POSITIVE
        // or BUTTON_NEGATIVE); without a user script, positive is restore and negative is delete1,
        // and with one, positive is delete2 and negative is cancel.
        if (!containsUserScript) {
            alertDialogBuilder.setTitle(R.string.form_dialogeditscripttitle1);
            alertDialogBuilder.setMessage(R.string.form_dialogeditscripttext1);
            alertDialogBuilder.setPositiveButton(R.string.form_dialogeditscriptrestore, onClickListener);
            alertDialogBuilder.setNegativeButton(R.string.form_dialogeditscriptdelete1, onClickListener);
        } else {
            alertDialogBuilder.setTitle(R.string.form_dialogeditscripttitle2);
            alertDialogBuilder.setMessage(R.string.form_dialogeditscripttext2);
            alertDialogBuilder.setPositiveButton(R.string.form_dialogeditscriptdelete2, onClickListener);
            alertDialogBuilder.setNegativeButton(R.string.form_dialogeditscriptcancel, onClickListener);
        }
        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setCancelable(false);
    }

    /**
     * Works like dismissShowDialog; because the slot is static, it also closes dialogs opened by
     * static calls or other instances.
     */
    public void dismissDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Shows the message under the form-error title. Back can still close it.
     */
    public void showBasicDialog(DialogInterface.OnClickListener onClickListener, String message) {
        if (!isActivityFinish()) {
            dismissDialog();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setTitle(R.string.general_error_title);
            // OK goes in the negative slot, as in the static variant.
            alertDialogBuilder.setNegativeButton(R.string.general_ok, onClickListener);
            mAlertDialog = alertDialogBuilder.create();
            mAlertDialog.show();
            mAlertDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Instance counterpart of showEditScriptDialog, with the same button mapping, built on
     * mContext.
     */
    public void showEditScriptRestoreDialog(DialogInterface.OnClickListener onClickListener, boolean containsUserScript) {
        if (!isActivityFinish()) {
            dismissDialog();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            if (!containsUserScript) {
                alertDialogBuilder.setTitle(R.string.form_dialogeditscripttitle1);
                alertDialogBuilder.setMessage(R.string.form_dialogeditscripttext1);
                alertDialogBuilder.setPositiveButton(R.string.form_dialogeditscriptrestore, onClickListener);
                alertDialogBuilder.setNegativeButton(R.string.form_dialogeditscriptdelete1, onClickListener);
            } else {
                alertDialogBuilder.setTitle(R.string.form_dialogeditscripttitle2);
                alertDialogBuilder.setMessage(R.string.form_dialogeditscripttext2);
                alertDialogBuilder.setPositiveButton(R.string.form_dialogeditscriptdelete2, onClickListener);
                alertDialogBuilder.setNegativeButton(R.string.form_dialogeditscriptcancel, onClickListener);
            }
            mAlertDialog = alertDialogBuilder.create();
            mAlertDialog.show();
            mAlertDialog.setCanceledOnTouchOutside(false);
            mAlertDialog.setCancelable(false);
        }
    }

    /**
     * Like the static variant, the previous dialog is dismissed first.
     */
    public synchronized void showWaitingForServerDialog() {
        if (isActivityFinish()) return;

        dismissDialog();

        mAlertDialog = new AlertDialog.Builder(mContext)
                .setView(R.layout.dialog_waiting)
                .create();

        if (mAlertDialog != null) {
            mAlertDialog.show();
            mAlertDialog.setCanceledOnTouchOutside(false);
        }
    }

    public synchronized void showImageResolutionDialog(DialogInterface.OnClickListener onClickListener, int selectedResolution) {
        if (isActivityFinish()) {
            return;
        }
        // The previous shared dialog is closed, but the resolution dialog is never stored in
        // mAlertDialog, so dismissDialog and later show calls do not close it; since the builder
        // is non-cancelable, only OK closes it.
        dismissDialog();

        final String[] resolutions = new String[]{mContext.getResources().getString(R.string.general_low),
                mContext.getResources().getString(R.string.general_medium),
                mContext.getResources().getString(R.string.general_high),
                mContext.getResources().getString(R.string.general_original)};
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.image_dialogtitleresolution);
        // selectedResolution indexes the four labels, 0 for low through 3 for original, and -1
        // checks none; with a null item listener a tap only moves the radio selection, so the OK
        // listener has to read the choice from the dialog itself.
        builder.setSingleChoiceItems(resolutions, selectedResolution, null);
        builder.setPositiveButton(R.string.general_ok, onClickListener);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Show dialog to discard changes done in form (discard).
     *
     * @param onClickListener called when the user confirms discarding
     */
    public void showDiscardChangesDialog(DialogInterface.OnClickListener onClickListener) {
        if (!isActivityFinish()) {
            dismissDialog();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle(R.string.form_dialogdiscardtitle);
            alertDialogBuilder.setMessage(R.string.form_dialogdiscardtext);
            // As in the static variant, cancel dismisses whatever the shared slot holds when it is
            // clicked.
            alertDialogBuilder.setNegativeButton(R.string.general_cancel, (dialog, which) -> mAlertDialog.dismiss());
            alertDialogBuilder.setPositiveButton(R.string.form_dialogdiscardButton, onClickListener);
            mAlertDialog = alertDialogBuilder.create();
            mAlertDialog.show();
            mAlertDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Instance counterpart of showConfirmationDialog, with the same label fallbacks and the same
     * rule that a button needs a label or a callback; back can still close it.
     */
    public void showConfirmationDialog(Confirmation confirmation,
                                       @Nullable DialogInterface.OnClickListener doOnAccept,
                                       @Nullable DialogInterface.OnClickListener doOnCancel) {
        if (isActivityFinish()) {
            return;
        }

        dismissDialog();

        String title = confirmation.getTitle();
        String message = confirmation.getMessage();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (message != null) {
            builder.setMessage(message);
        }
        if (title != null) {
            builder.setTitle(title);
        }

        String accept = confirmation.getAcceptButtonTitle();
        if (accept != null || doOnAccept != null) {
            builder.setPositiveButton((accept != null) ? accept : mContext.getString(R.string.general_ok), doOnAccept);
        }

        String cancel = confirmation.getCancelButtonTitle();
        if (cancel != null || doOnCancel != null) {
            builder.setNegativeButton((cancel != null) ? cancel : mContext.getString(R.string.general_cancel), doOnCancel);
        }

        mAlertDialog = builder.create();
        mAlertDialog.show();
        mAlertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Also true for a null mContext, since casting null yields null.
     */
    private boolean isActivityFinish() {
        Activity activity = (Activity) mContext;
        return activity == null || activity.isDestroyed() || activity.isFinishing();
    }
}
