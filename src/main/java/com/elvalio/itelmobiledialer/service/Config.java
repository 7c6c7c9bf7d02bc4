/*
 * Reads the three extension settings from preferences once, when built, as character arrays. A
 * missing setting gives an empty array, and later preference changes are not seen.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.SharedPreferences;

final class Config {

    Config(SharedPreferences preferences) {
        IVR_EXTENSION = preferences.getString("ivr_extension", "").toCharArray();
        VOICE_MAIL_EXTENSION = preferences.getString("voice_mail_extension", "").toCharArray();
        SUPPORT_EXTENSION = preferences.getString("support_extension", "").toCharArray();
    }

    final char[] IVR_EXTENSION;
    final char[] VOICE_MAIL_EXTENSION;
    final char[] SUPPORT_EXTENSION;
}
