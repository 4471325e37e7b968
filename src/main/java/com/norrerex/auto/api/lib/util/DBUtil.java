/*
 * Gives test steps one class for three back ends: MarkLogic searches, Oracle queries over JDBC and
 * SFTP uploads, plus spreadsheet-driven checks that compare values and write verdicts back into
 * the workbook. A MarkLogic check runs in order: setMLClient, which first calls setMlDbName to
 * pick the database and version field names; setMLQueryManager; one setMLQuery* builder that
 * stores its result in the shared query field; executeMLQuery; then count, validate or copy
 * results into global variables; finally closeMLClient. The Oracle flow sets server, user and
 * password before connectOracleDB, and results are strings that the rule checks compare row by
 * row.
 */
package com.norrerex.auto.api.lib.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.marklogic.client.DatabaseClient;
import com.marklogic.client.DatabaseClientFactory;
import com.marklogic.client.document.JSONDocumentManager;
import com.marklogic.client.io.SearchHandle;
import com.marklogic.client.io.StringHandle;
import com.marklogic.client.query.MatchDocumentSummary;
import com.marklogic.client.query.QueryManager;
import com.marklogic.client.query.StructuredQueryBuilder;
import com.marklogic.client.query.StructuredQueryDefinition;
import com.norrerex.auto.api.lib.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Assert;

public class DBUtil extends Config{
	/**
	 * Static, so every instance shares one flag. executeOracleQuery raises it on an empty result
	 * or any exception, and checkTransformationRulesDb2Db resets it per row and reads it to turn
	 * equal results into FAIL.
	 */
	static boolean queryError = false;
	
	//DB related variables	
	Connection dbOracleConnect = null;
	Session jschSession = null;
	ChannelSftp channelSftp = null;	
	/**
	 * Built by setMLClient and released by closeMLClient; the query manager and document reads all
	 * come from it.
	 */
	DatabaseClient client = null;
	QueryManager queryMgr = null;
	/**
	 * Created by setMLQueryManager; each setMLQuery* builder dereferences it, so those builders
	 * throw NullPointerException if called before it.
	 */
	StructuredQueryBuilder qb = null;
	/**
	 * Holds only the most recently built query; each builder overwrites it and executeMLQuery runs
	 * whatever it holds.
	 */
	StructuredQueryDefinition query = null;
	/**
	 * A fresh handle per executeMLQuery; the count, validate and getGVMLResults methods all read
	 * this one.
	 */
	SearchHandle resultsHandle = null;
	String eventStoreColl = "";
	String aggStoreColl = "";
	String tagName = "";
	String responseJSONIdentity = "";
	String entity = "";
	String storeName = "";
	String mlDbName = "";
	String oracleDbServer = "";
	String oracleDbUser = "";
	String oracleDbPassword = "";
	/**
	 * JSON property names of the version array and of the version number inside it, used by the
	 * builders that filter on a version. Only the first and last branches of setMlDbName assign
	 * them; an XREF entity keeps whatever an earlier call left, or the empty string.
	 */
	String verArrField = "";
	String verField = "";
	
	//Getters & Setters
	public Connection getDbOracleConnect() {
		return dbOracleConnect;
	}

	public void setDbOracleConnect(Connection dbOracleConnect) {
		this.dbOracleConnect = dbOracleConnect;
	}
	
	public String getOracleDbServer() {
		return oracleDbServer;
	}

	public void setOracleDbServer(String oracleDbServer) {
		this.oracleDbServer = oracleDbServer;
	}

	public String getOracleDbUser() {
		return oracleDbUser;
	}

	public void setOracleDbUser(String oracleDbUser) {
		this.oracleDbUser = oracleDbUser;
	}

	public String getOracleDbPassword() {
		return oracleDbPassword;
	}

	public void setOracleDbPassword(String oracleDbPassword) {
		this.oracleDbPassword = oracleDbPassword;
	}

	public String getMlDbName() {
		return mlDbName;
	}

	/**
	 * Chooses the database from the ENTITY test column. The four names match ignoring case, but
	 * the XREF test is a case-sensitive prefix. Example: "fund" selects db.fab.name with
	 * versioningFields/versionNumber, "XREF_A" selects db.xref.name, and "Account" falls to
	 * db.inu.name with vsningFlds/verNum.
	 */
	public void setMlDbName() throws FileNotFoundException, IOException {
		String enty = getTestColumntData("ENTITY");
		if((enty.equalsIgnoreCase("FUNDPARTYROLE")) || (enty.equalsIgnoreCase("UMBRELLAFUND")) 
				|| (enty.equalsIgnoreCase("FUND")) || (enty.equalsIgnoreCase("PRODUCT")))
		{
			mlDbName = getEnvPropertyOf("db.fab.name");
			verArrField="versioningFields";
			verField="versionNumber";
		}
		else if (enty.startsWith("XREF"))
		{
			mlDbName = getEnvPropertyOf("db.xref.name");
		}
		else
		{
			mlDbName = getEnvPropertyOf("db.inu.name");
			verArrField="vsningFlds";
			verField="verNum";
		}
	}
	
//Methods for handling marklogic database
	/**
	Initializing the client Object for Marklogic; the client initialises the TLS context it is given
	with the default trust manager, so it gets a new context (the JVM's default one refuses that)
	*/
	public void setMLClient() throws NoSuchAlgorithmException, IOException 
	{
		// Must run before newClient, because getMlDbName returns the name this call stores.
		setMlDbName();
		// The port property is parsed with Integer.parseInt, so a non-numeric value throws
		// NumberFormatException before any connection is tried.
		client = DatabaseClientFactory.newClient(getEnvPropertyOf("db.server"),
			Integer.parseInt(getEnvPropertyOf("db.port")), getMlDbName(),
			getEnvPropertyOf("db.username"),
		getEnvPropertyOf("db.password"), DatabaseClientFactory.Authentication.BASIC,SSLContext.getInstance("TLS"));
	}
	
