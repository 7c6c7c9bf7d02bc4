/*
 * Shows a dialog titled with the number from the "number" extra, with a text field. On Send it
 * broadcasts a DialerService command carrying the typed text and then closes. The "sms" extra
 * picks the command: an SMS one, with a recipient array and compose text, or an instant-message
 * one, with number and text in one array.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.service.DialerService;

public final class MessageDialogue extends Activity implements DialogInterface.OnClickListener {

    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        number = getIntent().getStringExtra("number");
        text = new EditText(this);
        new AlertDialog.Builder(this).setTitle(number).setView(text).setPositiveButton("Send", this).show();
    }

    public final void onClick(DialogInterface dialog, int which) {
        Intent command = new Intent(DialerService.COMMAND);
        if(getIntent().getBooleanExtra("sms", false)) {
            command.putExtra("sendsms", true).putExtra("to1", new String[] { number }).putExtra("compose", text.getText().toString());
        } else {
            // The array holds the recipient first and the text second.
            command.putExtra("outgoingmessage", new String[] { number, text.getText().toString() });
        }
        sendBroadcast(command);
        finish();
    }

    private String number;
    private EditText text;
}
