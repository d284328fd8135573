/*
 * Handles card recharges through a USB smart-card reader. A card-present event or the recharge
 * button runs a chain of reader commands: load a key, authenticate, read the UID and customer
 * blocks, then read the validity and value blocks. When an amount and a validity are chosen, it
 * also writes a new validity block and increments the value block. buildCommand turns a command id
 * plus shared fields into a spaced hex string, and executeCommand sends it under a lock on the
 * reader and returns hex, or "6300" on a reader error. Each recharge lowers the operator balance
 * in UserData, saves an EmbarkData row, may send an SMS summary and uploads pending rows.
 */
package com.bratavia.wateratmrecharge;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.telephony.SmsManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.acs.smartcard.Features;
import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;
import com.bratavia.comparator.Comparator;
import com.bratavia.wateratmrecharge.db.CardMap;
import com.bratavia.wateratmrecharge.db.EmbarkData;
import com.bratavia.wateratmrecharge.db.UserData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields below are shared by buildCommand, the card-state listener, readerStateChange and the
 * dialogs. The bytes of a command therefore depend on values that an earlier step of the same card
 * pass left behind, so the order of steps in a pass matters.
 */
public class RechargeActivity extends ActionBarActivity {
	public static final String ACCESS_REG_SMS = "SMS_STATE";
	public static final String ACCESS_STATE = "ACCESS_STATE";
	public static final String ACCESS_PASSWORD = "ACCESS_PASSWORD";
	public static final String ACCESS_USERNAME = "ACCESS_USERNAME";
	/**
	 * Bytes per card block. ascii2Hex pads or cuts text to this many bytes, hexToASCII reads at
	 * most twice this many hex digits, and isValueBlock accepts only input of exactly this length.
	 */
	public static final int BLOCK_SIZE = 16;
	public static final String ACCOUNT_PREFS_NAME = "prefs";
	public static final String UPLOAD_TIME = "UPLOAD_TIME";
	/**
	 * Taken from the launching intent's "isloggedin" extra in onCreate; false sends the user to
	 * SplashScreenActivity.
	 */
	private static Boolean isloggedin = false;

	/**
	 * Command ids used only as switch labels in buildCommand; an id with no matching case makes
	 * buildCommand return null.
	 */
	private static final int COMMAND_LOAD_KEYS = 0;
	private static final int COMMAND_AUTHENTICATE_KEY_0 = 1;
	private static final int COMMAND_AUTHENTICATE_KEY_1 = 2;
	private static final int COMMAND_READ_BLOCK = 3;
	private static final int COMMAND_WRITE_BLOCK = 4;
	private static final int COMMAND_CREATE_VALUE_BLOCK = 5;
	private static final int COMMAND_INCREMENT_VALUE_BLOCK = 6;
	private static final int COMMAND_READ_VALUE_BLOCK = 7;
	private static final int COMMAND_READ_UID = 8;
	private static final int COMMAND_AUTHENTICATE_KEY_0_BLOCK_0 = 9;
	private static final int COMMAND_READ_BLOCK_DATE = 11;
	private static final int COMMAND_WRITE_BLOCK_DATE = 10;
	private static final int COMMAND_CREATE_VALUE_ZERO = 12;
	private static final int COMMAND_AUTHENTICATE_KEY_0_BLOCK_9 = 13;
	private static final int COMMAND_AUTHENTICATE_KEY_0_BLOCK_10 = 14;
	private static final int COMMAND_READ_BLOCK_NAME = 15;
	private static final int COMMAND_READ_BLOCK_CONTACT = 16;
	private static final int COMMAND_READ_BLOCK_COUNTRY = 17;
	private static final int COMMAND_READ_BLOCK_STATE = 18;
	private static final int COMMAND_READ_BLOCK_DISTRICT = 19;
	private static final int COMMAND_READ_BLOCK_VILLAGE = 20;
	private static final int COMMAND_AUTHENTICATE_KEY_0_BLOCK_11 = 21;
	private static final int COMMAND_LOAD_DEFAULT_KEYS = 22;
	/**
	 * Bound used by validateBlock: block indexes 0 to 255 pass and any other value throws.
	 */
	private static final int MAX_BLOCK_COUNT = 256;

	private TextView responseValidity;
	private TextView selectedRechargeTextView;
	/**
	 * Character at index 9 of the validity block prefix read from the card. When it is '0', the
	 * value block is the computed block and holds whole rupees. Any other character moves the
	 * value block one block further on and scales amounts by 100, as buildCommand and the display
	 * code show.
	 */
	private char charatrupee;
	/**
	 * Character at index 10 of the same prefix; COMMAND_WRITE_BLOCK_DATE writes it back unchanged
	 * right after charatrupee.
	 */
	private char charatbatchcont;
	/**
	 * Activity-level copy filled by readerStateChange's UI step with the spinner text. The card
	 * listener declares its own field of the same name.
	 */
	String days;
	private Spinner day;
	private ArrayAdapter<CharSequence> adapter;
	private String arrString = "";
	private String commandStringName;
	/**
	 * Card value in whole rupees as last read; in paise mode the raw value is divided by 100.
	 * COMMAND_CREATE_VALUE_ZERO uses it as its payload.
	 */
	protected int cardBalance;
	/**
	 * True makes the increment payload and the operator deduction use addedVal rather than the
	 * preset tables. It starts true, and the edit icon sets it true again.
	 */
	protected boolean isEdited = true;
	/**
	 * This field and the others down to strblockdate are used by readerStateChange and
	 * writeCustomerInfo. The card listener declares private fields with the same names that shadow
	 * them, so the two paths keep separate copies.
	 */
	String dateBlockRead = null;
	TransmitParams paramsauth;
	String returnStr;
	int finalbalance;
	EmbarkData embarkatm;
	int vbAsInt;
	String strblockdate;
	/**
	 * Amount typed in the edit dialog, in rupees; reset to 0 by the display step at the end of a
	 * pass that reads the final balance.
	 */
	private int addedVal;
	/**
	 * First eight hex digits of the UID reply. It is static, so UI runnables, the customer dialog
	 * and later database lookups read whatever the latest card pass stored.
	 */
	public static String cardUID = "";
	/**
	 * Operator record holding the balance as a decimal string, the sector, the key and the
	 * validity flag. buildCommand reloads it from the store on every call, so any unsaved change
	 * to this object is replaced by the next command build.
	 */
	private UserData gUserData;
	private ImageView editselectedRecharge;
	private TextView usercUID;
	private TextView userName;
	private TextView userNumber;
	private TextView userCountry;
	private TextView userState;
	private TextView userDistrict;
	private TextView userVillage;
	/**
	 * -1 means nothing chosen and 0 means cleared. Values below rechargeValArr.length index the
	 * preset tables. The edit dialog stores the typed amount itself (250 for 250), which routes
	 * the amount to addedVal. Card passes treat only values above 0 as a recharge request.
	 */
	private static int selectedVal = -1;

	public static int getSelectedVal() {
		return selectedVal;
	}

	/**
	 * Static setter, so dialogs, card passes and any other instance all share the same selection.
	 */
	public static void setSelectedVal(int selectedVal) {
		RechargeActivity.selectedVal = selectedVal;
	}

