/*
 * Stand-in for Google Play's in-app billing, which can't be had here. It answers unpaid: no item
 * is owned and every purchase is refused. Only a test's own call to setOwnedForTest marks an item
 * owned (a purchase of an owned item then goes through).
 */
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public final class PlayBilling {

	private static final Set<String> owned = new HashSet<String>();

	public static boolean isOwned(String sku) {
		return owned.contains(sku);
	}

	public static boolean purchase(String sku) {
		return owned.contains(sku);
	}

	public static void setOwnedForTest(String sku, boolean isOwned) {
		if (isOwned) {
			owned.add(sku);
		} else {
			owned.remove(sku);
		}
	}
}
