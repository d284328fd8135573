/*
 * Delivers hand-built SMS PDUs to SmsBroadcastReceiver through the SMS_RECEIVED broadcast and
 * checks the stored operator row. The master number's first message creates the row and passes
 * checkAppStatus. A second one adds to the credit and replaces sector, key and flag in the same
 * row. A message from another number stores nothing.
 */
package com.bratavia.wateratmrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bratavia.wateratmrecharge.db.UserData;
import com.bratavia.wateratmrecharge.helper.SmsBroadcastReceiver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

// The administrator's SMS as Android delivers it
public class SmsBroadcastReceiverTest extends AppTestCase {

	// a GSM SMS-DELIVER PDU in UCS-2
	static byte[] pdu(String sender, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre
		pdu.write(0x04); // SMS-DELIVER
		// The length counts digits, not bytes.
		pdu.write(sender.length());
		pdu.write(0x81);
		// Digits are written in swapped pairs, with F padding an odd count: 12345 becomes 21 43
		// F5.
		String digits = sender.length() % 2 == 0 ? sender : sender + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x08); // UCS-2
		pdu.writeBytes(hex("62216102000000")); // sent 2026-12-16 20:00
		// Two bytes per character, so the length byte is twice the character count: 20 characters
		// give 40.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.writeBytes(text);
		return pdu.toByteArray();
	}

	void receive(String sender, String body) {
		// One PDU in 3gpp format on the broadcast the receiver handles; idle delivers it before
		// any assertion.
		context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu(sender, body) }).putExtra("format", "3gpp"));
		idle();
	}

	@Test
	public void theMastersSmsRegistersTheOperatorThenTopsUpTheCredit() throws Exception {
		receive(SmsBroadcastReceiver.MASTER_NUMBER, "500;4;" + AppTestCase.KEY + ";1");
		assertTrue(RechargeActivity.checkAppStatus());
		UserData userData = UserData.first(UserData.class);
		assertEquals("500", userData.getAmount());
		assertEquals("4", userData.getSector());
		assertEquals(AppTestCase.KEY, userData.getKey());
		assertTrue(userData.isVaiditySelectable());
		assertEquals(SmsBroadcastReceiver.MASTER_NUMBER, userData.getUsercontact());

		// Second message: 500 + 250 = 750, still one row, with sector, key and flag replaced.
		receive(SmsBroadcastReceiver.MASTER_NUMBER, "250;5;FFFFFFFFFFFF;0");
		assertEquals(1, UserData.count(UserData.class));
		userData = UserData.first(UserData.class);
		assertEquals("750", userData.getAmount());
		assertEquals("5", userData.getSector());
		assertFalse(userData.isVaiditySelectable());
	}

	@Test
	public void anSmsFromAnotherNumberChangesNothing() {
		// The same body from another number is ignored, so no row exists.
		receive("9000000001", "500;4;" + AppTestCase.KEY + ";1");
		assertEquals(0, UserData.count(UserData.class));
	}
}
