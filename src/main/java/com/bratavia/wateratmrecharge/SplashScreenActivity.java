/*
 * Launch gate: if RechargeActivity.checkAppStatus passes, it opens the login and finishes, so back
 * skips it; otherwise it stays on a text view built in code that says the balance is low.
 */
package com.bratavia.wateratmrecharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class SplashScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (RechargeActivity.checkAppStatus()) {
			Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
			startActivity(i);
			finish();
		} else {
			TextView message = new TextView(this);
			message.setPadding(16, 16, 16, 16);
			message.setText("Your Recharge Balance is Low. Please contact Administrator.");
			setContentView(message);
		}
	}
}
