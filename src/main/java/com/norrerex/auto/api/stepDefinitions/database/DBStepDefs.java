/*
 * Cucumber steps that check test results in several stores. The store steps each open a DBUtil
 * client, build a query, rerun it while it finds nothing and validate it. The identifier-based
 * aggregate and event variants also copy results into global variables, and every store step
 * closes its client in finally. The SQL steps share dbServer, dbUser and dbPassword, so one of the
 * two set steps must run earlier on the same instance. The last steps upload a timestamped payload
 * copy over SSH and check transformation rules against a mapping document.
 */
package com.norrerex.auto.api.stepDefinitions.database;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.norrerex.auto.api.lib.config.Config;
import com.norrerex.auto.api.lib.util.DBUtil;

import cucumber.api.java.en.Then;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.junit.Assert;

public class DBStepDefs extends Config {
	
	/**
	 * Empty until a set step runs; read only by the query execute step.
	 */
	public String dbServer = "";
	public String dbUser = "";
	public String dbPassword = "";
	
	/**
	 * Runs the fixed "Aggregate Store" query once, with no retry; closeMLClient still runs when
	 * validation throws.
	 */
	@Then("^I validate the aggregate store in database$")
	public void i_validate_the_aggregate_store_in_database() throws Throwable {
		//Create MarkLogic Connection
		DBUtil dbConnect = new DBUtil();
		try {
			dbConnect.setMLClient();
			dbConnect.setMLQueryManager();
			dbConnect.setMLQuery("Aggregate Store");
			dbConnect.executeMLQuery();
			dbConnect.validateMLQuery();
		}
		finally {
			dbConnect.closeMLClient();
		}
	}
	
	/**
	 * Same as the aggregate step, with the fixed "Event Store" query.
	 */
	@Then("^I validate the event store in database$")
	public void i_validate_the_event_store_in_database() throws Throwable {
		//Create MarkLogic Connection
		DBUtil dbConnect = new DBUtil();
		try {
			dbConnect.setMLClient();
			dbConnect.setMLQueryManager();
			dbConnect.setMLQuery("Event Store");
			dbConnect.executeMLQuery();
			dbConnect.validateMLQuery();
		}
		finally {
			dbConnect.closeMLClient();
		}
	}

	/**
	 * Runs the query, then reruns it up to 10 times, 30 s apart, while it returns 0 results, so up
	 * to 5 minutes of waiting. validateMLQuery runs afterwards whether or not results appeared,
	 * and only then are results copied to global variables.
	 */
	@Then("^I validate the aggregate store with identifier \"([^\"]*)\" with text \"([^\"]*)\" and status \"([^\"]*)\" in database$")
	public void i_validate_the_aggregate_store_identifier_status_in_database(String identifier, String identifierText, String status) throws Throwable {
		//Create MarkLogic Connection
		DBUtil dbConnect = new DBUtil();
		int i = 0;
		try {
			dbConnect.setMLClient();
			dbConnect.setMLQueryManager();
			dbConnect.setMLQueryForIdentifierStatus(identifier, identifierText, status);
			dbConnect.executeMLQuery();
			while(i<10 && dbConnect.getMLQueryCount() == 0) {
				TimeUnit.SECONDS.sleep(30);
				dbConnect.executeMLQuery();
				i++;
			}
			dbConnect.validateMLQuery();
			dbConnect.getGVMLResults_AggStore();
		}
		finally {
			dbConnect.closeMLClient();
		}
	}

