/*
 * Cucumber step definitions that drive REST API tests using state inherited from Config and shared
 * across steps, such as requestData, buPayLoadFileName and the "$GV_" global variables. A scenario
 * starts by resetting that state and naming the test script, then loads spreadsheet rows from a
 * working copy of the test data file. Later steps pick a payload file, rewrite its XML or JSON
 * fields with generated identifiers and spreadsheet values, and record those values as global
 * variables. Other steps save identifiers and properties to log or properties files, wait, or
 * write to the report.
 */
package com.norrerex.auto.api.stepDefinitions.restapi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrerex.auto.api.lib.config.Config;
import com.norrerex.auto.api.lib.util.MarkupUtil;
import com.norrerex.auto.api.lib.util.TransformUtil;

import cucumber.api.java.en.And;
import cucumber.api.java.en.Given;
import cucumber.api.java.en.Then;

import io.restassured.RestAssured;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.apache.commons.lang3.RandomStringUtils;

public class CommonStepDefs extends Config{
	
	@Given("^I start API test \"([^\"]*)\"$")
	public void i_start_API_test(String scnName) {
		// Resetting requestData to an empty array makes every row loop in the update steps do
		// nothing until the fetch step loads rows, and a fresh RestAssured.given() starts each
		// test with a new request specification.
		requestData = new String[0][];
		setWorkSheetName("");
		testScriptName = scnName;
		restAssuredGiven = RestAssured.given();
		
		log2Report("################################################################################");
		log2Report("\"#########################  "+scnName+"  ##########################");
		log2Report("################################################################################");
	}
	
	@Given("^I start the E2E API scenario \"([^\"]*)\"$")
	public void i_start_the_e2e_api_scenario(String scnName) throws Throwable {
		// Only the E2E scenario name is recorded here; requestData, the worksheet and the request
		// specification keep whatever earlier steps left in them.
		e2eScenarioName =  scnName;
		log2Report("################################################################################");
		log2Report("\"#########################  "+scnName+"  ##########################");
		log2Report("################################################################################");
	}
	
	@Given("^I set the worksheet \"([^\"]*)\"$")
	public void i_set_worksheet(String workSheetName) throws Throwable {
		setWorkSheetName(workSheetName);
	}
	
	
	
	@Given("^I fetch the data from \"([^\"]*)\"$")
	public void i_fetch_the_data_from(String excelFile) throws Throwable {
		testDataFilePath = System.getProperty("user.dir") + "/TestData/" + excelFile;
		// Work on a copy of the test data kept in the output folder
		new File(getOutputFolder() + "output/response").mkdirs();
		new File(getOutputFolder() + "output/testdata/" + excelFile).getParentFile().mkdirs();
		// The copy is made only when no working copy exists yet, so later scenarios in the same
		// run read the working copy and see any edits made to it before.
		if (!new File(getOutputFolder() + "output/testdata/" + excelFile).exists()) {
			 Files.copy(Paths.get(testDataFilePath),
					Paths.get(getOutputFolder() + "output/testdata/" + excelFile),
					StandardCopyOption.REPLACE_EXISTING);
		}
		 testDataFilePath = getOutputFolder() + "output/testdata/" + excelFile;
		
		requestData = readExcel(testScriptName);
	}
	
	@Given("^I wait for \"([^\"]*)\" seconds$")
	public void i_wait_for_sec(String delay) throws Throwable {
		// A non-numeric delay makes Long.parseLong throw NumberFormatException before any sleep
		// happens.
		TimeUnit.SECONDS.sleep(Long.parseLong(delay));
	}
	
