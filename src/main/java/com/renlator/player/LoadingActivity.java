/*
 * Shows a full-screen loading view on black: a logo above a title and an initially empty status
 * line, all centred. It then starts a background thread to do the work. Back presses go to a
 * FinishOnBack callback bound to this activity.
 */
package com.renlator.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class LoadingActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LinearLayout column = Net.vbox(this);
        column.setGravity(Gravity.CENTER);
        FrameLayout logo = Net.glowLogo(this, 120);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Centred horizontally, with a bottom margin that separates the logo from the title.
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        logoParams.bottomMargin = Net.dp(this, 16);
        column.addView(logo, logoParams);
        TextView title = Net.label(this, "Grabbing your media…", 26.0F, Color.WHITE);
        title.setGravity(Gravity.CENTER);
        column.addView(title);
        TextView status = Net.label(this, "", 14.0F, -7102029);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, Net.dp(this, 10), 0, 0);
        // The status label is added empty, and this same view object is handed to the job started
        // below.
        column.addView(status);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        getOnBackPressedDispatcher().addCallback(this, new FinishOnBack(this, 3));
        Context appContext = getApplicationContext();
        // A plain thread lets onCreate return at once. The job receives the application context,
        // this activity and the status label.
        new Thread(new ListShareAndLoadJobs(appContext, this, status, 14)).start();
    }
}
