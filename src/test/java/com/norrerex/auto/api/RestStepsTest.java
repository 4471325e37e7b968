/*
 * Runs every feature under Features/rest once and checks each scenario by name. The tests then
 * check the saved responses, the Rest.xlsx output copy, the bulk upload log, the stored properties
 * and the report links. A null failure means the scenario passed, and the expected failures are
 * matched by their exact or leading messages.
 */
package com.norrerex.auto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.Result;

/** The REST steps against the API stand-in (started by stubs/start). */
public class RestStepsTest extends FeatureRun {

	static final String WORKBOOK = "output/REST/output/testdata/Rest.xlsx";
	static Result result;

	@BeforeClass
	public static void runFeatures() {
		result = run("Features/rest");
	}

	@Test
	public void postValidatesAndSavesTheResponse() throws Exception {
		assertNull(failureOf(result, "Post a fund and validate the response"));
		// The posted fund code comes from the global variable, and launchDate must equal
		// $GV_TOMORROW_DB.
		String fundCode = getGlobalVariable("$GV_FUND_UNIQUE_IDENTIFIER_FIELD").toString();
		JSONObject posted = new JSONObject(read("output/REST/output/response/FUND_POST_response.json"));
		assertEquals(fundCode, posted.getString("fundCode"));
		assertEquals(getGlobalVariable("$GV_TOMORROW_DB"), posted.getString("launchDate"));
		// the status check wrote FUND_POST_response.json, so the save does not overwrite it
		assertEquals(System.getProperty("user.dir") + "/output/REST/output/response/FUND_POST_1_response.json", cell(WORKBOOK, "FUND_POST", 1, 10));
		assertEquals(posted.toString(), new JSONObject(read("output/REST/output/response/FUND_POST_1_response.json")).toString());
		// Row 3 records both the mandatory-tag check and the value check.
		assertEquals("Mandatory tag found.", cell(WORKBOOK, "FUND_POST", 3, 13));
		assertEquals("Tag value matched.", cell(WORKBOOK, "FUND_POST", 3, 17));
		assertEquals("ACTIVE", getGlobalVariable("$GV_VERSIONSTATUSTYPE"));
		// Each upload logs a line "FUND - <code> - <identity>".
		assertTrue(read("output/REST/output/bulkUpload.log").contains("FUND - " + fundCode + " - " + posted.getString("identity")));
		Properties stored = new Properties();
		// The stored properties are read from this fixed file, where the fund code is kept under
		// the key FUND.
		stored.load(new java.io.FileReader("C:/temp/environment.properties"));
		assertEquals(fundCode, stored.getProperty("FUND"));
	}

	@Test
	public void putStoresTheNextVersion() throws Exception {
		assertNull(failureOf(result, "Put the next version of the fund and validate the versions"));
		JSONArray versions = new JSONArray(read("output/REST/output/response/FUND_VERSIONS_GET_response.json"));
		// The versions list holds two entries, and the second carries the new name.
		assertEquals(2, versions.length());
		assertEquals("Renamed Fund", versions.getJSONObject(1).getString("fundName"));
	}

	@Test
	public void getValidatesListsAndRecentDates() throws Exception {
		assertNull(failureOf(result, "Get the fund and validate its values"));
		assertEquals("Tag value matched.", cell(WORKBOOK, "FUND_GET", 2, 9));
	}

	@Test
	public void reportLinksOpenTheOutputCopies() throws Exception {
		// The link is relative to the report folder, so ../REST resolves to the output copy that
		// must exist.
		assertTrue(read("output/report/report.html").contains("href=\"../REST/output/testdata/Rest.xlsx\""));
		assertTrue(new File("output/report/../REST/output/testdata/Rest.xlsx").exists());
	}

	@Test
	public void headerReachesTheApi() throws Exception {
		assertNull(failureOf(result, "A header the API acts on"));
		// The 406 response saved for this scenario must mention application/xml.
		assertTrue(read("output/REST/output/response/HEADER_406_response.json").contains("application/xml"));
	}

	@Test
	public void businessRulesOfASecondBlockWriteItsFirstDataRow() throws Exception {
		assertNull(failureOf(result, "Business rule, positive test"));
		assertNull(failureOf(result, "Business rule, negative test"));
		assertNull(failureOf(result, "Business rule, negative test with one error message"));
		// The positive rule writes column 10 of row 1. The negative rule writes Error Found and
		// its response path in row 3.
		assertEquals("Tag value matched.", cell(WORKBOOK, "RULES", 1, 10));
		assertEquals("Error Found", cell(WORKBOOK, "RULES", 3, 9));
		assertTrue(cell(WORKBOOK, "RULES", 3, 7).endsWith("RULE_NEGATIVE_response.json"));
	}

	@Test
	public void wrongExpectationsFailTheirSteps() throws Exception {
		// Status and content-type failures are matched by part of their messages, and the rest
		// exactly or by their start.
		assertTrue(failureOf(result, "Wrong status code").contains("Expected status code <201> but was <200>"));
		assertTrue(failureOf(result, "Wrong content type").contains("Expected content-type \"application/xml\""));
		assertEquals("Tag value(s) do not match.", failureOf(result, "Wrong value in a GET response"));
		assertEquals("Tag value do not match with - null", cell(WORKBOOK, "WRONG", 2, 10));
		assertTrue(failureOf(result, "Wrong version").startsWith("Version Number or Status Type is incorrect."));
		assertEquals("Mandatory Tag(s) not found.", failureOf(result, "Missing mandatory tag"));
		assertEquals("Tag value(s) do not match.", failureOf(result, "Wrong value in a response"));
		assertEquals("Business Rule Validation FAILED.", failureOf(result, "Negative test without an error"));
		assertEquals("Error Validation FAILED.", failureOf(result, "Negative test with an expected error the response does not hold"));
	}
}
