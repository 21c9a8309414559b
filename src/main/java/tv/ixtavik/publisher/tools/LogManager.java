/*
 * Routes debug messages to Android's Log.d under one fixed tag per screen or component. Every
 * method checks the DEBUG constant first; if it is set to false, none of these calls log anything.
 * The boolean and int overloads turn the value into text with String.valueOf before logging.
 */
package tv.ixtavik.publisher.tools;

import android.util.Log;

public class LogManager {
	public static final boolean DEBUG = true;
	private static final String ScreamConfigurationTag = "ScreamConfiguration";
	private static final String UserInformationTag = "UserInformation";
	private static final String MainActivityTag = "MainActivity";
	private static final String LoginActivityTag = "LoginActivity";
	private static final String PushStreamActivityTag = "PushStreamActivity";
	public static void LogPushStreamActivityTagClass(String msg) {
		if(DEBUG)Log.d(PushStreamActivityTag, msg);
	}

	public static void LogScreamConfigurationClass(String msg) {
		if(DEBUG)Log.d(ScreamConfigurationTag, msg);
	}
	public static void LogScreamConfigurationClass(boolean msg) {
		if(DEBUG)Log.d(ScreamConfigurationTag, String.valueOf(msg));
	}
	public static void LogScreamConfigurationClass(int msg) {
		if(DEBUG)Log.d(ScreamConfigurationTag, String.valueOf(msg));
	}

	public static void LogMainActivityClass(String msg) {if(DEBUG)Log.d(MainActivityTag, msg);}

	public static void LogUserInformationDataAccessorClass(String msg) {
		if(DEBUG)Log.d(UserInformationTag, msg);
	}

	public static void LogLoginActivityClass(String msg) {
		if(DEBUG)Log.d(LoginActivityTag, msg);
	}
}
