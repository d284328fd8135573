/*
 * Drives the recharge screen against card images on the emulated reader: attaching and detaching
 * the reader, reading a placed card, asking for missing holder details, and recharging either when
 * a card is placed or through the recharge button. Each test seeds the operator credit, opens the
 * screen, places an image with Reader.setCard and idles. It then checks the bytes written to the
 * image, the stored UserData, EmbarkData and CardMap rows, the views and the toasts.
 */
package com.bratavia.wateratmrecharge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.telephony.SmsManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.acs.smartcard.Reader;
import com.bratavia.wateratmrecharge.db.CardMap;
import com.bratavia.wateratmrecharge.db.EmbarkData;
import com.bratavia.wateratmrecharge.db.UserData;
import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

// The reader, reading a card, registering its holder, recharging it
public class CardTest extends AppTestCase {

	static String shown(RechargeActivity activity, int id) {
		// Text of a TextView on the screen, found by id.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void setAmount(RechargeActivity activity, String amount) {
		// Clicking the amount field opens the amount dialog; its checks decide whether the typed
		// amount is kept.
		activity.findViewById(R.id.editselectedRecharge).performClick();
		answer(amount);
	}

	// 50 for 30 days on a card of 150 in rupees, valid for 5 more days, placed on the reader
	static byte[] rechargeByPlacing(RechargeActivity activity) {
		setAmount(activity, "50");
		((Spinner) activity.findViewById(R.id.selectedValidity)).setSelection(1);
		byte[] image = card(150, false, date(5), KEY, "Ravi", "9876543210");
		// The amount is already chosen, so placing the card recharges it at once; idle lets the
		// read and the write finish.
		Reader.setCard(image);
		idle();
		return image;
	}

