package com.elvinex.attendance.ucheckplusstud.Activity;

import android.content.DialogInterface;

/**
 * An {@link DialogInterface.OnClickListener} that finishes the activity
 * it is associated with when it is clicked.
 */
class FinishActivityOnClickListener  implements DialogInterface.OnClickListener {
    private final BaseFragmentActivity activity;

    FinishActivityOnClickListener(final BaseFragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Finishes the activity for whichever button is pressed; the index i is not checked.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }
}