	@Given("^I fetch the payload to POST \"([^\"]*)\"$")
	public void i_fetch_the_payload_to_POST(String entity) throws Throwable {
		// The file list is rebuilt only on the first call or when the entity changes; repeated
		// calls for the same entity step through the cached iterator instead.
		if(buPayloadIterate == null || !priorEntity.equals(entity)) {
			buPayLoadsLst = new ArrayList<>();
			try (Stream<Path> paths = Files.walk(Paths.get(System.getProperty("user.dir")+"/JSONFiles/Payload/BulkUpload/"+entity))) {
				buPayLoadsLst = paths
	        .filter(Files::isRegularFile)
	        .filter(p -> p.getFileName().toString().endsWith(".json")).map(Path::toFile)
           .collect(Collectors.toList());
			}
			// Files are used in the order Files.walk returns them, and subfolders are included
			// because walk descends into them.
			buPayloadIterate = buPayLoadsLst.iterator();
		}
		if(buPayloadIterate.hasNext()) {
			buPayLoadFileName = "BulkUpload/"+entity+"/"+buPayloadIterate.next().getName();
			log2Report("Payload - "+buPayLoadFileName);
		}else {
			// When the iterator is exhausted it is restarted, so payloads cycle round-robin; with
			// three files the fourth call returns the first again. A folder with no .json files
			// makes next() throw NoSuchElementException.
			buPayloadIterate = buPayLoadsLst.iterator();
			buPayLoadFileName = "BulkUpload/"+entity+"/"+buPayloadIterate.next().getName();
			log2Report("Payload - "+buPayLoadFileName);
		}
		priorEntity = entity;
	}
	
	@And("^I update XML payload with unique identifiers")
	public void i_update_the_xml_payload_with_unique_identifier_text() throws Throwable {
		HashMap<String, String> fieldMap = new HashMap<>();

		String xmlFileName = getTestColumntData("REQUEST_XML");
		// A payload chosen by a selection step wins over the REQUEST_XML column, and
		// buPayLoadFileName is not cleared here, so it stays in force for later updates.
		if(!buPayLoadFileName.isEmpty()) {
			xmlFileName = buPayLoadFileName;
		}
		
		File requestPayloadFile = null;
		// Names beginning with "output" or "Output" are resolved under the working directory; all
		// other names are resolved under JSONFiles/Payload.
		if(xmlFileName.startsWith("output") || (xmlFileName.startsWith("Output"))) {
			requestPayloadFile = new File(System.getProperty("user.dir") + "/" + xmlFileName);
		}else {
			requestPayloadFile = new File(System.getProperty("user.dir") + "/JSONFiles/Payload/" + xmlFileName);
		}

		
		int COLUMN_INDEX_UPDATE_UNIQUE_IDENTIFIER = -1;
		String unqField = "";
		String autoStringPrefix;
		String autoString;
		int length;
		int rowcount = requestData.length;
		for (int i = 1; i < rowcount; i++) {
			COLUMN_INDEX_UPDATE_UNIQUE_IDENTIFIER = checkNGetColumnIndex("UPDATE_UNIQUE_IDENTIFIER");
			// Only an exact "N" skips the row; null, empty or any other value keeps it.
			if (COLUMN_INDEX_UPDATE_UNIQUE_IDENTIFIER != -1 && "N".equals(requestData[i][COLUMN_INDEX_UPDATE_UNIQUE_IDENTIFIER]))
				continue;
			// The prefix is "A" plus ten digits of day, month, hour of the day, minutes and
			// seconds, e.g. "A0503141530" for 5 March at 14:15:30. Rows handled in the same second
			// get the same prefix.
			autoStringPrefix = "A" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("ddMMHHmmss"));
			autoString = autoStringPrefix;
			length = autoString.length();
			int COLUMN_INDEX_UNIQUE_IDENTIFIER_FIELD = checkNGetColumnIndex("UNIQUE_IDENTIFIER_FIELD");
			// Without a UNIQUE_IDENTIFIER_FIELD column no row has an identifier to update.
			unqField = COLUMN_INDEX_UNIQUE_IDENTIFIER_FIELD == -1 ? null : requestData[i][COLUMN_INDEX_UNIQUE_IDENTIFIER_FIELD];
			if (unqField == null || unqField.isEmpty())
				continue;

			// Parameters are read left to right and later ones overwrite earlier ones: "$name"
			// takes a global variable's value, "#n" sets a length of n, "%text" uses text
			// literally, and any other entry becomes the field path. For example "/Order/Id|%ABC"
			// gives path "/Order/Id" and value "ABC".
			String uniqueParams[] = unqField.split("\\|");
			for(String param: uniqueParams) {
			if (param.trim().startsWith("$")) {
				autoString = getGlobalVariable(param.trim()).toString();
				length = autoString.length();
			} else if (param.trim().startsWith("#")) {
				length = Integer.parseInt(param.trim().replaceFirst("#", ""));
				autoString = autoStringPrefix.concat("_").concat(RandomStringUtils.random(length, true, true));
			} else if (param.trim().startsWith("%")) {
				autoString = param.trim().replaceFirst("%", "");
				length = autoString.length();
			} else {
				unqField = param.trim();
			}
			}
			if (unqField != null && !unqField.trim().isEmpty()) {
				// The stored value is the first length characters of autoString; for "$" and "%"
				// parameters length is the whole string, while "#n" keeps just n characters.
				fieldMap.put(unqField, autoString.substring(0, length));
			}

			String[] xPathArr = unqField.split("/");
			// The global name comes from the last XPath segment, so "/Order/Header/OrderId" is
			// stored as "$GV_ORDERID".
			setGlobalVariable("$GV_" + xPathArr[xPathArr.length - 1].toUpperCase().trim(), autoString.substring(0, length));
		}

