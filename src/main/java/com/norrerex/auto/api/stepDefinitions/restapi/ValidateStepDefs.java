/*
 * Cucumber step definitions that check the REST Assured response held in inherited state against
 * the rows of the test-data sheet in requestData. Results go back to the sheet through writeExcel
 * and to the report through log2Report. The save step should run before any step that reads global
 * variables. It stores the pretty-printed body, fails on error payloads, and fills the $GV_
 * variables that later steps use in place of expected values starting with "$". Most checks count
 * failures across all rows and assert once at the end, so every row gets its result written first.
 */
package com.norrerex.auto.api.stepDefinitions.restapi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norrerex.auto.api.lib.config.Config;
import com.norrerex.auto.api.lib.util.MarkupUtil;

import cucumber.api.java.en.Then;
import cucumber.api.java.en.When;

import io.restassured.RestAssured;
import io.restassured.response.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Assert;

/**
 * Inherits its shared state from Config: response, requestData, testScriptName, responseStr,
 * uniqueIdentifier and testDataFilePath, along with the sheet, report and global-variable helpers.
 */
public class ValidateStepDefs extends Config {

	@Then("^I save the response$")
	public void i_save_the_response() throws Throwable {
		// Assert.fail throws AssertionError, so an empty body stops the step here and nothing is
		// written.
		if (response.asString().isEmpty()) {
			Assert.fail("Response is Empty/Null");
		}
		try {
			// For a JSON object, size() counts its top-level keys, so a body of {} or [] also
			// fails. The AssertionError is caught and rethrown with the same message as the
			// empty-body case.
			response.then().assertThat().body("size()",
					Matchers.greaterThan(0));
		} catch (AssertionError ae) {
			Assert.fail("Response is Empty/Null");
		}
		responseStr = response.prettyPrint();
		// mkdirs creates any missing parent folders; without it, Files.write would throw when
		// JSONFiles/Payload does not exist yet.
		new File(System.getProperty("user.dir") + "/JSONFiles/Payload").mkdirs();
		Files.write(Paths.get(System.getProperty("user.dir") + "/JSONFiles/Payload/response.json"),
				responseStr.getBytes());

		String responseFilePath = "output/response/" +testScriptName + "_response.json";
		// If <script>_response.json already exists, the copy is written to
		// <script>_1_response.json instead. A later run with both files present overwrites the _1
		// file.
		if (new File(getOutputFolder() + responseFilePath).exists())
			responseFilePath = "output/response/" +testScriptName + "_1_response.json";
		Files.write(Paths.get(getOutputFolder() + responseFilePath), response.prettyPrint().getBytes());
		int COLUMN_INDEX_RESPONSE = getColumnIndex("RESPONSE");
		writeExcel(COLUMN_INDEX_RESPONSE, 1, getOutputFolder() + responseFilePath);

		// The error checks run only after the body has been saved and its path recorded, so a
		// failing response is still kept on disk and linked from the sheet.
		if (response.path("errorResponse.messageText") != null) {

			List<String> errorLst = getMessageTexts();

			if (!errorLst.isEmpty()) {

				String errorMsg = "";
				for (String err : errorLst) {
					if (err == null)
						err = "EXCEPTION encountered.";
					errorMsg = errorMsg + "\n" + err;
				}
				Assert.fail("ERROR in Response : " + errorMsg);
			}

		} else if (response.path("error_description") != null) {
			Assert.fail("ERROR in Response : " + response.path("error_description"));
		}

		// Data Prep : Setting up global variables
		int COLUMN_INDEX_UNIQUE_IDENTIFIER_FIELD = checkNGetColumnIndex("UNIQUE_IDENTIFIER_FIELD");
		// checkNGetColumnIndex returns -1 for an absent column; uniqueIdentifier then keeps the
		// value it already holds.
		if (COLUMN_INDEX_UNIQUE_IDENTIFIER_FIELD != -1)
			uniqueIdentifier = getDelimitedTestData("UNIQUE_IDENTIFIER_FIELD");

		setGlobalVariable("$GV_IDENTITY", getResponsePath("identity"));
		setGlobalVariable("$GV_UNIQUE_IDENTIFIER_FIELD", getResponsePath(uniqueIdentifier));
		setGlobalVariable("$GV_EVENT_TYPE", getResponsePath("eventType"));
		setGlobalVariable("$GV_LAST_MODIFIED_DATE", getResponsePath("lastModified"));
		setGlobalVariable("$GV_FUND_GIO_IDENTIFIER_TEXT", getResponsePath("fundGIOAccountNumberText"));
		setGlobalVariable("$GV_UBER_PTY_RLID", getResponsePath("uBERPtyRlID "));

		log2Report("identity - " + getGlobalVariable("$GV_IDENTITY").toString());
		log2Report(uniqueIdentifier + " - " + getGlobalVariable("$GV_UNIQUE_IDENTIFIER_FIELD").toString());

		int COLUMN_INDEX_GLOBAL_VARIABLE = checkNGetColumnIndex("GLOBAL_VARIABLE");
		if (COLUMN_INDEX_GLOBAL_VARIABLE != -1) {

			int count = requestData.length;
			// Row 0 is skipped; rows 1 onward are the data rows.
			for (int i = 1; i < count; i++) {
				String gv = requestData[i][COLUMN_INDEX_GLOBAL_VARIABLE];
				String gv_field = gv;

				if (gv == null || gv.isEmpty())
					continue;

				if (gv.contains("_"))
					gv_field = gv.split("_")[0].trim();

				// An example trace: the cell "acct_x.name" gives gv_field "acct" (text before the
				// first underscore) and gv "name" (text after the last dot). It then sets $GV_NAME
				// from the "acct" property of the response.
				if (gv.contains("."))
					gv = gv.split("[.]")[gv.split("[.]").length - 1];

				// The response string is parsed again on each row. Any exception is swallowed, so
				// a missing field simply leaves that global variable unset.
				try {
					String fieldValue = MarkupUtil.readJsonProperty(gv_field,
							new Gson().fromJson(responseStr, JsonObject.class), 0);
					setGlobalVariable("$GV_" + gv.toUpperCase(), fieldValue);
				} catch (Exception e) {
				}

			}
		}
	}

