/*
 * Lets the user pick what a tapped push notification opens: one of its links, through buttons
 * shared with PushAlertDialogActivity, or the app itself. Either choice finishes this screen.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.elvinex.attendance.ucheckplusstud.R;

/**
 * Opened from a push notification (extra URLS): opens one of the message's links or the app.
 */
public class PushProcessSelectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_process_select_activity);

        // Each link button opens its link and finishes this screen.
        PushAlertDialogActivity.addLinkButtons(this, (LinearLayout) findViewById(R.id.push_process_urls_ll), getIntent().getStringArrayExtra("URLS"));

        findViewById(R.id.push_process_open_app_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the app at IntroActivity, its normal starting screen.
                startActivity(new Intent(PushProcessSelectActivity.this, IntroActivity.class));
                finish();
            }
        });
    }
}
