/*
 * Gives each fragment a Volley request queue and a retry policy that last across attach and
 * detach, plus helpers that speak or show alerts through the host activity. The queue is built
 * once from the application context on the first attach and restarted on each later attach. On
 * detach, every pending request is cancelled and the queue is stopped, so subclasses should add
 * requests to mRequestQueue only while attached.
 */
package com.elvinex.attendance.ucheckplusstud.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud.Activity.BaseFragmentActivity;
import com.elvinex.attendance.ucheckplusstud.R;

/**
 * Base of the app's fragments. It owns a Volley queue and retry policy, ready from onAttach so
 * onCreateView may already send requests, and forwards speech and alerts to the host activity.
 */
public class BaseFragment extends Fragment {
    /**
     * This is the timeout in milliseconds for each try. It goes to DefaultRetryPolicy along with
     * Volley's default retry count and backoff multiplier.
     */
    private static final int SOCKET_TIMEOUT = 10000;
    protected RequestQueue mRequestQueue;
    protected RetryPolicy mPolicy;

    public BaseFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (mRequestQueue == null) {
            // Using the application context stops the queue from keeping a detached activity
            // alive.
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        } else {
            // Attached again: the queue stopped at detach gets its dispatchers back.
            mRequestQueue.start();
        }
        // The policy is rebuilt on every attach, and each request uses whichever policy it was
        // given when it was created.
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    /**
     * Drops the replies still on their way: they would reach a fragment that has no context left,
     * as when a turned screen builds a new one. The queue's dispatcher threads are stopped too.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // The filter matches every request. Volley never delivers a response to the listeners of a
        // cancelled request.
        mRequestQueue.cancelAll(request -> true);
        mRequestQueue.stop();
    }

    /**
     * Does nothing when the fragment is not attached to a BaseFragmentActivity, which happens when
     * a network callback arrives after the fragment was detached.
     */
    protected void say(String msg) {
        FragmentActivity activity = getActivity();

        if (activity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) activity).say(msg);
        }
    }

    /**
     * If isFinish is true, Confirm closes the host activity. Nothing is shown when the fragment is
     * detached or the activity is finishing.
     */
    protected void showAlertDialog(String msg, boolean isCancelable, final boolean isFinish) {
        final FragmentActivity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(activity.getString(R.string.dialog_tag));
        builder.setMessage(msg);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(activity.getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirm closes the activity only when isFinish is true; otherwise the dialog
                // just dismisses.
                if (isFinish) {
                    activity.finish();
                }
            }
        });

        builder.create().show();
    }
}