	public void setMLQueryManager(){
		// The client must exist, so setMLClient has to run first.
		queryMgr = client.newQueryManager();
		// A search returns one page, so at most 999 matches reach getMatchResults; more matches
		// are not counted.
		queryMgr.setPageLength(999);
		qb = new StructuredQueryBuilder();
	}
	
	/**
	Creating a ml query based on store
	*/
	public void setMLQuery(String storeName) throws FileNotFoundException, IOException{
		this.storeName = storeName;
		entity = getTestColumntData("ENTITY");
		aggStoreColl = getEnvPropertyOf("db."+ entity.toLowerCase() + ".collection");
		eventStoreColl = getEnvPropertyOf("db."+ entity.toLowerCase() + ".event.collection");
		if (storeName.equals("Aggregate Store")){
			responseJSONIdentity = getGlobalVariable("$GV_IDENTITY").toString();
			// Matches documents in the aggregate collection whose identity property equals
			// $GV_IDENTITY.
			query =
			qb.and(qb.collection(aggStoreColl.trim()), qb.containerQuery(qb.jsonProperty("identity"), qb.value(qb.jsonProperty("identity"), responseJSONIdentity)));
		}
		else if (storeName.equals("Event Store")){
			responseJSONIdentity = getGlobalVariable("$GV_IDENTITY").toString();
			String responseJSONEventType = getGlobalVariable("$GV_EVENT_TYPE").toString();
			// Both conditions sit inside one payload container, so the event type and identity
			// must both be found under payload.
			query =
			qb.and(qb.collection(eventStoreColl.trim()),
			qb.containerQuery(qb.jsonProperty("payload"), qb.and(
			qb.containerQuery(qb.jsonProperty("eventType"), qb.value(qb.jsonProperty("eventType"), responseJSONEventType)),
			qb.containerQuery(qb.jsonProperty("identity"), qb.value(qb.jsonProperty("identity"), responseJSONIdentity)))));
		}
	}
	
	/**
	 * status may carry a version as "version;status": "3;ACTIVE" gives verNum 3 and status
	 * "ACTIVE", while "ACTIVE" keeps version 1. A non-numeric version throws
	 * NumberFormatException, and parts after the second are ignored.
	 */
	public void setMLQueryForIdentifierStatus(String identifier, String identifierText, String status) throws FileNotFoundException, IOException
	{
		entity = getTestColumntData("ENTITY");
		aggStoreColl = getEnvPropertyOf("db."+ entity.toLowerCase() + ".collection");
		int verNum = 1;
		String[] stArr = status.split(";");
		if(stArr.length>1)
		{
			status = stArr[1].trim();
			verNum = Integer.parseInt(stArr[0].trim());
		}
		// Replaces one %property% placeholder with its environment value. The greedy regex
		// captures the last pair, so "a%X%b%Y%c" looks up "Y". An empty property value leaves the
		// text unchanged.
		if(identifierText.matches(".*\\%.*\\%.*"))
		{				
			Pattern p = Pattern.compile(".*\\%(.*)\\%.*");
			Matcher m = p.matcher(identifierText);
			if (m.find())
			{
				String pv = getEnvPropertyOf(m.group(1)).trim();
				if(pv!=null && !pv.isEmpty())
				{
					identifierText = identifierText.replace("%"+m.group(1)+"%", pv);
				}
			}            
		}
		// Only a text that starts with $GV_ is resolved, and then the whole text is taken as the
		// variable name.
		if(identifierText.startsWith("$GV_"))
		{								
			identifierText = getGlobalVariable(identifierText).toString();
		}
		if(status.startsWith("$GV_"))
		{								
			status = getGlobalVariable(status).toString();
		}
		// verArrField and verField come from setMlDbName, so setMLClient must have run for the
		// current ENTITY, or the version filter uses stale or empty names.
		query =
		qb.and(qb.collection(aggStoreColl.trim()),qb.and(qb.containerQuery(qb.jsonProperty(identifier), qb.value(qb.jsonProperty(identifier), identifierText)),
		qb.containerQuery(qb.jsonProperty("status"), qb.value(qb.jsonProperty("status"), status)),
		qb.containerQuery(qb.jsonProperty(verArrField), qb.containerQuery(qb.jsonProperty(verField), qb.value(qb.jsonProperty(verField), verNum)))));
	}
		
