/*
 * Builds the settings screen in two layers. A header is inflated into the parent of
 * mMainFrameLayout, and PushSettingFragment fills the frame below it. The header's switch stores
 * the voice guide choice in the Setting singleton as "Y" or "N". The reset button asks for
 * confirmation, clears this phone's local user data and restarts at IntroActivity in a fresh task.
 * The push list is loaded in onPostCreate, after the fragment has a view.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.elvinex.attendance.ucheckplusstud.Fragment.PushSettingFragment;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;

/**
 * User settings screen (drawer menu_setting and the bottom settings button): the voice guide
 * switch and the reset of this phone's data above the push settings.
 */
public class UserSettingActivity extends BaseFragmentActivity {

    private PushSettingFragment mPushSettingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.menu_setting));
        setBlueTitleBarText(getString(R.string.menu_setting));

        // The header goes into the frame above main_container, which the fragment fills.
        ViewGroup frame = (ViewGroup) mMainFrameLayout.getParent();
        // Inflating with attachToRoot false keeps the header's layout params from the XML without
        // adding the header yet.
        View header = getLayoutInflater().inflate(R.layout.user_setting_header, frame, false);
        // Inserting at the frame's current index places the header before main_container and moves
        // the container down one slot.
        frame.addView(header, frame.indexOfChild(mMainFrameLayout));

        Switch voiceSw = header.findViewById(R.id.user_setting_voice_sw);
        // The switch shows on only for "Y" or "y". Any other value, including null, shows off. The
        // listener is attached afterwards, so this initial setChecked writes nothing back.
        voiceSw.setChecked("Y".equalsIgnoreCase(Setting.getInstance(getContext()).getNeedVoiceYN()));
        voiceSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved immediately. No save button is involved.
                Setting.getInstance(getContext()).setNeedVoiceYN(isChecked ? "Y" : "N");
            }
        });

        header.findViewById(R.id.user_setting_reset_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.setting_reset_confirm_msg));
                builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Local data is cleared before the new task starts.
                        CommonUtil.clearAllLocalUserData(getContext());

                        Intent intent = new Intent(getContext(), IntroActivity.class);
                        // NEW_TASK combined with CLEAR_TASK removes every activity of the current
                        // task, so Back cannot return to this screen after the reset.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
                // A null listener makes Cancel only dismiss the dialog.
                builder.setNegativeButton(getString(R.string.cancel_btn), null);
                builder.show();
            }
        });

        mPushSettingFragment = new PushSettingFragment();
        setContentFragment(mPushSettingFragment);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The fragment's view exists once the activity has started; nothing else loads the list.
        mPushSettingFragment.refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        say(String.format(getString(R.string.tts_move_to_screen), getString(R.string.menu_setting)));
    }
}
