/*
 * Holds one app-wide compile-time flag, DEBUG, which is set to true.
 */
package com.tortabex.okeygolden;

public class Globals {

	public static final boolean DEBUG = true;

}
