// Stand-in for the AppRate library, which no registry here serves: a small working replacement.
// Each init() counts a launch and keeps the first launch's time; once both minimums are met it shows
// the given dialog, whose buttons rate (opens the store page), refuse, or start the count again.
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

public class AppRate {
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String DONT_ASK = "dont_ask";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Activity hostActivity;
    private final SharedPreferences preferences;
    private AlertDialog.Builder dialogBuilder;
    private long minDaysUntilPrompt;
    private long minLaunchesUntilPrompt;

    public AppRate(Activity hostActivity) {
        this.hostActivity = hostActivity;
        this.preferences = hostActivity.getSharedPreferences("apprate", Activity.MODE_PRIVATE);
    }

    public AppRate setCustomDialog(AlertDialog.Builder customBuilder) {
        this.dialogBuilder = customBuilder;
        return this;
    }

    public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
        this.minDaysUntilPrompt = minDaysUntilPrompt;
        return this;
    }

    public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
        this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
        return this;
    }

    public void init() {
        if (preferences.getBoolean(DONT_ASK, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long launches = preferences.getLong(LAUNCH_COUNT, 0) + 1;
        long firstLaunch = preferences.getLong(FIRST_LAUNCH, now);
        preferences.edit().putLong(LAUNCH_COUNT, launches).putLong(FIRST_LAUNCH, firstLaunch).commit();
        if (launches >= minLaunchesUntilPrompt && now - firstLaunch >= minDaysUntilPrompt * DAY_MILLIS) {
            // Needs setCustomDialog first: with no builder this throws, where the library shows
            // its own default dialog.
            final AlertDialog dialog = dialogBuilder.show();
            for (final int which : new int[]{DialogInterface.BUTTON_POSITIVE,
                    DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        answer(which);
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    private void answer(int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            preferences.edit().remove(LAUNCH_COUNT).remove(FIRST_LAUNCH).commit();
            return;
        }
        preferences.edit().putBoolean(DONT_ASK, true).commit();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            hostActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + hostActivity.getPackageName())));
        }
    }
}