	// messageText could be a list or a string
	private List<String> getMessageTexts() {
		// RestAssured returns a JSON array as an ArrayList and a single value as itself. A single
		// message is wrapped in a one-element list so callers always loop over a list.
		List<String> errorLst = new ArrayList<>();
		if (response.path("errorResponse.messageText").getClass().equals(ArrayList.class))
			errorLst = response.path("errorResponse.messageText");
		else
			errorLst.add(response.path("errorResponse.messageText"));
		return errorLst;
	}

	@Then("^I validate mandatory fields in response$")
	public void i_validate_mandatory_fields_in_response() throws Throwable {

		// err counts rows whose tag is absent. The step fails only after every row has had its
		// result written.
		int err = 0;
		int rowcount = requestData.length;
		for (int i = 1; i < rowcount; i++) {

			int COLUMN_INDEX_MANDATORYTAG_NAMES = getColumnIndex("MANDATORYTAG_NAMES");

			if (requestData[i][COLUMN_INDEX_MANDATORYTAG_NAMES] == null
					|| requestData[i][COLUMN_INDEX_MANDATORYTAG_NAMES].isEmpty())
				continue;

			String manTagName = requestData[i][COLUMN_INDEX_MANDATORYTAG_NAMES];

			try {
				// "$" is the response root, so hasKey checks top-level keys only; a nested name
				// will not be found.
				response.then().assertThat().body("$", Matchers.hasKey(manTagName));
				// The result is written to the column just right of MANDATORYTAG_NAMES, on the
				// same row as the tag name.
				writeExcel(COLUMN_INDEX_MANDATORYTAG_NAMES + 1, i, "Mandatory tag found.");
				log2Report(manTagName + " - Mandatory tag found.");
			} catch (AssertionError ae) {
				err++;
				writeExcel(COLUMN_INDEX_MANDATORYTAG_NAMES + 1, i, "Mandatory tag could not be found.");
				log2Report(manTagName + " - Mandatory tag could not be found.");
			}
		}
		log2Report(getReportOutputFolderPath(testDataFilePath, "Test Data"));
		if (err > 0)
			Assert.fail("Mandatory Tag(s) not found.");
	}