		int COLUMN_INDEX_UPDATE_FIELD_NAMES;
		rowcount = requestData.length;
		COLUMN_INDEX_UPDATE_FIELD_NAMES = checkNGetColumnIndex("UPDATE_FIELD_NAMES");
		String addFieldName;
		String addFieldValue;
		if (COLUMN_INDEX_UPDATE_FIELD_NAMES != -1) {
			for (int i = 1; i < rowcount; i++) {
				addFieldName = requestData[i][COLUMN_INDEX_UPDATE_FIELD_NAMES];
				// The value is read from the column right after UPDATE_FIELD_NAMES, so the two
				// columns must stay next to each other.
				addFieldValue = requestData[i][COLUMN_INDEX_UPDATE_FIELD_NAMES + 1];

				// Unlike the JSON step, a row whose value cell is null is skipped rather than
				// written as an empty string.
				if (addFieldName == null || addFieldValue == null || addFieldName.isEmpty())
					continue;

				if (addFieldValue.startsWith("$")) {
					addFieldValue = getGlobalVariable(addFieldValue).toString();
				} else if (addFieldValue.matches(".*\\%.*\\%.*")) {
					Pattern p = Pattern.compile(".*\\%(.*)\\%.*");
					Matcher m = p.matcher(addFieldValue);
					if (m.find()) {
						String pv = getEnvPropertyOf(m.group(1));
						if (pv != null && !pv.isEmpty()) {
							addFieldValue = addFieldValue.replace("%" + m.group(1) + "%", pv);
						}
					}
				} else if (addFieldValue.startsWith("{")) {
					TransformUtil util = new TransformUtil();
					JsonObject updFieldsObj = new JsonParser().parse(addFieldValue).getAsJsonObject();
					String functionName = updFieldsObj.get("functionname").getAsString();
					// Only GENERATE_CURR_DATE is handled; any other functionname leaves the raw
					// JSON text as the field value.
					switch (functionName) {
					case "GENERATE_CURR_DATE":
						addFieldValue = util.getCurrentDate(updFieldsObj);
						break;
					// Include functions here
					default:
					}
				}

				fieldMap.put(addFieldName, addFieldValue);
			}
		}

