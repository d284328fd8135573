/*
 * Turns an SMS from the master number into operator settings. The message parts are joined, a
 * message from any other sender is ignored, and the semicolon-separated fields top up the stored
 * credit and replace the sector, key and validity flag on the first UserData row. Only the text 1
 * sets the flag.
 */
package com.bratavia.wateratmrecharge.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.bratavia.comparator.Comparator;
import com.bratavia.wateratmrecharge.db.UserData;

// The administrator registers the operator and tops up the credit by SMS: amount;sector;key;validity
public class SmsBroadcastReceiver extends BroadcastReceiver {
	public static final String MASTER_NUMBER = Comparator.MASTER_CONTACT;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null || bundle.get("pdus") == null) {
			return;
		}
		Object[] pdus = (Object[]) bundle.get("pdus");
		String format = bundle.getString("format");
		String sender = "";
		String body = "";
		// A multi-part message is joined in order, and the sender comes from the last part.
		for (Object pdu : pdus) {
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, format);
			sender = message.getOriginatingAddress();
			body += message.getMessageBody();
		}
		if (!MASTER_NUMBER.equals(sender)) {
			return;
		}

		String[] parts = body.split(";");
		if (parts.length < 4) {
			return;
		}
		UserData userData = UserData.first(UserData.class);
		// On the first message a new row starts at 0, so the credit equals the first amount.
		if (userData == null) {
			userData = new UserData();
			userData.setAmount("0");
		}
		// Example: a stored 500 plus a message starting with 250 saves 750.
		int amount = Integer.parseInt(userData.getAmount())
				+ Integer.parseInt(parts[0].trim());
		userData.setAmount("" + amount);
		userData.setSector(parts[1].trim());
		userData.setKey(parts[2].trim());
		userData.setVaiditySelectable(parts[3].trim().equals("1"));
		userData.setUsercontact(sender);
		userData.save();
	}
}