	/**
	 * Pushes pending transactions from a new thread to the recharge service. Each request sends at
	 * most 100 rows, each joined by card UID with its CardMap customer data, as one JSON array in
	 * a multipart field named data. The reply must hold a result array whose objects carry the id
	 * as a string; each listed row is set to status 1. Rows the server does not list stay pending
	 * for the next run.
	 */
	private void syncRecords() {

		Log.i("syncRecords: ", "Sync Records");
		// This check on the calling thread only decides whether to start the upload thread at all.
		// The status must be "0" or the text "null".
		List<EmbarkData> liData = EmbarkData.find(EmbarkData.class,
				" ( status = ? or status = ? )", "0", "null");
		if (liData.size() > 0) {
			new Thread(new Runnable() {

				public void run() {
					HttpClient httpclient = new DefaultHttpClient();
					try {
						// Forces HTTP/1.1 for this client; the finally block shuts its connection
						// manager down whatever happens inside.
						httpclient
								.getParams()
								.setParameter("http.protocol.version",
										HttpVersion.HTTP_1_1);

						HttpPost httppost = new HttpPost(
								"http://api.service.example/recharge_service.php");

						MultipartEntityBuilder builder = MultipartEntityBuilder
								.create();
						builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
						// The query runs again inside the thread, so rows saved after the check
						// are included; the limit caps a single request at 100 rows.
						List<EmbarkData> liData = EmbarkData
								.findWithQuery(
										EmbarkData.class,
										"Select * from Embark_Data where ( status = ? or status = ? ) Limit 100",
										"0", "null");
						EmbarkData embark = null;
						JSONArray jarr = new JSONArray();
						// Operator contact from the first UserData row; every object carries it as
						// master_number.
						String number = UserData
								.first(UserData.class).getUsercontact();
						for (int i = 0; i < liData.size(); i++) {
							embark = liData.get(i);
							JSONObject obj_new = new JSONObject();
							obj_new.put("id", embark.getId());
							obj_new.put("uid", embark.getUid());

							List<CardMap> cardli = CardMap.find(CardMap.class,
									"cardid = ?", embark.getUid());

							String username = "";
							String usernumber = "";
							String country = "";
							String state = "";
							String district = "";
							String village = "";

							// Without a CardMap row for the card, the customer fields go out as
							// empty strings.
							if (cardli != null && cardli.size() > 0) {
								username = cardli.get(0).getName();
								usernumber = cardli.get(0).getNumber();
								country = cardli.get(0).getCountry();
								state = cardli.get(0).getState();
								district = cardli.get(0).getDistrict();
								village = cardli.get(0).getVillage();

							}

							obj_new.put("name", username);
							obj_new.put("rechargeval", embark.getRechargeval());
							obj_new.put("balance", embark.getBalance());
							obj_new.put("total", embark.getTotal());
							obj_new.put("master_number", number);
							obj_new.put("validity", embark.getValidity());
							// Sends the date as yyyy-MM-dd HH:mm:ss in the device's default time
							// zone, plus the HH:mm text saved at recharge time.
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							String format = formatter
									.format(embark.getDatetime());
							obj_new.put("date", format);
							obj_new.put("time", embark.getTimes());
							obj_new.put("number", embark.getNumber());
							obj_new.put("usernumber", usernumber);
							obj_new.put("country", country);
							obj_new.put("state", state);
							obj_new.put("district", district);
							obj_new.put("village", village);
							jarr.put(i, obj_new);

						}
						// The whole array travels as one JSON part, so a single request succeeds
						// or fails for all rows together.
						builder.addPart("data", new StringBody(jarr.toString(),
								ContentType.APPLICATION_JSON));
						final HttpEntity entity = builder.build();
						httppost.setEntity(entity);
						System.out.println("executing request "
								+ httppost.getRequestLine());
						HttpResponse response = null;
						// If execute fails, response stays null. The next line then throws into
						// the outer catch, and no row changes status.
						try {
							response = httpclient.execute(httppost);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						HttpEntity resEntity = response.getEntity();

						System.out.println(response.getStatusLine());
						if (resEntity != null) {
							String retSrc = EntityUtils.toString(resEntity);
							JSONObject result = new JSONObject(retSrc);
							JSONArray jarr1 = result.getJSONArray("result");
							EmbarkData embd = null;
							if (jarr1.length() > 0) {
								for (int k = 0; k < jarr1.length(); k++) {
									JSONObject jo = jarr1.getJSONObject(k);
									// Each id must arrive as a JSON string. It is parsed to an
									// int, the row with that id is loaded, and its status becomes
									// 1.
									int id = Integer.parseInt((String) jo
											.get("id"));
									embd = EmbarkData.findById(EmbarkData.class, id);
									embd.setStatus(1);
									embd.save();
								}
							}

						}
						if (resEntity != null) {
							resEntity.consumeContent();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						httpclient.getConnectionManager().shutdown();
					}

				}
			}).start();
		}

	}

	/**
	 * Same upload as syncRecords; a saved recharge starts it. Its pre-check looks only for status
	 * "0", and the query inside the thread has no row limit, so every pending row goes out in one
	 * request.
	 */
	private void uploadFile() {
		Log.i("uploadFile: ", "In Upload File");
		// Without any status "0" row, no thread is started, even if rows with the text "null"
		// exist.
		List<EmbarkData> liData = EmbarkData.find(EmbarkData.class,
				" status = ? ", "0");

		if (liData.size() > 0) {
			new Thread(new Runnable() {

				public void run() {
					HttpClient httpclient = new DefaultHttpClient();
					try {
						httpclient
								.getParams()
								.setParameter("http.protocol.version",
										HttpVersion.HTTP_1_1);

						HttpPost httppost = new HttpPost(
								"http://api.service.example/recharge_service.php");

						MultipartEntityBuilder builder = MultipartEntityBuilder
								.create();
						builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
						// Unlike syncRecords, there is no Limit clause, so the request body grows
						// with the number of pending rows.
						List<EmbarkData> liData = EmbarkData.findWithQuery(
								EmbarkData.class,
								"Select * from Embark_Data where status = ? or status = ? ",
								"0", "null");
						EmbarkData embark = null;
						JSONArray jarr = new JSONArray();
						String number = UserData.first(UserData.class)
								.getUsercontact();
						for (int i = 0; i < liData.size(); i++) {
							embark = liData.get(i);
							JSONObject obj_new = new JSONObject();
							obj_new.put("id", embark.getId());
							obj_new.put("uid", embark.getUid());

							List<CardMap> cardli = CardMap.find(CardMap.class,
									"cardid = ?", embark.getUid());

							String username = "";
							String usernumber = "";
							String country = "";
							String state = "";
							String district = "";
							String village = "";

							if (cardli != null && cardli.size() > 0) {
								username = cardli.get(0).getName();
								usernumber = cardli.get(0).getNumber();
								country = cardli.get(0).getCountry();
								state = cardli.get(0).getState();
								district = cardli.get(0).getDistrict();
								village = cardli.get(0).getVillage();
							}

							obj_new.put("name", username);
							obj_new.put("rechargeval", embark.getRechargeval());
							obj_new.put("balance", embark.getBalance());
							obj_new.put("total", embark.getTotal());
							obj_new.put("master_number", number);
							obj_new.put("validity", embark.getValidity());
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							String format = formatter.format(embark
									.getDatetime());
							obj_new.put("date", format);
							obj_new.put("time", embark.getTimes());
							obj_new.put("number", embark.getNumber());
							obj_new.put("usernumber", usernumber);
							obj_new.put("country", country);
							obj_new.put("state", state);
							obj_new.put("district", district);
							obj_new.put("village", village);
							jarr.put(i, obj_new);

						}
						builder.addPart("data", new StringBody(jarr.toString(),
								ContentType.APPLICATION_JSON));
						final HttpEntity entity = builder.build();
						httppost.setEntity(entity);
						System.out.println("executing request "
								+ httppost.getRequestLine());
						HttpResponse response = null;
						try {
							response = httpclient.execute(httppost);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						HttpEntity resEntity = response.getEntity();

						System.out.println(response.getStatusLine());
						if (resEntity != null) {
							String retSrc = EntityUtils.toString(resEntity);
							JSONObject result = new JSONObject(retSrc);
							JSONArray jarr1 = result.getJSONArray("result");
							EmbarkData embd = null;

							for (int k = 0; k < jarr1.length(); k++) {
								JSONObject jo = jarr1.getJSONObject(k);
								int id = Integer.parseInt((String) jo.get("id"));
								embd = EmbarkData.findById(EmbarkData.class, id);
								embd.setStatus(1);
								embd.save();
							}

						}
						if (resEntity != null) {
							resEntity.consumeContent();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						httpclient.getConnectionManager().shutdown();
					}

				}
			}).start();
		}
	}

	/**
	 * Reports whether the active network is connected or connecting. Any exception, including one
	 * raised when no network is active, leaves the result false.
	 */
	private boolean isOnline() {
		boolean isOnline = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			isOnline = (cm.getActiveNetworkInfo().isConnectedOrConnecting());
		} catch (Exception e) {
		}

		return isOnline;
	}

	/**
	 * Handles a new intent for this activity. It warns and starts SplashScreenActivity when the
	 * operator balance is under 10, then rebuilds the list of supported readers and opens the
	 * device named in the intent extra on an OpenTask.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		logMsg("Reader Connected");

		// The balance is stored as a decimal string; anything non-numeric makes parseInt throw
		// here.
		if (Integer.parseInt(gUserData.getAmount()) < 10) {
			Toast.makeText(getApplicationContext(),
					"Your Recharge Balance is Low. Please contact Administrator.",
					Toast.LENGTH_LONG).show();
			Intent in = new Intent(this, SplashScreenActivity.class);
			startActivity(in);
			finish();
		}
		// The list is rebuilt from the devices attached now, keeping only those the reader library
		// reports as supported.
		mReaderAdapter.clear();
		for (UsbDevice device : mManager.getDeviceList().values()) {
			if (mReader.isSupported(device)) {
				mReaderAdapter.add(device.getDeviceName());
			}
		}
		logMsg("Reader Connected 2");
		// Opening happens off the UI thread, and OpenTask logs the result; without a device extra,
		// nothing is opened.
		UsbDevice device = (UsbDevice) intent
				.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		if (device != null) {
			logMsg("Opening reader 1: " + device.getDeviceName() + "...");
			logMsg("Opening reader: " + device.getDeviceName() + "...");

			logMsg("Opening reader...");
			new OpenTask().execute(device);
		}
	}

	/**
	 * Builds the spaced hex string for one command id. It takes the sector and key from a freshly
	 * loaded UserData and, for some ids, charatrupee, cardBalance, addedVal, isEdited, selectedVal
	 * and the validity spinner. Every result passes through createSpacedString. An unknown id
	 * returns null, and callers call trim on the result.
	 */
	private String buildCommand(int commandVal) {
		String commandString = "";
		gUserData = UserData.first(UserData.class);
		int sector = Integer.parseInt(gUserData.getSector());
		// Worked example: sector 5 gives sectorToBlock 20, and 20 - 6 = 14, which enters commands
		// as the two characters "14".
		int blockIndex = sectorToBlock(sector) - 6; // block off set from sector
		String blockStr = String.valueOf(blockIndex);
		String keyString = gUserData.getKey();
		// Only the block-0 authentication uses twelve F digits; every other id takes the first 12
		// characters of the stored key, so the stored key must be at least that long.
		if (commandVal != COMMAND_AUTHENTICATE_KEY_0_BLOCK_0) {
			keyString = keyString.substring(0, 12);
		} else {
			keyString = "FFFFFFFFFFFF";
		}

		// Pads one-digit block numbers to two characters so each command stays whole bytes; 8
		// becomes "08".
		if (blockStr.length() < 2) {
			blockStr = "0" + blockStr;
		}

		int sectorCustomerInfo = 9;
		String blockCustomerInfo = String
				.valueOf(sectorToBlock(sectorCustomerInfo));
		if (blockCustomerInfo.length() < 2) {
			blockCustomerInfo = "0" + blockCustomerInfo;
		}

		int sectorCustomerLoc = 10;
		String blockCustomerLoc = String
				.valueOf(sectorToBlock(sectorCustomerLoc));
		if (blockCustomerLoc.length() < 2) {
			blockCustomerLoc = "0" + blockCustomerLoc;
		}

		switch (commandVal) {
		// Ten fixed characters followed by the 12 key characters: 22 hex digits, or 11 bytes once
		// parsed.
		case COMMAND_LOAD_KEYS:
			commandString = "FF82000006";
			commandString += keyString;
			commandString = createSpacedString(commandString);
			break;
		case COMMAND_LOAD_DEFAULT_KEYS:
			commandString = "FF82000006";
			commandString += "FFFFFFFFFFFF";
			commandString = createSpacedString(commandString);
			break;
		// All authentication strings share this 14-character prefix, then a two-character block,
		// then 60 (61 for COMMAND_AUTHENTICATE_KEY_1), then 00.
		case COMMAND_AUTHENTICATE_KEY_0:

			commandString = "FF860000050100";
			commandString += blockStr;
			commandString += "60";
			commandString += "00";
			commandString = createSpacedString(commandString);
			break;
		case COMMAND_AUTHENTICATE_KEY_0_BLOCK_0:

			commandString = "FF860000050100";
			commandString += "00";
			commandString += "60";
			commandString += "00";
			commandString = createSpacedString(commandString);
			break;
		case COMMAND_AUTHENTICATE_KEY_0_BLOCK_9:

			commandString = "FF860000050100";
			String blockCustomer = "24"; // first block of sector 9, in hex
			commandString += blockCustomer;
			commandString += "60";
			commandString += "00";
			commandString = createSpacedString(commandString);
			break;
		case COMMAND_AUTHENTICATE_KEY_0_BLOCK_10:

			commandString = "FF860000050100";
			String blockCustomer2 = "28"; // first block of sector 10, in hex
			commandString += blockCustomer2;
			commandString += "60";
			commandString += "00";
			commandString = createSpacedString(commandString);
			break;
		// Identical to COMMAND_AUTHENTICATE_KEY_0 except for 61 in place of 60.
		case COMMAND_AUTHENTICATE_KEY_1:
			commandString = "FF860000050100";
			commandString += blockStr;
			commandString += "61";
			commandString += "00";
			commandString = createSpacedString(commandString);
			break;
		// In paise mode the block moves one further on: "14" becomes "15". The trailing 10 follows
		// every whole-block read and write in this method.
		case COMMAND_READ_BLOCK:
			commandString = "FFB000";
			if (charatrupee == '0') {
				commandString += blockStr;
			} else {
				blockStr = "" + (Integer.parseInt(blockStr) + 1);
				if (blockStr.length() < 2) {
					blockStr = "0" + blockStr;
				}
				commandString += blockStr;
			}
			commandString += "10";
			commandString = createSpacedString(commandString);
			break;
		case COMMAND_READ_VALUE_BLOCK:
			commandString = "FFB100";
			commandString += blockStr;
			commandString += "04";
			commandString = createSpacedString(commandString);
			break;
		// Callers keep the first eight hex characters of the reply as cardUID.
		case COMMAND_READ_UID:
			commandString = "FFCA000004";
			commandString = createSpacedString(commandString);
			break;
		// Writes 32 F digits, sixteen 0xFF bytes, to the computed block.
		case COMMAND_WRITE_BLOCK:
			commandString = "FFD600";
			commandString += blockStr;
			commandString += "10";
			commandString += "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
			commandString = createSpacedString(commandString);
			break;
		// Fixed payload 00000001 after the 01 byte; no field feeds this command.
		case COMMAND_CREATE_VALUE_BLOCK:
			commandString = "FFD700";
			commandString += blockStr;
			commandString += "05";
			commandString += "01";
			commandString += "00000001";
			commandString = createSpacedString(commandString);
			break;
		// Same layout as the increment, but with 02 and the current cardBalance as the payload,
		// times 100 in paise mode. The balance is padded to eight hex digits: 250 gives fa, sent
		// as 000000fa; in paise mode, 25000 gives 61a8, sent as 000061a8.
		case COMMAND_CREATE_VALUE_ZERO:
			commandString = "FFD700";
			if (charatrupee == '0') {
				commandString += blockStr;
			} else {
				blockStr = "" + (Integer.parseInt(blockStr) + 1);
				if (blockStr.length() < 2) {
					blockStr = "0" + blockStr;
				}
				commandString += blockStr;
			}
			commandString += "05";
			commandString += "02";
			if (charatrupee == '0') {
				String val1 = Integer.toHexString(cardBalance);

				if (val1.length() == 1) {
					val1 = "0000000" + val1;
				} else if (val1.length() == 2) {
					val1 = "000000" + val1;
				} else if (val1.length() == 3) {
					val1 = "00000" + val1;
				} else if (val1.length() == 4) {
					val1 = "0000" + val1;
				} else if (val1.length() == 5) {
					val1 = "000" + val1;
				}
				commandString += val1;
			} else {
				String val1 = Integer.toHexString(cardBalance * 100);

				if (val1.length() == 1) {
					val1 = "0000000" + val1;
				} else if (val1.length() == 2) {
					val1 = "000000" + val1;
				} else if (val1.length() == 3) {
					val1 = "00000" + val1;
				} else if (val1.length() == 4) {
					val1 = "0000" + val1;
				} else if (val1.length() == 5) {
					val1 = "000" + val1;
				}
				commandString += val1;
			}
			commandString = createSpacedString(commandString);
			break;
		// Payload is the preset hex from incrStrings when isEdited is false, otherwise addedVal.
		// In paise mode, the rupee amount is multiplied by 100 first: addedVal 120 gives 12000,
		// hex 2ee0, sent as 00002ee0.
		case COMMAND_INCREMENT_VALUE_BLOCK:

			commandString = "FFD700";
			if (charatrupee == '0') {
				commandString += blockStr;
			} else {
				blockStr = "" + (Integer.parseInt(blockStr) + 1);
				if (blockStr.length() < 2) {
					blockStr = "0" + blockStr;
				}
				commandString += blockStr;
			}
			commandString += "05";
			commandString += "01";
			if (charatrupee == '0') {
				if (!isEdited) {
					// incrStrings is indexed by selectedVal, so this branch needs selectedVal
					// between 0 and 5.
					commandString += incrStrings[getSelectedVal()];
				} else {
					String val1 = Integer.toHexString(addedVal);

					if (val1.length() == 1) {
						val1 = "0000000" + val1;
					} else if (val1.length() == 2) {
						val1 = "000000" + val1;
					} else if (val1.length() == 3) {
						val1 = "00000" + val1;
					} else if (val1.length() == 4) {
						val1 = "0000" + val1;
					} else if (val1.length() == 5) {
						val1 = "000" + val1;
					}
					commandString += val1;
				}
			} else {
				if (!isEdited) {
					String val1 = Integer
							.toHexString(rechargeValArr[getSelectedVal()] * 100);

					if (val1.length() == 1) {
						val1 = "0000000" + val1;
					} else if (val1.length() == 2) {
						val1 = "000000" + val1;
					} else if (val1.length() == 3) {
						val1 = "00000" + val1;
					} else if (val1.length() == 4) {
						val1 = "0000" + val1;
					} else if (val1.length() == 5) {
						val1 = "000" + val1;
					}
					commandString += val1;
				} else {
					String val1 = Integer.toHexString(addedVal * 100);

					if (val1.length() == 1) {
						val1 = "0000000" + val1;
					} else if (val1.length() == 2) {
						val1 = "000000" + val1;
					} else if (val1.length() == 3) {
						val1 = "00000" + val1;
					} else if (val1.length() == 4) {
						val1 = "0000" + val1;
					} else if (val1.length() == 5) {
						val1 = "000" + val1;
					}
					commandString += val1;
				}
			}
			commandString = createSpacedString(commandString);
			break;
		// The validity block sits two blocks after the computed block: "14" becomes "16".
		case COMMAND_READ_BLOCK_DATE:
			commandString = "FFB000";
			blockStr = "" + (Integer.parseInt(blockStr) + 2);
			if (blockStr.length() < 2) {
				blockStr = "0" + blockStr;
			}
			commandString += blockStr;
			commandString += "10";
			commandString = createSpacedString(commandString);
			break;

		// Builds a whole validity block from today's date plus the number of days chosen in the
		// spinner.
		case COMMAND_WRITE_BLOCK_DATE:

			commandString = "FFD600";
			int blockdateindx = Integer.parseInt(blockStr) + 2; // date block

			String blockdateindxStr = String.valueOf(blockdateindx);
			if (blockdateindxStr.length() < 2) {
				blockdateindxStr = "0" + blockdateindxStr;
			}
			commandString += blockdateindxStr;

			SimpleDateFormat df = new SimpleDateFormat("ddMMyyyy");
			String datestr = df.format(new Date());
			// Spinner text picks the days and the flag digit. The placeholder gives 30 days, with
			// flag 0 when the operator may choose validity and 1 when not. The entries 30, 45, 60,
			// 180 and 365 give that many days with flag 1. Any other text leaves 0 days and flag
			// 0.
			String days = day.getSelectedItem().toString();
			String valid = "0";
			int intDays = 0;
			if (days.equals("Select Validity") && gUserData.isVaiditySelectable()) {
				intDays = 30;
				valid = "0";
			} else if (days.equals("Select Validity") && !gUserData.isVaiditySelectable()) {
				intDays = 30;
				valid = "1";
			} else if (days.equals("30")) {
				intDays = 30;
				valid = "1";
			} else if (days.equals("45")) {
				intDays = 45;
				valid = "1";
			} else if (days.equals("60")) {
				intDays = 60;
				valid = "1";
			} else if (days.equals("180")) {
				intDays = 180;
				valid = "1";
			} else if (days.equals("365")) {
				intDays = 365;
				valid = "1";
			}

			// Formatting today and parsing it back drops the time of day before the days are
			// added, so the output is a plain ddMMyyyy calendar date.
			Calendar c = Calendar.getInstance();
			try {
				c.setTime(df.parse(datestr));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			c.add(Calendar.DATE, intDays); // number of days to add
			String datestroutput = df.format(c.getTime());
			commandString += "10";
			// Data is 8 date digits, the flag, charatrupee, charatbatchcont and 21 zeros: 32 hex
			// characters, one block. The digits go out as hex nibbles, so reading the block back
			// returns the same characters. Readers take the date from characters 0-7 and the two
			// flags from 9 and 10.
			commandString += datestroutput + valid + charatrupee + charatbatchcont
					+ "000000000000000000000";
			commandString = createSpacedString(commandString);
			break;

		// Customer blocks use fixed strings that ignore the stored sector: name 24, contact 25,
		// country 26, state 28, district 29, village 30. writeCustomerInfo writes to the same
		// strings.
		case COMMAND_READ_BLOCK_CONTACT:

			commandString = "FFB000";
			String blockStrContact = "25";
			commandString += blockStrContact;
			commandString += "10";
			commandString = createSpacedString(commandString);
			break;
		case COMMAND_READ_BLOCK_NAME:

			commandString = "FFB000";
			String blockStrName = "24";
			commandString += blockStrName;
			commandString += "10";
			commandString = createSpacedString(commandString);
			break;

		case COMMAND_READ_BLOCK_COUNTRY:

			commandString = "FFB000";
			String blockStrCountry = "26";
			commandString += blockStrCountry;
			commandString += "10";
			commandString = createSpacedString(commandString);
			break;
		case COMMAND_READ_BLOCK_STATE:

			commandString = "FFB000";
			String blockStrState = "28";
			commandString += blockStrState;
			commandString += "10";
			commandString = createSpacedString(commandString);
			break;
		case COMMAND_READ_BLOCK_DISTRICT:

			commandString = "FFB000";
			String blockStrDistrict = "29";
			commandString += blockStrDistrict;
			commandString += "10";
			commandString = createSpacedString(commandString);
			break;
		case COMMAND_READ_BLOCK_VILLAGE:

			commandString = "FFB000";
			String blockStrVillage = "30";
			commandString += blockStrVillage;
			commandString += "10";
			commandString = createSpacedString(commandString);
			break;

		// Authenticates with the block string 30, the same string the village read and write use.
		case COMMAND_AUTHENTICATE_KEY_0_BLOCK_11:

			commandString = "FF860000050100";
			String blockStrCust = "30";
			commandString += blockStrCust;
			commandString += "60";
			commandString += "00";
			commandString = createSpacedString(commandString);
			break;

		// Callers call trim on the result, so an id without a case fails at that call.
		default:
			commandString = null;
			break;
		}

		return commandString;

	}

	/**
	 * Inverse of sectorToBlock. Below block 128 each sector has 4 blocks; from 128 on, sectors of
	 * 16 blocks start at sector 32. Block 130 gives (130 - 128) / 16 + 32 = 32. An out-of-range
	 * block throws before the arithmetic.
	 */
	public int	blockToSector (int blockIndex) {
		validateBlock (blockIndex);

		return (blockIndex < 128 ? blockIndex / 4 : (blockIndex - 128) / 16 + 32);
	}

	/**
	 * First block of a sector: sector 9 gives 36, and sector 33 gives (33 - 32) * 16 + 128 = 144.
	 * This direction does no range check.
	 */
	public int	sectorToBlock (int sectorIndex) {
		return (sectorIndex < 32 ? sectorIndex * 4 : (sectorIndex - 32) * 16 + 128);
	}

	/**
	 * Throws IndexOutOfBoundsException for a negative block or one at or above MAX_BLOCK_COUNT.
	 */
	private static void validateBlock (int block) {
		if ((block < 0) || (block >= MAX_BLOCK_COUNT)) {
			throw new IndexOutOfBoundsException ("block out of bounds: " + block);
		}
	}

	/**
	 * Inserts a space before every second character counted from the end, so FFCA000004 becomes FF
	 * CA 00 00 04. An odd-length string keeps a single character in its first group. toByteArray
	 * skips the spaces, so spacing never changes the bytes sent.
	 */
	private String createSpacedString(String input) {
		StringBuilder str = new StringBuilder(input);

		for (int idx = str.length() - 2; idx > 0; idx -= 2) {
			str.insert(idx, " ");
		}

		return str.toString();
	}

	/**
	 * Sends one command string as a control request to the slot and control code of params[0], and
	 * returns the reply as uppercase hex with no spaces. Calls through this method run one at a
	 * time because of the lock, but a chain of calls is not held under it. Only ReaderException is
	 * mapped to a result; other exceptions propagate.
	 */
	private String executeCommand(String commandstr, TransmitParams... params) {

		synchronized (mReader) {
			byte[] response = new byte[300];
			int responseLength = 0;
			byte[] command = toByteArray(commandstr);
			try {
				responseLength = mReader.control(params[0].slotNum,
						params[0].controlCode, command, command.length,
						response, response.length);
			} catch (ReaderException e) {
				e.printStackTrace();
				// "6300" is the marker every caller compares against to stop a chain.
				return "6300";
			}
			return returnBufferString(response, responseLength);
		}

	}

	/**
	 * True only when a UserData row exists and its amount parses to 10 or more. No row gives
	 * false, and a non-numeric amount throws.
	 */
	public static Boolean checkAppStatus() {

		Boolean state;
		if (UserData.count(UserData.class) > 0) {
			UserData userdata = UserData.first(UserData.class);
			String amount = userdata.getAmount();
			Log.i("USER Data", userdata.toString());
			if (Integer.parseInt(amount) < 10) {
				state = false;
			} else {
				state = true;
			}
		} else {
			state = false;
		}
		return state;
	}

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	/**
	 * Eight-digit hex forms of the rechargeValArr entries at the same index, from 0000000A for 10
	 * up to 000003E8 for 1000. The two arrays must stay in step.
	 */
	private static final String[] incrStrings = { "0000000A", "00000014",
			"00000032", "00000064", "000001F4", "000003E8", };
	/**
	 * Preset amounts in rupees. Whenever selectedVal is below this length, the deduction and the
	 * SMS amount come from here.
	 */
	private static final int[] rechargeValArr = { 10, 20,
			50, 100, 500,
			1000, };

	/**
	 * Control code copied into TransmitParams for executeCommand and the control button.
	 */
	protected static final int controlCode = 3500;
	protected static final int slotNum = 0;
	/**
	 * Slot last reported by the card-state listener; the recharge button checks this slot for a
	 * card.
	 */
	private static int slotnumber = 0;
	/**
	 * The one reader object, created in onCreate and used as the lock in executeCommand.
	 */
	private Reader mReader = null;
	private UsbManager mManager;
	private ArrayAdapter<String> mReaderAdapter;
	private Features mFeatures = new Features();
	private Button mCloseButton;
	private Button mControlButton;
	private TextView mUserBalanceTextView;
	private TextView responseTextView;
	private TextView buttonRecharge;

	/**
	 * Holds the customer-details dialog while it is built and shown; its buttons reset it to null.
	 */
	private Builder alertCustomerInfo = null;

	// USB BroadCast Receiver
	/**
	 * Implement broadcast receiver for USB permission and device detached
	 * actions.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A granted permission opens the device through OpenTask; a denial is only logged.
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
							false)) {
						if (device != null) {
							logMsg("Opening reader: " + device.getDeviceName()
									+ "...");
							new OpenTask().execute(device);
						}
					} else {
						logMsg("Permission denied for device "
								+ device.getDeviceName());
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// On detach, the supported-reader list is rebuilt, and the reader is closed only
				// when the removed device is the one it has open.
				synchronized (this) {
					mReaderAdapter.clear();
					for (UsbDevice device : mManager.getDeviceList().values()) {
						if (mReader.isSupported(device)) {
							mReaderAdapter.add(device.getDeviceName());
						}
					}

					UsbDevice device = (UsbDevice) intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if ((device != null)
							&& (device.equals(mReader.getDevice()))) {
						logMsg("Closing reader...");
						new CloseTask().execute();
					}
				}
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Sets up the login gate, validity spinner, reader and card-state listener, the recharge,
	 * edit, close and control buttons, the USB receiver and the operator balance display.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// CHECK IF USER IS ON LOGIN SCREEN
		isloggedin = getIntent().getBooleanExtra("isloggedin", false);
		// finish does not return from onCreate, so the setup below still runs before the activity
		// closes.
		if (!isloggedin) {
			Intent startIntent = new Intent(this, SplashScreenActivity.class);
			startActivity(startIntent);
			finish();
		} 

		// DROP DOWN CODE
		day = (Spinner) findViewById(R.id.selectedValidity);
		adapter = ArrayAdapter.createFromResource(this, R.array.validity,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		day.setAdapter(adapter);
		usercUID = (TextView) findViewById(R.id.userUID);
		// DROP DOWN CODE END

		mManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		gUserData = new UserData();
		mReader = new Reader(mManager);

		buttonRecharge = (TextView) findViewById(R.id.main_button_recharge);
		// Runs the whole card sequence from the click, so on the UI thread. It needs an opened
		// reader and a card reported present in slotnumber, and otherwise shows a toast.
		buttonRecharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mReader != null && mReader.isOpened()) {
					if (mReader.getState(slotnumber) != Reader.CARD_PRESENT) {
						Toast.makeText(getApplicationContext(),
								"Please Place ATM card!!!", Toast.LENGTH_LONG)
								.show();
					} else {
						readerStateChange();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"Please connect ATM reader!!!", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		// Runs the same card sequence as readerStateChange whenever a slot reports a card present.
		// The private fields below shadow the activity fields of the same names, so this path
		// keeps its own returnStr, paramsauth, embarkatm, finalbalance and dates.
		mReader.setOnStateChangeListener(new Reader.OnStateChangeListener() {
			private String dateBlockRead;
			private String days;
			private EmbarkData embarkatm;
			private int finalbalance;
			private TransmitParams paramsauth;
			private String returnStr;
			private String strblockdate;
			private int vbAsInt;

			@Override
			public void onStateChange(int slotNum, int prevState, int currState) {

				// Records the slot for the recharge button, whatever the new state is.
				slotnumber = slotNum;
				// Update the ATM details here when card is in slot

				if (currState == Reader.CARD_PRESENT) {
					embarkatm = new EmbarkData();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							responseTextView.setText("0");
							userName.setText("");
							userNumber.setText("");
							userCountry.setText("");
							userState.setText("");
							userDistrict.setText("");
							userVillage.setText("");
						}
					});

					// paramsauth carries this event's slot and the control code to every
					// executeCommand call in the pass; type is not read by executeCommand.
					paramsauth = new TransmitParams();
					paramsauth.slotNum = slotNum;
					paramsauth.controlCode = controlCode;
					paramsauth.type =9;
					
					// Sends the same string COMMAND_LOAD_DEFAULT_KEYS builds, with twelve F
					// digits, for the block-0 and customer-block steps. The stored key is sent
					// later with COMMAND_LOAD_KEYS.
					String commandStringload = createSpacedString("FF82000006FFFFFFFFFFFF");
					returnStr = executeCommand(commandStringload,paramsauth);

					// Each step runs only when the previous reply is not "6300"; a failure ends
					// the pass at that level without a message.
					if (!returnStr.equals("6300"))
					{

						String commandString = buildCommand(
								COMMAND_AUTHENTICATE_KEY_0_BLOCK_0).trim();
						returnStr = executeCommand(commandString,paramsauth);
						if (returnStr == null || !returnStr.equals("6300"))
						{

							String commandStringReadUID = buildCommand(COMMAND_READ_UID)
									.trim();
							returnStr = executeCommand(commandStringReadUID,paramsauth);
							if (returnStr == null || !returnStr.equals("6300")) {
								// Keeps four UID bytes, eight hex digits, and drops the rest of
								// the reply.
								cardUID = returnStr.substring(0, 8);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										usercUID.setText(cardUID);
									}
								});

								String nameData="";
								String contactData="";
								String countryData="";
								String stateData="";
								String districtData="";
								String villageData="";

								// Customer blocks are read in three groups, each after its own
								// authentication. A failed authentication skips its group and
								// leaves those fields empty, but the pass goes on.
								String commandStringAuth9 = buildCommand(
										COMMAND_AUTHENTICATE_KEY_0_BLOCK_9)
										.trim();
								returnStr = executeCommand(commandStringAuth9,paramsauth);
								if(returnStr != null)
								{
									if(!returnStr.equals("6300"))
									{

										String commandStringReadName = buildCommand(
												COMMAND_READ_BLOCK_NAME).trim();
										returnStr = executeCommand(commandStringReadName,paramsauth);
										// A block of sixteen zero bytes followed by 9000 counts as
										// empty. Any other reply goes through hexToASCII, which
										// stops at the first zero byte.
										if(returnStr.equals("000000000000000000000000000000009000"))
										{
											returnStr="";
										}
										else
										{
											nameData=hexToASCII(returnStr);
										}
										final String nameRead = nameData; // the UI runs it after later commands: it gets the block as read here
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if(!nameRead.equals(""))
													userName.setText(nameRead);
											}
										});

										String commandStringReadContact = buildCommand(
												COMMAND_READ_BLOCK_CONTACT).trim();
										returnStr = executeCommand(commandStringReadContact,paramsauth);
										if(returnStr.equals("000000000000000000000000000000009000"))
										{
											returnStr="";
										}
										else
										{
											contactData=hexToASCII(returnStr);
										}
										final String contactRead = contactData;
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if(!contactRead.equals(""))
													userNumber.setText(contactRead);
											}
										});

										String commandStringReadCountry = buildCommand(
												COMMAND_READ_BLOCK_COUNTRY).trim();
										returnStr = executeCommand(commandStringReadCountry,paramsauth);
										// From the country field on, the reply is trimmed before
										// the empty-block check; name and contact are compared as
										// returned.
										if(returnStr.trim().equals("000000000000000000000000000000009000"))
										{
											returnStr="";
										}
										else
										{
											countryData=hexToASCII(returnStr);
										}
										final String countryRead = countryData;
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if(!countryRead.equals(""))
													userCountry.setText(countryRead);
											}
										});

									}
								}
								
								String commandStringAuth10 = buildCommand(
										COMMAND_AUTHENTICATE_KEY_0_BLOCK_10)
										.trim();
								returnStr = executeCommand(commandStringAuth10,paramsauth);

								if(returnStr != null)
								{
									if(!returnStr.equals("6300"))
									{

										String commandStringReadState = buildCommand(
												COMMAND_READ_BLOCK_STATE).trim();
										returnStr = executeCommand(commandStringReadState,paramsauth);
										if(returnStr.trim().equals("000000000000000000000000000000009000"))
										{
											returnStr="";
										}
										else
										{
											stateData=hexToASCII(returnStr);
										}
										final String stateRead = stateData;
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if(!stateRead.equals(""))
													userState.setText(stateRead);
											}
										});

										String commandStringReadDistrict = buildCommand(
												COMMAND_READ_BLOCK_DISTRICT).trim();
										returnStr = executeCommand(commandStringReadDistrict,paramsauth);
										if(returnStr.trim().equals("000000000000000000000000000000009000"))
										{
											returnStr="";
										}
										else
										{
											districtData=hexToASCII(returnStr);
										}
										final String districtRead = districtData;
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if(!districtRead.equals(""))
													userDistrict.setText(districtRead);
											}
										});

									}
								}

								String commandStringAuth11 = buildCommand(
										COMMAND_AUTHENTICATE_KEY_0_BLOCK_11)
										.trim();
								
								returnStr = executeCommand(commandStringAuth11,paramsauth);

								if(returnStr != null)
								{
									if(!returnStr.equals("6300"))
									{

										String commandStringReadVillage = buildCommand(
												COMMAND_READ_BLOCK_VILLAGE).trim();
										returnStr = executeCommand(commandStringReadVillage,paramsauth);
										if(returnStr.trim().equals("000000000000000000000000000000009000"))
										{
											returnStr="";
										}
										else
										{
											villageData=hexToASCII(returnStr);
										}
										final String villageRead = villageData;
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if(!villageRead.equals(""))
													userVillage.setText(villageRead);
											}
										});

									}
								}
								
								// Name and contact are required. If either is empty, the details
								// dialog is posted to the UI thread and this pass ends without
								// touching the value, so the card must be presented again after
								// the form is filled.
								if(nameData.length()<1 || contactData.length() <1)
								{
									
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											alertCustomerInfo = new AlertDialog.Builder(RechargeActivity.this);						
											alertCustomerInfo.setTitle("Enter User Details");
											LinearLayout layout = new LinearLayout(RechargeActivity.this);
											TextView thead = new TextView(RechargeActivity.this);
											thead.setText("Fields with * are mandatory.");
											thead.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
											thead.setTextSize(15);
											thead.setPadding(5, 5, 5, 5);
											final EditText input = new EditText(RechargeActivity.this);
											input.setInputType(InputType.TYPE_CLASS_NUMBER);
											input.setHint(" * Customer Mobile Number");
											input.setSingleLine(true);
											
											final EditText inputName = new EditText(RechargeActivity.this);
											inputName.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
											inputName.setHint(" * Customer Name");
											inputName.setSingleLine(true);
											
											final EditText inputCountry = new EditText(RechargeActivity.this);
											inputCountry.setHint("Customer Country");
											inputCountry.setSingleLine(true);
											
											final EditText inputState = new EditText(RechargeActivity.this);
											inputState.setHint("Customer State");
											inputState.setSingleLine(true);
											
											final EditText inputDistrict = new EditText(RechargeActivity.this);
											inputDistrict.setHint("Customer District");
											inputDistrict.setSingleLine(true);
											
											final EditText inputVillage = new EditText(RechargeActivity.this);
											inputVillage.setHint("Customer Village");
											inputVillage.setSingleLine(true);
										
											layout.setOrientation(LinearLayout.VERTICAL);
											layout.addView(thead);
											layout.addView(inputName);
											layout.addView(input);
											layout.addView(inputCountry);
											layout.addView(inputState);
											layout.addView(inputDistrict);
											layout.addView(inputVillage);
											alertCustomerInfo.setView(layout);
											alertCustomerInfo.setCancelable(false);
											alertCustomerInfo.setPositiveButton("Ok",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															String num = input.getText().toString();
															String name=inputName.getText().toString();
															if (num.length() > 0 && name.length() >0) {
																// Writes the entered fields to the card with this
																// pass's paramsauth, then saves them as a new
																// CardMap row for cardUID.
																writeCustomerInfo(paramsauth,name,num,inputCountry.getText().toString(),
																		inputState.getText().toString(),inputDistrict.getText().toString(),inputVillage.getText().toString());
																userName.setText(name);
																userNumber.setText(num);
																userCountry.setText(inputCountry.getText().toString());
																userDistrict.setText(inputDistrict.getText().toString());
																userState.setText(inputState.getText().toString());
																userVillage.setText(inputVillage.getText().toString());
																CardMap card = new CardMap();
																card.setCardid(cardUID);
																card.setName(name);
																card.setNumber(num);
																card.setCountry(inputCountry.getText().toString());
																card.setDistrict(inputDistrict.getText().toString());
																card.setState(inputState.getText().toString());
																card.setVillage(inputVillage.getText().toString());
																card.save();
																embarkatm.setName(name);
																embarkatm.setUsernumber(num);
																
															} else {
																// An incomplete form clears the selection, so the
																// next pass charges nothing until an amount is
																// chosen again.
																setSelectedVal(0);
																Toast.makeText(
																		getApplicationContext(),
																		"Recharge Failed! Please complete user details.",
																		Toast.LENGTH_LONG).show();
															}
															alertCustomerInfo = null;
														}
													});
											alertCustomerInfo
											.setNegativeButton(
													"Cancel",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															dialog.cancel();
															alertCustomerInfo = null;
															setSelectedVal(0);
														}
													});
											alertCustomerInfo.show();
										}
									});
									
									// Clears the selection as soon as the dialog is posted, so an
									// amount chosen before this pass must be chosen again.
									setSelectedVal(0);
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(getApplicationContext(), "Please fill Customer Details before recharge.", Toast.LENGTH_LONG).show();
										}
									});

								}
								
								else
								{
									
									// Copies the id of the first existing row for the card onto
									// the new record before save; without a match, a new row is
									// saved.
									List<CardMap> cardMaps = CardMap.find(CardMap.class," cardid = ? ",cardUID);
									
									if( cardMaps!=null && cardMaps.size()>0)
									{
										CardMap cardmap = new CardMap();
										cardmap.setCardid(cardUID);
										cardmap.setCountry(countryData);
										cardmap.setDistrict(districtData);
										cardmap.setName(nameData);
										cardmap.setNumber(contactData);
										cardmap.setState(stateData);
										cardmap.setVillage(villageData);
										cardmap.setId(cardMaps.get(0).getId());
										cardmap.save();
									}
									else
									{
										CardMap cardmap = new CardMap();
										cardmap.setCardid(cardUID);
										cardmap.setCountry(countryData);
										cardmap.setDistrict(districtData);
										cardmap.setName(nameData);
										cardmap.setNumber(contactData);
										cardmap.setState(stateData);
										cardmap.setVillage(villageData);
										cardmap.save();
									}
									embarkatm.setName(nameData);
									embarkatm.setUsernumber(contactData);

									// Switches from the twelve-F key to the stored key before the
									// validity and value blocks are touched.
									String commandStringLoadKeys = buildCommand(
											COMMAND_LOAD_KEYS).trim();
									returnStr = executeCommand(commandStringLoadKeys,paramsauth);

									if (!returnStr.equals("6300")) {
										String commandStringAuthKey1 = buildCommand(
												COMMAND_AUTHENTICATE_KEY_1)
												.trim();
										returnStr = executeCommand(commandStringAuthKey1,paramsauth);
										if (returnStr == null || !returnStr.equals("6300")) {
											String commandStringReadDate = buildCommand(
													COMMAND_READ_BLOCK_DATE)
													.trim();
											returnStr = executeCommand(commandStringReadDate,paramsauth);
											if (returnStr == null || !returnStr.equals("6300")) {

												// Keeps the first 16 hex characters: date digits at
												// 0-7, the flag at 8, charatrupee at 9 and
												// charatbatchcont at 10, matching the layout
												// COMMAND_WRITE_BLOCK_DATE writes.
												returnStr = returnStr
														.substring(0,
																16);

												strblockdate=returnStr.substring(0, 8);
												// Turns ddMMyyyy into dd-MM-yyyy, the format
												// isDateBefore parses.
												dateBlockRead = strblockdate.substring(0,2)+"-"+strblockdate.substring(2,4)+"-"+strblockdate.substring(4);
												// Must be set before COMMAND_READ_BLOCK is built,
												// because charatrupee selects both the block and the
												// scale.
												charatrupee = returnStr
														.charAt(9);
												charatbatchcont = returnStr
														.charAt(10);
												runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														responseValidity
														.setText("Validity: "
																+ dateBlockRead);
													}
												});

												String commandStringReadBalance = buildCommand(
														COMMAND_READ_BLOCK)
														.trim();
												returnStr = executeCommand(commandStringReadBalance,paramsauth);
												if (returnStr == null || !returnStr.equals("6300")) {

													// Reads the first 4 bytes as a big-endian int, then
													// reverses them, so the card stores the value low
													// byte first. A reply starting F4010000 gives
													// 0xF4010000, reversed to 0x000001F4, which is 500.
													ByteBuffer wrapped = ByteBuffer
															.wrap(toByteArray(returnStr
																	.substring(
																			0,
																			16)));

													int vb = wrapped
															.getInt();
													vb = Integer
															.reverseBytes(vb);
													
													// In paise mode, integer division drops the
													// remainder: 12345 becomes 123.
													if (charatrupee == '0')
														cardBalance = vb; // rupees
													else
														cardBalance = vb / 100; // paise

													// expired card: reset its value block
													if(isDateBefore(dateBlockRead) && gUserData.isVaiditySelectable())
													{
														runOnUiThread(new Runnable() {
															
															@Override
															public void run() {
																Toast.makeText(getApplicationContext(),"Card validity has ended.", Toast.LENGTH_LONG).show();
																
															}
														});

														// Uses the cardBalance just set. A "6300" reply ends
														// the pass before any recharge step.
														String commandStringValueZero = buildCommand(
																COMMAND_CREATE_VALUE_ZERO)
																.trim();
														returnStr = executeCommand(commandStringValueZero,paramsauth);

														if(returnStr.equals("6300"))
														{
															runOnUiThread(new Runnable() {
																
																@Override
																public void run() {
																	Toast.makeText(getApplicationContext(),"Failed", Toast.LENGTH_LONG).show();
																}
															});
															
															return;
														}

													}
													// allowRecharge is cleared when the operator may
													// choose validity but left the spinner on its
													// placeholder. isRecharged marks that the card and
													// balance changed, so the transaction is saved after
													// the final read.
													boolean allowRecharge=true;
													boolean isRecharged=false;
													if(day.getSelectedItem().toString().equals("Select Validity") && gUserData.isVaiditySelectable())
													{

														runOnUiThread(new Runnable() {
															
															@Override
															public void run() {
																Toast.makeText(getApplicationContext(), "Please Select Validity!", Toast.LENGTH_LONG).show();
															}
														});
														allowRecharge = false;
													}
													// APP RECHARGE AMOUNT
													if (getSelectedVal()>0 && allowRecharge) {
														
														// The new validity block is written before the value
														// is incremented. A failed date write ends the pass
														// with the value untouched; a failed increment ends
														// it with the new date already on the card.
														String commandStringDate = buildCommand(
																COMMAND_WRITE_BLOCK_DATE)
																.trim();
														returnStr = executeCommand(commandStringDate,paramsauth);
														
														if (returnStr != null) {
															if (returnStr
																	.equals("6300")) {
																return;
																
															}
														} 
														String commandStringIncrement = buildCommand(
																COMMAND_INCREMENT_VALUE_BLOCK)
																.trim();
												
														returnStr = executeCommand(commandStringIncrement,paramsauth);
														
														if (returnStr != null) {
															if (returnStr
																	.equals("6300")) {
																return;
															}
														}
														
														// Operator balance minus the amount: with balance
														// 1000 and addedVal 250, finalbalance is 750.
														// selectedAMount comes from rechargeValArr when
														// selectedVal is a preset index and from addedVal
														// otherwise.
														int userBalance = Integer.parseInt(gUserData.getAmount());

														int selectedAMount =getSelectedVal() < rechargeValArr.length?
																rechargeValArr[getSelectedVal()]:
																	addedVal;
														if (!isEdited) {
															finalbalance = userBalance
																	- selectedAMount;

														} else {
															finalbalance = userBalance
																	- addedVal;
														}
														runOnUiThread(new Runnable() {

															@Override
															public void run() {
																mUserBalanceTextView
																.setText(""
																		+ finalbalance);
															
																days =day.getSelectedItem().toString();
															}
														});
														String commandStringvalidity = buildCommand(
																COMMAND_READ_BLOCK_DATE)
																.trim();
														returnStr = executeCommand(commandStringvalidity,paramsauth);
														// The fallback removes the spaces and skips the
														// first 10 characters: the six-character prefix, the
														// two-character block and 10. What remains is the 32
														// data characters.
														if(returnStr != null)
														{
															if(returnStr.equals("6300"))
															{
																// the value is already incremented: take the date block as written
																returnStr = commandStringDate.replace(" ", "").substring(10);
															}
														}
														
														// Only the first 16 characters feed the date,
														// whether they came from the card or from the
														// command string.
														returnStr = returnStr
																.substring(0,
																		16);
														
														strblockdate=returnStr.substring(0, 8);
														dateBlockRead = strblockdate.substring(0,2)+"-"+strblockdate.substring(2,4)+"-"+strblockdate.substring(4);
														runOnUiThread(new Runnable() {
															
															@Override
															public void run() {
																responseValidity
																.setText("Validity: "
																		+ dateBlockRead);
															}
														});
														//Getting transaction date time						
														embarkatm = new EmbarkData();
														// Transaction time is taken after the card was
														// written; both the Date and its HH:mm text are
														// stored.
														GregorianCalendar cal = new GregorianCalendar();
														SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
														Date datetime = cal.getTime();             
														String times =  timeFormatter.format(datetime);
												    	//Saving data

   									                    embarkatm.setDatetime(datetime);
   									                    embarkatm.setTimes(times);  
												    	embarkatm.setRechargeval(selectedAMount);
												    	embarkatm.setTotal(finalbalance);
												    	embarkatm.setUid(cardUID);
												    	embarkatm.setNumber(gUserData.getUsercontact());
												    	embarkatm.setName(nameData);
												    	embarkatm.setUsernumber(contactData);

												    	embarkatm.setValidity(dateBlockRead);
   									                    	
												    	// The operator balance is saved as a decimal string
												    	// before the SMS and the final card read.
												    	gUserData
														.setAmount(""
																+ finalbalance);
  			
											
												    	gUserData.save();
												    	
												    	isRecharged = true;

												    	List<CardMap> cardli = CardMap.find(CardMap.class,"cardid = ?",cardUID);
														
														String username = "";
														String usernumber = "";
														
														if(cardli != null && cardli.size() > 0)
														{
															username = cardli.get(0).getName();
															usernumber = cardli.get(0).getNumber();
														}
												    	
												    	//SEND SMS IF SMS NUMBER IS PRESENT
												    	
												    	String phoneNo = getPrefSMSNumber();
												    	
														// An SMS is sent only when a number is stored in
														// preferences and the amount is above 1. The card
														// balance in the text is the earlier reading plus
														// the amount. divideMessage splits long text into
														// parts, and send errors are only printed.
														if(phoneNo != null && !"".equals(phoneNo) && selectedAMount > 1)
														{
															String sms = "Acme Recharge-Successful;NAME:" + username + ";NUMBER:" + usernumber + ";CARD ID: "+ cardUID + ";RECHARGE : " + selectedAMount +
																	" Rs;Balance in card:" + (cardBalance+selectedAMount) + " Rs" + ";VALIDITY:" + dateBlockRead + ";Balance Remaining:" + finalbalance +" Rs";			
															try {
																SmsManager sm = SmsManager.getDefault();
																ArrayList<String> parts = sm.divideMessage(sms);

																sm.sendMultipartTextMessage(phoneNo, null, parts, null, null);
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													} else
													{
														// No recharge in this pass, so the spinner returns
														// to its first entry.
														runOnUiThread(new Runnable() {

															@Override
															public void run() {
																day.setSelection(0);
															}
														});
													}

													// Reads the value block again, so the display and
													// the saved transaction show the balance after any
													// increment.
													String commandStringReadCardBal = buildCommand(
															COMMAND_READ_BLOCK)
															.trim();
													returnStr = executeCommand(commandStringReadCardBal,paramsauth);
													if (returnStr == null || !returnStr.equals("6300"))
													{

														ByteBuffer wrapped1 = ByteBuffer
																.wrap(toByteArray(returnStr
																		.substring(
																				0,
																				16)));

														final int vb1 = wrapped1
																.getInt();
														vbAsInt = Integer
																.reverseBytes(vb1);
														// Once it runs, this UI step also clears the typed
														// amount and the selection and refills the customer
														// fields from the CardMap row.
														runOnUiThread(new Runnable() {

															@Override
															public void run() {
																// In paise mode, both the raw value and its rupee
																// part are shown: 12500 gives 12500 Paise 125 Rs.
																if (charatrupee == '0') responseTextView
																.setText(vbAsInt
																		+ " Rs");
																else responseTextView
																.setText(vbAsInt
																		+ " Paise "
																		+ vbAsInt/100 + " Rs");
																
																addedVal = 0;
																selectedVal = 0;
																
																selectedRechargeTextView.setText(""+0);
																String username = "";
																String usernumber = "";
																String country = "";
																String state = "";
																String district="";
																String village="";
																List<CardMap> cardMaps = CardMap.find(CardMap.class," cardid = ? ",cardUID);
																if( cardMaps!=null && cardMaps.size()>0)
																{
																	usernumber = cardMaps.get(0).getNumber();
																	username = cardMaps.get(0).getName();
																	country = cardMaps.get(0).getCountry();
																	district = cardMaps.get(0).getDistrict();
																	state = cardMaps.get(0).getState();
																	village = cardMaps.get(0).getVillage();
																	if(username !=null && !username.equals("") && usernumber != null && !usernumber.equals(""))
																	{
																		embarkatm.setName(username);
																		embarkatm.setUsernumber(usernumber);
																		userName.setText(username);
																		userNumber.setText(usernumber);
																		userCountry.setText(country);
																		userDistrict.setText(district);
																		userState.setText(state);
																		userVillage.setText(village);
																	}
																}
															}
														});

														// save the transaction and upload it
														if(isRecharged)
														{
															// Stores the raw value read back, in paise when
															// charatrupee is not '0', then starts uploadFile for
															// all pending rows.
															embarkatm.setBalance(vbAsInt);
															embarkatm.save();
															uploadFile();
															runOnUiThread(new Runnable() {

																@Override
																public void run() {
																	day.setSelection(0);
																}
															});
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}

				}

			}
		});

		responseTextView = (TextView) findViewById(R.id.response);

		responseValidity = (TextView) findViewById(R.id.validityText);
		selectedRechargeTextView = (TextView) findViewById(R.id.selectedRechargeVal);
		userName = (TextView) findViewById(R.id.userName);
		userNumber = (TextView) findViewById(R.id.userNumber);
		userCountry = (TextView) findViewById(R.id.userCountry);
		userState = (TextView) findViewById(R.id.userState);
		userDistrict = (TextView) findViewById(R.id.userDistrict);
		userVillage = (TextView) findViewById(R.id.userVillage);

		PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(ACTION_USB_PERMISSION), 0);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Registered here and unregistered in onDestroy.
		registerReceiver(mReceiver, filter);

		editselectedRecharge = (ImageView) findViewById(R.id.editselectedRecharge);
		// Opens a number dialog for a custom amount; a valid entry within the operator balance
		// becomes both addedVal and the selection.
		editselectedRecharge
				.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						isEdited = true;
						Builder alert = new AlertDialog.Builder(RechargeActivity.this);
						alert.setTitle("Set Amount to Recharge");

						// Set an EditText view to get user input
						final EditText input = new EditText(RechargeActivity.this);

						input.setInputType(InputType.TYPE_CLASS_NUMBER);

						alert.setView(input);

						alert.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								isEdited = true;
								int intrechval = 0;
								try {
									intrechval = Integer
											.parseInt(input.getText().toString());
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}

								// Unparsable or empty text leaves intrechval at 0, so it also gets
								// the under-10 message. Amounts of 10 or more are then checked
								// against the operator balance.
								if (intrechval < 10) {
									Toast.makeText(
											getApplicationContext(),
											"Invalid recharge! Recharge value should be above 10.",
											Toast.LENGTH_LONG).show();
								} else if (input.getText().toString().length() > 0) {
									addedVal = Integer.parseInt(input.getText()
											.toString());
									if (Integer
											.parseInt(gUserData.getAmount()) < addedVal) {

										Toast.makeText(
												getApplicationContext(),
												"Insufficient Recharge Balance.",
												Toast.LENGTH_LONG).show();

									} else {

										// Stores the typed amount itself as the selection, e.g.
										// 250. That is at least rechargeValArr.length, so later
										// steps use addedVal.
										setSelectedVal(Integer.parseInt(input
												.getText().toString()));
										selectedRechargeTextView.setText(""
												+ addedVal);
									}
								} else {
									addedVal = 0;
									setSelectedVal(-1);
									selectedRechargeTextView.setText(""
											+ 0);
								}
							}
						});
						alert.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
						alert.show();

					}
				});
		// Starting list of attached devices the reader library supports; onNewIntent and the
		// detach handler rebuild it.
		mReaderAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		for (UsbDevice device : mManager.getDeviceList().values()) {
			if (mReader.isSupported(device))
				mReaderAdapter.add(device.getDeviceName());
		}

		mCloseButton = (Button) findViewById(R.id.main_button_close);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logMsg("Closing reader...");
				new CloseTask().execute();
			}
		});
		mControlButton = (Button) findViewById(R.id.main_button_control);
		// Sends the COMMAND_AUTHENTICATE_KEY_1 string through TransmitTask on slot 0. type keeps
		// its default 0, so the task's progress handler only logs exceptions for it.
		mControlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TransmitParams params = new TransmitParams();
				params.slotNum = slotNum;
				params.controlCode = controlCode;
				params.commandString = buildCommand(COMMAND_AUTHENTICATE_KEY_1)
						.trim();
				logMsg("Slot 0: Transmitting control command " +
						"(Control Code: " + params.commandString + ")...");
				logMsg("Slot " + params.commandString);

				new TransmitTask().execute(params);
			}
		});

		mUserBalanceTextView = (TextView) findViewById(R.id.response2);

		// With an operator record, shows its balance. When the record does not allow choosing
		// validity, the validity card and text are hidden.
		if ((UserData.count(UserData.class) > 0)) {
			gUserData = UserData.first(UserData.class);
			mUserBalanceTextView.setText(gUserData.getAmount());

			boolean isVaiditySelectable = gUserData.isVaiditySelectable();
			if(!isVaiditySelectable)
			{
				CardView ca = (CardView)findViewById(R.id.validityView);
				ca.setVisibility(View.GONE);
				responseValidity.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Writes the six customer fields to their fixed blocks, each as 16 bytes from ascii2Hex. It
	 * first sends the twelve-F key, then authenticates the groups at 24, 28 and 30 in turn. It
	 * runs on the UI thread from the dialog's OK button and uses the activity's own returnStr.
	 * Each group runs only if its authentication did not return "6300".
	 */
	public void writeCustomerInfo(TransmitParams paramstoauth, String nameData, String contactData, String countryData, String stateData, String districtData, String villageData)
	{

		String commandStringload = createSpacedString("FF82000006FFFFFFFFFFFF");
		returnStr = executeCommand(commandStringload,paramstoauth);
		if (!returnStr.equals("6300"))
		{

			String commandStringAuth9 = buildCommand(
					COMMAND_AUTHENTICATE_KEY_0_BLOCK_9)
					.trim();
			returnStr = executeCommand(commandStringAuth9,paramstoauth);
			if (returnStr == null || !returnStr.equals("6300"))
			{

				// Text longer than 16 characters is cut to 16. Shorter text is padded with zero
				// bytes, which hexToASCII treats as the end when reading back.
				commandStringName = "FFD600";
				commandStringName += "24";
				commandStringName += "10";
				commandStringName += ascii2Hex(nameData);

				String commandStringWriteName = createSpacedString(commandStringName).trim();
				returnStr = executeCommand(commandStringWriteName,paramstoauth);

				String commandStringContact = "FFD600";
				commandStringContact += "25";
				commandStringContact += "10";
				commandStringContact += ascii2Hex(contactData);

				String commandStringWriteContact = createSpacedString(commandStringContact);
				returnStr = executeCommand(commandStringWriteContact,paramstoauth);

				String commandStringCountry = "FFD600";
				commandStringCountry += "26";
				commandStringCountry += "10";
				commandStringCountry += ascii2Hex(countryData);

				String commandStringWriteCountry = createSpacedString(commandStringCountry);
				returnStr = executeCommand(commandStringWriteCountry,paramstoauth);

				String commandStringAuth10 = buildCommand(
						COMMAND_AUTHENTICATE_KEY_0_BLOCK_10)
						.trim();
				returnStr = executeCommand(commandStringAuth10,paramstoauth);

				// State and district share one authentication; the village needs the next one.
				if (returnStr == null || !returnStr.equals("6300"))
				{
					String commandStringState = "FFD600";
					commandStringState += "28";
					commandStringState += "10";
					commandStringState += ascii2Hex(stateData);

					String commandStringWriteState = createSpacedString(commandStringState);
					returnStr = executeCommand(commandStringWriteState,paramstoauth);

					String commandStringDistrict = "FFD600";
					commandStringDistrict += "29";
					commandStringDistrict += "10";
					commandStringDistrict += ascii2Hex(districtData);

					String commandStringWriteDistrict = createSpacedString(commandStringDistrict);
					returnStr = executeCommand(commandStringWriteDistrict,paramstoauth);

					String commandStringAuth11 = buildCommand(
							COMMAND_AUTHENTICATE_KEY_0_BLOCK_11)
							.trim();
					returnStr = executeCommand(commandStringAuth11,paramstoauth);

					if (returnStr == null || !returnStr.equals("6300"))
					{
						String commandStringVillage = "FFD600";
						commandStringVillage += "30";
						commandStringVillage += "10";
						commandStringVillage += ascii2Hex(villageData);

						String commandStringWriteVillage = createSpacedString(commandStringVillage);
						returnStr = executeCommand(commandStringWriteVillage,paramstoauth);
					}
				}
			}
		}
	}

	// CHECK IF DATE IS IN PAST
	public boolean isDateBefore(String strdateValidity)
	{
		// Parses a dd-MM-yyyy date and compares it with today at midnight, found by formatting and
		// re-parsing the current date. The result is true only when the date is strictly earlier,
		// so a card still counts as valid on its last day.
		Calendar cal1 = Calendar.getInstance();
	    Calendar cal2 = Calendar.getInstance();

	    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
	    Date dateValidity = null;
		try {
			dateValidity = formatter.parse(strdateValidity);
 
		} catch (ParseException e2) {
			e2.printStackTrace();
		}
	    
	    String today = formatter.format(new Date());
	    Date todayDate = null;
	    try {
			todayDate = formatter.parse(today);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
	    
	    	cal1.setTime(dateValidity);
	    	cal2.setTime(todayDate);
	    	
	    return cal1.before(cal2);
	}
	/**
	 * Turns each pair of hex digits into one byte, high digit first: 1F4A gives 0x1F, 0x4A.
	 */
	public static byte[] hexStringToByteArray(String s) {

		int len = s.length();

		byte[] data = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {

			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));

		}

		return data;
	}

	/**
	 * Checks the 16-byte value layout. Bytes 0-3 hold the value, 4-7 its bitwise inverse and 8-11
	 * the value again. Bytes 12-15 hold a byte, its inverse, the byte again and its inverse again.
	 * Any other length returns false.
	 */
	public static boolean isValueBlock(String hexString) {

		byte[] b = hexStringToByteArray(hexString);

		return b.length == BLOCK_SIZE && (b[0] == b[8])
				&& ((byte) (b[0] ^ (byte) 0xFF) == b[4])
				&& (b[1] == b[9])
				&& ((byte) (b[1] ^ (byte) 0xFF) == b[5])
				&& (b[2] == b[10]) && ((byte) (b[2] ^ (byte) 0xFF) == b[6])
				&& (b[3] == b[11])
				&& ((byte) (b[3] ^ (byte) 0xFF) == b[7])
				&& (b[12] == b[14]) && (b[13] == b[15]) && ((byte) (b[12] ^ (byte) 0xFF) == b[13]);

	}

	/**
	 * Routes a clicked view's id into the same handling as the menu items.
	 */
	public void onclickmenu(View v) {
		onSelectedMenu(v.getId());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Writes the login flag synchronously with commit; onBackPressed clears it.
	 */
	public void storeLogin(Boolean state) {
		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME,
				Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putBoolean(ACCESS_STATE, state);
		edit.commit();
	}

	/**
	 * Reads the flag written by storeLogin, false when absent.
	 */
	public Boolean getPrefSTATE() {
		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME,
				Context.MODE_PRIVATE);
		Boolean state = false;
		if (prefs != null) {
			state = prefs.getBoolean(ACCESS_STATE, false);
		}

		return state;
	}

	/**
	 * Clears the stored login flag after the default back handling.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		storeLogin(false);
	}

	/**
	 * Handles the same items as onOptionsItemSelected for views routed through onclickmenu, and
	 * adds the sync item.
	 */
	public boolean onSelectedMenu(int id) {
		// Handle item selection
		switch (id) {
		case android.R.id.home:
			this.onBackPressed();

			break;
		case R.id.action_settings:

			Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Enter Password");
			LinearLayout layout = new LinearLayout(this);
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setHint("Enter Password!");
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(input);
			alert.setView(layout);
			alert.setCancelable(false);
			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					String num = input.getText().toString();
					// Text equal to Comparator.MASTER_CONTACT opens the SMS number dialog. The
					// same text reversed opens the delete prompt, and anything else is refused.
					if (num.length() > 0
							&& num.equals(Comparator.MASTER_CONTACT)) {
						setSMSNumber();
					} else if (num.length() > 0
							&& num.equals(new StringBuilder(
									Comparator.MASTER_CONTACT)
							.reverse().toString())) {
						Builder alertDelete = new AlertDialog.Builder(RechargeActivity.this);
						TextView textMessage = new TextView(RechargeActivity.this);
						textMessage.setText("Do you want to delete sms number?");
						LinearLayout layoutDelete = new LinearLayout(
								RechargeActivity.this);
						alertDelete.setTitle("Confirm");
						layoutDelete.addView(textMessage);
						alertDelete.setView(layoutDelete);
						alertDelete.setCancelable(false);
						alertDelete
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {

								// An empty number turns off the recharge SMS, because card passes
								// skip empty numbers.
								storeSMSNumber("");

							}
						});
						alertDelete.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								dialog.cancel();

							}
						});

						alertDelete.show();

					} else
						Toast.makeText(getApplicationContext(),
								"Wrong Password!!!.", Toast.LENGTH_LONG)
								.show();

				}
			});
			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
			break;
		// Opens the Reports activity on top of this one.
		case R.id.action_reports:
			Intent in = new Intent(this, Reports.class);
			startActivity(in);
			break;
		case R.id.action_password:

			Builder alertPassword = new AlertDialog.Builder(this);
			alertPassword.setTitle("Enter Password");
			LinearLayout layoutPassword = new LinearLayout(this);
			final EditText inputPassword = new EditText(this);
			inputPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
			inputPassword.setHint("Enter Password!");
			layoutPassword.setOrientation(LinearLayout.VERTICAL);
			layoutPassword.addView(inputPassword);
			alertPassword.setView(layoutPassword);
			alertPassword.setCancelable(false);
			alertPassword.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					String num = inputPassword.getText().toString();
					if (num.length() > 0
							&& num.equals(Comparator.MASTER_CONTACT)) {
						setUsernamePassword();
					} else
						Toast.makeText(getApplicationContext(),
								"Wrong Password!!!.", Toast.LENGTH_LONG)
								.show();

				}
			});

			alertPassword.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					dialog.cancel();
				}
			});

			alertPassword.show();
			break;
		// Starts syncRecords, which works on its own thread and reports nothing back to the
		// screen.
		case R.id.action_sync:
			Toast.makeText(getApplicationContext(), "Records Sync Started!!!",
					Toast.LENGTH_LONG).show();
			syncRecords();
			break;
		default:
			break;
		}

		return true;
	}

	// Menu Options

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Action bar handling mirrors onSelectedMenu but has no sync item.
		case android.R.id.home:
			this.onBackPressed();

			break;
		case R.id.action_settings:

			Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Enter Password");
			LinearLayout layout = new LinearLayout(this);
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setHint("Enter Password!");
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(input);
			alert.setView(layout);
			alert.setCancelable(false);
			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					String num = input.getText().toString();
					if (num.length() > 0
							&& num.equals(Comparator.MASTER_CONTACT)) {
						setSMSNumber();
					} else if (num.length() > 0
							&& num.equals(new StringBuilder(
									Comparator.MASTER_CONTACT)
							.reverse().toString())) {
						Builder alertDelete = new AlertDialog.Builder(RechargeActivity.this);
						TextView textMessage = new TextView(RechargeActivity.this);
						textMessage.setText("Do you want to delete sms number?");
						LinearLayout layoutDelete = new LinearLayout(
								RechargeActivity.this);
						alertDelete.setTitle("Confirm");
						layoutDelete.addView(textMessage);
						alertDelete.setView(layoutDelete);
						alertDelete.setCancelable(false);
						alertDelete
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {

								storeSMSNumber("");

							}
						});
						alertDelete.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								dialog.cancel();

							}
						});

						alertDelete.show();

					} else
						Toast.makeText(getApplicationContext(),
								"Wrong Password!!!.", Toast.LENGTH_LONG)
								.show();

				}
			});
			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
			break;
		case R.id.action_reports:
			Intent in = new Intent(this, Reports.class);
			startActivity(in);
			break;
		case R.id.action_password:

			Builder alertPassword = new AlertDialog.Builder(this);
			alertPassword.setTitle("Enter Password");
			LinearLayout layoutPassword = new LinearLayout(this);
			final EditText inputPassword = new EditText(this);
			inputPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
			inputPassword.setHint("Enter Password!");
			layoutPassword.setOrientation(LinearLayout.VERTICAL);
			layoutPassword.addView(inputPassword);
			alertPassword.setView(layoutPassword);
			alertPassword.setCancelable(false);
			alertPassword.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					String num = inputPassword.getText().toString();
					if (num.length() > 0
							&& num.equals(Comparator.MASTER_CONTACT)) {
						setUsernamePassword();
					} else
						Toast.makeText(getApplicationContext(),
								"Wrong Password!!!.", Toast.LENGTH_LONG)
								.show();

				}
			});

			alertPassword.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					dialog.cancel();
				}
			});

			alertPassword.show();
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Dialog for a new username and password, both filtered against whitespace. Both must be
	 * non-empty to be stored, and the dialog cannot be dismissed by tapping outside.
	 */
	public void setUsernamePassword() {
		Builder alertChangePass = new AlertDialog.Builder(this);
		// rejects any input containing whitespace
		InputFilter filter = new InputFilter() { 

			// Returning "" drops the whole inserted span, so pasting "ab c" inserts nothing;
			// returning null keeps the input as typed.
			public CharSequence filter(CharSequence source, int start, int end,  
					Spanned dest, int dstart, int dend) { 

				for (int i = start; i < end; i++) { 
					if (Character.isWhitespace(source.charAt(i))) { 
						return "";
					} 
				} 
				return null; 
			} 

		};
		alertChangePass.setTitle("Enter Login Info");
		LinearLayout layoutChangePass = new LinearLayout(this);
		final EditText inputUname = new EditText(this);
		inputUname.setHint("Enter New Username!");
		inputUname.setFilters(new InputFilter[] { filter }); 
		final EditText inputPassword = new EditText(this);
		inputPassword.setHint("Enter New Password!");
		inputPassword.setFilters(new InputFilter[] { filter }); 
		layoutChangePass.setOrientation(LinearLayout.VERTICAL);
		layoutChangePass.addView(inputUname);
		layoutChangePass.addView(inputPassword);
		alertChangePass.setView(layoutChangePass);
		alertChangePass.setCancelable(false);
		alertChangePass.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				String uname = inputUname.getText().toString();
				String password = inputPassword.getText().toString();

				// Both checks on each value amount to non-empty.
				if (uname.length() > 0 && !uname.equals("") && password.length() > 0
						&& !password.equals("")) {
					storeUserPassword(uname, password);
					Toast.makeText(getApplicationContext(),
							"Username Password change Successfully!!!.",
							Toast.LENGTH_LONG).show();

				} else
					Toast.makeText(getApplicationContext(),
							"Wrong Password!!!.", Toast.LENGTH_LONG)
							.show();

			}
		});

		alertChangePass.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				dialog.cancel();
			}
		});

		alertChangePass.show();
	}

	/**
	 * Dialog for the number that receives recharge SMS summaries.
	 */
	public void setSMSNumber() {
		Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Enter SMS Number");
		LinearLayout layout = new LinearLayout(this);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setHint("Enter default Phone Number to SMS!");
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(input);
		alert.setView(layout);
		alert.setCancelable(false);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String num = input.getText().toString();
				// Accepts only 10 or more characters; shorter entries are refused with a message
				// and nothing is stored.
				if (num.length() > 9 && !num.equals("")) {
					storeSMSNumber(num);
				} else
					Toast.makeText(getApplicationContext(),
							"Failed! Please enter valid number !!!.",
							Toast.LENGTH_LONG).show();

			}
		});
		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	/**
	 * Stores the username and password as plain strings in the private prefs file, with commit.
	 */
	public void storeUserPassword(String uname, String password) {
		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME,
				Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putString(ACCESS_USERNAME, uname);
		edit.putString(ACCESS_PASSWORD, password);
		edit.commit();
		Log.i("SplashScreen Activity", ACCESS_REG_SMS);
	}

	/**
	 * Runs the card sequence of the state listener using the activity's own fields. It is called
	 * only from the recharge button, so it runs on the UI thread, and each runOnUiThread step
	 * below executes immediately, in order. That is why the display steps can read returnStr as
	 * the block just read, and why dateBlockRead is set before isDateBefore uses it.
	 */
	public void readerStateChange()
	{
		embarkatm = new EmbarkData();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				responseTextView.setText("0");
				userName.setText("");
				userNumber.setText("");
				userCountry.setText("");
				userState.setText("");
				userDistrict.setText("");
				userVillage.setText("");
			}
		});

		// Uses the constant slot 0 rather than the slot recorded by the listener.
		paramsauth = new TransmitParams();
		paramsauth.slotNum = slotNum;
		paramsauth.controlCode = controlCode;
		paramsauth.type =9;
		
		String commandStringload = createSpacedString("FF82000006FFFFFFFFFFFF");
		returnStr = executeCommand(commandStringload,paramsauth);

		if (!returnStr.equals("6300"))
		{

			String commandString = buildCommand(
					COMMAND_AUTHENTICATE_KEY_0_BLOCK_0).trim();
			returnStr = executeCommand(commandString,paramsauth);
			if (returnStr == null || !returnStr.equals("6300"))
			{

				String commandStringReadUID = buildCommand(COMMAND_READ_UID)
						.trim();
				returnStr = executeCommand(commandStringReadUID,paramsauth);
				if (returnStr == null || !returnStr.equals("6300")) {
					cardUID = returnStr.substring(0, 8);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							usercUID.setText(cardUID);
						}
					});

					String nameData="";
					String contactData="";
					String countryData="";
					String stateData="";
					String districtData="";
					String villageData="";

					String commandStringAuth9 = buildCommand(
							COMMAND_AUTHENTICATE_KEY_0_BLOCK_9)
							.trim();
					returnStr = executeCommand(commandStringAuth9,paramsauth);
					if(returnStr != null)
					{
						if(!returnStr.equals("6300"))
						{

							String commandStringReadName = buildCommand(
									COMMAND_READ_BLOCK_NAME).trim();
							returnStr = executeCommand(commandStringReadName,paramsauth);
							if(returnStr.equals("000000000000000000000000000000009000"))
							{
								returnStr="";
							}
							else
							{
								nameData=hexToASCII(returnStr);
							}
							// Decodes returnStr again inside the step; because the step runs at
							// once, it is still the name block just read.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if(!returnStr.equals(""))
										userName.setText(hexToASCII(returnStr));
								}
							});

							String commandStringReadContact = buildCommand(
									COMMAND_READ_BLOCK_CONTACT).trim();
							returnStr = executeCommand(commandStringReadContact,paramsauth);
							if(returnStr.equals("000000000000000000000000000000009000"))
							{

								returnStr="";
							}
							else
							{
								contactData=hexToASCII(returnStr);
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if(!returnStr.equals(""))
										userNumber.setText(hexToASCII(returnStr));
								}
							});

							String commandStringReadCountry = buildCommand(
									COMMAND_READ_BLOCK_COUNTRY).trim();
							returnStr = executeCommand(commandStringReadCountry,paramsauth);
							if(returnStr.trim().equals("000000000000000000000000000000009000"))
							{
								returnStr="";
							}
							else
							{
								countryData=hexToASCII(returnStr);
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if(!returnStr.equals(""))
										userCountry.setText(hexToASCII(returnStr));
								}
							});

						}
					}
					
					String commandStringAuth10 = buildCommand(
							COMMAND_AUTHENTICATE_KEY_0_BLOCK_10)
							.trim();
					returnStr = executeCommand(commandStringAuth10,paramsauth);

					if(returnStr != null)
					{
						if(!returnStr.equals("6300"))
						{

							String commandStringReadState = buildCommand(
									COMMAND_READ_BLOCK_STATE).trim();
							returnStr = executeCommand(commandStringReadState,paramsauth);
							if(returnStr.trim().equals("000000000000000000000000000000009000"))
							{
								returnStr="";
							}
							else
							{
								stateData=hexToASCII(returnStr);
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if(!returnStr.equals(""))
										userState.setText(hexToASCII(returnStr));
								}
							});

							String commandStringReadDistrict = buildCommand(
									COMMAND_READ_BLOCK_DISTRICT).trim();
							returnStr = executeCommand(commandStringReadDistrict,paramsauth);
							if(returnStr.trim().equals("000000000000000000000000000000009000"))
							{
								returnStr="";
							}
							else
							{
								districtData=hexToASCII(returnStr);
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if(!returnStr.equals(""))
										userDistrict.setText(hexToASCII(returnStr));
								}
							});

						}
					}

					String commandStringAuth11 = buildCommand(
							COMMAND_AUTHENTICATE_KEY_0_BLOCK_11)
							.trim();
					returnStr = executeCommand(commandStringAuth11,paramsauth);

					if(returnStr != null)
					{
						if(!returnStr.equals("6300"))
						{

							String commandStringReadVillage = buildCommand(
									COMMAND_READ_BLOCK_VILLAGE).trim();
							returnStr = executeCommand(commandStringReadVillage,paramsauth);
							if(returnStr.trim().equals("000000000000000000000000000000009000"))
							{
								returnStr="";
							}
							else
							{
								villageData=hexToASCII(returnStr);
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if(!returnStr.equals(""))
										userVillage.setText(hexToASCII(returnStr));
								}
							});

						}
					}
					
					// Same rule as the listener: missing name or contact posts the details dialog,
					// clears the selection and ends the pass.
					if(nameData.length()<1 || contactData.length() <1)
					{
						
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								alertCustomerInfo = new AlertDialog.Builder(RechargeActivity.this);						
								alertCustomerInfo.setTitle("Enter User Details");
								LinearLayout layout = new LinearLayout(RechargeActivity.this);
								TextView thead = new TextView(RechargeActivity.this);
								thead.setText("Fields with * are mandatory.");
								thead.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								thead.setTextSize(15);
								thead.setPadding(5, 5, 5, 5);
								final EditText input = new EditText(RechargeActivity.this);
								input.setInputType(InputType.TYPE_CLASS_NUMBER);
								input.setHint(" * Customer Mobile Number");
								input.setSingleLine(true);
								
								final EditText inputName = new EditText(RechargeActivity.this);
								inputName.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
								inputName.setHint(" * Customer Name");
								inputName.setSingleLine(true);
								
								final EditText inputCountry = new EditText(RechargeActivity.this);
								inputCountry.setHint("Customer Country");
								inputCountry.setSingleLine(true);
								
								final EditText inputState = new EditText(RechargeActivity.this);
								inputState.setHint("Customer State");
								inputState.setSingleLine(true);
								
								final EditText inputDistrict = new EditText(RechargeActivity.this);
								inputDistrict.setHint("Customer District");
								inputDistrict.setSingleLine(true);
								
								final EditText inputVillage = new EditText(RechargeActivity.this);
								inputVillage.setHint("Customer Village");
								inputVillage.setSingleLine(true);
							
								layout.setOrientation(LinearLayout.VERTICAL);
								layout.addView(thead);
								layout.addView(inputName);
								layout.addView(input);
								layout.addView(inputCountry);
								layout.addView(inputState);
								layout.addView(inputDistrict);
								layout.addView(inputVillage);
								alertCustomerInfo.setView(layout);
								alertCustomerInfo.setCancelable(false);
								alertCustomerInfo.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												String num = input.getText().toString();
												String name=inputName.getText().toString();
												if (num.length() > 0 && name.length() >0) {
													writeCustomerInfo(paramsauth,name,num,inputCountry.getText().toString(),
															inputState.getText().toString(),inputDistrict.getText().toString(),inputVillage.getText().toString());
													userName.setText(name);
													userNumber.setText(num);
													userCountry.setText(inputCountry.getText().toString());
													userDistrict.setText(inputDistrict.getText().toString());
													userState.setText(inputState.getText().toString());
													userVillage.setText(inputVillage.getText().toString());
													CardMap card = new CardMap();
													card.setCardid(cardUID);
													card.setName(name);
													card.setNumber(num);
													card.setCountry(inputCountry.getText().toString());
													card.setDistrict(inputDistrict.getText().toString());
													card.setState(inputState.getText().toString());
													card.setVillage(inputVillage.getText().toString());
													card.save();
													embarkatm.setName(name);
													embarkatm.setUsernumber(num);
													
												} else {
													setSelectedVal(0);
													Toast.makeText(
															getApplicationContext(),
															"Recharge Failed! Please complete user details.",
															Toast.LENGTH_LONG).show();
												}
												alertCustomerInfo = null;
											}
										});
								alertCustomerInfo
								.setNegativeButton(
										"Cancel",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.cancel();
												alertCustomerInfo = null;
												setSelectedVal(0);
											}
										});
								alertCustomerInfo.show();
							}
						});

						setSelectedVal(0);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "Please fill Customer Details before recharge.", Toast.LENGTH_LONG).show();
							}
						});

					}
					
					else
					{
						
						// Same upsert as the listener: an existing row's id is copied onto the new
						// record before save.
						List<CardMap> cardMaps = CardMap.find(CardMap.class," cardid = ? ",cardUID);
						
						if( cardMaps!=null && cardMaps.size()>0)
						{
							CardMap cardmap = new CardMap();
							cardmap.setCardid(cardUID);
							cardmap.setCountry(countryData);
							cardmap.setDistrict(districtData);
							cardmap.setName(nameData);
							cardmap.setNumber(contactData);
							cardmap.setState(stateData);
							cardmap.setVillage(villageData);
							cardmap.setId(cardMaps.get(0).getId());
							cardmap.save();
						}
						else
						{
							CardMap cardmap = new CardMap();
							cardmap.setCardid(cardUID);
							cardmap.setCountry(countryData);
							cardmap.setDistrict(districtData);
							cardmap.setName(nameData);
							cardmap.setNumber(contactData);
							cardmap.setState(stateData);
							cardmap.setVillage(villageData);
							cardmap.save();
						}
						embarkatm.setName(nameData);
						embarkatm.setUsernumber(contactData);

						String commandStringLoadKeys = buildCommand(
								COMMAND_LOAD_KEYS).trim();
						returnStr = executeCommand(commandStringLoadKeys,paramsauth);

						if (!returnStr.equals("6300")) {
							String commandStringAuthKey1 = buildCommand(
									COMMAND_AUTHENTICATE_KEY_1)
									.trim();
							returnStr = executeCommand(commandStringAuthKey1,paramsauth);
							if (returnStr == null || !returnStr.equals("6300")) {
								String commandStringReadDate = buildCommand(
										COMMAND_READ_BLOCK_DATE)
										.trim();
								returnStr = executeCommand(commandStringReadDate,paramsauth);
								if (returnStr == null || !returnStr.equals("6300")) {

									returnStr = returnStr
											.substring(0,
													16);

									strblockdate=returnStr.substring(0, 8);
									// Must be set before COMMAND_READ_BLOCK is built, since
									// charatrupee picks the block and the scale.
									charatrupee = returnStr
											.charAt(9);
									charatbatchcont = returnStr
											.charAt(10);
									// Builds dateBlockRead inside this step. Running immediately,
									// it sets the value before the expiry check below reads it.
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											String monthStr = strblockdate.substring(2,4);
											String datestr = strblockdate.substring(0,2);
											String yearStr = strblockdate.substring(4);
											dateBlockRead = datestr+"-"+monthStr+"-"+yearStr;
											
											responseValidity
											.setText("Validity: "
													+ datestr+"-"+monthStr+"-"+yearStr);
										}
									});

									String commandStringReadBalance = buildCommand(
											COMMAND_READ_BLOCK)
											.trim();
									returnStr = executeCommand(commandStringReadBalance,paramsauth);
									if (returnStr == null || !returnStr.equals("6300")) {

										ByteBuffer wrapped = ByteBuffer
												.wrap(toByteArray(returnStr
														.substring(
																0,
																16)));

										int vb = wrapped
												.getInt();
										vb = Integer
												.reverseBytes(vb);
										
										if (charatrupee == '0')
											cardBalance = vb; // rupees
										else
											cardBalance = vb / 100; // paise

										// expired card: reset its value block
										if(isDateBefore(dateBlockRead) && gUserData.isVaiditySelectable())
										{
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													Toast.makeText(getApplicationContext(),"Card validity has ended.", Toast.LENGTH_LONG).show();
													
												}
											});

											String commandStringValueZero = buildCommand(
													COMMAND_CREATE_VALUE_ZERO)
													.trim();
											returnStr = executeCommand(commandStringValueZero,paramsauth);

											if(returnStr.equals("6300"))
											{
												runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														Toast.makeText(getApplicationContext(),"Failed", Toast.LENGTH_LONG).show();
													}
												});
												
												return;
											}

										}
										boolean allowRecharge=true;
										boolean isRecharged=false;
										if(day.getSelectedItem().toString().equals("Select Validity") && gUserData.isVaiditySelectable())
										{

											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													Toast.makeText(getApplicationContext(), "Please Select Validity!", Toast.LENGTH_LONG).show();
												}
											});
											allowRecharge = false;
										}
										// APP RECHARGE AMOUNT
										if (getSelectedVal()>0 && allowRecharge) {
											
											// The date is written before the increment. Either
											// reply equal to "6300" ends the pass before the
											// operator balance changes.
											String commandStringDate = buildCommand(
													COMMAND_WRITE_BLOCK_DATE)
													.trim();
											returnStr = executeCommand(commandStringDate,paramsauth);
											
											if (returnStr != null) {
												if (returnStr
														.equals("6300")) {
													return;
													
												}
											} 
											String commandStringIncrement = buildCommand(
													COMMAND_INCREMENT_VALUE_BLOCK)
													.trim();
									
											returnStr = executeCommand(commandStringIncrement,paramsauth);
											
											if (returnStr != null) {
												if (returnStr
														.equals("6300")) {
													return;
												}
											}
											
											int userBalance = Integer.parseInt(gUserData.getAmount());

											// Same deduction as the listener: a preset index reads
											// rechargeValArr, a typed amount reads addedVal.
											int selectedAMount =getSelectedVal() < rechargeValArr.length?
													rechargeValArr[getSelectedVal()]:
														addedVal;
											if (!isEdited) {
												finalbalance = userBalance
														- selectedAMount;

											} else {
												finalbalance = userBalance
														- addedVal;
											}
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													mUserBalanceTextView
													.setText(""
															+ finalbalance);
												
													days =day.getSelectedItem().toString();
												}
											});
											String commandStringvalidity = buildCommand(
													COMMAND_READ_BLOCK_DATE)
													.trim();
											returnStr = executeCommand(commandStringvalidity,paramsauth);
											// The fallback strips spaces and skips 10 characters
											// (prefix, block and 10), leaving the 32 data
											// characters written moments earlier.
											if(returnStr != null)
											{
												if(returnStr.equals("6300"))
												{
													// the value is already incremented: take the date block as written
													returnStr = commandStringDate.replace(" ", "").substring(10);
												}
											}
											
											returnStr = returnStr
													.substring(0,
															16);
											
											strblockdate=returnStr.substring(0, 8);
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													String monthStr = strblockdate.substring(2,4);
													String datestr = strblockdate.substring(0,2);
													String yearStr = strblockdate.substring(4);
													dateBlockRead = datestr+"-"+monthStr+"-"+yearStr;
													
													responseValidity
													.setText("Validity: "
															+ datestr+"-"+monthStr+"-"+yearStr);
												}
											});
											//Getting transaction date time						
											embarkatm = new EmbarkData();
											GregorianCalendar cal = new GregorianCalendar();
											SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
											Date datetime = cal.getTime();             
											String times =  timeFormatter.format(datetime);
									    	//Saving data

   									        embarkatm.setDatetime(datetime);
   									        embarkatm.setTimes(times);  
   									        embarkatm.setRechargeval(selectedAMount);
   									        embarkatm.setTotal(finalbalance);
   									        embarkatm.setUid(cardUID);
   									        embarkatm.setNumber(gUserData.getUsercontact());

   									        embarkatm.setValidity(dateBlockRead);
   									                    	
   									        // Saved as a decimal string; the next buildCommand
   									        // reloads this record from the store.
   									        gUserData
											.setAmount(""
													+ finalbalance);
  			
								
   									        gUserData.save();
									    	
   									        isRecharged = true;

									    	List<CardMap> cardli = CardMap.find(CardMap.class,"cardid = ?",cardUID);
											
											String username = "";
											String usernumber = "";
											
											if(cardli != null && cardli.size() > 0)
											{
												username = cardli.get(0).getName();
												usernumber = cardli.get(0).getNumber();
											}
									    	
									    	//SEND SMS IF SMS NUMBER IS PRESENT
									    	
									    	String phoneNo = getPrefSMSNumber();
									    	
											if(phoneNo != null && !"".equals(phoneNo) && selectedAMount > 1)
											{																
												String sms = "Acme Recharge-Successful;NAME:" + username + ";NUMBER:" + usernumber + ";CARD ID: "+ cardUID + ";RECHARGE : " + selectedAMount +
														" Rs;Balance in card:" + (cardBalance+selectedAMount) + " Rs" + ";VALIDITY:" + dateBlockRead + ";Balance Remaining:" + finalbalance +" Rs";			
												try {
													SmsManager sm = SmsManager.getDefault();
													ArrayList<String> parts = sm.divideMessage(sms);

													sm.sendMultipartTextMessage(phoneNo, null, parts, null, null);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										} else
										{
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													day.setSelection(0);
												}
											});
										}

										// Reads the value again, so the display and the saved row
										// show the post-recharge balance.
										String commandStringReadCardBal = buildCommand(
												COMMAND_READ_BLOCK)
												.trim();
										returnStr = executeCommand(commandStringReadCardBal,paramsauth);
										if (returnStr == null || !returnStr.equals("6300"))
										{

											ByteBuffer wrapped1 = ByteBuffer
													.wrap(toByteArray(returnStr
															.substring(
																	0,
																	16)));

											final int vb1 = wrapped1
													.getInt();
											vbAsInt = Integer
													.reverseBytes(vb1);
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													if (charatrupee == '0') responseTextView
													.setText(vbAsInt
															+ " Rs");
													else responseTextView
													.setText(vbAsInt
															+ " Paise "
															+ vbAsInt/100 + " Rs");
													
													addedVal = 0;
													selectedVal = 0;
													
													selectedRechargeTextView.setText(""+0);
													String username = "";
													String usernumber = "";
													String country = "";
													String state = "";
													String district="";
													String village="";
													List<CardMap> cardMaps = CardMap.find(CardMap.class," cardid = ? ",cardUID);
													if( cardMaps!=null && cardMaps.size()>0)
													{
														usernumber = cardMaps.get(0).getNumber();
														username = cardMaps.get(0).getName();
														country = cardMaps.get(0).getCountry();
														district = cardMaps.get(0).getDistrict();
														state = cardMaps.get(0).getState();
														village = cardMaps.get(0).getVillage();
														if(username !=null && !username.equals("") && usernumber != null && !usernumber.equals(""))
														{
															embarkatm.setName(username);
															embarkatm.setUsernumber(usernumber);
															userName.setText(username);
															userNumber.setText(usernumber);
															userCountry.setText(country);
															userDistrict.setText(district);
															userState.setText(state);
															userVillage.setText(village);
														}
													}
												}
											});

											// save the transaction and upload it
											if(isRecharged)
											{
												// Stores the raw value read back, in paise in paise
												// mode, then uploads every pending row.
												embarkatm.setBalance(vbAsInt);
												embarkatm.save();
												uploadFile();
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														day.setSelection(0);
													}
												});
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the stored SMS number, or an empty string when none is set.
	 */
	public String getPrefSMSNumber() {
		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME,
				Context.MODE_PRIVATE);

		String number = "";
		if (prefs != null) {
			number = prefs.getString(ACCESS_REG_SMS, "");
		}

		return number;
	}

	/**
	 * Stores the number with commit; an empty string disables the recharge SMS.
	 */
	public void storeSMSNumber(String number) {
		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME,
				Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putString(ACCESS_REG_SMS, number);
		edit.commit();
		Log.i("SplashScreen Activity", ACCESS_REG_SMS);
	}

	/**
	 * Closes the reader before unregistering the receiver registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		mReader.close();
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Verbose log under the activity tag, with "  Result" appended to every message.
	 */
	private void logMsg(String msg) {
		Log.v("RechargeActivity", msg + "  Result");
	}

	/**
	 * Logs bytes as spaced two-digit uppercase hex, e.g. 3B 8F.
	 */
	private void logBuffer(byte[] buffer, int bufferLength) {
		String bufferString = "";

		for (int i = 0; i < bufferLength; i++) {
			String hexChar = Integer.toHexString(buffer[i] & 0xFF);
			if (hexChar.length() == 1) {
				hexChar = "0" + hexChar;
			}

			bufferString += hexChar.toUpperCase() + " ";
		}

		if (bufferString != "") {
			logMsg(bufferString);
		}
	}

	/**
	 * Same hex form without spaces, the form every executeCommand caller compares: bytes 0x90 0x00
	 * give 9000.
	 */
	private String returnBufferString(byte[] buffer, int bufferLength) {
		String bufferString = "";

		for (int i = 0; i < bufferLength; i++) {
			String hexChar = Integer.toHexString(buffer[i] & 0xFF);
			if (hexChar.length() == 1) {
				hexChar = "0" + hexChar;
			}

			bufferString += hexChar.toUpperCase();
		}

		return bufferString;
	}

	/**
	 * Parses hex digits in either case and skips every other character, so spaced command strings
	 * parse the same as unspaced ones. An odd number of digits leaves the last byte's low half
	 * zero: F1A gives 0xF1, 0xA0.
	 */
	private byte[] toByteArray(String hexString) {
		int hexStringLength = hexString.length();
		byte[] byteArray = null;
		int count = 0;
		char c;
		int i;

		// Count number of hex characters
		for (i = 0; i < hexStringLength; i++) {
			c = hexString.charAt(i);
			if (c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a'
					&& c <= 'f') {
				count++;
			}
		}

		// (count + 1) / 2 rounds up, so a final odd digit still gets a byte.
		byteArray = new byte[(count + 1) / 2];
		boolean first = true;
		int len = 0;
		int value;
		for (i = 0; i < hexStringLength; i++) {
			c = hexString.charAt(i);
			if (c >= '0' && c <= '9') {
				value = c - '0';
			} else if (c >= 'A' && c <= 'F') {
				value = c - 'A' + 10;
			} else if (c >= 'a' && c <= 'f') {
				value = c - 'a' + 10;
			} else {
				value = -1;
			}

			if (value >= 0) {

				if (first) {

					byteArray[len] = (byte) (value << 4);

				} else {

					byteArray[len] |= value;
					len++;
				}

				first = !first;
			}
		}

		return byteArray;
	}

	/**
	 * Always returns 16 bytes: pairs beyond the input stay zero, and digits past the 32nd are
	 * ignored.
	 */
	public static byte[] hexStringToByteArray2(String s) {

		int len = s.length();

		byte[] data = new byte[BLOCK_SIZE];

		for (int i = 0; i < 2 * BLOCK_SIZE; i += 2) {
			if (i < len) {
				data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
						.digit(s.charAt(i + 1), 16));
			}

		}

		return data;
	}

	/**
	 * Encodes exactly 16 bytes as 32 lowercase hex digits, one byte per character from its low 8
	 * bits. AB gives 4142 followed by 28 zeros, and text past 16 characters is dropped.
	 */
	private String ascii2Hex(String asciiValue) {

		char[] chars = asciiValue.toCharArray();
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < BLOCK_SIZE; i++) {

			if (i < chars.length) {
				hex.append(String.format("%02x", chars[i] & 0xFF));
			} else {

				hex.append("00");
			}

		}

		return hex.toString();
	}

	/**
	 * Uppercase hex padded to an even length: 500 gives 1f4, returned as 01F4.
	 */
	private String toHexString(int i) {
		String hexString = Integer.toHexString(i);

		if ((hexString.length() % 2) != 0) {
			hexString = "0" + hexString;
		}

		return hexString.toUpperCase();
	}

	/**
	 * Spaced uppercase hex with a trailing space after the last byte.
	 */
	private String toHexString(byte[] buffer) {
		String bufferString = "";

		for (int i = 0; i < buffer.length; i++) {
			String hexChar = Integer.toHexString(buffer[i] & 0xFF);
			if (hexChar.length() == 1) {
				hexChar = "0" + hexChar;
			}

			bufferString += hexChar.toUpperCase() + " ";
		}
		return bufferString;
	}

	/**
	 * Puts the separator only between elements; an empty array gives an empty string.
	 */
	public static String strJoin(String[] aArr, String sSep) {
		StringBuilder sbStr = new StringBuilder();
		for (int i = 0, il = aArr.length; i < il; i++) {
			if (i > 0)
				sbStr.append(sSep);
			sbStr.append(aArr[i]);
		}
		return sbStr.toString();
	}

	/**
	 * Reads hex pairs as character codes until a 00 pair, the end of the string or 32 digits,
	 * whichever comes first. 414200… gives AB, and a full block followed by 9000 stops before the
	 * 9000.
	 */
	private static String hexToASCII(String hexValue) {
		StringBuilder output = new StringBuilder("");
		for (int i = 0; i < 2 * BLOCK_SIZE && i < hexValue.length() && !hexValue.startsWith("00", i); i += 2) {
			String str = hexValue.substring(i, i + 2);
			output.append((char) Integer.parseInt(str, 16));
		}
		return output.toString();
	}

	/**
	 * Each byte is widened to an int with its sign and printed without padding: 0x05 gives 5 and
	 * 0x80 gives FFFFFF80.
	 */
	private String convertBytes2String(byte[] data)
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (int i: data) {
			sb.append(Integer.toHexString(i).toUpperCase());
		}
		return sb.toString();
	}

	/**
	 * Arguments for executeCommand and TransmitTask. commandString may hold several
	 * newline-separated commands for TransmitTask, and type is passed through to the progress
	 * reports.
	 */
	private class TransmitParams {
		public int slotNum;
		public int controlCode;
		public String commandString;
		protected int type;
	}

	/**
	 * Outcome of one command, passed from TransmitTask to the UI thread. When the call threw, e is
	 * set and the buffers are null.
	 */
	private class TransmitProgress {
		public int controlCode;

		public byte[] command;

		public int commandLength;

		public byte[] response;

		public int responseLength;

		public Exception e;

		public int type;

	}

	/**
	 * Sends each newline-separated command in params[0] in turn off the UI thread and publishes
	 * one progress report per command. It uses transmit when controlCode is negative and control
	 * otherwise. This task does not take the mReader lock that executeCommand holds.
	 */
	private class TransmitTask extends
	AsyncTask<TransmitParams, TransmitProgress, Void> {
		@Override
		protected Void doInBackground(TransmitParams... params) {
			int foundIndex;
			int startIndex = 0;

			// startIndex moves past each newline, and the loop ends after the piece with no
			// newline after it: A\nB sends A, then B.
			do {
				foundIndex = params[0].commandString.indexOf('\n', startIndex);

				byte[] command;
				if (foundIndex >= 0) {
					command = toByteArray(params[0].commandString.substring(
							startIndex, foundIndex));

				} else {
					command = toByteArray(params[0].commandString
							.substring(startIndex));
				}

				final String strCommand = params[0].commandString;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						logMsg("Command Execute " + strCommand);
					}
				});

				startIndex = foundIndex + 1;

				byte[] response = new byte[300];
				int responseLength = 0;

				TransmitProgress progress = new TransmitProgress();
				progress.controlCode = params[0].controlCode;

				try {
					// The sign of controlCode picks the call: negative uses transmit, zero or
					// positive uses control with that code.
					if (params[0].controlCode < 0) {
						responseLength = mReader.transmit(params[0].slotNum,
								command, command.length, response,
								response.length);
					} else {
						responseLength = mReader.control(params[0].slotNum,
								params[0].controlCode, command, command.length,
								response, response.length);
					}

					progress.command = command;
					progress.commandLength = command.length;
					progress.response = response;
					progress.responseLength = responseLength;
					progress.e = null;
				} catch (Exception e) {
					progress.command = null;
					progress.commandLength = 0;
					progress.response = null;
					progress.responseLength = 0;
					progress.e = e;
				}

				progress.type = params[0].type;

				publishProgress(progress);
			} while (foundIndex >= 0);

			return null;
		}

		/**
		 * Logs exceptions. For type 3 only, a reply that passes isValueBlock is shown as its
		 * low-byte-first value, and any other reply sets cardUID to its first 11 characters.
		 */
		@Override
		protected void onProgressUpdate(TransmitProgress... progress) {
			if (progress[0].e != null) {
				logMsg(progress[0].e.toString());
			} else {

				if (progress[0].type == 3) {
					if (progress[0].response != null) {
						String str = responseTextView.getText().toString();
						String response = returnBufferString(progress[0].response,
								progress[0].responseLength);
						String[] responseArr = response.split(":");
						if (isValueBlock(strJoin(responseArr, ""))) {
							String buildResponse = "";
							for (int i = 0; i < 16; i++) {
								buildResponse += responseArr[i];
							}
							ByteBuffer wrapped = ByteBuffer
									.wrap(toByteArray(buildResponse));
							int vb = wrapped.getInt();
							vb = Integer.reverseBytes(vb);
							responseTextView.setText(vb + "");

						} else {
							cardUID = response.substring(0, 11);
						}
					}
				}
			}
		}
	}

	/**
	 * Slot and power action handed to PowerTask.
	 */
	private class PowerParams {
		public int slotNum;
		public int action;
	}

	/**
	 * ATR bytes from a power call, or the exception it threw.
	 */
	private class PowerResult {
		public byte[] atr;
		public Exception e;
	}

	/**
	 * Powers the slot with the given action off the UI thread, then logs the returned ATR bytes or
	 * the exception.
	 */
	private class PowerTask extends
	AsyncTask<PowerParams, Void, PowerResult> {
		@Override
		protected PowerResult doInBackground(PowerParams... params) {
			PowerResult result = new PowerResult();

			try {
				result.atr = mReader.power(params[0].slotNum, params[0].action);
			} catch (Exception e) {
				result.e = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(PowerResult result) {
			if (result.e != null) {
				logMsg(result.e.toString());
			} else {
				if (result.atr != null) {
					logMsg("ATR:");
					logBuffer(result.atr, result.atr.length);
				} else {
					logMsg("ATR: None");
				}

			}
		}
	}

	/**
	 * Opens the reader on the given device off the UI thread. On success it logs the reader name
	 * and slot count and clears the feature list; on failure it logs the exception.
	 */
	private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {
		@Override
		protected Exception doInBackground(UsbDevice... params) {
			Exception result = null;

			try {
				mReader.open(params[0]);
			} catch (Exception e) {
				result = e;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Exception result) {
			if (result != null) {
				logMsg(result.toString() + " Open Reader Exception ");
			} else {

				logMsg("Reader name: " + mReader.getReaderName());

				int numSlots = mReader.getNumSlots();
				logMsg("Number of slots: " + numSlots);

				mFeatures.clear();
			}
		}
	}

	/**
	 * Closes the reader off the UI thread; the close button and device detach both start it.
	 */
	private class CloseTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			mReader.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

}
