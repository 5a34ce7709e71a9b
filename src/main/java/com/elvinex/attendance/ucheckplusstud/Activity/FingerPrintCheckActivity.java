/*
 * Gates a next screen behind fingerprint authentication. onCreate checks, in order, for hardware,
 * a secure lock screen and enrolled fingerprints; on the first failure it speaks the reason and
 * shows a dialog whose only button finishes. Otherwise a FingerprintUiHelper is built that listens
 * only between onResume and onPause. A successful read starts AttendanceCheckActivity only when
 * NEXT_ACTIVITY_ID is HOME, then finishes.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud.Fragment.FingerprintUiHelper;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;

/**
 * Fingerprint gate before the screen named by the NEXT_ACTIVITY_ID extra.
 */
public class FingerPrintCheckActivity extends BaseFragmentActivity implements FingerprintUiHelper.Callback {

    /**
     * Stays null when the device cannot use fingerprints; onResume and onPause test for that.
     */
    private FingerprintUiHelper mFingerprintUiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disableDrawer();
        setStudentInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);
        getLayoutInflater().inflate(R.layout.fingerprint_check_activity, mMainFrameLayout);

        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        // 0 means usable. Otherwise it holds the string resource of the first failing check, since
        // resource ids are never 0.
        int unusable = 0;
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            unusable = R.string.fingerprint_no_hardware;
        } else if (!getSystemService(KeyguardManager.class).isKeyguardSecure()) {
            unusable = R.string.fingerprint_not_locked;
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            unusable = R.string.fingerprint_not_registration;
        }
        if (unusable != 0) {
            say(getString(unusable));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.dialog_tag));
            builder.setMessage(getString(unusable));
            // Not cancelable: Close, which finishes this screen, is the only way out.
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.close), new FinishActivityOnClickListener(this));
            builder.show();
            return;
        }

        mFingerprintUiHelper = new FingerprintUiHelper(fingerprintManager,
                findViewById(R.id.fingerprint_check_icon_iv), findViewById(R.id.fingerprint_check_status_tv), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFingerprintUiHelper != null) {
            // Listening restarts on every resume and is stopped in onPause, so the sensor is used
            // only while this screen is shown.
            mFingerprintUiHelper.startListening(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mFingerprintUiHelper != null) {
            mFingerprintUiHelper.stopListening();
        }
    }

    @Override
    public void onAuthenticated() {
        // Any other value, including a missing extra, just finishes and returns to the screen
        // beneath.
        if ("HOME".equals(getIntent().getStringExtra("NEXT_ACTIVITY_ID"))) {
            startActivity(new Intent(this, AttendanceCheckActivity.class));
        }
        finish();
    }

    @Override
    public void onError() {
        // Only logged; the screen stays open and keeps its current state.
        ULog.e("지문 인증 오류");
    }
}