	@Then("^I validate the aggregate store with identifier \"([^\"]*)\" with text \"([^\"]*)\" and roletype \"([^\"]*)\" and partytype \"([^\"]*)\" and status \"([^\"]*)\" in database$")
	public void i_validate_the_aggregate_store_identifier_roletype_partytype_status_in_database(String identifier, String identifierText, String roleTypeTxt, String prtyTypeTxt, String status) throws Throwable {
		//Create MarkLogic Connection
		DBUtil dbConnect = new DBUtil();
		int i = 0;
		try {
			dbConnect.setMLClient();
			dbConnect.setMLQueryManager();
			// status is passed before the role and party types, unlike the order in the step text.
			dbConnect.setMLQueryForIdentifierPartyRoleTypeStatus(identifier, identifierText, status, roleTypeTxt, prtyTypeTxt);
			dbConnect.executeMLQuery();
			while(i<10 && dbConnect.getMLQueryCount() == 0) {
				TimeUnit.SECONDS.sleep(30);
				dbConnect.executeMLQuery();
				i++;
			}
			dbConnect.validateMLQuery();
			dbConnect.getGVMLResults_AggStore();
		}
		finally {
			dbConnect.closeMLClient();
		}
	}

	/**
	 * Event-store variant of the same retry loop; its results are stored by
	 * getGVMLResults_EventStore.
	 */
	@Then("^I validate the event store with identifier \"([^\"]*)\" with text \"([^\"]*)\" and status \"([^\"]*)\" in database$")
	public void i_validate_the_event_store_identifier_status_in_database(String identifier, String identifierText, String status) throws Throwable {
		//Create MarkLogic Connection
		DBUtil dbConnect = new DBUtil();
		int i = 0;
		try {
			dbConnect.setMLClient();
			dbConnect.setMLQueryManager();
			dbConnect.setMLQueryForEventId(identifier, identifierText, status);
			dbConnect.executeMLQuery();
			while(i<10 && dbConnect.getMLQueryCount() == 0) {
				TimeUnit.SECONDS.sleep(30);
				dbConnect.executeMLQuery();
				i++;
			}
			dbConnect.validateMLQuery();
			dbConnect.getGVMLResults_EventStore();
		}
		finally {
			dbConnect.closeMLClient();
		}
	}

	/**
	 * Same retry with role and party type filters, again passing status before them.
	 */
	@Then("^I validate the event store with identifier \"([^\"]*)\" with text \"([^\"]*)\" and roletype \"([^\"]*)\" and partytype \"([^\"]*)\" and status \"([^\"]*)\" in database$")
	public void i_validate_the_event_store_identifier_roletype_partytype_status_in_database(String identifier, String identifierText, String roleTypeTxt, String prtyTypeTxt, String status) throws Throwable {
		//Create MarkLogic Connection
		DBUtil dbConnect = new DBUtil();
		int i = 0;
		try {
			dbConnect.setMLClient();
			dbConnect.setMLQueryManager();
			dbConnect.setMLQueryForEventIdPartyRoleTypeStatus(identifier, identifierText, status, roleTypeTxt, prtyTypeTxt);
			dbConnect.executeMLQuery();
			while(i<10 && dbConnect.getMLQueryCount() == 0) {
				TimeUnit.SECONDS.sleep(30);
				dbConnect.executeMLQuery();
				i++;
			}
			dbConnect.validateMLQuery();
			dbConnect.getGVMLResults_EventStore();
		}
		finally {
			dbConnect.closeMLClient();
		}
	}

	/**
	 * Same retry for the xref lookup, but no results are copied into global variables.
	 */
	@Then("^I validate the xref store with identifier \"([^\"]*)\" with text \"([^\"]*)\" and status \"([^\"]*)\" in database$")
	public void i_validate_the_xref_store_identifier_status_in_database(String identifier, String identifierText, String status) throws Throwable {
		//Create MarkLogic Connection
		DBUtil dbConnect = new DBUtil();
		int i = 0;
		try {
			dbConnect.setMLClient();
			dbConnect.setMLQueryManager();
			dbConnect.setMLQueryForXref(identifier, identifierText, status);
			dbConnect.executeMLQuery();
			while(i<10 && dbConnect.getMLQueryCount() == 0) {
				TimeUnit.SECONDS.sleep(30);
				dbConnect.executeMLQuery();
				i++;
			}
			dbConnect.validateMLQuery();
		}
		finally {
			dbConnect.closeMLClient();
		}
	}
	
