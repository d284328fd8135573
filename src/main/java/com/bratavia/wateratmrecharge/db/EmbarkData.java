/*
 * Sugar ORM table with one row per recharge: card id, amounts, validity, timestamp, contact
 * numbers, holder name and a status flag. The reports screen reads the rows back through the
 * getters; status has only a setter.
 */
package com.bratavia.wateratmrecharge.db;

import com.orm.SugarRecord;

import java.util.Date;

// one recharge of a card; status 0 until the recharge service has it, then 1
public class EmbarkData extends SugarRecord {
	private String uid;
	/**
	 * Recharge amount in rupees; CardTest expects 50 after a recharge of 50.
	 */
	private int rechargeval;
	/**
	 * Card value after the recharge: CardTest expects 200 when 50 is added to a card of 150.
	 */
	private int balance;
	/**
	 * Operator credit left after the recharge: a credit of 100 minus 50 gives 50 in CardTest.
	 */
	private int total;
	/**
	 * Kept as text in the card's dd-MM-yyyy form, not as a Date.
	 */
	private String validity;
	/**
	 * Full timestamp, formatted by the reports screen; times holds a separate time text.
	 */
	private Date datetime;
	private String times;
	private String number;
	private String name;
	private String usernumber;
	private int status;

	public EmbarkData() {
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getRechargeval() {
		return rechargeval;
	}

	public void setRechargeval(int rechargeval) {
		this.rechargeval = rechargeval;
	}

	public int getBalance() {
		return balance;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public String getValidity() {
		return validity;
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}

	public Date getDatetime() {
		return datetime;
	}

	public void setDatetime(Date datetime) {
		this.datetime = datetime;
	}

	public String getTimes() {
		return times;
	}

	public void setTimes(String times) {
		this.times = times;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsernumber() {
		return usernumber;
	}

	public void setUsernumber(String usernumber) {
		this.usernumber = usernumber;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
