/*
 * Base for the Robolectric tests: it seeds the operator row, builds MIFARE Classic 1K card images
 * for the emulated reader, opens the recharge screen with the reader attached, and fills and
 * confirms the latest AlertDialog. Card images are plain byte arrays that the app writes into, so
 * a test asserts on the same array after a recharge. resetStatics runs before each test. idle
 * drains the main looper so that posted work finishes before any assertion.
 */
package com.bratavia.wateratmrecharge;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.acs.smartcard.Reader;
import com.bratavia.wateratmrecharge.db.UserData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The operator, a card on the emulated reader, the app's dialogs: what the tests share.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Key B is written into sector 4's trailer, and operator() stores the same key; CardTest shows
	 * that a card built with another key is not written.
	 */
	static final String KEY = "A1B2C3D4E5F6";
	/**
	 * Copied into the first four bytes of block 0; CardTest expects the screen to show it.
	 */
	static final String UID = "0A1B2C3D";
	/**
	 * Block 17 is used instead when the card counts in paise.
	 */
	static final int VALUE_BLOCK = 16; // sector 4, addressed by the app as "10"
	/**
	 * Its first six bytes hold the validity and flag digits, two decimal digits per byte.
	 */
	static final int DATE_BLOCK = 18;

	Context context = RuntimeEnvironment.getApplication();
	/**
	 * The reader's USB device, attached by rechargeScreen and detached by a broadcast in CardTest.
	 */
	UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x072F, 0x2200, 0, 0, 0,
			"ACS", "ACR122U", "2.14", new UsbConfiguration[0], "1", false, false, false, false, false)
			.build(new IUsbSerialReader.Default());

	@Before
	public void resetStatics() {
		// AsyncTask bodies run on the calling thread instead of a pool, so their results are
		// already posted when idle() drains the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Static state outlives each test; without these resets a card or amount from one test
		// would leak into the next.
		Reader.setCard(null);
		RechargeActivity.setSelectedVal(-1);
	}

	/**
	 * Saves an operator row with sector 4, KEY and the master contact. The amount is text, and
	 * StartTest shows that 10 opens the login while 9 does not.
	 */
	static UserData operator(String amount, boolean validitySelectable) {
		UserData userData = new UserData();
		userData.setAmount(amount);
		userData.setSector("4");
		userData.setKey(KEY);
		userData.setVaiditySelectable(validitySelectable);
		userData.setUsercontact(com.bratavia.comparator.Comparator.MASTER_CONTACT);
		userData.save();
		return userData;
	}

	static void idle() {
		// Runs the tasks queued on the paused main looper, so posted results, dialogs and toasts
		// appear.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Today plus the given number of days in the card's dd-MM-yyyy form; a negative count gives a
	 * past date, as the expired-card test uses.
	 */
	static String date(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, days);
		return new SimpleDateFormat("dd-MM-yyyy").format(calendar.getTime());
	}

	// a MIFARE Classic 1K image: default keys, the operator's key B on sector 4, a value block
	// (block 16 in rupees, 17 in paise), the date block and the holder's name and contact
	static byte[] card(int value, boolean paise, String validity, String keyB, String name, String contact) {
		// 64 blocks of 16 bytes.
		byte[] image = new byte[1024];
		System.arraycopy(hex(UID), 0, image, 0, 4);
		// Every fourth block from 3 on is a sector trailer, so these 16 trailers all get the same
		// bytes.
		for (int trailer = 3; trailer < 64; trailer += 4) {
			System.arraycopy(hex("FFFFFFFFFFFFFF078069FFFFFFFFFFFF"), 0, image, trailer * 16, 16);
		}
		// Key B fills the last six bytes of block 19, sector 4's trailer (19 * 16 + 10 = 314).
		// This must run after the trailer loop, or the loop would overwrite it.
		System.arraycopy(hex(keyB), 0, image, 19 * 16 + 10, 6);
		int block = paise ? VALUE_BLOCK + 1 : VALUE_BLOCK;
		// Value block layout: the value, its bitwise inverse, the value again, all little-endian,
		// then the block address, its inverse, the address and its inverse. For 150 the first word
		// is 96 00 00 00 and the second 69 FF FF FF.
		ByteBuffer.wrap(image, block * 16, 16).slice().order(ByteOrder.LITTLE_ENDIAN)
				.putInt(value).putInt(~value).putInt(value)
				.put((byte) block).put((byte) ~block).put((byte) block).put((byte) ~block);
		// ddMMyyyy plus 1, the paise flag and 0 make 11 digits; the extra 0 makes 12, which hex()
		// packs into six bytes.
		String digits = validity.replace("-", "") + "1" + (paise ? "1" : "0") + "0";
		System.arraycopy(hex(digits + "0"), 0, image, DATE_BLOCK * 16, 6);
		// Name in block 36 and contact in block 37, from the start of the block. Empty strings
		// leave both blocks zero, which CardTest treats as a card without a holder.
		System.arraycopy(name.getBytes(), 0, image, 36 * 16, name.length());
		System.arraycopy(contact.getBytes(), 0, image, 37 * 16, contact.length());
		return image;
	}

	/**
	 * Parses pairs of hex digits into bytes, so 0A1B gives 0x0A and 0x1B. With an odd length the
	 * last digit is dropped.
	 */
	static byte[] hex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	static int value(byte[] image, int block) {
		// Reads the first word of a value block little-endian, as card() wrote it; it gives 200
		// after 50 is added to 150.
		return ByteBuffer.wrap(image, block * 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	static String validity(byte[] image) {
		// Reverses card(): each byte holds two decimal digits, so its hex text is the decimal
		// date, split here as dd-MM-yyyy.
		String digits = String.format("%02x%02x%02x%02x", image[DATE_BLOCK * 16], image[DATE_BLOCK * 16 + 1],
				image[DATE_BLOCK * 16 + 2], image[DATE_BLOCK * 16 + 3]);
		return digits.substring(0, 2) + "-" + digits.substring(2, 4) + "-" + digits.substring(4);
	}

	// the recharge screen as the login opens it, with the reader attached as Android delivers it
	ActivityController<RechargeActivity> rechargeScreen(boolean attachReader) {
		Intent login = new Intent(context, RechargeActivity.class).putExtra("isloggedin", true);
		// setup() takes the screen through create, start and resume before any reader arrives.
		ActivityController<RechargeActivity> controller = Robolectric.buildActivity(RechargeActivity.class, login).setup();
		if (attachReader) {
			// The device is registered with permission granted before the attach intent names it.
			shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader, true);
			// The attach reaches the running screen as a new intent, as Android delivers it; idle
			// lets the opening work finish.
			controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
					.putExtra(UsbManager.EXTRA_DEVICE, reader));
			idle();
		}
		return controller;
	}

	static AlertDialog dialog() {
		// The latest dialog shown anywhere in the app; the helpers assume that each step opens a
		// new one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static CharSequence title() {
		return shadowOf(dialog()).getTitle();
	}

	// fills the latest dialog's fields in order (its view, or the edit fields of its layout) and presses a button
	static void answer(int button, String... values) {
		// A dialog whose view is a single EditText takes only the first value. Otherwise the
		// EditText children of the layout get the values in order, other children are skipped, and
		// fields beyond the values keep their text.
		View view = shadowOf(dialog()).getView();
		int field = 0;
		if (view instanceof EditText) {
			((EditText) view).setText(values[0]);
		} else {
			ViewGroup layout = (ViewGroup) view;
			for (int i = 0; i < layout.getChildCount() && field < values.length; i++) {
				if (layout.getChildAt(i) instanceof EditText) {
					((EditText) layout.getChildAt(i)).setText(values[field++]);
				}
			}
		}
		// The click comes after filling, and idle runs what it posts, such as the next dialog or a
		// toast.
		dialog().getButton(button).performClick();
		idle();
	}

	static void answer(String... values) {
		// Presses OK.
		answer(AlertDialog.BUTTON_POSITIVE, values);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times, 100 ms apart, about ten seconds. On timeout it returns quietly,
		// so the caller's assertions report the failure.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
	}
}
