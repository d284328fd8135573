/*
 * Sugar ORM table of card holders: each row stores a card id with the holder's name, contact
 * number and four address fields, all plain strings with no checks. The card id can be set but has
 * no getter here.
 */
package com.bratavia.wateratmrecharge.db;

import com.orm.SugarRecord;

// the holder of a card
public class CardMap extends SugarRecord {
	private String cardid;
	private String name;
	private String number;
	private String country;
	private String state;
	private String district;
	private String village;

	/**
	 * Sugar instantiates rows through this no-argument constructor when it loads them.
	 */
	public CardMap() {
	}

	public void setCardid(String cardid) {
		this.cardid = cardid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getVillage() {
		return village;
	}

	public void setVillage(String village) {
		this.village = village;
	}
}