	/**
	 * Same resolution of status, version and identifier as setMLQueryForIdentifierStatus. Role and
	 * party types are matched exactly as passed, with no placeholder or $GV_ resolution.
	 */
	public void setMLQueryForIdentifierPartyRoleTypeStatus(String identifier, String identifierText, String status, String roleTypeTxt, String prtyTypeTxt) throws FileNotFoundException, IOException
	{
		entity = getTestColumntData("ENTITY");
		aggStoreColl = getEnvPropertyOf("db."+ entity.toLowerCase() + ".collection");
		int verNum = 1;
		String[] stArr = status.split(";");
		if(stArr.length>1)
		{
			status = stArr[1].trim();
			verNum = Integer.parseInt(stArr[0].trim());
		}
		if(identifierText.matches(".*\\%.*\\%.*"))
		{				
			Pattern p = Pattern.compile(".*\\%(.*)\\%.*");
			Matcher m = p.matcher(identifierText);
			if (m.find())
			{
				String pv = getEnvPropertyOf(m.group(1)).trim();
				if(pv!=null && !pv.isEmpty())
				{
					identifierText = identifierText.replace("%"+m.group(1)+"%", pv);
				}
			}            
		}
		if(identifierText.startsWith("$GV_"))
		{								
			identifierText = getGlobalVariable(identifierText).toString();
		}
		if(status.startsWith("$GV_"))
		{								
			status = getGlobalVariable(status).toString();
		}
		query =
		qb.and(qb.collection(aggStoreColl.trim()),qb.and(qb.containerQuery(qb.jsonProperty(identifier), qb.value(qb.jsonProperty(identifier), identifierText)),
		qb.containerQuery(qb.jsonProperty("status"), qb.value(qb.jsonProperty("status"), status)),
		qb.containerQuery(qb.jsonProperty("rlTyp"), qb.value(qb.jsonProperty("rlTyp"), roleTypeTxt)),
		qb.containerQuery(qb.jsonProperty("ptyTyp"), qb.value(qb.jsonProperty("ptyTyp"), prtyTypeTxt)),
		qb.containerQuery(qb.jsonProperty(verArrField), qb.containerQuery(qb.jsonProperty(verField), qb.value(qb.jsonProperty(verField), verNum)))));
	}
	
	/**
	 * Like setMLQueryForIdentifierStatus, but it searches the event collection and nests every
	 * condition inside the payload property.
	 */
	public void setMLQueryForEventId(String identifier, String identifierText, String status) throws FileNotFoundException, IOException
	{
		entity = getTestColumntData("ENTITY");
		eventStoreColl = getEnvPropertyOf("db."+ entity.toLowerCase() + ".event.collection");
		int verNum = 1;
		String[] stArr = status.split(";");
		if(stArr.length>1)
		{
			status = stArr[1].trim();
			verNum = Integer.parseInt(stArr[0].trim());
		}
		if(identifierText.matches(".*\\%.*\\%.*"))
		{				
			Pattern p = Pattern.compile(".*\\%(.*)\\%.*");
			Matcher m = p.matcher(identifierText);
			if (m.find())
			{
				String pv = getEnvPropertyOf(m.group(1)).trim();
				if(pv!=null && !pv.isEmpty())
				{
					identifierText = identifierText.replace("%"+m.group(1)+"%", pv);
				}
			}            
		}
		if(identifierText.startsWith("$GV_"))
		{								
			identifierText = getGlobalVariable(identifierText).toString();
		}
		if(status.startsWith("$GV_"))
		{								
			status = getGlobalVariable(status).toString();
		}
		query =
		qb.and(qb.collection(eventStoreColl.trim()),qb.containerQuery(qb.jsonProperty("payload"),qb.and(qb.containerQuery(qb.jsonProperty(identifier), qb.value(qb.jsonProperty(identifier), identifierText)),
		qb.containerQuery(qb.jsonProperty("status"), qb.value(qb.jsonProperty("status"), status)),
		qb.containerQuery(qb.jsonProperty(verArrField), qb.containerQuery(qb.jsonProperty(verField), qb.value(qb.jsonProperty(verField), verNum))))));
	}
		
