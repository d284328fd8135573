/*
 * Sugar ORM row of operator settings, written by SmsBroadcastReceiver from the administrator's
 * SMS: credit, card sector and key, whether validity can be picked, and the sender's number. The
 * receiver loads and updates the first row, so repeated messages keep a single row.
 */
package com.bratavia.wateratmrecharge.db;

import com.orm.SugarRecord;

// the operator: recharge credit, card sector and key, validity choice and the administrator's number
public class UserData extends SugarRecord {
	private String usercontact;
	/**
	 * Credit held as decimal text; each top-up parses it and writes it back.
	 */
	private String amount;
	private String sector;
	private String key;
	private boolean vaiditySelectable;

	public UserData() {
	}

	public String getUsercontact() {
		return usercontact;
	}

	public void setUsercontact(String usercontact) {
		this.usercontact = usercontact;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getSector() {
		return sector;
	}

	public void setSector(String sector) {
		this.sector = sector;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isVaiditySelectable() {
		return vaiditySelectable;
	}

	public void setVaiditySelectable(boolean vaiditySelectable) {
		this.vaiditySelectable = vaiditySelectable;
	}
}
