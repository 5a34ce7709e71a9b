/*
 * Shows a push message's title, text and one button per link, in a bare AppCompatActivity without
 * the app's frame. The close button finishes. A later message replaces the shown one through
 * onNewIntent. addLinkButtons is shared with PushProcessSelectActivity.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;

/**
 * Push message shown while the app is in the foreground (extras TITLE, MESSAGE, URLS): the title,
 * the message and a button per link, which opens it.
 */
public class PushAlertDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_alert_dialog_activity);

        findViewById(R.id.push_alert_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Fills the views from the starting intent's extras.
        showMessage();
    }

    // Started SINGLE_TOP, so a later message arrives here while this one is shown.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes showMessage read the new message's extras.
        setIntent(intent);
        showMessage();
    }

    private void showMessage() {
        ((TextView) findViewById(R.id.push_alert_title_tv)).setText(getIntent().getStringExtra("TITLE"));
        ((TextView) findViewById(R.id.push_alert_message_tv)).setText(getIntent().getStringExtra("MESSAGE"));
        // A missing URLS extra leaves the link area empty.
        addLinkButtons(this, (LinearLayout) findViewById(R.id.push_alert_urls_ll), getIntent().getStringArrayExtra("URLS"));
    }

    /**
     * One button per link; a tap opens it (a link found without a scheme as http) and closes the
     * screen.
     */
    static void addLinkButtons(final Activity activity, LinearLayout container, String[] urls) {
        // Clearing first makes a later message replace the old buttons rather than add to them. It
        // also runs when there are no links.
        container.removeAllViews();
        if (urls == null) return;

        for (final String url : urls) {
            Button button = new Button(activity);
            button.setText(url);
            // Keeps the link text in its own case instead of the button's default capitals.
            button.setAllCaps(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtil.openWebpageByUrl(activity, Uri.parse(url).getScheme() == null ? "http://" + url : url);
                    // Finishes the activity that owns the buttons, whichever of the two screens it
                    // is.
                    activity.finish();
                }
            });
            container.addView(button);
        }
    }
}