	@Then("^I validate content type in response$")
	public void i_validate_content_type_in_response() throws InterruptedException, FileNotFoundException, IOException {

		String contentType = getTestColumntData("CONTENT_TYPE");
		// contentType throws AssertionError on a mismatch, so the log line below runs only when
		// the types match.
		response.then().assertThat().contentType(contentType);
		log2Report("Content type matches with -" + contentType);
	}

	@Then("^I validate specified field values in response$")
	public void i_validate_specified_field_values_in_response() throws Throwable {

		int err = 0;
		int rowcount = requestData.length;

		int COLUMN_INDEX_TAG_NAMES = getColumnIndex("TAG_NAMES");
		for (int i = 1; i < rowcount; i++) {

			if (requestData[i][COLUMN_INDEX_TAG_NAMES] == null || requestData[i][COLUMN_INDEX_TAG_NAMES].isEmpty())
				continue;

			String tagname = requestData[i][COLUMN_INDEX_TAG_NAMES];
			// The sheet layout is tag name, then expected value in the next column, then the
			// result two columns over.
			String tagValue = requestData[i][COLUMN_INDEX_TAG_NAMES + 1];

			// Expected values starting with "$" are global-variable names. For example,
			// "$GV_IDENTITY" is replaced by the identity stored during the save step.
			if (tagValue.startsWith("$")) {
				tagValue = getGlobalVariable(tagValue).toString();
			}

			if (tagValue.isEmpty())
				continue;

			writeExcel(COLUMN_INDEX_TAG_NAMES + 2, i, "Tag value matched.");

			// The match uses equals against the String expected value, so the response value must
			// be a String for a match.
			if (getResponsePath(tagname).equals(tagValue)) {
				writeExcel(COLUMN_INDEX_TAG_NAMES + 2, i, "Tag value matched.");
				log2Report(tagname + " - Tag value matches with - " + tagValue);
			} else {
				err++;
				writeExcel(COLUMN_INDEX_TAG_NAMES + 2, i,
						"Tag value do not match with - " + getResponsePath(tagname));
				log2Report(tagname + " - Tag value do not match with - " + tagValue + ".<act> - "
						+ getResponsePath(tagname));
			}
		}

		log2Report(getReportOutputFolderPath(testDataFilePath, "Test Data"));
		if (err > 0)
			Assert.fail("Tag value(s) do not match.");
	}

	@When("^I validate specified field values in GET response$")
	public void i_validate_specified_field_values_in_GET_response() throws Throwable {

		// The save step runs first. It fails on error payloads and refreshes the globals before
		// any values are compared.
		i_save_the_response();
		int err = 0;
		int rowcount = requestData.length;

		int COLUMN_INDEX_TAG_NAMES = getColumnIndex("TAG_NAMES");
		for (int i = 1; i < rowcount; i++) {

			if (requestData[i][COLUMN_INDEX_TAG_NAMES] == null || requestData[i][COLUMN_INDEX_TAG_NAMES].isEmpty())
				continue;

			String tagname = requestData[i][COLUMN_INDEX_TAG_NAMES];
			String tagValue = requestData[i][COLUMN_INDEX_TAG_NAMES + 1];
			String tagCompareOperator = "";

			// The operator column is optional. When it is absent, tagCompareOperator stays "" and
			// the plain string comparison is used.
			int COLUMN_INDEX_OPERATOR = checkNGetColumnIndex("TAG_COMPARE_OPERATOR");
			if (COLUMN_INDEX_OPERATOR != -1)
				tagCompareOperator = requestData[i][COLUMN_INDEX_OPERATOR];

			if (tagValue.startsWith("$")) {
				tagValue = getGlobalVariable(tagValue).toString();
			}

			if (tagValue.isEmpty())
				continue;

			List<Object> lstValues = new ArrayList<Object>();
			Object resPathObj = response.path(tagname);

			//Could be string or list or double or integer, or null where the tag is missing, which
			//then reads "null"
			if (resPathObj == null || !resPathObj.getClass().getName().endsWith("ArrayList"))
				lstValues.add(response.path(tagname));
			else
				lstValues = response.path(tagname);

			// Every element of a list value must satisfy the check. The first one that fails stops
			// the loop, and its value is written to the result cell.
			boolean matched = true;
			for (Object val : lstValues) {
				if (tagCompareOperator.equalsIgnoreCase("DATE_LAST_N_DAYS")) {
					// tagValue is the day count here, e.g. "7". Integer.parseInt throws on
					// non-numeric text, and a null value counts as a mismatch.
					boolean lastnDays = val != null && isDateLessThanNoOfDaysFromToday(val.toString(), Integer.parseInt(tagValue));
					if (!lastnDays) {
						err++;
						writeExcel(COLUMN_INDEX_TAG_NAMES + 2, i, "Tag value do not match with - " + val);
						matched = false;
						break;
					}
				} else {
					// String.valueOf lets numbers compare as text; for example, an integer 5
					// equals the expected "5".
					if (!String.valueOf(val).equals(tagValue)) {
						err++;
						writeExcel(COLUMN_INDEX_TAG_NAMES + 2, i, "Tag value do not match with - " + val);
						matched = false;
						break;
					}
				}
			}
			if (matched)
				writeExcel(COLUMN_INDEX_TAG_NAMES + 2, i, "Tag value matched.");
		}

		log2Report(getReportOutputFolderPath(testDataFilePath, "Test Data"));
		if (err > 0)
			Assert.fail("Tag value(s) do not match.");
		else
			log2Report("The specified tag values matches with the response.");
	}

