/*
 * Reads fields of the first intent in a parsed response, found at result, then intents, then index
 * 0, and checks that its parameter count fits its kind. Every getter walks that path with
 * unchecked casts, so a missing key or an empty intents list makes it throw instead of returning
 * null.
 */
package com.renvolor.semantic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IntentParser {

	static final int PARAM_COUNT_OPEN = 3;
	static final int PARAM_COUNT_CONTROL = 5;


	public static Map<String,String> getParameters(Map<String,Object> parseJsonToMap ){
		Map<String, Object> resultMap = (Map
				<String, Object>) parseJsonToMap.get("result");
		List<Map<String, Object>> intentList = (ArrayList<Map<String, Object>>) resultMap
				.get("intents");
		Map<String, String> parameters = (Map<String, String>) intentList
				.get(0).get("parameters");
		return parameters;
	}
	
	public static String getResultText(Map<String,Object> parseJsonToMap ){
		Map<String, Object> resultMap = (Map
				<String, Object>) parseJsonToMap.get("result");
		List<Map<String, Object>> intentList = (ArrayList<Map<String, Object>>) resultMap
				.get("intents");
		Map<String, String> parameters = (Map<String, String>) intentList
				.get(0).get("result");
		// text is read from the intent's own result map, not from the top-level result.
		return 	parameters.get("text");
	}
	
	public static String getAction(Map<String,Object> parseJsonToMap ){
		Map<String, Object> resultMap = (Map
				<String, Object>) parseJsonToMap.get("result");
		List<Map<String, Object>> intentList = (ArrayList<Map<String, Object>>) resultMap
				.get("intents");
		return 	(intentList.get(0).get("action")).toString();
	}
	public static String getIntentName(Map<String,Object> parseJsonToMap ){
		Map<String, Object> resultMap = (Map
				<String, Object>) parseJsonToMap.get("result");
		List<Map<String, Object>> intentList = (ArrayList<Map<String, Object>>) resultMap
				.get("intents");
		return 	(String) (intentList.get(0).get("name"));
	}
	
	
	/**
	 * Names containing 打开 or 关闭 need exactly PARAM_COUNT_OPEN (3) parameters and names containing
	 * 操控 need PARAM_COUNT_CONTROL (5); any other name is invalid. E.g. a 操控 intent with 3
	 * parameters returns false.
	 */
	public boolean hasValidParamCount(Map map) {
		boolean valid = true;
		Map<String, String> parameters = getParameters(map);
		String name = getIntentName(map);
		
		if (name.contains("打开")|| name.contains("关闭")) {
			if (parameters.size() != PARAM_COUNT_OPEN) {
				valid = false;
			}
		} else if (name.contains("操控")){
			if (parameters.size() != PARAM_COUNT_CONTROL) {
				valid = false;
			}
		}else{
			valid=false;
		}
		return valid;
	}

	
}
