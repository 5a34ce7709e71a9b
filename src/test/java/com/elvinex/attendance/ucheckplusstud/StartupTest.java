package com.elvinex.attendance.ucheckplusstud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistUnivActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void noUniversityStoredOpensUniversitySearch() {
        Phone.prepare();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(RegistUnivActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        RegistUnivActivity univ = Robolectric.buildActivity(RegistUnivActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, univ.findViewById(R.id.regist_univ_input_et).getVisibility());
        assertEquals(View.VISIBLE, univ.findViewById(R.id.regist_univ_recycler_list).getVisibility());
    }
}
