/*
 * Logging calls with empty bodies, so they produce no output.
 */
package brivedor.util;

public class Logger
{
	public static final String LOG_TAG = "HeliOne";
	
	public static void logInfo(String s)
	{
	}
	public static void logDebug(String s)
	{
	}
}
