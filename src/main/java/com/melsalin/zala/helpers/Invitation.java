/*
 * Shows a chooser dialog for inviting a contact and, when an option is picked, starts an Android
 * intent that carries the invite text from string resources. showDialog builds the option labels
 * from whether the device supports telephony and whether a messaging app is installed, then passes
 * them to a MaterialDialog. The selection callback matches the picked label to an SMS, email,
 * generic share or app-targeted send intent. The Context given at construction is used both to
 * query the device and to start each activity.
 */
package com.melsalin.zala.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melsalin.zala.R;

import java.util.ArrayList;
import java.util.List;

public class Invitation {
    Context context;

    public Invitation(Context context) {
        this.context = context;
    }

    public void showDialog(String name, final String numbers, boolean isMobileNo) {

        // Labels are added in a fixed order: SMS (only with telephony), Email, WhatsApp (only if
        // its package is installed), then Others. The list therefore holds two to four entries.
        List optionList = new ArrayList<String>();

        if (context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            optionList.add("SMS");
        optionList.add("Email");
        if (CommonHelper.appInstalledOrNot(context, "com.whatsapp")) {
            optionList.add("WhatsApp");
        }
        optionList.add("Others");

        // The builder's items call takes an array, so the list is copied into a String[] of
        // matching size.
        String[] options = (String[]) optionList.toArray(new String[0]);

        new MaterialDialog.Builder(context)
                .title("Invite " + name)
                .items(options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Dispatch compares label text, not position, because positions shift when
                        // optional entries are missing. For example, on a device without
                        // telephony, Email is at position 0.
                        if (text.equals("SMS")) {
                            // numbers is appended unchanged to the smsto URI, and the "sms_body"
                            // extra pre-fills the message for the SMS app.
                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers));
                            sendIntent.putExtra("sms_body", context.getString(R.string.message_invite_text));
                            context.startActivity(sendIntent);
                        } else if (text.equals("Email")) {
                            // The mailto URI has an empty recipient, so the user enters the
                            // address. The email body uses email_invite_text rather than
                            // message_invite_text.
                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.message_invite_subject));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.email_invite_text));
                            context.startActivity(Intent.createChooser(sendIntent, "Send email..."));
                        } else if (text.equals("Others")) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.message_invite_text));
                            sendIntent.setType("text/plain");
                            context.startActivity(sendIntent);
                        } else if (text.equals("WhatsApp")) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setData(Uri.parse("smsto:" + numbers));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.message_invite_text));
                            sendIntent.setType("text/plain");
                            // setPackage limits the send to the installed messaging app, so no
                            // system chooser appears.
                            sendIntent.setPackage("com.whatsapp");
                            context.startActivity(sendIntent);
                        }
                    }
                })
                .show();
    }
}
