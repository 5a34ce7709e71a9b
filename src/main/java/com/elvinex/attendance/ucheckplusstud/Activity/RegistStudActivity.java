package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;

/**
 * Student sign-in screen; the target of every sign-out and invalid token.
 */
public class RegistStudActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
