/*
 * Tests Config directly by extending it, so each test can set its protected fields
 * (testDataFilePath, requestData, testScriptName, jsonLowerCamelCase) and call its methods. setUp
 * points every test at TestData/Common.xlsx and clears the sheet name, so readExcel looks a case
 * up in the sheet named after it unless a test sets SHARED. Failures surface as AssertionError
 * with exact messages, and assertFails compares those messages word for word.
 */
package com.norrerex.auto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norrerex.auto.api.lib.config.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ConfigTest extends Config {

	@Before
	public void setUp() {
		testDataFilePath = System.getProperty("user.dir") + "/TestData/Common.xlsx";
		setWorkSheetName("");
	}

	@Test
	public void testCaseBlockEndsBeforeTheNextTestScriptName() throws Exception {
		setWorkSheetName("SHARED");
		// The CASE_A block holds 3 rows, its header row first, and ends before the next
		// TEST_SCRIPT_NAME row.
		String[][] rows = readExcel("CASE_A");
		assertEquals(3, rows.length);
		assertEquals("TEST_SCRIPT_NAME", rows[0][0]);
		assertEquals("a2", rows[2][4]);
	}

	@Test
	public void lastTestCaseBlockEndsAtTheSheetsLastRowAndTakesItsOwnHeader() throws Exception {
		setWorkSheetName("SHARED");
		String[][] rows = readExcel("CASE_B");
		// CASE_B spans rows 3 to 6, so 4 rows are returned. Its own header has an extra EXTRA
		// column at index 5.
		assertEquals(3, getFirstRow());
		assertEquals(6, getLastRow());
		assertEquals(4, rows.length);
		assertEquals("EXTRA", rows[0][5]);
		assertEquals("b3", rows[3][4]);
	}

	@Test
	public void testCaseWithoutWorksheetIsLookedUpInTheSheetOfItsName() throws Exception {
		// With no sheet set, START is read from the START sheet, and the sheet name is then left
		// set to START.
		assertEquals("START", readExcel("START")[1][0]);
		assertEquals("START", getWorkSheetName());
	}

	@Test
	public void columnDataTakesPropertiesAndQuotedGlobalVariables() throws Exception {
		setWorkSheetName("SHARED");
		testScriptName = "CASE_A";
		requestData = readExcel("CASE_A");
		// In CASE_A the NOTE cell yields a property's value. In CASE_B it holds quoted global
		// variables that are replaced by the values set just before, for example '$GV_NOW' becomes
		// '01012026'.
		assertEquals("qa.team@localhost", getTestColumntData("NOTE"));
		assertEquals("FUND", getTestColumntData("(entity)"));
		testScriptName = "CASE_B";
		requestData = readExcel("CASE_B");
		setGlobalVariable("$GV_NOW", "01012026");
		setGlobalVariable("$GV_EMAILID", "me@localhost");
		assertEquals("date '01012026' and 'me@localhost'", getTestColumntData("NOTE"));
	}

	@Test
	public void missingTestCaseColumnOrPropertyFailsTheStep() throws Exception {
		setWorkSheetName("SHARED");
		requestData = readExcel("CASE_A");
		testScriptName = "OTHER";
		// Each lookup fails the step with an exact message: an unknown case, column, column index,
		// test case in the sheet, or property.
		assertFails("OTHER testcase could not be found", () -> getTestColumntData("NOTE"));
		testScriptName = "CASE_A";
		assertFails("NOPE column could not be found", () -> getTestColumntData("NOPE"));
		assertFails("Column name NOPE could not be found.", () -> getColumnIndex("NOPE"));
		assertFails("NOPE - test case name could not be found under worksheet - SHARED", () -> readExcel("NOPE"));
		assertFails("no.such - could not be found/empty in the environment.properties", () -> getEnvPropertyOf("no.such"));
	}

	@Test
	public void jsonFieldsAreSetNestedAndRemovedUnderLowerCamelCaseKeys() throws Exception {
		File json = File.createTempFile("payload", ".json");
		Files.write(json.toPath(), "{\"Name\":\"x\",\"a\":{\"b\":1,\"c\":2},\"items\":[{\"x\":1},{\"x\":2}],\"drop\":1}".getBytes());
		// The GLOBAL_VARIABLE header with an "a.b" row makes the update of a.b also store its
		// value 5 as $GV_B.
		requestData = new String[][] {{"GLOBAL_VARIABLE"}, {"a.b"}};
		HashMap<String, String> fields = new HashMap<>();
		fields.put("a.b", "5");
		// "items:1.x" addresses element 1 of items only. REMOVE and remove both delete a key, and
		// a key the file lacks, such as "added", is added.
		fields.put("items:1.x", "Y");
		fields.put("drop", "REMOVE");
		fields.put("a.c", "remove");
		fields.put("added", "v");
		updateJSONFieldAndSave(json, fields);
		JSONObject result = new JSONObject(new String(Files.readAllBytes(json.toPath())));
		// The saved keys are rewritten in lower camel case, so Name becomes name.
		assertEquals("x", result.getString("name"));
		assertEquals(5, result.getJSONObject("a").getInt("b"));
		assertFalse(result.getJSONObject("a").has("c"));
		assertEquals(1, result.getJSONArray("items").getJSONObject(0).getInt("x"));
		assertEquals("Y", result.getJSONArray("items").getJSONObject(1).getString("x"));
		assertFalse(result.has("drop"));
		assertEquals("v", result.getString("added"));
		assertEquals("5", getGlobalVariable("$GV_B"));

		// With jsonLowerCamelCase off, Name keeps its case. The flag is set back to true before
		// the check, so a failed check still leaves it true for later tests.
		jsonLowerCamelCase = false;
		Files.write(json.toPath(), "{\"Name\":\"x\"}".getBytes());
		updateJSONFieldAndSave(json, new HashMap<>());
		jsonLowerCamelCase = true;
		assertTrue(new JSONObject(new String(Files.readAllBytes(json.toPath()))).has("Name"));
	}

	@Test
	public void dtmDateTakesTheHourOfTheDayAndTheMillisecondsAsFraction() throws Exception {
		// 14:05 becomes 02 PM, the year is cut to 27, and 120 ms becomes .120000000.
		assertEquals("15-Mar-27 02.05.09.120000000 PM", toDTMDtFormat("2027-03-15T14:05:09.120Z"));
		// 12:30 stays 12 PM, and 7 ms becomes .007000000.
		assertEquals("15-Mar-27 12.30.00.007000000 PM", toDTMDtFormat("2027-03-15T12:30:00.007Z"));
	}

	/**
	 * Unlike Runnable, this lets a lambda throw checked exceptions and return a value.
	 */
	interface Call {
		Object call() throws Exception;
	}

	/**
	 * Only AssertionError is caught and its message compared. Any other exception propagates, and
	 * a call that returns normally reaches fail outside the try.
	 */
	static void assertFails(String message, Call call) throws Exception {
		try {
			call.call();
		} catch (AssertionError e) {
			assertEquals(message, e.getMessage());
			return;
		}
		fail("expected to fail with " + message);
	}
}
