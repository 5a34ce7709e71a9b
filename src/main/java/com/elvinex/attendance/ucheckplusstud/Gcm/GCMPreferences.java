/*
 * Constant key names used by the push token registration code.
 */
package com.elvinex.attendance.ucheckplusstud.Gcm;

public class GCMPreferences {
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
