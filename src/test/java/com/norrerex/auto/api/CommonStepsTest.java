/*
 * Runs the common feature once before any test and then checks what its steps left behind. The
 * outputs checked are the output copy of the test data workbook, the global variables, the payload
 * files under JSONFiles, environment.properties and the Extent report. Each test reads that state
 * through the read helper and the global variables of Config, so all of them rest on the feature
 * run in runFeature. If any scenario fails, the class setup fails and no test in the class runs.
 */
package com.norrerex.auto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class CommonStepsTest extends FeatureRun {

	@BeforeClass
	public static void runFeature() {
		// assertPassed puts the name and message of every failed scenario into the assertion text,
		// so a broken run says which scenario broke.
		assertPassed(run("Features/common/common.feature"));
	}

	@Test
	public void fetchReadsTheTestCaseBlockIntoAnOutputCopy() throws Exception {
		assertTrue(new File("output/COMMON/output/testdata/Common.xlsx").exists());
		// START has its own sheet; CASE_B is the second block of SHARED
		assertEquals("Ada", getGlobalVariable("$GV_FIRSTNAME"));
		// $GV_FUNDCODE_A must be absent, so only the values of the CASE_B block were read.
		assertEquals("XS0002", getGlobalVariable("$GV_ISIN"));
		assertEquals("ACTIVE", getGlobalVariable("$GV_STATUS_B"));
		assertFalse(globalMap.containsKey("$GV_FUNDCODE_A"));
	}

	@Test
	public void bulkUploadPayloadsCycle() throws Exception {
		List<String> payloads = new ArrayList<>();
		// Each bulk upload logs "Payload - BulkUpload/FUND/<name>.json" to the report. Three
		// uploads are expected: the first and third name the same file and the second names
		// another, so the files are taken in turn and wrap back to the first.
		Matcher m = Pattern.compile("Payload - (BulkUpload/FUND/\\w+\\.json)").matcher(read("output/report/report.html"));
		while (m.find()) {
			payloads.add(m.group(1));
		}
		assertEquals(3, payloads.size());
		assertNotEquals(payloads.get(0), payloads.get(1));
		assertEquals(payloads.get(0), payloads.get(2));
	}

	@Test
	public void xmlPayloadGetsIdentifiersAndFieldValues() throws Exception {
		String xml = read("JSONFiles/Payload/Common/Fund.xml");
		String id = getGlobalVariable("$GV_ID").toString();
		// The identifier is A followed by seven digits, for example A1234567, and it must be the
		// text of the Id element.
		assertTrue(id.matches("A\\d{7}"));
		assertTrue(xml.contains("<Id>" + id + "</Id>"));
		assertTrue(xml.contains("<Ref>" + getGlobalVariable("$GV_NOW") + "</Ref>"));
		assertTrue(xml.contains("<Key>KEY9</Key>"));
		// The expected date is today in UTC as yyyy-MM-dd, not the local day.
		SimpleDateFormat today = new SimpleDateFormat("yyyy-MM-dd");
		today.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertTrue(xml.contains("<Date>" + today.format(new Date()) + "</Date>"));
		assertTrue(xml.contains("<Owner>mail qa.team@localhost</Owner>"));
		assertTrue(xml.contains("<Name>qa.team@localhost</Name>"));
		// the row marked N keeps its identifier
		assertTrue(xml.contains("<Kept>KEEP0001</Kept>"));
		assertFalse(globalMap.containsKey("$GV_KEPT"));
	}

	@Test
	public void jsonPayloadGetsIdentifiersAndFieldValues() throws Exception {
		JSONObject json = new JSONObject(read("JSONFiles/Payload/Common/Fund.json"));
		// fundCode is A plus five digits and equals $GV_FUNDCODE. fundId equals $GV_NOW parsed as
		// an int, so $GV_NOW must be a whole number that fits in an int.
		assertTrue(json.getString("fundCode").matches("A\\d{5}"));
		assertEquals(json.getString("fundCode"), getGlobalVariable("$GV_FUNDCODE"));
		assertEquals(Integer.parseInt(getGlobalVariable("$GV_NOW").toString()), json.getInt("fundId"));
		assertEquals("FIXED1", json.getString("fundRef"));
		assertEquals("KEEP01", json.getString("keptCode"));
		assertFalse(globalMap.containsKey("$GV_KEPTCODE"));
		// Nested and array fields get new values, while "legacy" under fund and the top-level
		// "status" are removed.
		assertEquals("Updated Fund", json.getJSONObject("fund").getString("name"));
		assertFalse(json.getJSONObject("fund").has("legacy"));
		assertEquals("A1", json.getJSONArray("items").getJSONObject(0).getString("code"));
		assertEquals("B2", json.getJSONArray("items").getJSONObject(1).getString("code"));
		assertFalse(json.has("status"));
		assertEquals(250, json.getInt("fundSize"));
		assertEquals("EQUITY", json.getString("fundType"));
		assertEquals("Updated Fund", getGlobalVariable("$GV_NAME"));
	}

	@Test
	public void setPayloadStepsPickTheFileToUpdate() throws Exception {
		// Each set step writes the status SET into its own file: JSON, XML and IA.
		assertEquals("SET", new JSONObject(read("JSONFiles/Payload/Common/Sets/SetJson.json")).getString("status"));
		assertTrue(read("JSONFiles/Payload/Common/Sets/SetXml.xml").contains("<Status>SET</Status>"));
		// the IA payload keeps the case of its keys
		JSONObject ia = new JSONObject(read("JSONFiles/Payload/Common/Sets/SetIa.json"));
		assertEquals("SET", ia.getString("Status"));
		assertEquals("Kept", ia.getString("FundName"));
	}

	@Test
	public void apiPropertiesAreStoredInTheSettings() throws Exception {
		String settings = read("environment.properties");
		// Properties are written as "key = value" lines, and the "# MarkLogic" comment line of the
		// file must remain.
		assertTrue(settings.contains("api.fund.mail = mail-qa.team@localhost"));
		assertTrue(settings.contains("api.fund.code = " + getGlobalVariable("$GV_FUNDCODE")));
		assertTrue(settings.contains("# MarkLogic"));
	}

	@Test
	public void customMessageReachesTheReport() throws Exception {
		assertTrue(read("output/report/report.html").contains("Common steps checked"));
	}

	@Test
	public void uuidIsStoredAsGlobalVariable() {
		// The UUID must be lower-case hex in 8-4-4-4-12 groups.
		assertTrue(getGlobalVariable("$GV_FUNDUUID").toString().matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
	}
}
