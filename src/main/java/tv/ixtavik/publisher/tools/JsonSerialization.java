package tv.ixtavik.publisher.tools;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class JsonSerialization {

	public static Map<String,Object> getJsonRootMap(JSONObject root){
		Gson gson = new Gson();
		String jsonStrring = root.toString();
		// Numbers come back as Double in this map.
		Map<String,Object> rootMap = gson.fromJson(jsonStrring,
				new TypeToken<Map<String,Object>>() {}.getType());
		return rootMap;
	}

	public static Map<String,Object> getMap(String key,Map<String,Object> map){
		try {
			// Expects the data wrapped under "nameValuePairs". A missing key, wrong type or null
			// map returns null instead of throwing.
			Map<String,Object> nameValuePairsMap = (Map<String,Object>)map.get("nameValuePairs");
			Map<String,Object> channelMap = (Map<String,Object>)nameValuePairsMap.get(key);
			return channelMap;
		}catch (Exception exception){
		}
		return null;
	}

	public static ArrayList<Map<String,Object>> getArray(String key,Map<String,Object> map){
		try {
			// Returns null when the map is null or the value is not a list.
			ArrayList<Map<String,Object>> channelsArray = (ArrayList<Map<String, Object>>) map.get(key);
			return channelsArray;
		}catch (Exception e){
		}
		return null;
	}

}