	/**
	 * Event-store search on identifier, status, role type, party type and version, with status and
	 * party type matched as words rather than whole values.
	 */
	public void setMLQueryForEventIdPartyRoleTypeStatus(String identifier, String identifierText, String status, String roleTypeTxt, String prtyTypeTxt) throws FileNotFoundException, IOException
	{
		entity = getTestColumntData("ENTITY");
		eventStoreColl = getEnvPropertyOf("db."+ entity.toLowerCase() + ".event.collection");
		int verNum = 1;
		String[] stArr = status.split(";");
		if(stArr.length>1)
		{
			status = stArr[1].trim();
			verNum = Integer.parseInt(stArr[0].trim());
		}
		if(identifierText.matches(".*\\%.*\\%.*"))
		{				
			Pattern p = Pattern.compile(".*\\%(.*)\\%.*");
			Matcher m = p.matcher(identifierText);
			if (m.find())
			{
				String pv = getEnvPropertyOf(m.group(1)).trim();
				if(pv!=null && !pv.isEmpty())
				{
					identifierText = identifierText.replace("%"+m.group(1)+"%", pv);
				}
			}            
		}
		if(identifierText.startsWith("$GV_"))
		{								
			identifierText = getGlobalVariable(identifierText).toString();
		}
		if(status.startsWith("$GV_"))
		{								
			status = getGlobalVariable(status).toString();
		}
		// For "Legal Entity" both word queries get distance-weight=64 and max-occurs=1. Other role
		// types pass this array with both entries left null.
		String[] termOptions = new String[2];
		if(roleTypeTxt.equals("Legal Entity")){
			termOptions[0] = "distance-weight=64";
			termOptions[1] = "max-occurs=1";
		}
		query =
		qb.and(qb.collection(eventStoreColl.trim()),qb.containerQuery(qb.jsonProperty("payload"),qb.and(qb.containerQuery(qb.jsonProperty(identifier), qb.value(qb.jsonProperty(identifier), identifierText)),
		qb.containerQuery(qb.jsonProperty("status"), qb.word(qb.jsonProperty("status"), StructuredQueryBuilder.FragmentScope.DOCUMENTS, termOptions, 1.0, status)),
		qb.containerQuery(qb.jsonProperty("rlTyp"), qb.value(qb.jsonProperty("rlTyp"), roleTypeTxt)),
		qb.containerQuery(qb.jsonProperty("ptyTyp"), qb.word(qb.jsonProperty("ptyTyp"), StructuredQueryBuilder.FragmentScope.DOCUMENTS, termOptions, 1.0, prtyTypeTxt)),
		qb.containerQuery(qb.jsonProperty(verArrField), qb.containerQuery(qb.jsonProperty(verField), qb.value(qb.jsonProperty(verField), verNum))))));
	}
	
	/**
	 * Aggregate-store lookup for cross-reference entities on one identifier and xRefEntStatTyp,
	 * with no version filter and no "version;status" split.
	 */
	public void setMLQueryForXref(String identifier, String identifierText, String status) throws FileNotFoundException, IOException
	{
		entity = getTestColumntData("ENTITY");
		aggStoreColl = getEnvPropertyOf("db."+ entity.toLowerCase() + ".collection");
		if(identifierText.matches(".*\\%.*\\%.*"))
		{				
			Pattern p = Pattern.compile(".*\\%(.*)\\%.*");
			Matcher m = p.matcher(identifierText);
			if (m.find())
			{
				String pv = getEnvPropertyOf(m.group(1)).trim();
				if(pv!=null && !pv.isEmpty())
				{
					identifierText = identifierText.replace("%"+m.group(1)+"%", pv);
				}
			}            
		}
		// Unlike the other builders, $GV_ may appear anywhere. The capture runs from the first
		// $GV_ to the end, so "ID-$GV_X" swaps "$GV_X" for its value, and any text after the name
		// is read as part of it.
		if(identifierText.matches(".*\\$GV_.*"))
		{				
			Pattern p = Pattern.compile("(\\$GV_.*)");
			Matcher m = p.matcher(identifierText);
			if (m.find())
			{								
				identifierText = identifierText.replace(m.group(1), getGlobalVariable(m.group(1)).toString());
			}            
		}
		if(status.startsWith("$GV_"))
		{								
			status = getGlobalVariable(status).toString();
		}
		query =
		qb.and(qb.collection(aggStoreColl.trim()),qb.and(qb.containerQuery(qb.jsonProperty(identifier), qb.value(qb.jsonProperty(identifier), identifierText)),
		qb.containerQuery(qb.jsonProperty("xRefEntStatTyp"), qb.value(qb.jsonProperty("xRefEntStatTyp"), status))));
	}
	
  // method for handling marklogic database
	public void executeMLQuery() throws IOException{
		// Needs setMLQueryManager and one builder first. A new handle drops the previous results
		// before the search fills it.
		resultsHandle = new SearchHandle();
		queryMgr.search(query, resultsHandle);
	}

  //Method for handling marklogic database
	public int getMLQueryCount()
	{
		// Counts only the returned page, so the value never exceeds the page length of 999.
		return resultsHandle.getMatchResults().length;
	}

	/**
	 * Logs the URI of every match. With no match, assertFalse on a true condition always fails the
	 * test with the given message.
	 */
	public void validateMLQuery(){
		MatchDocumentSummary[] results = resultsHandle.getMatchResults();
		if(resultsHandle.getMatchResults().length != 0){
			for(MatchDocumentSummary result : results){
				log2Report(entity + " found in "+storeName+" in database with URI -" +result.getUri());
			}
		}
		else{
			Assert.assertFalse(entity+" could not be found in "+storeName+" in database", true);
		}
	}