	@Test
	public void attachingOpensTheReaderDetachingAndCloseCloseIt() {
		operator("100", true);
		RechargeActivity activity = rechargeScreen(true).get();
		// The reader is attached but no card is on it, so the button only asks for a card.
		activity.findViewById(R.id.main_button_recharge).performClick();
		assertEquals("Please Place ATM card!!!", ShadowToast.getTextOfLatestToast());

		// Detaching arrives as a broadcast, not a new intent; after it the button asks for the
		// reader again.
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
		idle();
		activity.findViewById(R.id.main_button_recharge).performClick();
		assertEquals("Please connect ATM reader!!!", ShadowToast.getTextOfLatestToast());

		// A fresh screen with the reader attached again, to check that the close button also
		// releases it.
		activity = rechargeScreen(true).get();
		activity.findViewById(R.id.main_button_close).performClick();
		idle();
		activity.findViewById(R.id.main_button_recharge).performClick();
		assertEquals("Please connect ATM reader!!!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void attachingWithLowCreditSendsTheOperatorToTheSplash() {
		operator("9", true);
		// Credit 9 sends the screen to the splash and finishes it; StartTest shows that 10 is
		// enough.
		RechargeActivity activity = rechargeScreen(true).get();
		assertEquals(SplashScreenActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void placingACardShowsItsHolderValidityAndBalance() {
		operator("100", true);
		RechargeActivity activity = rechargeScreen(true).get();
		String validity = date(20);
		Reader.setCard(card(150, false, validity, KEY, "Ravi", "9876543210"));
		idle();
		assertEquals(UID, shown(activity, R.id.userUID));
		assertEquals("Ravi", shown(activity, R.id.userName));
		assertEquals("9876543210", shown(activity, R.id.userNumber));
		assertEquals("Validity: " + validity, shown(activity, R.id.validityText));
		assertEquals("150 Rs", shown(activity, R.id.response));
		// Reading a card that has holder details also stores them as a CardMap row.
		assertEquals("Ravi", CardMap.first(CardMap.class).getName());

		Reader.setCard(card(12345, true, validity, KEY, "Ravi", "9876543210"));
		idle();
		// A paise card shows whole rupees by integer division: 12345 / 100 = 123.
		assertEquals("12345 Paise 123 Rs", shown(activity, R.id.response));

		// the name is shown as read while the missing contact is asked for
		Reader.setCard(card(150, false, validity, KEY, "Ravi", ""));
		idle();
		assertEquals("Enter User Details", title());
		assertEquals("Ravi", shown(activity, R.id.userName));
	}

	@Test
	public void aCardWithoutHolderAsksForThemAndOkWritesThem() {
		operator("100", true);
		RechargeActivity activity = rechargeScreen(true).get();
		// A blank name and contact make the screen ask for the holder.
		byte[] image = card(150, false, date(20), KEY, "", "");
		Reader.setCard(image);
		idle();
		assertEquals("Enter User Details", title());
		// Only name and contact are given, the name blank, so OK is refused and the card's name
		// block stays zero.
		answer("", "9876543210");
		assertEquals("Recharge Failed! Please complete user details.", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new byte[16], java.util.Arrays.copyOfRange(image, 36 * 16, 37 * 16));

		// The recharge button reopens the details dialog for the card still on the reader.
		activity.findViewById(R.id.main_button_recharge).performClick();
		idle();
		// Six fields in layout order: name, contact, country, state, district, village.
		answer("Ravi", "9876543210", "India", "Karnataka", "Mysuru", "Hunsur");
		assertEquals(1, CardMap.count(CardMap.class));
		// A new screen with the same image still shows all six fields, so they outlive the screen
		// whose dialog took them.
		activity = rechargeScreen(true).get();
		Reader.setCard(image);
		idle();
		assertEquals("Ravi", shown(activity, R.id.userName));
		assertEquals("9876543210", shown(activity, R.id.userNumber));
		assertEquals("India", shown(activity, R.id.userCountry));
		assertEquals("Karnataka", shown(activity, R.id.userState));
		assertEquals("Mysuru", shown(activity, R.id.userDistrict));
		assertEquals("Hunsur", shown(activity, R.id.userVillage));
	}

	@Test
	public void placingACardRechargesItFromTheOperatorsCredit() {
		operator("100", true);
		RechargeActivity activity = rechargeScreen(true).get();
		// Sets the number that recharge SMS go to; the paise test sets none and expects no SMS.
		activity.storeSMSNumber("9876500000");
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() { // the host sends SMS
			public IBinder asBinder() {
				return new Binder();
			}
		});
		byte[] image = rechargeByPlacing(activity);

		// Worked numbers: the card goes from 150 to 150 + 50 = 200, and the operator credit from
		// 100 to 100 - 50 = 50, which is also the record's total and the credit shown.
		assertEquals(200, value(image, VALUE_BLOCK));
		assertEquals(date(30), validity(image));
		assertEquals("50", UserData.first(UserData.class).getAmount());
		assertEquals("50", shown(activity, R.id.response2));
		EmbarkData embark = EmbarkData.first(EmbarkData.class);
		assertEquals(50, embark.getRechargeval());
		assertEquals(200, embark.getBalance());
		assertEquals(50, embark.getTotal());
		assertEquals(date(30), embark.getValidity());
		assertEquals("Ravi", embark.getName());
		assertEquals(UID, embark.getUid());
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("9876500000", sms.getDestinationAddress());
		// The SMS carries amount, new balance and validity, separated by semicolons.
		assertTrue(String.join("", sms.getParts()).contains("RECHARGE : 50 Rs;Balance in card:200 Rs;VALIDITY:" + date(30)));
	}

	@Test
	public void theRechargeButtonRechargesTheCardOnTheReaderInPaise() {
		operator("100", false);
		// Clears any SMS recorded earlier, so the final null check concerns this test only.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		RechargeActivity activity = rechargeScreen(true).get();
		byte[] image = card(1000, true, date(5), KEY, "Ravi", "9876543210");
		// The card is placed before an amount is chosen, so nothing is written until the button is
		// pressed.
		Reader.setCard(image);
		idle();
		setAmount(activity, "20");
		activity.findViewById(R.id.main_button_recharge).performClick();
		idle();
		// 1000 paise plus 20 rupees (2000 paise) gives 3000. Validity is not selectable, yet it
		// still moves 30 days out.
		assertEquals(3000, value(image, VALUE_BLOCK + 1));
		assertEquals(date(30), validity(image));
		assertEquals("80", UserData.first(UserData.class).getAmount());
		assertEquals("3000 Paise 30 Rs", shown(activity, R.id.response));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
	}

	@Test
	public void aCardLiftedAfterItsIncrementStillDebitsTheOperator() {
		operator("100", false);
		RechargeActivity activity = rechargeScreen(true).get();
		byte[] image = card(1000, true, date(5), KEY, "Ravi", "9876543210");
		Reader.setCard(image);
		idle();
		setAmount(activity, "20");
		// the operator's credit is shown right after the increment: the card is lifted then
		((TextView) activity.findViewById(R.id.response2)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				Reader.setCard(null);
			}
		});
		// The card leaves the reader right after it was written, and the operator is still
		// charged: 100 - 20 = 80.
		activity.findViewById(R.id.main_button_recharge).performClick();
		idle();
		assertEquals(3000, value(image, VALUE_BLOCK + 1));
		assertEquals("80", UserData.first(UserData.class).getAmount());
	}

