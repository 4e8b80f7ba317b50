/*
 * Parses one bridge message, throwing JSONException unless "action", "path" and object "data" are
 * all present.
 */
package com.syvatro.staug.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction 
{
	public JsApiAction(JSONObject json) throws JSONException 
	{
		action = json.getString("action");
		path = json.getString("path");
		data = json.getJSONObject("data");
	}
	
	public String getDestination() 
	{
		// Returns the text before the first dot, e.g. "dialogService" from "dialogService.call".
		return _pathPattern.split(path)[0];
	}
	
	public final String action;
	public final String path;
	public final JSONObject data;
	
	private static final Pattern _pathPattern = Pattern.compile("\\.");
}