	/**
	 * Reads the first match as JSON and copies fields into global variables. With no match
	 * results[0] throws, so run validateMLQuery first.
	 */
	public void getGVMLResults_AggStore() throws ParseException{
		MatchDocumentSummary[] results = resultsHandle.getMatchResults();
		JSONDocumentManager docMgr = client.newJSONDocumentManager();
		StringHandle handle = new StringHandle();
		docMgr.read(results[0].getUri(), handle);
		JsonObject jsonSourceObject = new JsonParser().parse(handle.get()).getAsJsonObject();
		
		//For last modified date & time
		String lastMdDt = MarkupUtil.readJsonProperty("lastModified", jsonSourceObject, 0);
		setGlobalVariable("$GV_LAST_MODIFIED_DATE", lastMdDt);
		// Also stores a copy reformatted by toDTMDtFormat under a separate name.
		setGlobalVariable("$GV_LAST_MODIFIED_DATE_DTM", toDTMDtFormat(lastMdDt));
		
		//$GV_UBER_ID is the identity without its last "-" segment
		String identity = MarkupUtil.readJsonProperty("identity", jsonSourceObject, 0);
		// "ABC-12-3" gives "ABC-12". An identity without "-" makes lastIndexOf return -1 and
		// substring throw StringIndexOutOfBoundsException.
		setGlobalVariable("$GV_UBER_ID", identity.substring(0, identity.lastIndexOf("-")));		
		
		//Investment account, if present
		String invActTxt = MarkupUtil.readJsonProperty("invmtAcctIdentfierTxt", jsonSourceObject, 0);
		// The JSON_FIELD_NOT_FOUND sentinel marks a missing field; in that case the variable keeps
		// any value it held before.
		if(!invActTxt.equals("JSON_FIELD_NOT_FOUND"))
			setGlobalVariable("$GV_INVESTMENTACCOUNT",invActTxt);
		
		//Account fund detail id, if present
		String uBERAcctFndDetID = MarkupUtil.readJsonProperty("accountFundManagerDetailsArray:0.acctDetsAndOvrrd.acctFndDet.uBERAcctFndDetID", jsonSourceObject, 0);
		if(!uBERAcctFndDetID.equals("JSON_FIELD_NOT_FOUND"))
			setGlobalVariable("$GV_UBERACCTFNDDETID",uBERAcctFndDetID);
		
	}
	
	/**
	 * Same first-match read as the aggregate variant, storing only eventId; it also throws when
	 * there is no match.
	 */
	public void getGVMLResults_EventStore(){
		MatchDocumentSummary[] results = resultsHandle.getMatchResults();
		JSONDocumentManager docMgr = client.newJSONDocumentManager();
		StringHandle handle = new StringHandle();
		docMgr.read(results[0].getUri(), handle);
		JsonObject jsonSourceObject = new JsonParser().parse(handle.get()).getAsJsonObject();
		
		//For event id
		String evntId = MarkupUtil.readJsonProperty("eventId", jsonSourceObject, 0);
		setGlobalVariable("$GV_EVENT_ID", evntId);
	}
	
	public void closeMLClient(){
		// The field still holds the released client afterwards; setMLClient builds a new one.
		if(client != null){
			client.release();
		}
	}

//Methods for handling Oracle Database
	public void connectOracleDB() throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{
		// Registers the JDBC driver; ClassNotFoundException if it is not on the classpath.
		Class.forName("oracle.jdbc.driver.OracleDriver");
		// The URL is jdbc:oracle:thin:user/password@server from the three setters, so they must be
		// called first.
		setDbOracleConnect(DriverManager.getConnection("jdbc:oracle:thin:"+getOracleDbUser()+"/"+getOracleDbPassword()+"@"+getOracleDbServer()));
	}

	/**
	 * Returns true only when the query yields at least one row; SQL errors propagate to the
	 * caller.
	 */
	public boolean executeNValidateOracleQuery(String queryStr) throws IOException, SQLException{
		boolean execute = false;
		// Scroll-insensitive so that last() is allowed. getRow() on the last row is the row count,
		// 0 when empty.
		Statement stmt = getDbOracleConnect().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		try{
			ResultSet rs = stmt.executeQuery(queryStr);
			rs.last();
			if(rs.getRow() > 0){
				execute = true;
			}
		} finally {
			// Closing the statement also closes its result set.
			stmt.close();
		}
		return execute;
	}

	/**
	 * Flattens the result to one string: columns joined by "-", rows by ";", SQL NULL written as
	 * "NULL". Rows (1,'A') and (2,null) give "1-A;2-NULL". Values that contain "-" or ";" can't be
	 * told apart from separators.
	 */
	public String executeOracleQuery(Connection dbConnection, String queryStr) throws IOException, SQLException{
		String result = "";
		Statement stmt = dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = null;
			
		try{
			rs = stmt.executeQuery(queryStr);
			int r = 0;
			while(rs.next()){
				r++;
				for(int c=1;c<=rs.getMetaData().getColumnCount();c++){
					if(c>1 && c<=rs.getMetaData().getColumnCount()){
						result = result + "-";
					}
					if (rs.getString(c)!=null){
						result = result + rs.getString(c);
					}
					else{
						result = result + "NULL";
					}
				}
				result = result + ";";
			}
			// Drops the separator left after the last row.
			if(result.endsWith(";")) {
				result = result.substring(0, result.length() - 1);
			}
			// An empty result becomes the marker text and sets queryError, so two empty results
			// compare equal yet still fail.
			if(r == 0){
				queryError = true;
				result = "NO_RECORDS_FOUND";
			}
		} catch(Exception e){
			queryError = true;
			result = e.getMessage();
			return result;
		} finally {
			stmt.close();
		}
		return result;
	}
	
