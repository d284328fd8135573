package com.bratavia.comparator;

public class Comparator {
	// master password of the settings, login change and login reset; the administrator's number.
	// Its reverse is the password that deletes the SMS number.
	public static final String MASTER_CONTACT = "9812345670";
}