	@Then("^I validate the version number and status type in response$")
	public void i_validate_the_version_number_and_status_type_in_response() throws Throwable {
		String getURL = getBaseURL() + getTestColumntData("GET_URL_PATH");
		String uniqueIdentifierField = getTestColumntData("UNIQUE_IDENTIFIER_FIELD");
		String uniqueIdentifierText = getGlobalVariable("$GV_UNIQUE_IDENTIFIER_FIELD").toString();
		boolean isInStatus = false;
		ArrayList<String> identityList = new ArrayList<String>();
		ArrayList<String> versionStatusTypeList = new ArrayList<String>();
		ArrayList<String> versionNumberList = new ArrayList<String>();

		// Querying API
		Thread.sleep(3000);
		// This local response shadows the inherited field, so the later steps still see the
		// original response, not this GET result. The call waits a fixed 3000 ms before querying.
		Response response = RestAssured.given().auth().oauth2(getAuthenticationToken())
				.pathParam(uniqueIdentifierField, uniqueIdentifierText).when().get(getURL);
		Files.write(
				Paths.get(getOutputFolder() + "output/response/" + testScriptName + "_GET_response.json"),
				response.prettyPrint().getBytes());
		String versionFieldStatusType = "versioningFields.versionStatusType";
		String versionFieldNumber = "versioningFields.versionNumber";
		
		// The three lists are read index by index below, so they must have the same length and
		// ordering.
		identityList = response.path("identity");
		versionStatusTypeList = response.path(versionFieldStatusType);
		versionNumberList = response.path(versionFieldNumber);
		int rowcount = requestData.length;
		for (int i = 1; i < rowcount; i++) {
			String actualTxt = "";
			String identity = "";
			int COLUMN_INDEX_VERSION_NUMBER = getColumnIndex("VERSION_NUMBER");
			int COLUMN_INDEX_VERSION_STATUS_TYPE = getColumnIndex("VERSION_STATUS_TYPE");

			String versionNumber = requestData[i][COLUMN_INDEX_VERSION_NUMBER];
			String versionStatusType = requestData[i][COLUMN_INDEX_VERSION_STATUS_TYPE];
			if (versionNumber == null || versionStatusType == null || versionNumber.isEmpty()
					|| versionStatusType.isEmpty())
				continue;

			for (int id = 0; id < identityList.size(); id++) {
				identity = String.valueOf(identityList.get(id));
				actualTxt = actualTxt + "Identity - " + String.valueOf(identityList.get(id)) + " - Version Number - "
						+ String.valueOf(versionNumberList.get(id)) + " - Version Status Type - "
						+ String.valueOf(versionStatusTypeList.get(id)) + "</BR>";
				// A trace: with versionNumber "2", an entry matches when its identity ends in
				// "-2", its versionNumber reads "2", and its status equals the expected status.
				// Any one matching entry is enough.
				if (identity.endsWith("-" + versionNumber)
						&& String.valueOf(versionNumberList.get(id)).equals(versionNumber)
						&& String.valueOf(versionStatusTypeList.get(id)).equals(versionStatusType)) {
					isInStatus = true;
					break;
				} else
					isInStatus = false;
			}

			if (isInStatus) {
				log2Report("Identity - " + identity + " suffixed with correct version - " + versionNumber);
				log2Report("Version Number matches with - " + versionNumber);
				log2Report("Version Status Type matches with - " + versionStatusType);
			} else {
				log2Report("[actual] - " + actualTxt);
				// Assert.fail stops at the first row without a matching entry, so later rows are
				// not checked.
				Assert.fail(
						"Version Number or Status Type is incorrect.[expected] - Identity version - " + versionNumber
								+ " - Version Number - " + versionNumber + " - Version Status Type - "
								+ versionStatusType);
			}
		}
	}
	
