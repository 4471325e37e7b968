/*
 * Checks the rule helpers of MarkupUtil, DBUtil and MsgUtil directly, without a feature run. Rules
 * are given either by name or as JSON objects of source data rules, target data rules and
 * transformation rules. The markers JSON_FIELD_NOT_FOUND and XML_FIELD_NOT_FOUND are passed in as
 * plain values, and each rule must handle them.
 */
package com.norrerex.auto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrerex.auto.api.lib.util.DBUtil;
import com.norrerex.auto.api.lib.util.MarkupUtil;
import com.norrerex.auto.api.lib.util.MsgUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

/** The rules that the mapping and transformation steps rest on. */
public class MarkupRulesTest {

	/**
	 * Parses text into a Gson JsonObject; text that is not an object throws.
	 */
	static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	@Test
	public void namedTransformationRules() throws Exception {
		// One_To_One compares numbers by value, so 05 matches 5.0. True_False pairs Y with TRUE
		// but rejects N with true, and Y_N pairs false with n.
		assertTrue(MarkupUtil.transformationRule("One_To_One", "05", "5.0"));
		assertFalse(MarkupUtil.transformationRule("One_To_One", "A", "B"));
		assertTrue(MarkupUtil.transformationRule("True_False", "Y", "TRUE"));
		assertFalse(MarkupUtil.transformationRule("True_False", "N", "true"));
		assertTrue(MarkupUtil.transformationRule("Y_N", "false", "n"));
		// Send_Blank passes when the target is NULL in either case, whatever the source.
		assertTrue(MarkupUtil.transformationRule("Send_Blank", "anything", "NULL"));
		assertTrue(MarkupUtil.transformationRule("Send_Blank", "anything", "null"));
		assertFalse(MarkupUtil.transformationRule("Send_Blank", "x", "value"));
		// The ignore rules pass when the named side is its not-found marker; otherwise the values
		// are compared.
		assertTrue(MarkupUtil.transformationRule("One_To_One_Ignore_If_Src_Unavailable", "JSON_FIELD_NOT_FOUND", "x"));
		assertFalse(MarkupUtil.transformationRule("One_To_One_Ignore_If_Src_Unavailable", "y", "x"));
		assertTrue(MarkupUtil.transformationRule("One_To_One_Ignore_If_Target_Unavailable", "y", "XML_FIELD_NOT_FOUND"));
		// Blank_Allowed passes when both sides are markers but fails when only one side is.
		assertTrue(MarkupUtil.transformationRule("One_To_One_Blank_Allowed", "XML_FIELD_NOT_FOUND", "JSON_FIELD_NOT_FOUND"));
		assertFalse(MarkupUtil.transformationRule("One_To_One_Blank_Allowed", "XML_FIELD_NOT_FOUND", "x"));
		// An unknown rule name gives false rather than an error.
		assertFalse(MarkupUtil.transformationRule("No_Such_Rule", "x", "x"));
	}

	@Test
	public void jsonTransformationRuleChecksSourceTargetThenComparison() throws Exception {
		// Trace: XXabc has length 5, truncating 2 from the start gives abc, the fixed target abc
		// matches, and equals holds. XXXabc fails the length, the target abd fails the fixed
		// value, and the marker fails mandatory.
		String rule = "{\"srcdatarules\":{\"mandatory\":\"yes\",\"length\":5},\"targetdatarules\":{\"fixedvalue\":\"abc\"},"
				+ "\"transformationrules\":{\"srcrules\":[{\"rulename\":\"truncate\",\"characters\":2,\"position\":\"begin\"}],\"comparisonrule\":\"equals\"}}";
		assertTrue(MarkupUtil.transformationRule(rule, "XXabc", "abc"));
		assertFalse(MarkupUtil.transformationRule(rule, "XXXabc", "abc"));
		assertFalse(MarkupUtil.transformationRule(rule, "XXabd", "abd"));
		assertFalse(MarkupUtil.transformationRule(rule, "JSON_FIELD_NOT_FOUND", "abc"));
	}

	@Test
	public void dataRules() {
		// mandatory YES rejects a marker whatever its case. mandatory no accepts a marker despite
		// length 3. fixedvalue eur matches EUR, and length 3 rejects EURO.
		assertFalse(MarkupUtil.validateData(json("{\"mandatory\":\"YES\"}"), "XML_FIELD_NOT_FOUND"));
		assertTrue(MarkupUtil.validateData(json("{\"mandatory\":\"no\",\"length\":3}"), "JSON_FIELD_NOT_FOUND"));
		assertTrue(MarkupUtil.validateData(json("{\"fixedvalue\":\"eur\",\"length\":3}"), "EUR"));
		assertFalse(MarkupUtil.validateData(json("{\"length\":3}"), "EURO"));
	}