	/**
	 * Only stores the raw connection settings; nothing is opened until the execute step.
	 */
	@Then("^I set the nt-raw oracle database connection$")
	public void i_set_nt_raw_connection_oracle_database() throws FileNotFoundException, IOException {
		dbServer = getEnvPropertyOf("oracle.db.nt.raw.server");
		dbUser = getEnvPropertyOf("oracle.db.nt.raw.user");
		dbPassword = getEnvPropertyOf("oracle.db.nt.raw.password");
	}
	
	/**
	 * Same as the raw step, with the dtm property keys.
	 */
	@Then("^I set the nt-dtm oracle database connection$")
	public void i_set_nt_dtm_connection_oracle_database() throws FileNotFoundException, IOException {
		dbServer = getEnvPropertyOf("oracle.db.nt.dtm.server");
		dbUser = getEnvPropertyOf("oracle.db.nt.dtm.user");
		dbPassword = getEnvPropertyOf("oracle.db.nt.dtm.password");
	}
	
	/**
	 * query names a test-data column whose value is the SQL to run. The query is retried up to 20
	 * times, 3 s apart, until it validates, then run once more to decide, so it executes at most
	 * 22 times. Assert.fail throws an AssertionError, which the catch of Exception does not take,
	 * and finally closes the connection either way.
	 */
	@Then("^I execute and validate the query \"([^\"]*)\" for \"([^\"]*)\" in oracle database$")
	public void i_execute_validate_query_oracle_database(String query, String desc) throws FileNotFoundException, IOException, ClassNotFoundException, SQLException, InterruptedException {
		//Create Oracle Connection
		query =  getTestColumntData(query);
		log2Report(query);
		DBUtil dbConnect = new DBUtil();
		int i = 0;
		try {
			dbConnect.setOracleDbServer(dbServer);
			dbConnect.setOracleDbUser(dbUser);
			dbConnect.setOracleDbPassword(dbPassword);
			dbConnect.connectOracleDB();
			while(i<20 && !dbConnect.executeNValidateOracleQuery(query)) {
				TimeUnit.SECONDS.sleep(3);
				i++;
			}
			if(dbConnect.executeNValidateOracleQuery(query))
				log2Report("Found the record for - "+desc);
			else
				Assert.fail("Could not find the record for - "+desc);
		}
		catch(Exception e) {
			Assert.fail(e.getMessage());
		}
		finally {
			dbConnect.closeOracleDB();
		}
	}
	
