/*
 * Decides on each launch whether to ask the user to rate the app, and keeps its counters and
 * choices in the "apprater" shared preferences. app_launched counts launches and records the time
 * of the first launch. It calls showRateDialog once there have been at least five launches and
 * three days have passed, or once three days have passed since the user last chose to be reminded
 * later. The dialog's buttons record the choice through the same editor, and choosing either rate
 * or never stops all further counting.
 */
package com.renravo.sweetsleep;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

public class AppRater {
    /**
     * Used both as the wait after the first launch and as the wait after "later" is pressed: 3 *
     * 24 * 60 * 60 * 1000 = 259,200,000 ms, which still fits in an int.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once the user has rated or refused, this returns before any counter is touched, so the
        // stored values stay frozen from then on.
        if (prefs.getBoolean("PREF_RATE_DONTSHOW", false) || prefs.getBoolean("PREF_RATE_CLICKED", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("PREF_LAUNCH_COUNT", 0) + 1;
        editor.putLong("PREF_LAUNCH_COUNT", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("PREF_DATE_FIRST_LAUNCHED", 0);
        // Zero means no first-launch time has been stored yet, so the current time is stored;
        // after that it is never rewritten.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("PREF_DATE_FIRST_LAUNCHED", date_firstLaunch);
        }

        // Wait at least n days before opening
        long date_reminder_pressed = prefs.getLong("PREF_DATE_REMINDER_PRESSED", 0);

        // Example: on the fifth launch, four days after the first, with no reminder time stored,
        // the dialog opens. If "later" was pressed two days ago instead, it stays closed until
        // three days after that press.
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= (date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))) {
                if (date_reminder_pressed == 0) {
                    showRateDialog(mContext, editor);
                } else {
                    long remindMillisecondsToWait = DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000;
                    if (System.currentTimeMillis() >= (date_reminder_pressed + remindMillisecondsToWait)) {
                        showRateDialog(mContext, editor);
                    }
                }
            }
        }

        // This commit runs right after the dialog is shown, because show() does not wait for a
        // button. The new launch count is therefore saved whatever the user picks, and each button
        // handler commits its own change later.
        editor.commit();
    }

    /**
     * The dialog cannot be cancelled, so it closes only through one of its three buttons. Passing
     * a null editor shows the dialog without recording the user's choice.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_appreview_title)
                .setMessage(R.string.dialog_appreview_msg)
                .setPositiveButton(R.string.dialog_appreview_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's store page through the market: scheme, or shows a toast
                        // when no app can open it.
                        try {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(mContext, R.string.msg_notfound_market, Toast.LENGTH_LONG).show();
                        }

                        if (editor != null) {
                            editor.putBoolean("PREF_RATE_CLICKED", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_appreview_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            editor.putBoolean("PREF_RATE_DONTSHOW", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.dialog_appreview_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            // Stores the press time; app_launched measures the next three-day wait
                            // from this value.
                            editor.putLong("PREF_DATE_REMINDER_PRESSED", System.currentTimeMillis());
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }

    private static final String APP_PNAME = "com.renravo.sweetsleep";
}
