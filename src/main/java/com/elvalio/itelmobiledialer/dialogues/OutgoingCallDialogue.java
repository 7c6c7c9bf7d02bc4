/*
 * Asks how to place a call to the number in the "phonenumber" extra. Free Call broadcasts a
 * startcall command to DialerService; Mobile Call places the call through the phone's own call
 * intent.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.service.DialerService;

public final class OutgoingCallDialogue extends Activity implements DialogInterface.OnClickListener {

    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        number = getIntent().getStringExtra("phonenumber");
        new AlertDialog.Builder(this).setTitle(number).setPositiveButton("Free Call", this)
                .setNegativeButton("Mobile Call", this).show();
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Only the two buttons set here call back, so which is either BUTTON_POSITIVE or
        // BUTTON_NEGATIVE.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            sendBroadcast(new Intent(DialerService.COMMAND).putExtra("startcall", number));
        } else {
            // Set before the call is placed, so it is already true when the system's outgoing-call
            // broadcast for that call arrives.
            DialerService.ignoreNextOutgoingCall = true;
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
        }
        finish();
    }

    private String number;
}
