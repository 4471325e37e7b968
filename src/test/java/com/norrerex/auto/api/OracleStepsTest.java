/*
 * Fills tables in the two databases behind the Oracle driver, then runs the Oracle feature once
 * and checks each scenario and the mapping workbook it writes. The last two tests call DBUtil
 * directly on the same data. The tables are dropped and recreated first, so every run starts from
 * the same rows.
 */
package com.norrerex.auto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrerex.auto.api.lib.util.DBUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.Result;

/** The Oracle steps against the H2 databases behind the driver stand-in (started by stubs/start). */
public class OracleStepsTest extends FeatureRun {

	/**
	 * These are the JDBC URLs of the two databases the feature's steps query.
	 */
	static final String RAW = "jdbc:oracle:thin:ntraw/ntrawpass@localhost:1521/NTRAW";
	static final String DTM = "jdbc:oracle:thin:ntdtm/ntdtmpass@localhost:1521/NTDTM";
	static Result result;

	@BeforeClass
	public static void loadTablesAndRunFeature() throws Exception {
		// Loading the driver class registers it with DriverManager, so the jdbc:oracle URLs below
		// can be opened.
		Class.forName("oracle.jdbc.driver.OracleDriver");
		load(RAW, "DROP TABLE IF EXISTS FUND_RAW", "CREATE TABLE FUND_RAW (FUND_CODE VARCHAR(20), FUND_NAME VARCHAR(40), CURRENCY VARCHAR(3), OWNER VARCHAR(40), CLOSE_DATE DATE)",
				"INSERT INTO FUND_RAW VALUES ('ORA-1', 'Oracle Fund', 'EUR', 'qa.team@localhost', NULL)");
		load(DTM, "DROP TABLE IF EXISTS FUND_DTM", "CREATE TABLE FUND_DTM (CODE VARCHAR(20), NAME VARCHAR(40), CCY VARCHAR(3), CLOSED DATE)",
				"INSERT INTO FUND_DTM VALUES ('ORA-1', 'Oracle Fund', 'EUR', NULL)", "INSERT INTO FUND_DTM VALUES ('ORA-2', NULL, 'USD', NULL)");
		result = run("Features/oracle/oracle.feature");
	}

	/**
	 * Runs the statements in order on one statement. Try-with-resources closes the connection even
	 * when a statement fails.
	 */
	static void load(String url, String... sql) throws Exception {
		try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
			for (String s : sql) {
				statement.execute(s);
			}
		}
	}

	@Test
	public void queriesFindTheirRecords() {
		assertNull(failureOf(result, "Query the nt-raw database"));
		assertNull(failureOf(result, "Query the nt-dtm database"));
		assertEquals("Could not find the record for - no fund", failureOf(result, "Query that finds no record"));
	}

	@Test
	public void ntRawTransformationRules() throws Exception {
		assertNull(failureOf(result, "NT-RAW transformation rules"));
		String mapping = "output/ORACLE/output/testdata/Oracle/Mapping.xlsx";
		// Column 0 holds the query and column 4 the result. Row 3 shows two columns joined by a
		// hyphen, Oracle Fund-EUR.
		assertEquals("SELECT FUND_NAME FROM FUND_RAW WHERE FUND_CODE = 'ORA-1'", cell(mapping, "NT_RAW", 1, 0));
		assertEquals("PASS", cell(mapping, "NT_RAW", 1, 4));
		assertEquals("CHECK", cell(mapping, "NT_RAW", 2, 4));
		assertEquals("Oracle Fund-EUR", cell(mapping, "NT_RAW", 3, 1));
		assertEquals("PASS", cell(mapping, "NT_RAW", 3, 4));
		assertEquals("SKIPPED", cell(mapping, "NT_RAW", 4, 4));
		assertEquals("Transformation Rules validation failed.", failureOf(result, "NT-RAW transformation rules that do not hold"));
		assertEquals("FAIL", cell(mapping, "NT_RAW_BAD", 1, 4));
		// A field missing from the source JSON is written as a message and marks the row FAIL.
		assertEquals("noSuchField could not be found in the source JSON.", cell(mapping, "NT_RAW_BAD", 2, 1));
		assertEquals("FAIL", cell(mapping, "NT_RAW_BAD", 2, 4));
	}

	@Test
	public void queryResultsJoinColumnsAndRows() throws Exception {
		DBUtil db = new DBUtil();
		try (Connection dtm = DriverManager.getConnection(DTM)) {
			// Columns are joined by "-" and rows by ";". SQL NULL reads as NULL, and no rows give
			// NO_RECORDS_FOUND. A bad column returns text naming it instead of throwing.
			assertEquals("ORA-1-EUR;ORA-2-USD", db.executeOracleQuery(dtm, "SELECT CODE, CCY FROM FUND_DTM ORDER BY CODE"));
			assertEquals("NULL-USD", db.executeOracleQuery(dtm, "SELECT NAME, CCY FROM FUND_DTM WHERE CODE = 'ORA-2'"));
			assertEquals("NO_RECORDS_FOUND", db.executeOracleQuery(dtm, "SELECT CODE FROM FUND_DTM WHERE CODE = 'X'"));
			assertTrue(db.executeOracleQuery(dtm, "SELECT NOPE FROM FUND_DTM").contains("NOPE"));
		}
	}

	@Test
	public void queriesTakeJsonFieldsAndProperties() throws Exception {
		DBUtil db = new DBUtil();
		// Line breaks become spaces, {name} takes the JSON field with its quote doubled (O''Neil),
		// and %email.id% takes the property.
		assertEquals("SELECT 1 FROM T WHERE A = 'O''Neil' AND B = 'qa.team@localhost'",
				db.formatQuery("{\"name\":\"O'Neil\"}", "SELECT 1 FROM T\nWHERE A = '{name}' AND B = '%email.id%'"));
		assertEquals("", db.queryJsonFieldInvalid);
		assertEquals("SELECT 1 FROM T WHERE A = 'x' AND B = 'y'", db.formatQuery("{\"name\":\"x\",\"code\":\"y\"}", "SELECT 1 FROM T WHERE A = '{name}' AND B = '{code}'"));
		db.formatQuery("{\"name\":\"x\"}", "SELECT 1 FROM T WHERE A = '{ other }' AND B = '{name}'");
		// An unknown field name is kept in queryJsonFieldInvalid with its spaces. It is empty when
		// every field was found.
		assertEquals(" other ", db.queryJsonFieldInvalid);
		// With empty JSON text the query is returned unchanged.
		assertEquals("SELECT '{name}' FROM T", db.formatQuery("", "SELECT '{name}' FROM T"));
	}
}
