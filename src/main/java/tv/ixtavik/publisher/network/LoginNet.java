/*
 * Sends the login request and the follow-up account-info request through NetworkManager. Login
 * posts the credentials as form parameters with no auth header. The account-info call adds a
 * Bearer token header, so it only makes sense once a token has been stored.
 */
package tv.ixtavik.publisher.network;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import tv.ixtavik.publisher.data.UserInformationDataAccessor;

public class LoginNet {

	/**
	 * 登录的请求
	 * @param email
	 * @param password
     */

	public static void loginResquest(String email, String password,JsonHttpResponseHandler jsonHttpResponseHandler){
		RequestParams requestParams = new RequestParams();
		requestParams.put("email",email);
		requestParams.put("password",password);
		// Goes through postRequest, which first clears any headers left on the shared client.
		NetworkManager.postRequest(NetworkManager.loginUrl,requestParams,jsonHttpResponseHandler);

	}

	/**
	 * 获取用户的信息的请求
	 */
	public static void accountInfoResquest(Context context,JsonHttpResponseHandler jsonHttpResponseHandler){
		HashMap<String,String> headerParamaters = new HashMap<>();
		String  token = "Bearer "+new UserInformationDataAccessor(context).gainToken();
		headerParamaters.put("Authorization",token);
		headerParamaters.put("Content-Type","application/json");
		NetworkManager.getRequestHeader(NetworkManager.accountInfo,headerParamaters,jsonHttpResponseHandler);
	}
}
