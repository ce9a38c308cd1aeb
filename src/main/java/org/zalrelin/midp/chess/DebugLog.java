package org.zalrelin.midp.chess;

class DebugLog
{

	static final boolean enabled = false;

	public static boolean debug = false;

	// Logging is a no-op
	 public static void log(String message){
	  }
}
