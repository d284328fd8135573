/*
 * Stand-in for ACS's reader library (not served by any registry): the exception a reader call throws.
 */
package com.acs.smartcard;

public class ReaderException extends Exception {

	public ReaderException(String message) {
		super(message);
	}
}
