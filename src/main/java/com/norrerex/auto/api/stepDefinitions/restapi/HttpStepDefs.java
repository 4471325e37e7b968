/*
 * Cucumber steps that build REST Assured requests from the shared requestData table, send them,
 * and check the reply. The header step adds headers to the shared restAssuredGiven, so it must run
 * before a submit step to affect that request. The GET, POST and PUT steps each collect path
 * parameters from the URL_PARAMETERS column and the column to its right, send a request with an
 * OAuth2 bearer token, and store the reply in the shared response field. The validate step reads
 * that field, so it must run after a submit step.
 */
package com.norrerex.auto.api.stepDefinitions.restapi;

import com.norrerex.auto.api.lib.config.Config;

import cucumber.api.java.en.And;
import cucumber.api.java.en.Then;
import cucumber.api.java.en.When;

import io.restassured.response.Response;
import io.restassured.response.ValidatableResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

/**
 * This class contains step definitions which are related to Basic GET, POST & PUT methods
 */
public class HttpStepDefs extends Config {

	/**
	 * This method is used to set the header information
	 *
	 * @throws Throwable
	 */
	@And("^I add header information to request$")
	public void i_add_header_information_to_request() throws Throwable {

		HashMap<String, String> headerMap = new HashMap<String, String>();

		// A result of -1 means the column is absent, and then no headers are read; names are in
		// this column and values in the next one.
		int COLUMN_INDEX_HEADER = getColumnIndex("HEADER_NAMES");
		
		if (COLUMN_INDEX_HEADER != -1) {
			int count = requestData.length;
			// Row 0 is skipped; only rows from index 1 on hold name/value pairs.
			for (int i = 1; i < count; i++) {
				// A row is kept when the name is non-null and either the name or the value is
				// non-empty; a row with name "Accept" and an empty value still becomes a header.
				if (requestData[i][COLUMN_INDEX_HEADER] != null
						&& (!requestData[i][COLUMN_INDEX_HEADER].isEmpty() || !requestData[i][COLUMN_INDEX_HEADER + 1].isEmpty())) {
					if (requestData[i][COLUMN_INDEX_HEADER + 1].startsWith("$")) {
						// The resolved value is written back into requestData, so later steps
						// reading this cell see the resolved value, not the "$" reference.
						requestData[i][COLUMN_INDEX_HEADER + 1] = getGlobalVariable(
								requestData[i][COLUMN_INDEX_HEADER + 1]).toString();
					}
					// Names and values are trimmed, and a repeated name keeps the value from the
					// last row.
					headerMap.put(requestData[i][COLUMN_INDEX_HEADER].trim(), requestData[i][COLUMN_INDEX_HEADER + 1].trim());
				}
			}
		}

		// Runs even when the map is empty, leaving the request without added headers.
		restAssuredGiven.headers(headerMap);
	}

	/**
	 * This method is used to submit GET request
	 * 
	 * @throws IOException
	 */
	@When("^I submit the GET request$")
	public void i_submit_GET_request() throws IOException {

		HashMap<String, String> parameterNameValuePairs = new HashMap<String, String>();

		String endPointURL = getBaseURL() + getTestColumntData("URL_PATH");

		int COLUMN_INDEX_PARAMETER = getColumnIndex("URL_PARAMETERS");
		if (COLUMN_INDEX_PARAMETER != -1) {
			int count = requestData.length;
			for (int i = 1; i < count; i++) {
				if (requestData[i][COLUMN_INDEX_PARAMETER] != null
						&& (!requestData[i][COLUMN_INDEX_PARAMETER].isEmpty() || !requestData[i][COLUMN_INDEX_PARAMETER + 1].isEmpty())) {
					// Unlike the header step, the resolved value is not written back, and names
					// are not trimmed.
					if (requestData[i][COLUMN_INDEX_PARAMETER + 1].startsWith("$")) {
						parameterNameValuePairs.put(requestData[i][COLUMN_INDEX_PARAMETER],
								getGlobalVariable(requestData[i][COLUMN_INDEX_PARAMETER + 1]).toString());
					} else {
						parameterNameValuePairs.put(requestData[i][COLUMN_INDEX_PARAMETER],
								requestData[i][COLUMN_INDEX_PARAMETER + 1]);
					}
				}
			}
		}

		// The reply is kept in response for the status-code step.
		response = restAssuredGiven.auth().oauth2(getAuthenticationToken()).pathParams(parameterNameValuePairs).when()
				.get(endPointURL);
	}