	@Test
	public void truncateAtEitherEndBeforeComparing() {
		JsonObject begin = json("{\"srcrules\":[{\"rulename\":\"truncate\",\"characters\":3,\"position\":\"begin\"}],"
				+ "\"targetrules\":[{\"rulename\":\"truncate\",\"characters\":1,\"position\":\"end\"},{\"rulename\":\"upper\"}],\"comparisonrule\":\"equals\"}");
		// Trace: ABC123 loses 3 leading characters to give 123. 1234 loses its last character to
		// give 123, then upper keeps 123, so equals holds. 123 would give 12 and fail.
		assertTrue(MarkupUtil.compareSrcAndTargetData(begin, "ABC123", "1234"));
		assertFalse(MarkupUtil.compareSrcAndTargetData(begin, "ABC123", "123"));
		assertEquals("23", MarkupUtil.applyRules(begin.getAsJsonArray("srcrules"), "ABC23"));
		// rules are not applied to a value that was not found
		assertTrue(MarkupUtil.compareSrcAndTargetData(begin, "XML_FIELD_NOT_FOUND", "XML_FIELD_NOT_FOUNDx"));
		// The contains comparison returns false even for equal values.
		assertFalse(MarkupUtil.compareSrcAndTargetData(json("{\"comparisonrule\":\"contains\"}"), "a", "a"));
	}

	@Test
	public void jsonPaths() {
		// A dot separates keys. A JSON null reads as NULL. A path into an array without an index
		// takes element 0, :1 picks index 1, and :? gathers every match as [1, 2]. A missing key
		// gives the not-found marker, while an index out of range or :? over plain numbers gives
		// JSON_PATH_INVALID.
		JsonObject doc = json("{\"a\":{\"b\":\"B\",\"n\":null},\"items\":[{\"x\":\"1\"},{\"x\":\"2\"}],\"nums\":[1,2]}");
		assertEquals("B", MarkupUtil.readJsonProperty("a.b", doc, 0));
		assertEquals("NULL", MarkupUtil.readJsonProperty("a.n", doc, 0));
		assertEquals("1", MarkupUtil.readJsonProperty("items.x", doc, 0));
		assertEquals("2", MarkupUtil.readJsonProperty("items:1.x", doc, 0));
		assertEquals("[1, 2]", MarkupUtil.readJsonProperty("items:?.x", doc, 0));
		assertEquals("JSON_FIELD_NOT_FOUND", MarkupUtil.readJsonProperty("a.c", doc, 0));
		assertEquals("JSON_PATH_INVALID", MarkupUtil.readJsonProperty("items:5.x", doc, 0));
		assertEquals("JSON_PATH_INVALID", MarkupUtil.readJsonProperty("nums:?.x", doc, 0));
	}

	@Test
	public void xmlPathsReadAndUpdateByLocalName() throws Exception {
		// Each segment is matched by local-name(), so namespace prefixes such as f: do not matter.
		// A leading slash is kept, a trailing one dropped, and only slashes give an empty path.
		assertEquals("/*[local-name()='Fund']/*[local-name()='Id']", MarkupUtil.formatXpath("/Fund/Id"));
		assertEquals("*[local-name()='Fund']", MarkupUtil.formatXpath("Fund/"));
		assertEquals("", MarkupUtil.formatXpath("//"));
		File xml = File.createTempFile("fund", ".xml");
		Files.write(xml.toPath(), "<f:Fund xmlns:f=\"urn:f\"><f:Id>1</f:Id><f:Id>2</f:Id><f:Name>N</f:Name></f:Fund>".getBytes());
		// With two Id elements, the read returns the last one, 2.
		assertEquals("2", MarkupUtil.readXMLFile(xml, "Fund/Id"));
		assertEquals("XML_FIELD_NOT_FOUND", MarkupUtil.readXMLFile(xml, "Fund/Nope"));
		HashMap<String, String> fields = new HashMap<>();
		fields.put("Fund/Id", "9");
		fields.put("//", "ignored");
		// The update sets every matching Id to 9, and the "//" key, whose path is empty, changes
		// nothing and raises no error.
		MarkupUtil.updateXMLFile(xml, fields);
		String updated = new String(Files.readAllBytes(xml.toPath()));
		assertTrue(updated.contains("<f:Id>9</f:Id><f:Id>9</f:Id><f:Name>N</f:Name>"));
	}

	@Test
	public void transformationResultsCompareDatesNumbersAndFlags() {
		DBUtil db = new DBUtil();
		// A timestamp matches the dd/MM/yyyy date of the same day. 12.50 matches 12, and Y/true
		// and FALSE/n match as flags.
		assertTrue(db.compareTransRuleResult("2026-01-31T23:10:00.000Z", "31/01/2026"));
		assertFalse(db.compareTransRuleResult("2026-01-31T23:10:00.000Z", "30/01/2026"));
		assertTrue(db.compareTransRuleResult("12.50", "12"));
		assertTrue(db.compareTransRuleResult("Y", "true"));
		assertTrue(db.compareTransRuleResult("FALSE", "n"));
		assertFalse(db.compareTransRuleResult("Y", "N"));
	}

	@Test
	public void messageValuesMatchByPrefix() {
		// Entries are trimmed, so " B2" starts with B and passes. A list without such an entry
		// fails, and an empty list passes.
		assertTrue(MsgUtil.compareMsgValues(Arrays.asList("A1", " B2"), "ignored", "B"));
		assertFalse(MsgUtil.compareMsgValues(Arrays.asList("A1"), "B2", "B"));
		assertTrue(MsgUtil.compareMsgValues(Collections.emptyList(), "B2", "B"));
	}
}
