/*
 * Picks verification codes out of incoming SMS messages and passes them to the screens that wait
 * for one. For each PDU in the broadcast it builds an SmsMessage and checks whether the body
 * contains the OTP prefix, read from the USER_PREFERENCES key OTP_MESSAGE with a built-in default.
 * On a match the prefix and all whitespace are removed. The result goes to whichever of the
 * AppHome and SignUp references on AppClass is set, and each call is guarded so an exception from
 * one screen stops neither the other nor the loop.
 */
package com.melsalin.zala.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.melsalin.zala.AppClass;
import com.melsalin.zala.AppHome;
import com.melsalin.zala.ui.SignUp;

public class SmsReceiver extends BroadcastReceiver {
    private static final String TAG = "SmsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
        // Either screen reference may be null, and a null one is simply skipped when the code is
        // delivered.
        AppHome appHome = ((AppClass) context.getApplicationContext()).appHome;
        SignUp signUp = ((AppClass) context.getApplicationContext()).signUp;
        Bundle bundle = intent.getExtras();
        SmsMessage[] smsMessages;
        if (bundle != null) {
            Log.d(TAG,"Bundle Not Null");
            Log.d(TAG,bundle.toString());
            // Each PDU holds one SMS part as raw bytes; a long message arrives as several PDUs,
            // and each part is checked on its own.
            Object[] pduObjects = (Object[]) bundle.get("pdus");
            smsMessages = new SmsMessage[pduObjects.length];

            for (int i = 0; i < smsMessages.length; i++) {
                smsMessages[i] = SmsMessage.createFromPdu((byte[]) pduObjects[i]);
                String address = smsMessages[i].getDisplayOriginatingAddress();
                String message = smsMessages[i].getDisplayMessageBody();
                Log.d(TAG, "Sender => " + address);
                Log.d(TAG, "Message received");
                String OTP_MESSAGE = sharedPreferences.getString("OTP_MESSAGE", "Zala verification code: ");
                if (message.trim().contains(OTP_MESSAGE)) {
                    // Example with the default prefix: "Zala verification code: 12 34" loses the
                    // prefix to give "12 34", then loses its whitespace to give "1234".
                    String verificationString = message.replace(OTP_MESSAGE, "").replaceAll("\\s+", "");
                    Log.d(TAG, "Verification code extracted");
                    if (appHome != null) {
                        try {
                            appHome.setVerificationCode(verificationString);
                        } catch (Exception e) {
                        }
                    }
                    if(signUp!=null) {
                        try
                        {
                            signUp.setVerificationCode(verificationString);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
            }

        }
    }

}
