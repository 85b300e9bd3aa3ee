/*
 * Parses a response string into a JSONObject and records the outcome in resultCode. Null or empty
 * input gives "NODATA_ERROR", and a top-level object gives "RET_OK". An array, a plain value or
 * malformed text gives "FORMAT_ERROR".
 */
package com.ixrelor.net;

import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonResponse 
{
	public String resultCode = "";
	public JSONObject json = null;
	
	public void parse(String login_string)
	{
		try 
		{
			if ((login_string == null) || (login_string.equals(""))) 
			{
				resultCode = "NODATA_ERROR";
			} 
			else 
			{
				Object value = new JSONTokener(login_string).nextValue();
				this.json = ((JSONObject) value);
				if (this.json == null) 
				{
					resultCode = "FORMAT_ERROR";
					return;
				}
				resultCode = "RET_OK";
				return;
			}
		} 
		catch (Exception e) 
		{
			resultCode = "FORMAT_ERROR";
		}
	}
	
	/**
	 * Returns "" when the key is missing or json is null. org.json converts non-string values, so
	 * the number 1209600 comes back as "1209600".
	 */
	public String getStringOrEmpty(JSONObject json, String key) 
	{
		String str = "";
		try 
		{
			str = json.getString(key);
		} 
		catch (Exception e) 
		{
		}
		return str;
	}
}
