package com.renlator.player;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Loading screen with a centered logo, title and status line on a solid background.
 */
public final class LoadingActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LinearLayout column = Net.vbox(this);
        column.setGravity(17);
        FrameLayout logo = Net.glowLogo(this, 120);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(-2, -2);
        logoParams.gravity = 1;
        logoParams.bottomMargin = Net.dp(this, 16);
        column.addView(logo, logoParams);
        TextView title = Net.label(this, "Grabbing your media…", 26.0F, -1);
        title.setGravity(17);
        column.addView(title);
        // The status text starts empty, and this view is handed to the worker thread.
        TextView status = Net.label(this, "", 14.0F, -7102029);
        status.setGravity(17);
        status.setPadding(0, Net.dp(this, 10), 0, 0);
        column.addView(status);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(-16777216);
        root.addView(column, new FrameLayout.LayoutParams(-2, -2, 17));
        setContentView(root);
        getOnBackPressedDispatcher().addCallback(this, new WizPagePage4(this, 3));
        Context appContext = getApplicationContext();
        // The work runs on its own thread, so onCreate returns and the screen draws first. The
        // thread gets both the application context and the activity.
        new Thread(new RepoExternalSyntheticLambda0(appContext, this, status, 14)).start();
    }
}