		// Every collected field is written in a single call, so identifier rows and update rows
		// can set the same path, with update rows winning because they are put into the map later.
		MarkupUtil.updateXMLFile(requestPayloadFile, fieldMap);
	}
	
	@Given("^I set the request payload to \"([^\"]*)\"$")
	public void i_set_the_request_payload_to(String payloadname) throws Throwable {
		// The column value is used as a prefix and payloadname is appended to it, so the column
		// should end with the folder separator.
		buPayLoadFileName = getTestColumntData("REQUEST_JSON")+payloadname;
	}
	
	@Given("^I set the XML request payload to \"([^\"]*)\"$")
	public void i_set_the_xml_request_payload_to(String payloadname) throws Throwable {
		buPayLoadFileName = getTestColumntData("REQUEST_XML")+payloadname;
	}
	
	@Given("^I set the IA payload to \"([^\"]*)\"$")
	public void i_set_the_ia_payload_to(String payloadname) throws Throwable {
		buPayLoadFileName = getTestColumntData("IA_SRC_PATH")+payloadname;
		// The false value lasts for just one update, because the JSON update step sets
		// jsonLowerCamelCase back to true after saving.
		jsonLowerCamelCase = false;
	}
	
	
	@And("^I update the request payload with unique identifier text$")
	public void i_update_the_request_payload_with_unique_identifier_text() throws Throwable{
		HashMap<String, String> fieldMap = new HashMap<>();

		String jsonFileName = getTestColumntData("REQUEST_JSON");
		if(!buPayLoadFileName.isEmpty()) {
			jsonFileName = buPayLoadFileName;
		}
		File requestPayloadFile = null;
		if(jsonFileName.startsWith("output") || (jsonFileName.startsWith("Output"))) {
			requestPayloadFile = new File(System.getProperty("user.dir") + "/" + jsonFileName);
		}else {
			requestPayloadFile = new File(System.getProperty("user.dir") + "/JSONFiles/Payload/" + jsonFileName);
		}

		
		int COLUMN_INDEX_UPDATE_UNIQUE_IDENTIFIER = -1;
		String unqField = "";
		String autoStringPrefix;
		String autoString;
		int length;
		int rowcount = requestData.length;
		int COLUMN_INDEX_UNIQUE_IDENTIFIER_FIELD;
		COLUMN_INDEX_UNIQUE_IDENTIFIER_FIELD = checkNGetColumnIndex("UNIQUE_IDENTIFIER_FIELD");
		if(COLUMN_INDEX_UNIQUE_IDENTIFIER_FIELD!=-1){
			for(int i=1;i<rowcount;i++) {
				COLUMN_INDEX_UPDATE_UNIQUE_IDENTIFIER = checkNGetColumnIndex("UPDATE_UNIQUE_IDENTIFIER");
				if (COLUMN_INDEX_UPDATE_UNIQUE_IDENTIFIER != -1 && "N".equals(requestData[i][COLUMN_INDEX_UPDATE_UNIQUE_IDENTIFIER]))
					continue;
				// The 10 ms pause makes each row read a later clock time, so consecutive rows get
				// prefixes that differ in their millisecond digits.
				TimeUnit.MILLISECONDS.sleep(10);
				// The prefix is "A" plus 19 digits: four fraction-of-second digits, day, month,
				// two-digit year, hour, minutes, seconds and three millisecond digits.
				autoStringPrefix = "A" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("SSSSddMMyyHHmmssSSS"));
				autoString = autoStringPrefix;
				length = autoString.length();
				unqField = requestData[i][COLUMN_INDEX_UNIQUE_IDENTIFIER_FIELD];
				if (unqField == null || unqField.isEmpty())
					continue;

				String uniqueParams[] = unqField.split("\\|");
				for(String param: uniqueParams) {
				if (param.trim().startsWith("$")) {
					autoString = getGlobalVariable(param.trim()).toString();
					length = autoString.length();
				} else if (param.trim().startsWith("#")) {
					length = Integer.parseInt(param.trim().replaceFirst("#", ""));
					autoString = autoStringPrefix.concat("_").concat(RandomStringUtils.random(length, true, true));
				} else if (param.trim().startsWith("%")) {
					autoString = param.trim().replaceFirst("%", "");
					length = autoString.length();
				} else {
					unqField = param.trim();
				}
				}
				if (unqField != null && !unqField.trim().isEmpty()) {
					fieldMap.put(unqField, autoString.substring(0, length));
				}

				if(unqField.contains(".")) {
					// For a dotted path the last segment names the variable, so
					// "order.header.refId" is stored as "$GV_REFID".
					setGlobalVariable("$GV_" + unqField.split("[.]")[unqField.split("[.]").length-1].toUpperCase(), autoString.substring(0, length));
				}else {
					setGlobalVariable("$GV_" + unqField.toUpperCase(), autoString.substring(0, length));
				}
			}
		}

		int COLUMN_INDEX_UPDATE_FIELD_NAMES;
		String addFieldName;
		String addFieldValue = "";
		rowcount = requestData.length;
		COLUMN_INDEX_UPDATE_FIELD_NAMES = checkNGetColumnIndex("UPDATE_FIELD_NAMES");
		if (COLUMN_INDEX_UPDATE_FIELD_NAMES != -1) {
			for (int i = 1; i < rowcount; i++) {
				addFieldName = requestData[i][COLUMN_INDEX_UPDATE_FIELD_NAMES];
				// A null value cell is turned into an empty string, so the field is still written
				// and the "$" check below never sees null.
				if(requestData[i][COLUMN_INDEX_UPDATE_FIELD_NAMES + 1]==null) {
					addFieldValue = "";
				}else {
					addFieldValue = requestData[i][COLUMN_INDEX_UPDATE_FIELD_NAMES + 1];
					
				}

				if (addFieldName == null || addFieldName.isEmpty())
					continue;

				if (addFieldValue.startsWith("$")) {
					addFieldValue = getGlobalVariable(addFieldValue).toString();
				}

				fieldMap.put(addFieldName, addFieldValue);
				// Every updated field is also stored as a global variable, named the same way as
				// the identifier fields above.
				if(addFieldName.contains(".")) {
					setGlobalVariable("$GV_" + addFieldName.split("[.]")[addFieldName.split("[.]").length-1].toUpperCase(), addFieldValue);
				}else {
					setGlobalVariable("$GV_" + addFieldName.toUpperCase(), addFieldValue);
				}
			}
		}
		// The payload file is saved once, with the identifier fields and the update fields
		// together.
		updateJSONFieldAndSave(requestPayloadFile, fieldMap);
		jsonLowerCamelCase = true;
	
	}
	
	
	@Then("^I add \"([^\"]*)\" seconds of delay$")
	public void i_add_delay_in_seconds(String delay) throws Throwable{
		// Same effect as the wait step, but the delay is parsed as an int.
		TimeUnit.SECONDS.sleep(Integer.parseInt(delay));
	}
	
	@Then("^I update the global variables$")
	public void i_update_global_variables() throws FileNotFoundException, IOException {
		String reqJsonPath = getTestColumntData("REQUEST_JSON");
		int count;
		String gv;
		String gv_field;
		String fieldValue;
		int COLUMN_INDEX_GLOBAL_VARIABLE = getColumnIndex("GLOBAL_VARIABLE");
		if(COLUMN_INDEX_GLOBAL_VARIABLE != -1) {
			count = requestData.length;
			for(int i=1;i<count;i++) {
				gv = requestData[i][COLUMN_INDEX_GLOBAL_VARIABLE];
				gv_field=gv;
				if(gv==null || gv.isEmpty())
					continue;
				// The part before the first underscore is the JSON field to read, and the part
				// after the last dot names the variable. For "header.orderId_x" the field is
				// "header.orderId" and the variable is "$GV_ORDERID_X".
				if(gv.contains("_")) {
					gv_field=gv.split("_")[0].trim();
				}
				if(gv.contains(".")) {
					gv=gv.split("[.]")[gv.split("[.]").length-1];
				}
				try {
					// The payload file is re-read and parsed for every row, so any values written
					// by earlier update steps are picked up.
					fieldValue = MarkupUtil.readJsonProperty(gv_field, new Gson().fromJson(new String(Files.readAllBytes(new File(System.getProperty("user.dir") + "/JSONFiles/Payload/" + reqJsonPath).toPath())),JsonObject.class),0);
					setGlobalVariable("$GV_" + gv.toUpperCase(), fieldValue);
				}catch(Exception e) {
					// Any failure, such as a missing file or field, skips that row quietly and
					// leaves its global variable unchanged.
					continue;
				}
			}
		}
	}
	
	@Then("^I store the identifier \"([^\"]*)\" to a file$")
	public void i_store_the_identifier_to_a_file(String entity) throws Throwable {
		// The file is opened in append mode and a newline is written before each entry, so entries
		// of the form "entity - id - identity" build up line by line across runs.
		BufferedWriter bw = new BufferedWriter(new FileWriter(getOutputFolder() + "output/bulkUpload.log",true));
		try {
			bw.newLine();
			bw.append(entity+" - "+getGlobalVariable("$GV_UNIQUE_IDENTIFIER_FIELD").toString()+" - "+getGlobalVariable("$GV_IDENTITY").toString());
		} finally {
			bw.close();
		}
	}
	
	@Then("^I store the identifier \"([^\"]*)\"$")
	public void i_store_the_identifier(String scn) throws Throwable {
		String entity =  getTestColumntData("ENTITY");
		// The values are stored under entity-specific names such as "$GV_ORDER_IDENTITY", so
		// identifiers from several entities can live side by side.
		setGlobalVariable("$GV_"+entity+"_UNIQUE_IDENTIFIER_FIELD",getResponsePath(uniqueIdentifier));
		setGlobalVariable("$GV_"+entity+"_IDENTITY",getResponsePath("identity"));
		// The file is created empty first, with its folder, because the layout load below needs an
		// existing file.
		if(!new File("C:/temp/environment.properties").exists()) {
			new File("C:/temp").mkdirs();
			new File("C:/temp/environment.properties").createNewFile();
		}
		// Loading through a PropertiesConfigurationLayout keeps the file's existing comments and
		// key order when it is saved back.
		PropertiesConfiguration config = new PropertiesConfiguration();
		PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout(config);
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(new File("C:/temp/environment.properties")))) {
			layout.load(reader);
		}
		// The entity name is the property key, so a second call for the same entity replaces its
		// earlier identifier.
		config.setProperty(entity, getResponsePath(uniqueIdentifier));
		try (FileWriter writer = new FileWriter(new File("C:/temp/environment.properties"))) {
			layout.save(writer);
		}
		
	}
	
	@Then("^I store the api property \"([^\"]*)\" with the value \"([^\"]*)\" to a file$")
	public void i_store_the_api_property(String prop, String value) throws Throwable {
		// Global variables are resolved before placeholders, so a global variable's value may
		// itself contain a %NAME% placeholder that gets replaced below.
		if(value.startsWith("$GV_")) {
			value = getGlobalVariable(value).toString();
		}
		if(value.matches(".*\\%.*\\%.*")) {
			Pattern p = Pattern.compile(".*\\%(.*)\\%.*");
			Matcher m =p.matcher(value);
			if(m.find()) {
					String pv = getEnvPropertyOf(m.group(1));
					if(pv!=null&&!pv.isEmpty()) {
						value = value.replace("%"+m.group(1)+"%", pv);
					}
			}
		}
		PropertiesConfiguration config = new PropertiesConfiguration();
		PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout(config);
		// Unlike the identifier store, this file is not created when it is missing, and
		// FileInputStream then throws FileNotFoundException.
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(new File(System.getProperty("user.dir")+"/environment.properties")))) {
			layout.load(reader);
		}
		config.setProperty(prop, value);
		try (FileWriter writer = new FileWriter(new File(System.getProperty("user.dir")+"/environment.properties"))) {
			layout.save(writer);
		}
		
	}
	
	@Then("^I log custom message \"([^\"]*)\" to the API report$")
	public void i_log_custom_message_to_the_api_report(String message) throws Throwable {
		log2Report(message);
	}
	@And("^I generate UUID as \"([^\"]*)\"$")
			public void i_generate_UUID_as(String UUIDIdentifier) throws Throwable {
		        String randomUUIDString = UUID.randomUUID().toString();
		        System.out.println("UUID is  --"+randomUUIDString);
		        // The identifier is upper-cased into the variable name, so "orderRef" is stored as
		        // "$GV_ORDERREF".
		        setGlobalVariable("$GV_"+UUIDIdentifier.toUpperCase(),randomUUIDString);
			}
}