	@Then("^I validate the business rule \"([^\"]*)\"$")
	public void i_validate_the_business_rule(String result) throws Throwable {
		// Labels other than the two below fall through and do nothing, so the step passes.
		if (result.equalsIgnoreCase("POSITIVE TEST")) {
			i_save_the_response();
			i_validate_specified_field_values_in_response();
		} else if (result.equalsIgnoreCase("NEGATIVE TEST")) {
			// This path writes <script>_response.json directly, without the _1 fallback used by
			// the save step.
			Files.write(Paths.get(getOutputFolder() + "output/response/" + testScriptName + "_response.json"),
					response.prettyPrint().getBytes());
			int COLUMN_INDEX_RESPONSE = getColumnIndex("RESPONSE");
			writeExcel(COLUMN_INDEX_RESPONSE, 1,
					getOutputFolder() + "output/response/" + testScriptName + "_response.json");

			if (response.path("errorResponse.messageText") != null) {

				List<String> responseErrLst = getMessageTexts();

				boolean errFound = false;
				int errNotFound = 0;
				int count = requestData.length;

				int COLUMN_INDEX_ERRORMSG = getColumnIndex("ERROR_MSG");

				for (int i = 1; i < count; i++) {

					if (requestData[i][COLUMN_INDEX_ERRORMSG] == null
							|| requestData[i][COLUMN_INDEX_ERRORMSG].isEmpty())
						continue;

					// The errFound flag is reset for each expected message; each one not found is
					// counted, so the step fails when any expected message is missing.
					errFound = false;

					for (String err : responseErrLst) {
						// The check is a substring match: the expected text only has to appear
						// inside one of the response messages.
						if (err.contains(requestData[i][COLUMN_INDEX_ERRORMSG])) {
							errFound = true;
							// All error results are written to the test case's first data row,
							// not to the row of the expected message.
							writeExcel(COLUMN_INDEX_ERRORMSG + 1, 1, "Error Found");
							log2Report("Error - '" + requestData[i][COLUMN_INDEX_ERRORMSG]
									+ "' found in the response.");
							break;
						}
					}

					if (!errFound) {
						errNotFound++;
						log2Report("[FAILED] :Expected Error(s) could not be found in the response; but found - "
								+ responseErrLst);
						writeExcel(COLUMN_INDEX_ERRORMSG + 1, 1, "Error NOT Found");
					}
				}
				log2Report(getReportOutputFolderPath(testDataFilePath, "Test Data"));
				// errFound holds only the last row's result. If no ERROR_MSG rows are filled, it
				// stays false and the step fails.
				if (!errFound || errNotFound > 0)
					Assert.fail("Error Validation FAILED.");

			} else {
				// A negative test whose response has no errorResponse.messageText fails, since an
				// error was expected.
				int COLUMN_INDEX_ERRORMSG = getColumnIndex("ERROR_MSG");
				writeExcel(COLUMN_INDEX_ERRORMSG + 1, 1, "No error found in response.");
				Assert.fail("Business Rule Validation FAILED.");
			}
		}
	}

}
