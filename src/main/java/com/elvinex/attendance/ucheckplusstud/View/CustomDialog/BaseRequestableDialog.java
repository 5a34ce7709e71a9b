package com.elvinex.attendance.ucheckplusstud.View.CustomDialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud.R;

/**
 * Base for dialogs that send Volley requests. Each instance builds its own request queue in its
 * constructor and stops it when dismissed; no dialog is shown again after its dismissal.
 */
public class BaseRequestableDialog extends Dialog {
    protected final int SOCKET_TIMEOUT = 10000;
    protected RequestQueue mRequestQueue;
    protected RetryPolicy mPolicy;

    private ProgressDialog mLoadingDialog;

    public BaseRequestableDialog(Context context) {
        super(context);

        this.mRequestQueue = Volley.newRequestQueue(getContext());
        // 10 s timeout, one retry, multiplier 1. The retry also waits 10 s, so about 20 s worst
        // case.
        this.mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, 1.f);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The queue's dispatcher threads end with the dialog.
        this.mRequestQueue.stop();
    }

    public RequestQueue getRequestQueue() {
        return this.mRequestQueue;
    }

    public RetryPolicy getRequestPolicy() {
        return this.mPolicy;
    }

    protected void showProgressDialog(String message) {
        // Closes any earlier loading dialog so only one is tracked.
        dismissProgressDialog();

        mLoadingDialog = ProgressDialog.show(getContext(), getContext().getString(R.string.dialog_tag), message);
        mLoadingDialog.setCancelable(false);
    }

    protected void dismissProgressDialog() {
        // Does nothing when no loading dialog was shown.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
