/*
 * Static name-to-value store shared by test steps; looking up a missing name fails the current
 * JUnit test.
 */
package com.norrerex.auto.constants;

import java.util.HashMap;

import org.junit.Assert;

public class Constants {

	public static HashMap<String, Object> globalMap = new HashMap<String, Object>();
	public static String e2eScenarioName = "Scenario";
	
	public static Object getGlobalVariable(String strInVariable) {
		Object objRetVal = globalMap.get(strInVariable);
		// A key stored with a null value also fails, since get cannot tell it from an absent key.
		if (objRetVal == null) {
			Assert.fail("Global variable - " + strInVariable + " not found.");
		}
		return objRetVal;
	}
	
	public static void setGlobalVariable(String strInVariable, String strInValue) {
		globalMap.put(strInVariable, strInValue);
	}
}
