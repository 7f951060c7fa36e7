package com.rennera.ada;

import android.util.Log;

/**
 * Static wrapper over android.util.Log; nothing reaches the log until enableDebugMode(true) is
 * called.
 */
public class ADALog
{
	/**
	 * One process-wide flag shared by every tag and every caller of this class.
	 */
	private static boolean debugMode = false;
	
	/** Logging error methods **/
	
	/**
	 * Logging errors.
	 * Only displayed when debug mode is enabled.
	 * 
	 * @param pTag
	 * @param pMessage
	 */
	public static void e(String pTag, String pMessage)
	{
		// Callers still build their message strings while logging is off; only the Log call itself
		// is skipped.
		if(debugMode) Log.e(pTag, pMessage);
	}
	
	/**
	 * Logging error.
	 * It saves the stack trace including the passed Throwable error.
	 * Only displayed when debug mode is enabled.
	 * 
	 * @param pTag
	 * @param pMessage
	 * @param pError
	 */
	public static void e(String pTag, String pMessage, Throwable pError)
	{
		if(debugMode) Log.e(pTag, pMessage, pError);
	}

	/** Logging information methods **/
	
	/**
	 * Logging info.
	 * Only displayed when debug mode is enabled.
	 * 
	 * @param pTag
	 * @param pMessage
	 */
	public static void i(String pTag, String pMessage)
	{
		if(debugMode) Log.i(pTag, pMessage);
	}
	
	/**
	 * Logging info.
	 * It saves the stack trace including the passed Throwable error.
	 * Only displayed when debug mode is enabled.
	 * 
	 * @param pTag
	 * @param pMessage
	 * @param pError
	 */
	public static void i(String pTag, String pMessage, Throwable pError)
	{
		if(debugMode) Log.i(pTag, pMessage, pError);
	}

	/** Logging verbose methods **/
	
	/**
	 * Logging verbose.
	 * Verbose output is disabled; this method does nothing.
	 * 
	 * @param pTag
	 * @param pMessage
	 */
	public static void v(String pTag, String pMessage)
	{
	}
	
	/**
	 * Logging verbose.
	 * Verbose output is disabled; this method does nothing.
	 * 
	 * @param pTag
	 * @param pMessage
	 * @param pError
	 */
	public static void v(String pTag, String pMessage, Throwable pError)
	{
	}

	/** Logging warning methods **/
	
	/**
	 * Logging warning.
	 * Only displayed when debug mode is enabled.
	 * 
	 * @param pTag
	 * @param pMessage
	 */
	public static void w(String pTag, String pMessage)
	{
		if(debugMode) Log.w(pTag, pMessage);
	}
	
	/**
	 * Logging warning.
	 * Only displayed when debug mode is enabled.
	 * 
	 * @param pTag
	 * @param pError
	 */
	public static void w(String pTag, Throwable pError)
	{
		if(debugMode) Log.w(pTag, pError);
	}
	
	/**
	 * Logging warning.
	 * It saves the stack trace including the passed Throwable error.
	 * Only displayed when debug mode is enabled.
	 * 
	 * @param pTag
	 * @param pMessage
	 * @param pError
	 */
	public static void w(String pTag, String pMessage, Throwable pError)
	{
		if(debugMode) Log.w(pTag, pMessage, pError);
	}

	/** Logging what a terrible failure methods **/
	
	/**
	 * Logging what a terrible fail.
	 * Only displayed when debug mode is enabled.
	 * 
	 * @param pTag
	 * @param pMessage
	 */
	public static void wtf(String pTag, String pMessage)
	{
		// Uses the same gate as the other levels, so wtf reports are dropped too when debug mode
		// is off.
		if(debugMode) Log.wtf(pTag, pMessage);
	}
	
	/**
	 * Logging what a terrible fail.
	 * Only displayed when debug mode is enabled.
	 * 
	 * @param pTag
	 * @param pError
	 */
	public static void wtf(String pTag, Throwable pError)
	{
		if(debugMode) Log.wtf(pTag, pError);
	}
	
	/**
	 * Logging what a terrible fail.
	 * It saves the stack trace including the passed Throwable error.
	 * Only displayed when debug mode is enabled.
	 * 
	 * @param pTag
	 * @param pMessage
	 * @param pError
	 */
	public static void wtf(String pTag, String pMessage, Throwable pError)
	{
		if(debugMode) Log.wtf(pTag, pMessage, pError);
	}
	
	/** Logging debug methods **/
	
	/**
	 * Logging debug.
	 * Debug output is disabled; this method does nothing.
	 * 
	 * @param pTag
	 * @param pMessage
	 */
	public static void d(String pTag, String pMessage)
	{
	}
	
	/**
	 * Logging debug.
	 * Debug output is disabled; this method does nothing.
	 * 
	 * @param pTag
	 * @param pMessage
	 * @param pError
	 */
	public static void d(String pTag, String pMessage, Throwable pError)
	{
	}

	/**
	 * This methods allow to enable or disable logging for library.
	 * By default log is disabled.
	 * 
	 * @param pDebugMode enable or disable debug mode.
	 */
	public static void enableDebugMode(boolean pDebugMode) {
		// Affects only e, i, w and wtf; v and d stay silent whatever this flag is set to.
		debugMode = pDebugMode;
	}
}