	public void closeOracleDB() throws SQLException{
		if(getDbOracleConnect()!=null)
			getDbOracleConnect().close();
	}

// Methods for SSH/SFTP file transfer
	public void sshConnect(String server, String user, String password) throws FileNotFoundException, JSchException, IOException{
		JSch jsch = new JSch();
		jschSession = jsch.getSession(user, server);
		jschSession.setConfig("StrictHostKeyChecking", "no");
		jschSession.setPassword(password);
		jschSession.connect();
	}

	/**
	 * Requires sshConnect first. Each call opens a new SFTP channel and replaces channelSftp. The
	 * file keeps its name under destFilePath and gets mode 777 in octal, 511 as an int: read,
	 * write and execute for all.
	 */
	public void sshFileCopy(String srcFilePath, String destFilePath) throws IOException, JSchException, NumberFormatException, SftpException{
		channelSftp = (ChannelSftp)jschSession.openChannel("sftp");
		channelSftp.connect();
		channelSftp.put(srcFilePath, destFilePath+"/"+new File(srcFilePath).getName());
		channelSftp.chmod(Integer.parseInt("777", 8), destFilePath+"/"+new File(srcFilePath).getName());
	}

	public void sshClose() throws SQLException, IOException{
		if(channelSftp != null){
			// Only the channel from the latest copy is exited here.
			channelSftp.exit();
		}
		// Disconnecting the session also closes the channels of earlier copies.
		if(jschSession != null){
			jschSession.disconnect();
		}
	}
	/**
	 * Set by formatQuery: empty when every {field} was found, otherwise the name of the field that
	 * was missing. checkTransformationRulesDb2Db reads it after each call.
	 */
	public String queryJsonFieldInvalid = "";
	/**
	 * Turns a spreadsheet query into runnable SQL. Line breaks become spaces, with \r\n replaced
	 * first so it yields one space. Each {field} becomes the value from the source JSON with
	 * single quotes doubled for SQL literals: {name} holding O'Neil gives O''Neil. An empty
	 * sourceJsonStr skips JSON substitution.
	 */
	public String formatQuery(String sourceJsonStr, String unformattedQuery) throws FileNotFoundException, IOException{
	String query = unformattedQuery.replace("\r\n"," ").replace("\r"," ").replace("\n"," ");
	queryJsonFieldInvalid = "";
	String jsonField="";
		if(!sourceJsonStr.isEmpty())
		{
			JsonObject jsonSourceObject = new JsonParser().parse(sourceJsonStr).getAsJsonObject();		
			if(query.matches(".*\\{.*\\}.*"))
			{
				// Each {field} is replaced in turn, up to the first that the source JSON lacks.
				Pattern p = Pattern.compile("(\\{[^{}]*\\})");
				Matcher m = p.matcher(query);
				// The matcher scans the original text, and replace swaps every copy of the same
				// {field} at once.
				while (m.find() && !query.contains("JSON_FIELD_NOT_FOUND"))
				{
					jsonField = m.group(1).substring(1, m.group(1).length()-1);
					query = query.replace(m.group(1), MarkupUtil.readJsonProperty(jsonField.trim(), jsonSourceObject, 0).replace("'", "''"));
				}
			}
			if(query.contains("JSON_FIELD_NOT_FOUND"))
			{
				// The loop stops right after the missing field, so jsonField still names it.
				queryJsonFieldInvalid = jsonField;
			}
			else
			{
				queryJsonFieldInvalid = "";
			}			
		}
		// Same single-placeholder rule as the builders: only the last %...% pair is looked up.
		if(query.matches(".*\\%.*\\%.*"))
		{				
			Pattern p = Pattern.compile(".*\\%(.*)\\%.*");
			Matcher m = p.matcher(query);
			if (m.find())
			{
				String pv = getEnvPropertyOf(m.group(1)).trim();
				if(pv!=null && !pv.isEmpty()){
					query = query.replace("%"+m.group(1)+"%", pv);
				}
			}            
		}
		return query;
	}
	
