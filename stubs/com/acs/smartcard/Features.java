/*
 * Stand-in for ACS's reader library (not served by any registry): the features a reader reports.
 * The emulated reader reports none, so there is nothing to clear.
 */
package com.acs.smartcard;

public class Features {

	public void clear() {
	}
}