	/**
	 * This method is used to submit POST request
	 * 
	 * @throws InterruptedException
	 * @throws IOException
	 */
	@When("^I submit the POST request$")
	public void i_submit_POST_request() throws InterruptedException, IOException {

		HashMap<String, String> parameterNameValuePairs = new HashMap<String, String>();

		String jsonFileName = getTestColumntData("REQUEST_JSON");

		int COLUMN_INDEX_PARAMETER = checkNGetColumnIndex("URL_PARAMETERS");
		if (COLUMN_INDEX_PARAMETER != -1) {
			int count = requestData.length;
			for (int i = 1; i < count; i++) {
				if (requestData[i][COLUMN_INDEX_PARAMETER] != null
						&& (!requestData[i][COLUMN_INDEX_PARAMETER].isEmpty() || !requestData[i][COLUMN_INDEX_PARAMETER + 1].isEmpty())) {
					if (requestData[i][COLUMN_INDEX_PARAMETER + 1].startsWith("$")) {
						parameterNameValuePairs.put(requestData[i][COLUMN_INDEX_PARAMETER],
								getGlobalVariable(requestData[i][COLUMN_INDEX_PARAMETER + 1]).toString());
					} else {
						parameterNameValuePairs.put(requestData[i][COLUMN_INDEX_PARAMETER],
								requestData[i][COLUMN_INDEX_PARAMETER + 1]);
					}
				}
			}
		}

		// A pending buPayLoadFileName takes precedence over the REQUEST_JSON cell.
		if(!buPayLoadFileName.isEmpty()) {
			jsonFileName = buPayLoadFileName;
		}
		
		
		File file = null;

		// Names starting "output" or "Output" resolve directly under the working directory; any
		// other name, such as "create.json", resolves to <user.dir>/JSONFiles/Payload/create.json.
		if (jsonFileName.startsWith("output") || jsonFileName.startsWith("Output")) {
			file = new File(System.getProperty("user.dir") + "/" + jsonFileName);
		} else {
			file = new File(System.getProperty("user.dir") + "/JSONFiles/Payload/" + jsonFileName);
		}

		String endPointURL = getBaseURL() + getTestColumntData("URL_PATH");

		response = restAssuredGiven.auth().oauth2(getAuthenticationToken()).pathParams(parameterNameValuePairs)
				.body(file).with().contentType("application/json").when().post(endPointURL);
		
		// Cleared after sending, so the override applies to only one POST or PUT.
		buPayLoadFileName = "";
	}

	/**
	 * This method is used to submit PUT request
	 * 
	 * @throws InterruptedException
	 * @throws IOException
	 */
	@When("^I submit the PUT request$")
	public void i_submit_PUT_request() throws InterruptedException, IOException {

		HashMap<String, String> parameterNameValuePairs = new HashMap<String, String>();

		String jsonFileName = getTestColumntData("REQUEST_JSON");

		String endPointURL = getBaseURL() + getTestColumntData("URL_PATH");

		int COLUMN_INDEX_PARAMETER = checkNGetColumnIndex("URL_PARAMETERS");
		if (COLUMN_INDEX_PARAMETER != -1) {
			int count = requestData.length;
			for (int i = 1; i < count; i++) {
				if (requestData[i][COLUMN_INDEX_PARAMETER] != null
						&& (!requestData[i][COLUMN_INDEX_PARAMETER].isEmpty() || !requestData[i][COLUMN_INDEX_PARAMETER + 1].isEmpty())) {
					if (requestData[i][COLUMN_INDEX_PARAMETER + 1].startsWith("$")) {
						parameterNameValuePairs.put(requestData[i][COLUMN_INDEX_PARAMETER],
								getGlobalVariable(requestData[i][COLUMN_INDEX_PARAMETER + 1]).toString());
					} else {
						parameterNameValuePairs.put(requestData[i][COLUMN_INDEX_PARAMETER],
								requestData[i][COLUMN_INDEX_PARAMETER + 1]);
					}
				}
			}
		}
		

		// Same body-file selection as the POST step.
		if(!buPayLoadFileName.isEmpty()) {
			jsonFileName = buPayLoadFileName;
		}
		
		File file = null;

		if (jsonFileName.startsWith("output") || jsonFileName.startsWith("Output")) {
			file = new File(System.getProperty("user.dir") + "/" + jsonFileName);
		} else {
			file = new File(System.getProperty("user.dir") + "/JSONFiles/Payload/" + jsonFileName);
		}

		response = restAssuredGiven.auth().oauth2(getAuthenticationToken()).pathParams(parameterNameValuePairs)
				.body(file).with().contentType("application/json").when().put(endPointURL);
		
		// Cleared so the next POST or PUT falls back to REQUEST_JSON.
		buPayLoadFileName = "";
		
	}

	/**
	 * This method is used to validate Status Code
	 * 
	 * @throws IOException
	 *
	 */
	@Then("^I validate status code in response$")
	public void i_validate_status_code_in_response() throws IOException, EncryptedDocumentException, InvalidFormatException {

		String statusCode = getTestColumntData("Status_Code");

		// responseStr keeps the pretty-printed body for other steps; prettyPrint also prints it to
		// the console.
		responseStr = response.prettyPrint();

		// Saved as <testScriptName>_response.json, so a later run of the same script overwrites
		// it.
		Files.write(Paths.get(getOutputFolder() + "output/response/" + testScriptName + "_response.json"),
				response.prettyPrint().getBytes());

		int COLUMN_INDEX_RESPONSE = getColumnIndex("RESPONSE");
		// Records the saved file's path in the RESPONSE column.
		writeExcel(COLUMN_INDEX_RESPONSE, 1, getOutputFolder() + "output/response/"
				+ testScriptName + "_response.json");
		
		// The assertion comes after saving, so the body is kept even when the status check fails.
		// A non-numeric Status_Code throws NumberFormatException.
		response.then().assertThat().statusCode(Integer.parseInt(statusCode));
		log2Report("Status Code matches with - " + statusCode);
	}
}
