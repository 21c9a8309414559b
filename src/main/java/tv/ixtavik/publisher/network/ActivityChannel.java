/*
 * Issues authenticated GET requests for channel and sub-account lists. Each method builds the same
 * two headers, a Bearer token read through a new UserInformationDataAccessor and a JSON content
 * type. It hands them with a URL to NetworkManager.getRequestHeader, which sends asynchronously.
 * Results reach the caller only through its JsonHttpResponseHandler.
 */
package tv.ixtavik.publisher.network;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;

import tv.ixtavik.publisher.data.UserInformationDataAccessor;

public class ActivityChannel {


	/**
	 * 获取频道
	 */
	public static void gainActivityChannels(Context context,JsonHttpResponseHandler jsonHttpResponseHandler){
	HashMap<String,String> headerParamaters = new HashMap<>();
		String token = "Bearer "+new UserInformationDataAccessor(context).gainToken();
		headerParamaters.put("Authorization",token);
		headerParamaters.put("Content-Type","application/json");
		NetworkManager.getRequestHeader(NetworkManager.activitieUrl,headerParamaters,jsonHttpResponseHandler);
	}

	/**
	 * 获取更多的频道
	 * @param context
	 * @param url
	 * @param jsonHttpResponseHandler
     */
	public static void gainMoreActivityChannels(Context context,String url,JsonHttpResponseHandler jsonHttpResponseHandler){
		// Same headers as gainActivityChannels, but the caller's url is sent exactly as given,
		// with no query added.
		HashMap<String,String> headerParamaters = new HashMap<>();
		String token = "Bearer "+new UserInformationDataAccessor(context).gainToken();
		headerParamaters.put("Authorization",token);
		headerParamaters.put("Content-Type","application/json");
		NetworkManager.getRequestHeader(url,headerParamaters,jsonHttpResponseHandler);
	}

	/**
	 * 获取子账号
	 */
	public static void gainSubaccounts(Context context,JsonHttpResponseHandler jsonHttpResponseHandler){
		HashMap<String,String> headerParamaters = new HashMap<>();
		String token = "Bearer "+new UserInformationDataAccessor(context).gainToken();
		headerParamaters.put("Authorization",token);
		headerParamaters.put("Content-Type","application/json");
		// Sub-accounts use the same header pair; only the target URL differs.
		NetworkManager.getRequestHeader(NetworkManager.subAccountUrl,headerParamaters,jsonHttpResponseHandler);
	}

	/**
	 * 获取子账号的频道
	 */
	public static void gainChannelsBySubaccount(Context context,int managerId,JsonHttpResponseHandler jsonHttpResponseHandler){
		HashMap<String,String> headerParamaters = new HashMap<>();
		String token = "Bearer "+new UserInformationDataAccessor(context).gainToken();
		headerParamaters.put("Authorization",token);
		headerParamaters.put("Content-Type","application/json");
		// Appends the manager filter as a query string, so the base URL is assumed to have no
		// query of its own; for managerId 7 the request goes to activitieUrl followed by
		// ?manager=7.
		String restUrl = String.format("%s?manager=%d",NetworkManager.activitieUrl,managerId);
		NetworkManager.getRequestHeader(restUrl,headerParamaters,jsonHttpResponseHandler);
	}
}