	@Test
	public void theAmountDialogRefusesUnderTenAndAboveTheCredit() {
		operator("100", true);
		RechargeActivity activity = rechargeScreen(false).get();
		// Under 10 is refused with a toast.
		setAmount(activity, "5");
		assertEquals("Invalid recharge! Recharge value should be above 10.", ShadowToast.getTextOfLatestToast());
		// Above the credit of 100 is refused, and the shown amount stays 0.
		setAmount(activity, "101");
		assertEquals("Insufficient Recharge Balance.", ShadowToast.getTextOfLatestToast());
		assertEquals("0", shown(activity, R.id.selectedRechargeVal));
		// Exactly the credit is accepted.
		setAmount(activity, "100");
		assertEquals("100", shown(activity, R.id.selectedRechargeVal));
	}

	@Test
	public void noValidityPickedWhenSelectableWritesNothing() {
		operator("100", true);
		RechargeActivity activity = rechargeScreen(true).get();
		setAmount(activity, "50");
		byte[] image = card(150, false, date(5), KEY, "Ravi", "9876543210");
		Reader.setCard(image);
		idle();
		// Amount set and validity selectable but not picked: placing the card only toasts, and
		// card and credit stay as they were.
		assertEquals("Please Select Validity!", ShadowToast.getTextOfLatestToast());
		assertEquals(150, value(image, VALUE_BLOCK));
		assertEquals("100", UserData.first(UserData.class).getAmount());
	}

	@Test
	public void anExpiredCardIsEmptiedAndAForeignKeyWritesNothing() {
		operator("100", true);
		rechargeScreen(true);
		// A validity that ended yesterday makes placement empty the card to 0.
		byte[] image = card(150, false, date(-1), KEY, "Ravi", "9876543210");
		Reader.setCard(image);
		idle();
		assertTrue(ShadowToast.showedToast("Card validity has ended."));
		assertEquals(0, value(image, VALUE_BLOCK));

		// Sets the amount directly, skipping the dialog, so this card would be recharged if it
		// could be written.
		RechargeActivity.setSelectedVal(50);
		// Key B differs from KEY, so the expired card keeps 150 and no recharge record is saved.
		image = card(150, false, date(-1), "0102030405F6", "Ravi", "9876543210");
		Reader.setCard(image);
		idle();
		assertEquals(150, value(image, VALUE_BLOCK));
		assertEquals(0, EmbarkData.count(EmbarkData.class));
	}
}
