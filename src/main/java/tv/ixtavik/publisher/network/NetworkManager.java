/*
 * Wraps one shared AsyncHttpClient for the app's requests and holds the endpoint URLs, each
 * overridable through a system property named publisher. followed by the field name. Every request
 * first passes through getNetClient, which strips all headers from the shared client.
 * getRequestHeader then adds its own headers before sending, so headers from one call are cleared
 * by the next call made through this class.
 */
package tv.ixtavik.publisher.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

public class NetworkManager {

	//登录的Url
	public static final String loginUrl = System.getProperty("publisher.loginUrl", "https://service.publisher.example/session.php?a=ajaxGetToken");
	//accout的信息中获取token，username等
	public static final String accountInfo = System.getProperty("publisher.accountInfo", "https://api.publisher.example/v1/account/info");
	public static final String activitieUrl = System.getProperty("publisher.activitieUrl", "https://api.publisher.example/v1/activities");
	public static final String subAccountUrl = System.getProperty("publisher.subAccountUrl", "https://api.publisher.example/v1/account/managers");
	private static AsyncHttpClient netClient = new AsyncHttpClient();
	static {
		// The connect timeout is given in milliseconds: 15 * 1000 is 15 seconds.
		netClient.setConnectTimeout(15 * 1000);
	}

	public static void getRequest(String url, RequestParams requestParams,JsonHttpResponseHandler jsonHttpResponseHandler){
		getNetClient().get(url,requestParams,jsonHttpResponseHandler);
	}

	public static void postRequest(String url,RequestParams requestParams,JsonHttpResponseHandler jsonHttpResponseHandler){
		getNetClient().post(url,requestParams,jsonHttpResponseHandler);
	}

	public static void getRequestHeader(String url,HashMap<String,String> headParamaters,JsonHttpResponseHandler jsonHttpResponseHandler){
		AsyncHttpClient client = NetworkManager.getNetClient();
		for(Map.Entry<String,String> entry:headParamaters.entrySet()){
			client.addHeader(entry.getKey(),entry.getValue());
		}
		// Null params means nothing is appended to the url; the response is delivered
		// asynchronously to the handler.
		client.get(url,null,jsonHttpResponseHandler);
	}

	private static AsyncHttpClient getNetClient(){
		netClient.removeAllHeaders();
		return netClient;
	}

}
