/*
 * Hosts RegistUnivFragment as the whole content while the drawer and the user bars are off; all
 * choosing and storing happens inside the fragment.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.os.Bundle;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud.Fragment.RegistUnivFragment;

/**
 * University registration screen, shown while no university is stored. There is no user yet, so
 * the drawer and the info and bottom bars are off. The fragment stores the choice and moves on.
 */
public class RegistUnivActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the same drawer and bars as the student sign-in screen.
        disableDrawer();
        setStudentInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        setContentFragment(new RegistUnivFragment());
    }
}
