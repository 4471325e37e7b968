/*
 * Applies small value transformations driven by JSON rule objects: cutting characters off a string
 * and formatting the current time.
 */
package com.norrerex.auto.api.lib.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TransformUtil {

	// Trims the given number of characters from the beginning or the end of the value; other
	// positions yield null
	public String truncateData (JsonObject ruleObj, String data) {
		// "abcdef" with 2 characters gives "cdef" at begin and "abcd" at end; a negative count or
		// one above the length throws.
		int noOfCharacters = ruleObj.get("characters").getAsInt();
		String position = ruleObj.get("position").getAsString();
		String newVal = null;
		switch (position) {
		case "begin":
			newVal = data.substring(noOfCharacters);
			break;
		case "end":
			newVal = data.substring(0, data.length()-noOfCharacters);
			break;
		default:
			break;
		}
		return newVal;
	}
	
	/**
	 * Formats the current time with parameters.format in parameters.timezone, or CST when no
	 * timezone is given; TimeZone maps unknown IDs to GMT.
	 */
	public String getCurrentDate(JsonObject funcObj) {
		JsonObject paramObj = funcObj.getAsJsonObject("parameters");
		String dateFormat = paramObj.get("format").getAsString();
		String timeZone = null;
		JsonElement timeZoneObj = paramObj.get("timezone");
		if(timeZoneObj == null)
			timeZone = "CST";
		else
			timeZone = timeZoneObj.getAsString();
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
		return sdf.format(new Date());
	}
}
