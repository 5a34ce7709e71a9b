/*
 * Covers the branches IntroActivity takes on launch. With no university stored, it hands over to
 * RegistUnivActivity and finishes. With Bluetooth off and BLUETOOTH_CONNECT denied, it first shows
 * a permission button, and after the grant Bluetooth is on before the same hand-over. Launched by
 * an NFC tag intent, it goes straight to NFCAttendanceActivity and passes the tag ID as text.
 */
package com.elvinex.attendance.ucheckplusstud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.NFCAttendanceActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistUnivActivity;
import com.elvinex.attendance.ucheckplusstud.Bluetooth.BluetoothHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void noUniversityStoredOpensUniversitySearch() {
        Phone.prepare();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(RegistUnivActivity.class.getName(), next.getComponent().getClassName());
        // IntroActivity ends itself once it has started the next screen.
        assertTrue(intro.isFinishing());

        RegistUnivActivity univ = Robolectric.buildActivity(RegistUnivActivity.class, next).setup().get();
        // On a fresh start the search field and the list are both visible at once.
        assertEquals(View.VISIBLE, univ.findViewById(R.id.regist_univ_input_et).getVisibility());
        assertEquals(View.VISIBLE, univ.findViewById(R.id.regist_univ_recycler_list).getVisibility());
    }

    @Test
    public void bluetoothOffAsksForPermissionsFirst() {
        Application app = Phone.prepare();
        // Bluetooth off plus a denied connect permission sends startup down the permission path.
        app.getSystemService(BluetoothManager.class).getAdapter().disable();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity intro = controller.get();
        assertTrue(intro.findViewById(R.id.runtime_permission_introduce_btn).isShown());
        intro.findViewById(R.id.runtime_permission_introduce_btn).performClick();
        // The pause and resume around the grant mirror the system permission dialog taking the
        // foreground; the checks below run only after the resume.
        controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Robolectric records a permission request but doesn't answer it, so the result is
        // delivered by hand. new int[1] holds a single 0, which is PERMISSION_GRANTED.
        intro.onRequestPermissionsResult(1818, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[1]);
        controller.resume();
        // After the grant Bluetooth is on, and with no university stored the next screen is still
        // RegistUnivActivity.
        assertTrue(BluetoothHelper.getInstance().bluetoothIsEnabled());
        assertEquals(RegistUnivActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nfcTagLaunchOpensNfcAttendance() {
        Phone.prepare();
        // A tag the phone reads without NDEF, handed over through the tag action.
        Tag tag = Tag.createMockTag(new byte[] {4, (byte) 0xa1}, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 0);
        // NFC_MAC is expected as the ID bytes in two-digit lowercase hex joined by a colon: {4,
        // 0xa1} gives "04:a1".
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, new byte[] {4, (byte) 0xa1});
        // A screen that finishes in onCreate gets no further lifecycle calls.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).create().get();
        // Only create() ran, so this start came from onCreate.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(NFCAttendanceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("04:a1", next.getStringExtra("NFC_MAC"));
        assertTrue(intro.isFinishing());
    }
}