	@Then("^I copy the payload to inbound adapter for processing$")
	public void i_copy_payload_inbound_adapter() throws FileNotFoundException, IOException, SQLException, NoSuchAlgorithmException, URISyntaxException, JSchException, SftpException {
		String iaDesPath= getTestColumntData("IA_DES_PATH");
		String iaSrcPath = System.getProperty("user.dir")+"/JSONFiles/Payload/"+getTestColumntData("IA_SRC_PATH");
		String iaSrcPath_out = getOutputFolder()+"output/jsonfiles/payload/"+getTestColumntData("IA_SRC_PATH");
		// A non-empty buPayLoadFileName replaces the IA_SRC_PATH column for both the source and
		// the output path.
		if(!buPayLoadFileName.isEmpty()) {
			iaSrcPath = System.getProperty("user.dir")+"/JSONFiles/Payload/"+buPayLoadFileName;
			iaSrcPath_out = getOutputFolder()+"output/jsonfiles/payload/"+buPayLoadFileName;
		}
		// The millisecond suffix gives each run its own copy: order.json becomes
		// order_auto_<millis>.json in the same output folder.
		String iaSrcPathNew_out = FilenameUtils.getFullPath(iaSrcPath_out) +FilenameUtils.getBaseName(iaSrcPath_out)+"_auto_"+System.currentTimeMillis()+"."+FilenameUtils.getExtension(iaSrcPath_out);
		new File(new File(iaSrcPathNew_out).getParent()).mkdirs();
		Files.copy(new File(iaSrcPath).toPath(), new File(iaSrcPathNew_out).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The new path goes into REQUEST_JSON row 1 before the upload, so later steps read this
		// copy.
		setTestData("REQUEST_JSON", 1, iaSrcPathNew_out);
		DBUtil dbConnect = new DBUtil();
		try {
			// Any connection or copy failure fails the step; the SSH session is closed in finally.
			dbConnect.sshConnect(getEnvPropertyOf("ia.server"), getEnvPropertyOf("ia.user"), getEnvPropertyOf("ia.password"));
			dbConnect.sshFileCopy(iaSrcPathNew_out, iaDesPath);
		}
		catch(Exception e) {
			Assert.fail(e.getMessage());
		}
		finally {
			dbConnect.sshClose();
		}
	}
	
	@Then("^I validate the transformation rules from \"([^\"]*)\" to \"([^\"]*)\" for the \"([^\"]*)\" scenario$")
	public void i_validate_the_transformation_rules(String src, String trg, String scenario) throws Throwable {
		boolean transformResult = false;
		String mapDocPath = System.getProperty("user.dir")+"/TestData/"+getTestColumntData("TRANSFORM_MAP_DOC_PATH");
		// The mapping document is copied into the output folder only when no copy exists there. An
		// existing copy is kept, and every later read uses the copy.
		new File(getOutputFolder()+"output/testdata/"+getTestColumntData("TRANSFORM_MAP_DOC_PATH")).getParentFile().mkdirs();
		if(!new File(getOutputFolder()+"output/testdata/"+getTestColumntData("TRANSFORM_MAP_DOC_PATH")).exists())
			Files.copy(Paths.get(mapDocPath), Paths.get(getOutputFolder()+"output/testdata/"+getTestColumntData("TRANSFORM_MAP_DOC_PATH")), StandardCopyOption.REPLACE_EXISTING);
		mapDocPath = getOutputFolder()+"output/testdata/"+getTestColumntData("TRANSFORM_MAP_DOC_PATH");
		// NT-RAW opens the raw and the dtm connection and compares their data through the mapping
		// document for the given scenario.
		if(src.equals("NT-RAW")) {
			DBUtil dbConnect_raw = new DBUtil();
			dbConnect_raw.setOracleDbServer(getEnvPropertyOf("oracle.db.nt.raw.server"));
			dbConnect_raw.setOracleDbUser(getEnvPropertyOf("oracle.db.nt.raw.user"));
			dbConnect_raw.setOracleDbPassword(getEnvPropertyOf("oracle.db.nt.raw.password"));
			dbConnect_raw.connectOracleDB();
			DBUtil dbConnect_dtm = new DBUtil();
			// Both connections are closed also when the second connection or the comparison throws.
			try {
				dbConnect_dtm.setOracleDbServer(getEnvPropertyOf("oracle.db.nt.dtm.server").trim());
				dbConnect_dtm.setOracleDbUser(getEnvPropertyOf("oracle.db.nt.dtm.user").trim());
				dbConnect_dtm.setOracleDbPassword(getEnvPropertyOf("oracle.db.nt.dtm.password").trim());
				dbConnect_dtm.connectOracleDB();
				DBUtil db = new DBUtil();
				// A third DBUtil performs the comparison using the two open connections.
				transformResult = db.checkTransformationRulesDb2Db(mapDocPath, scenario, dbConnect_raw.getDbOracleConnect(), dbConnect_dtm.getDbOracleConnect());
			} finally {
				dbConnect_raw.closeOracleDB();
				dbConnect_dtm.closeOracleDB();
			}
		} else if(src.equals("MIA-SRC")) {
			DBUtil db = new DBUtil();
			transformResult = db.checkTransformationRulesJson2Json(mapDocPath, scenario, "KAFKA_RESPONSE_SRC", "KAFKA_RESPONSE_TRG");
		}
		// Any other src leaves transformResult false and fails the step. The report path of the
		// mapping document is logged before the failure.
		if(!transformResult) {
			log2Report(getReportOutputFolderPath(mapDocPath, "Mapping Document"));
			Assert.fail("Transformation Rules validation failed.");
		}
	}
}