	/**
	 * Runs each rule row's target and source SQL and compares the flattened results. Row 0 holds
	 * headers, and columns are found by header text. The result column's right-hand neighbour
	 * receives notes. Formatted queries, values and verdicts are written back into the same
	 * workbook file. Returns false if any row is FAIL.
	 */
	public boolean checkTransformationRulesDb2Db(String mapDocPath, String mapSheetName, Connection srcDbConnection, Connection trgDbConnection) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException, org.json.simple.parser.ParseException, EncryptedDocumentException, InvalidFormatException{
		int fail = 0;
		// The source JSON comes from a file in the output folder named by a test-data column; its
		// fields fill the {field} placeholders of both queries.
		File jsonSrcFile = getFileFromDir(getOutputFolder() + getTestColumntData("KAFKA_RESPONSE"));
		String sourceJsonStr = new String(Files.readAllBytes(jsonSrcFile.toPath()));
		String[][] rulesData = readExcel(mapDocPath, mapSheetName);
		
		int TARGET_VALUE_INDEX = getColumnIndex(rulesData, "Target Value");
		int SOURCE_VALUE_INDEX = getColumnIndex(rulesData, "Source Value");
		int TRANS_RESULT_INDEX = getColumnIndex(rulesData, "Transformation Result");
		int TARGET_QUERY_INDEX = getColumnIndex(rulesData, "Target Query");
		int SOURCE_QUERY_INDEX = getColumnIndex(rulesData, "Source Query");
		FileInputStream file = new FileInputStream(mapDocPath);
		// The stream is closed once the workbook is loaded. The workbook stays in memory until it
		// is written back at the end.
		XSSFWorkbook workbook = new XSSFWorkbook(file);
		file.close();
		XSSFSheet sheet = workbook.getSheet(mapSheetName);
		for(int row=1; row<rulesData.length; row++){
			// Reset per row so an error in one row does not fail the next.
			queryError = false;
			String targetQuery = rulesData[row][TARGET_QUERY_INDEX];
			String srcQuery = rulesData[row][SOURCE_QUERY_INDEX];
			// A row needs both queries; otherwise it is SKIPPED and not counted as a failure.
			if(targetQuery != null && srcQuery != null && !targetQuery.isEmpty() && !srcQuery.isEmpty()){
				String trgResult = "";
				String srcResult = "";
				targetQuery = formatQuery(sourceJsonStr, rulesData[row][TARGET_QUERY_INDEX]);
				// A missing JSON field writes the note in place of the value and leaves trgResult
				// empty.
				if(!queryJsonFieldInvalid.isEmpty()){
					queryError=true;
					updateExcelCell(workbook, sheet, row, TARGET_VALUE_INDEX, queryJsonFieldInvalid+ " could not be found in the source JSON.");
				}else{
				updateExcelCell(workbook, sheet, row, TARGET_QUERY_INDEX, targetQuery);
				trgResult = executeOracleQuery(trgDbConnection, targetQuery);
				updateExcelCell(workbook, sheet, row, TARGET_VALUE_INDEX, trgResult);
				}
				
				srcQuery = formatQuery(sourceJsonStr, rulesData[row][SOURCE_QUERY_INDEX]);
				if(!queryJsonFieldInvalid.isEmpty()){
					queryError=true;
					updateExcelCell(workbook, sheet, row, SOURCE_VALUE_INDEX, queryJsonFieldInvalid+ " could not be found in the source JSON.");
				}else{
				updateExcelCell(workbook, sheet, row, SOURCE_QUERY_INDEX, srcQuery);
				srcResult = executeOracleQuery(srcDbConnection, srcQuery);
				updateExcelCell(workbook, sheet, row, SOURCE_VALUE_INDEX, srcResult);
				}
				
				// Equal results pass only with no query error. Both "NULL" gives CHECK, not a
				// failure; this happens for one row with one null column.
				if(trgResult.equals(srcResult) && !queryError){
					if(trgResult.equals("NULL") && srcResult.equals("NULL")){
						updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX, "CHECK");
						updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX+1, "Both Target and Source values are NULL.");
					}else{
						updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX, "PASS");
					}
				}else{
					fail++;
					updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX, "FAIL");
				}
			}else{
				updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX, "SKIPPED");
				updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX+1, "Target or Source Query is blank.");
			}
		}
		// Overwrites the rules workbook in place with all verdicts.
		FileOutputStream outFile =new FileOutputStream(new File(mapDocPath));
		workbook.write(outFile);
		workbook.close();
		outFile.close();
		if (fail > 0){
			return false;
		}
		return true;
	}
	
	/**
	 * Checks JSON-to-JSON mapping rules per row: ONE_TO_ONE compares source and target values,
	 * SEND_BLANK expects the target to be NULL or absent, and SET_<value> expects that literal.
	 * Other rules are SKIPPED, and rows with no rule are left untouched. Returns false if any row
	 * is FAIL.
	 */
	public boolean checkTransformationRulesJson2Json(String mapDocPath, String mapSheetName, String srcJson, String trgJson) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException, org.json.simple.parser.ParseException, EncryptedDocumentException, InvalidFormatException{
		int fail = 0;
		String[][] rulesData = readExcel(mapDocPath, mapSheetName);
		int TARGET_VALUE_INDEX = getColumnIndex(rulesData, "Target Value");
		int SOURCE_VALUE_INDEX = getColumnIndex(rulesData, "Source Value");
		int TRANS_RESULT_INDEX = getColumnIndex(rulesData, "Transformation Result");
		int TARGET_JPATH_INDEX = getColumnIndex(rulesData, "Target JSON Path");
		int SOURCE_JPATH_INDEX = getColumnIndex(rulesData, "Source JSON Path");
		int TRANS_RULE_INDEX = getColumnIndex(rulesData, "Transformation Rule");
		FileInputStream file = new FileInputStream(mapDocPath);
		XSSFWorkbook workbook = new XSSFWorkbook(file);
		file.close();
		XSSFSheet sheet = workbook.getSheet(mapSheetName);
		for(int row=1; row<rulesData.length; row++){
			String transRule = rulesData[row][TRANS_RULE_INDEX];
			String targetJPath = rulesData[row][TARGET_JPATH_INDEX];
			String srcJPath = rulesData[row][SOURCE_JPATH_INDEX];
			if(transRule != null){
				if((transRule.equals("ONE_TO_ONE")) || (transRule.equals("SEND_BLANK")) || (transRule.startsWith("SET_"))){
					// ONE_TO_ONE needs both paths. The other rules need only the target path and
					// fail further down when it is blank.
					if((transRule.equals("ONE_TO_ONE")) && (targetJPath == null || targetJPath.isEmpty() || srcJPath == null || srcJPath.isEmpty())){
						fail++;
						updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX, "FAIL");
						updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX+1, "Target or Source Json Path is blank.");				
					}else if(targetJPath != null && !targetJPath.isEmpty()){
						String trgResult = "";
						String srcResult = "";
						if(targetJPath != null && !targetJPath.isEmpty()){
							// Both JSON files are read and parsed again for every row, from
							// output-folder files named by the srcJson and trgJson test columns.
							File jsonTrgFile = getFileFromDir(getOutputFolder() + getTestColumntData(trgJson));
							String targetJsonStr = new String(Files.readAllBytes(jsonTrgFile.toPath()));
							JsonObject jsonTrgObject = new JsonParser().parse(targetJsonStr).getAsJsonObject();
							trgResult = MarkupUtil.readJsonProperty(targetJPath, jsonTrgObject, 0);
							updateExcelCell(workbook, sheet, row, TARGET_VALUE_INDEX, trgResult);
						}

						if(srcJPath != null && !srcJPath.isEmpty()){
							File jsonSrcFile = getFileFromDir(getOutputFolder() + getTestColumntData(srcJson));
							String sourceJsonStr = new String(Files.readAllBytes(jsonSrcFile.toPath()));
							JsonObject jsonSrcObject = new JsonParser().parse(sourceJsonStr).getAsJsonObject();
							srcResult = MarkupUtil.readJsonProperty(srcJPath, jsonSrcObject, 0);
							updateExcelCell(workbook, sheet, row, SOURCE_VALUE_INDEX, srcResult);
						}
						if(transRule.equals("ONE_TO_ONE")){
							if(compareTransRuleResult(srcResult, trgResult)){
								// Values starting with JSON_ are treated as sentinels; if both
								// fields are missing the row is CHECK, not a pass or failure.
								if(trgResult.startsWith("JSON_") && srcResult.startsWith("JSON_"))
								{
									updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX, "CHECK");
									updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX+1, "Both source and target JSON fields are not found.");
								}
								else
								{
									updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX, "PASS");
								}
							}else{
								fail++;
								updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX, "FAIL");
							}
						}
						else if(transRule.equals("SEND_BLANK")){
							// A target holding "NULL" passes. A missing target field also passes,
							// with a note, and any other value fails.
							if(!trgResult.equals("JSON_FIELD_NOT_FOUND")){
								if(trgResult.equals("NULL")){
									updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX, "PASS");
								}else{
									fail++;
									updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX, "FAIL");
								}
							}
							else{
								updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX, "PASS");
								updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX+1, "Target field NOT found! (With an assumption of target Json path to be valid. Please check and rerun if invalid.)");
							}
						}else if(transRule.startsWith("SET_")){
							// "SET_ACTIVE" expects the target to compare equal to "ACTIVE" under
							// compareTransRuleResult.
							String actTrgValue = transRule.split("SET_")[1];
							if(compareTransRuleResult(actTrgValue, trgResult)){
								updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX, "PASS");
							}else{
								fail++;
								updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX, "FAIL");
							}
						}
					}else{
						fail++;
						updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX, "FAIL");
						updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX+1, "Target Json Path is blank.");
					}
				}else{
					updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX, "SKIPPED");
					updateExcelCell(workbook, sheet, row, TRANS_RESULT_INDEX+1, "Not Automated. To be checked manually.");
				}
			}
		}
		FileOutputStream outFile =new FileOutputStream(new File(mapDocPath));
		workbook.write(outFile);
		workbook.close();
		outFile.close();
		if (fail > 0){
			return false;
		}
		return true;
	}
	
	/**
	 * Tries a date comparison first. src is parsed as an ISO-like timestamp whose Z is a literal,
	 * so it is read in the JVM zone, and trg as day/month/year. The result is true on the same
	 * calendar day. Any parse failure falls through to text rules.
	 */
	public boolean compareTransRuleResult(String srcVal, String trgVal){
		try{
			if(DateUtils.isSameDay((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(srcVal)),(new SimpleDateFormat("dd/MM/yyyy").parse(trgVal)))){
				return true;
			}else
				return false;
		}catch(Exception e){
			// Numbers lose their fractional part by truncation, so "12.90" and "12" match.
			if(NumberUtils.isNumber(srcVal) && srcVal.split("\\.").length > 1){
				srcVal = srcVal.split("\\.")[0];
			}if(NumberUtils.isNumber(trgVal) && trgVal.split("\\.").length > 1){
				trgVal = trgVal.split("\\.")[0];
			}
			if(srcVal.equals(trgVal)){
				return true;
			}else if((srcVal.equalsIgnoreCase("Y") && trgVal.equalsIgnoreCase("TRUE")) || (srcVal.equalsIgnoreCase("TRUE") && trgVal.equalsIgnoreCase("Y")) ||
					(srcVal.equalsIgnoreCase("N") && trgVal.equalsIgnoreCase("FALSE")) || (srcVal.equalsIgnoreCase("FALSE") && trgVal.equalsIgnoreCase("N"))){
				return true;
			}else{
				return false;
			}
		}
	}
}
