/*
 * Runs the Kafka feature once and keeps its Result, so each test looks up only its own scenarios
 * by name through failureOf. A null from failureOf means the scenario passed, and a failed
 * scenario fails only the tests that name it. The tests then check files written under
 * output/KAFKA/output, global variables, and cells read through cell by sheet, zero-based row and
 * column.
 */
package com.norrerex.auto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.Result;

/** The Kafka steps and mapping rules against the broker (started by stubs/start). */
public class KafkaStepsTest extends FeatureRun {

	/**
	 * This shared mapping workbook serves the XML and JSON mapping tests; the MIA-SRC test reads
	 * its own workbook under testdata/Kafka.
	 */
	static final String MAPPING = "output/KAFKA/output/Kafka/Mapping.xlsx";
	static Result result;

	@BeforeClass
	public static void runFeature() {
		result = run("Features/kafka/kafka.feature");
	}

	@Test
	public void jsonMessageIsReadBackByItsIdentifier() throws Exception {
		assertNull(failureOf(result, "Write a JSON message and read it back"));
		// Exactly one message is read back, saved as a file ending in _response.json that contains
		// the fund code.
		File[] read = new File("output/KAFKA/output/kafka/json").listFiles();
		assertEquals(1, read.length);
		assertTrue(read[0].getName().endsWith("_response.json"));
		assertTrue(read(read[0].getPath()).contains(getGlobalVariable("$GV_FUNDCODE").toString()));
		assertEquals("Kafka Fund", getGlobalVariable("$GV_NAME"));
		assertEquals("XS0002", getGlobalVariable("$GV_ISIN"));
		assertEquals("Tag value matched.", cell("output/KAFKA/output/testdata/Kafka.xlsx", "KAFKA_JSON", 3, 8));
	}

	@Test
	public void xmlMessageIsReadBackByTwoIdentifiers() throws Exception {
		assertNull(failureOf(result, "Write an XML message and read it back by two identifiers"));
		File[] read = new File("output/KAFKA/output/kafka/xml").listFiles();
		assertEquals(1, read.length);
		assertTrue(read(read[0].getPath()).contains("<Id>" + getGlobalVariable("$GV_ID") + "</Id>"));
	}

	@Test
	public void kafkaResponseThatDoesNotMatchFails() throws Exception {
		// The failed comparison writes the path, field and expected value into row 2, column 4.
		assertEquals("Tag value(s) do not match.", failureOf(result, "Kafka response that does not match"));
		assertTrue(cell("output/KAFKA/output/testdata/Kafka.xlsx", "KAFKA_WRONG", 2, 4).startsWith("fund.name - Tag value do not match with - Other Fund"));
	}

	@Test
	public void xmlToJsonMappingRules() throws Exception {
		assertNull(failureOf(result, "XML to JSON mapping rules"));
		// Rows 1 to 5 of column 5 must all read PASS, and row 5 column 3 holds the text NULL.
		for (int row = 1; row <= 5; row++) {
			assertEquals("PASS", cell(MAPPING, "XML_TO_JSON", row, 5));
		}
		assertEquals("NULL", cell(MAPPING, "XML_TO_JSON", 5, 3));
		assertEquals("XML to JSON Transformation Rule validation failed.", failureOf(result, "XML to JSON mapping rules that do not hold"));
		assertEquals("FAIL", cell(MAPPING, "XML_TO_JSON_BAD", 1, 5));
	}

	@Test
	public void jsonToJsonMappingRules() throws Exception {
		assertNull(failureOf(result, "JSON to JSON mapping rules"));
		// row 5 maps an empty text on both sides
		for (int row = 1; row <= 5; row++) {
			assertEquals("PASS", cell(MAPPING, "JSON_TO_JSON", row, 5));
		}
		assertEquals("JSON to JSON Transformation Rule validation failed.", failureOf(result, "JSON to JSON mapping rules that do not hold"));
	}

	@Test
	public void xmlToXmlMappingRules() throws Exception {
		assertNull(failureOf(result, "XML to XML mapping rules"));
		// A field missing from the XML is written as XML_FIELD_NOT_FOUND.
		assertEquals("XML_FIELD_NOT_FOUND", cell(MAPPING, "XML_TO_XML", 3, 1));
		assertEquals("XML to XML Transformation Rule validation failed.", failureOf(result, "XML to XML mapping rules that do not hold"));
	}

	@Test
	public void miaSrcTransformationRules() throws Exception {
		assertNull(failureOf(result, "MIA-SRC transformation rules"));
		String mapping = "output/KAFKA/output/testdata/Kafka/Mapping.xlsx";
		// Rows 5 and 6 expect CHECK and SKIPPED, not a pass or a fail.
		String[] expected = {"PASS", "PASS", "PASS", "PASS", "CHECK", "SKIPPED"};
		for (int row = 1; row <= expected.length; row++) {
			assertEquals(expected[row - 1], cell(mapping, "MIA_SRC", row, 5));
		}
		assertEquals("Transformation Rules validation failed.", failureOf(result, "MIA-SRC transformation rules that do not hold"));
		assertEquals("FAIL", cell(mapping, "MIA_SRC_BAD", 1, 5));
	}
}
