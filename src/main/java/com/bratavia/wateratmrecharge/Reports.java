/*
 * Lists every stored recharge record on the reports screen, built once in onCreate. Each
 * EmbarkData row becomes one multi-line string with its date, card, holder name and number,
 * recharge in rupees, card balance and validity, and all the strings feed a one-text-line list
 * adapter.
 */
package com.bratavia.wateratmrecharge;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bratavia.wateratmrecharge.db.EmbarkData;

import java.text.SimpleDateFormat;

public class Reports extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reports);

		// Day-first date with hours and minutes in 24-hour form.
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		for (EmbarkData embark : EmbarkData.listAll(EmbarkData.class)) {
			adapter.add(formatter.format(embark.getDatetime())
					+ "\nCard: " + embark.getUid()
					+ "\nName: " + embark.getName() + " " + embark.getUsernumber()
					+ "\nRecharge: " + embark.getRechargeval() + " Rs"
					+ "\nCard Balance: " + embark.getBalance()
					+ "\nValidity: " + embark.getValidity());
		}
		ListView list = (ListView) findViewById(R.id.reportsList);
		list.setAdapter(adapter);
	}
}
