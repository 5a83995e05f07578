/*
 * Provides the package-scoped C2D_MESSAGE permission name as a constant for code that needs it.
 */
package com.tortabex.okeygolden;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.tortabex.okeygolden.permission.C2D_MESSAGE";
	}
}
