/*
 * Runs one fingerprint authentication, shows its progress on an icon and a status text, and passes
 * success and fatal errors to a Callback. startListening begins a scan with a fresh
 * CancellationSignal, and stopListening cancels it. The signal field also tells a cancel made here
 * apart from a real error. Failed reads and help messages only change the display, so the user can
 * try again without another call.
 */
package com.elvinex.attendance.ucheckplusstud.Fragment;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud.R;

/**
 * Listens to the fingerprint sensor and shows its state on an icon and a status text.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {
    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final Callback mCallback;
    private CancellationSignal mCancellationSignal;

    public interface Callback {
        void onAuthenticated();

        void onError();
    }

    public FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView errorTextView, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    /**
     * The callbacks arrive on the main thread, as no handler is given.
     */
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        mCancellationSignal = new CancellationSignal();
        // A second startListening call overwrites mCancellationSignal without cancelling the first
        // scan, so call stopListening before starting again.
        mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
        mIcon.setImageResource(R.drawable.check_gray);
        mErrorTextView.setText(R.string.fingerprint_hint);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            // The field is cleared before cancel so that the error the cancel reports finds it
            // null and is ignored.
            CancellationSignal signal = mCancellationSignal;
            mCancellationSignal = null;
            signal.cancel();
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Cancelling through stopListening also reports an error; that one is not shown.
        if (mCancellationSignal == null) {
            return;
        }
        showError(errString);
        // After an error the sensor has stopped listening, so the callback decides what happens
        // next.
        mCallback.onError();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        // The finger was read but did not match. The scan keeps running, so only the display
        // changes.
        showError(mIcon.getResources().getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        mIcon.setImageResource(R.drawable.check_green);
        mErrorTextView.setText(R.string.fingerprint_success);
        mCallback.onAuthenticated();
    }

    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.x_red);
        mErrorTextView.setText(error);
    }
}
