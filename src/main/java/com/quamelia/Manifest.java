/*
 * Holds the app's push-message permission name as a constant.
 */
package com.quamelia;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.quamelia.amfa32.permission.C2D_MESSAGE";
	}
}
