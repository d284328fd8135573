/*
 * Lets the user into the recharge screen only when the typed username and password match
 * credentials kept in private shared preferences, falling back to built-in defaults until new ones
 * are saved. A forgot-password link opens a dialog that checks a number against
 * SmsBroadcastReceiver.MASTER_NUMBER. Only a match opens a second dialog whose values
 * storeUserPassword writes to the same preference keys that the login check reads. One
 * whitespace-blocking filter, created in onCreate, is shared by both login fields and the
 * new-credential fields, so onCreate must run before setUsernamePassword uses it.
 */
package com.bratavia.wateratmrecharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratavia.wateratmrecharge.helper.SmsBroadcastReceiver;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class LoginActivity extends Activity
{

	/**
	 * Preference file name and keys shared by the writer storeUserPassword and the readers
	 * getPrefUSERNAME and getPrefPASSWORD; changing one side alone would make saved credentials
	 * invisible to login.
	 */
	public static final String ACCOUNT_PREFS_NAME = "prefs";
	public static final String ACCESS_USERNAME = "ACCESS_USERNAME";
	public static final String ACCESS_PASSWORD = "ACCESS_PASSWORD";

	EditText emailLogin, passwordLogin;
	Button login;
	ProgressDialog progressDialog;
	CheckBox rememberMyLogin;

	TextView signUp, forgotPass;

	public ArrayList<NameValuePair> postParameters;
	String result = "";
	InputStream isr = null;
	String con_url = "";
	String email = "";
	String password = "";
	
	private InputFilter filter;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Rejects any typed or pasted text that contains whitespace
		filter = new InputFilter()
		{
		    @Override 
		    public CharSequence filter(CharSequence source, int start, int end,
		            Spanned dest, int dstart, int dend)
		    {
		        for (int i = start; i < end; i++) 
		        {
		            if (Character.isWhitespace(source.charAt(i))
		               ) {
		                return "";
		            }
		        }
		        return null;
		    }
		};

		emailLogin = (EditText) findViewById(R.id.etEMAIL);
		emailLogin.setFilters(new InputFilter[] { filter });
		passwordLogin = (EditText) findViewById(R.id.etPASSWD);
		passwordLogin.setFilters(new InputFilter[] { filter });
		login = (Button) findViewById(R.id.btnLogin);

		forgotPass = (TextView) findViewById(R.id.forgot_password);

		forgotPass.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				setForgotPassWord();
				
			}
		});

		login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				String uname = emailLogin.getText().toString();
				String password = passwordLogin.getText().toString();

				
				// Both fields must be non-empty, and each is compared with the stored value after
				// upper-casing both sides. So typing "admin" matches a stored "ADMIN", for the
				// password as well as the username.
				if ((!uname.equals("") && uname.toUpperCase().equals(getPrefUSERNAME().toUpperCase())) && (!password.equals("") && password.toUpperCase().equals(getPrefPASSWORD().toUpperCase()))) {
					Intent i = new Intent(LoginActivity.this,RechargeActivity.class);
					i.putExtra("isloggedin", true);
					// NEW_TASK together with CLEAR_TASK starts the recharge screen in a fresh
					// task, and finish() also ends this screen. Pressing back from the recharge
					// screen therefore does not return to the login form.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
					finish();
				} else {
					Toast.makeText(getApplicationContext(),
							"Username or password don't match", Toast.LENGTH_LONG).show();
				}
				
			}

		});

	}
	
	/**
	 * Gate before credentials can be replaced. The entry field is numeric, and only an exact,
	 * non-empty match with SmsBroadcastReceiver.MASTER_NUMBER leads on to setUsernamePassword.
	 * Anything else only shows a toast.
	 */
	public void setForgotPassWord()
	{
		AlertDialog.Builder alertPassword = new AlertDialog.Builder(LoginActivity.this);
        alertPassword.setTitle("Enter Password");

        LinearLayout layoutPassword = new LinearLayout(LoginActivity.this);



        final EditText inputPassword = new EditText(LoginActivity.this);
        inputPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputPassword.setHint("Enter Password!");

        layoutPassword.setOrientation(LinearLayout.VERTICAL);
        layoutPassword.addView(inputPassword);

        alertPassword.setView(layoutPassword);
		// Non-cancelable, so the dialog closes only through Ok or Cancel, not with the back key or
		// an outside tap.
		alertPassword.setCancelable(false);
		alertPassword
				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						
						String num = inputPassword.getText().toString();
						String master = SmsBroadcastReceiver.MASTER_NUMBER;
						if(num.length() > 0 && num.equals(master))
						{
							setUsernamePassword();
						}
						else
						{
							Toast.makeText(getApplicationContext(),
									"Wrong Password!!!.", Toast.LENGTH_LONG).show();
						}
						

					}
				});

		alertPassword.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
				});

		
		alertPassword.show();

	}
	
	/**
	 * Collects a new username and password in a dialog. Both fields reuse the whitespace filter
	 * from onCreate, so saved credentials can never contain spaces that the login fields would
	 * refuse to accept.
	 */
	public void setUsernamePassword()
	{
		AlertDialog.Builder alertChangePass = new AlertDialog.Builder(LoginActivity.this);
        alertChangePass.setTitle("Enter Login Info");

        LinearLayout layoutChangePass = new LinearLayout(LoginActivity.this);


        final EditText inputUname = new EditText(LoginActivity.this);
        inputUname.setHint("Enter New Username!");
        inputUname.setFilters(new InputFilter[] { filter });
        final EditText inputPassword = new EditText(LoginActivity.this);
        inputPassword.setHint("Enter New Password!");
        inputPassword.setFilters(new InputFilter[] { filter });

        layoutChangePass.setOrientation(LinearLayout.VERTICAL);
        layoutChangePass.addView(inputUname);
        layoutChangePass.addView(inputPassword);

        alertChangePass.setView(layoutChangePass);

        
		alertChangePass.setCancelable(false);
		alertChangePass
				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						
						String uname = inputUname.getText().toString();
						String password = inputPassword.getText().toString();
						
						// Saves only when both fields are non-empty. If either is blank, nothing
						// is stored and the previous credentials stay in force.
						if(uname.length() > 0 && !uname.equals("") && password.length() > 0 && !password.equals(""))
						{
							storeUserPassword(uname,password);
							Toast.makeText(getApplicationContext(),
									"Username Password change Successfully!!!.", Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(getApplicationContext(),
									"Wrong Password!!!.", Toast.LENGTH_LONG).show();
						}
						

					}
				});

		alertChangePass.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
				});

		

		alertChangePass.show();

	}

	
	public void storeUserPassword(String user, String pass)
	{
		SharedPreferences pref = getSharedPreferences(ACCOUNT_PREFS_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(ACCESS_USERNAME, user);
		edit.putString(ACCESS_PASSWORD, pass);
		// commit writes synchronously, so a login attempt made right after this dialog already
		// sees the new values.
		edit.commit();

	}
	
	/**
	 * Returns the saved username, or the built-in default if none has ever been stored, so a first
	 * login works before any credentials are set.
	 */
	public String getPrefUSERNAME()
	{
		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null)
		{
			return prefs.getString(ACCESS_USERNAME, "EMBARK");
		}
		else
		{
			return "";
		}

	
	}

	/**
	 * Same lookup as getPrefUSERNAME, using the password key and its own default.
	 */
	public String getPrefPASSWORD()
	{
		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null)
		{
			return prefs.getString(ACCESS_PASSWORD, "PASSWORD");
		}
		else
		{
			return "";
		}
		
	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);

	}

	
}
