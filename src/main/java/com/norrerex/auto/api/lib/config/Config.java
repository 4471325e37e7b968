/*
 * Loads blocks of test data from an Excel workbook into a shared static table, resolves column
 * values with environment-property and global-variable substitution, and writes results back into
 * cells. setFirstLastRow finds the rows of a test case on a worksheet, readExcel copies those rows
 * into requestData with row 0 as the header row, and the getters find columns by header name,
 * ignoring case. It also rewrites JSON payload files from a map of fields to values, then saves
 * values named in the GLOBAL_VARIABLE column as global variables. Nearly all state is static, so
 * readExcel(testCaseName) must run before any lookup that reads requestData.
 */
package com.norrerex.auto.api.lib.config;

import com.cucumber.listener.Reporter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrerex.auto.api.lib.util.MarkupUtil;
import com.norrerex.auto.constants.Constants;

import io.restassured.RestAssured;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;

/**
 * All fields except responseStr are static, so every instance and subclass shares one current
 * worksheet, test data block, response and token.
 */
public class Config extends Constants {
	/**
	 * Sheet row indices that bound the current block, both inclusive; -1 means not yet found.
	 * firstRow points at the header row just above the row that holds the test case name.
	 */
	private static int firstRow = -1;
	private static int lastRow = -1;
	/**
	 * While empty, setFirstLastRow uses the test case name as the worksheet name.
	 */
	private static String workSheetName = "";
	
	protected static String testDataFilePath = "";
	/**
	 * Row 0 holds the headers and row 1 the first data row. Cells whose formatted text is empty
	 * stay null.
	 */
	protected static String[][] requestData = null;
	protected static String testScriptName = "";
	protected static List<String> suiteExecuteLst = new ArrayList<String>();
	protected static List<File> buPayLoadsLst = new ArrayList<File>();
	protected static String buPayLoadFileName = "";
	protected static String priorEntity = "";
	protected static Iterator<File> buPayloadIterate = null;

	protected static RequestSpecification restAssuredGiven = null;
	protected static Response response = null;
	
	protected String responseStr;
	protected static String accessToken = "";
	
	protected static String uniqueIdentifier = "";
	protected static boolean jsonLowerCamelCase = true;
	
	
	public String getWorkSheetName() {
		return workSheetName;
	}

	public void setWorkSheetName(String workSheetName) {
		this.workSheetName = workSheetName;
	}
	
	public int getFirstRow() {
		return firstRow;
	}

	public void setFirstRow(int firstRow) {
		this.firstRow = firstRow;
	}

	public int getLastRow() {
		return lastRow;
	}

	public void setLastRow(int lastRow) {
		this.lastRow = lastRow;
	}
	
	/**
	 * Scans column A from the top. A cell equal to the name, ignoring case, sets firstRow to the
	 * row above it. The first later cell reading exactly TEST_SCRIPT_NAME sets lastRow to the row
	 * above that. For example, a name in row 5 and the next TEST_SCRIPT_NAME in row 10 give
	 * firstRow 4 and lastRow 9. A name found in row 0 leaves firstRow at -1, which counts as not
	 * found.
	 */
	public void setFirstLastRow(String testCaseName) throws IOException {
		if(getWorkSheetName().isEmpty()) {
			setWorkSheetName(testCaseName);
		}
		InputStream file = new FileInputStream(testDataFilePath);

		XSSFWorkbook workbook = new XSSFWorkbook(file);
		XSSFSheet sheet = workbook.getSheet(getWorkSheetName().trim());

		if(sheet == null) {
			workbook.close();
			file.close();
			Assert.fail(getWorkSheetName().trim() + " - worksheet could not be found in - " + new File(testDataFilePath).getName());
		}

		if((sheet == null) || (getWorkSheetName().isEmpty())) {
			Assert.fail(getWorkSheetName() + " - worksheet could not be found.");
		}else {
			// Both bounds are reset so values from an earlier test case cannot leak in; lastRow
			// starts at the last sheet row in case no later block follows.
			setFirstRow(-1);
			setLastRow(sheet.getLastRowNum());
			
			for (int r = 0; r < sheet.getLastRowNum() + 1; r++) {
				Row row = sheet.getRow(r);

				if (row != null) {
					Cell cell = row.getCell(0);

					if (cell != null) {
						if (new DataFormatter().formatCellValue(cell).equalsIgnoreCase(testCaseName)) {
							setFirstRow(r - 1);
						}
						// Only a TEST_SCRIPT_NAME cell found after the test case marks the end;
						// the block stops at the row before it, which begins the next block. If
						// none follows, the block ends at the final sheet row.
						if((getFirstRow() != -1) && ((new DataFormatter().formatCellValue(cell).equals("TEST_SCRIPT_NAME")))){
							setLastRow(r-1);
							break;
						}

					}

				}

			}
			if (getFirstRow() == -1) {
				workbook.close();
				file.close();
				Assert.fail(testCaseName + " - test case name could not be found under worksheet - " + getWorkSheetName());
			}

		}
		workbook.close();
		file.close();
	
	}
	
	/**
	 * Copies the whole sheet. The width comes from the header row's cell count, so cells to the
	 * right of the last header are dropped. Row 0 must exist, and blank rows stay as rows of
	 * nulls.
	 */
	public static String[][] readExcel(String filePath,String sheetName) throws IOException {

		InputStream file = new FileInputStream(filePath);
		XSSFWorkbook workbook = new XSSFWorkbook(file);
		XSSFSheet sheet = workbook.getSheet(sheetName);
		if (sheet == null) {
			workbook.close();
			file.close();
			Assert.fail(sheetName + " - worksheet could not be found in - " + new File(filePath).getName());
		}
		String[][] data = new String[sheet.getLastRowNum()+1][sheet.getRow(0).getLastCellNum()];
		for (int r = 0; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			if (row != null) {
				for (int c = 0; c < sheet.getRow(0).getLastCellNum(); c++) {
					Cell cell = row.getCell(c);
					if (cell != null) {
						if (!(new DataFormatter().formatCellValue(cell).isEmpty())) {
							data[r][c] = new DataFormatter().formatCellValue(cell).trim();
						}
					}
				}

			}

		}
		workbook.close();
		file.close();

		return data;
		
		
	}
	
	/**
	 * Array rows equal lastRow + 1 - firstRow. With firstRow 4 and lastRow 9 that gives 6 rows:
	 * the header row and five data rows, stored at 0 to 5. The width comes from the header row at
	 * firstRow.
	 */
	public String[][] readExcel(String testCaseName) throws IOException {
		setFirstLastRow(testCaseName);
		InputStream file = new FileInputStream(testDataFilePath);
		
		XSSFWorkbook workbook = new XSSFWorkbook(file);
		XSSFSheet sheet = workbook.getSheet(getWorkSheetName().trim());
		requestData = new String[(getLastRow()) + 1 - (getFirstRow())][sheet.getRow(getFirstRow()).getLastCellNum()];
		for (int r = getFirstRow(); r <= getLastRow(); r++) {
			Row row = sheet.getRow(r);
			if (row != null) {
				for (int c = 0; c < sheet.getRow(getFirstRow()).getLastCellNum(); c++) {
					Cell cell = row.getCell(c);
					if (cell != null) {
						if (!(new DataFormatter().formatCellValue(cell).isEmpty())) {
							requestData[r - (getFirstRow())][c] = new DataFormatter().formatCellValue(cell).trim();
						}
					}
				}
			}
		}
		workbook.close();
		file.close();

		return requestData;
	}
	
	/**
	 * Opens the workbook, sets the cell as text-formatted and writes the whole workbook back over
	 * the same file. The target row must already exist; only a missing cell is created.
	 */
	public void writeExcel(String filePath, String sheetName, int Col, int Row, String result) throws EncryptedDocumentException, InvalidFormatException, IOException { 

		FileInputStream file = new FileInputStream(filePath);
		XSSFWorkbook workbook = new XSSFWorkbook(file);
		XSSFSheet sheet = workbook.getSheet(sheetName);
		XSSFRow sheetrow = sheet.getRow(Row);
		DataFormat format = workbook.createDataFormat();  
		CellStyle style = workbook.createCellStyle();  
		style.setDataFormat(format.getFormat("text")); 
		XSSFCell cell = sheetrow.getCell(Col);
		
		if(cell==null) {
			cell = sheetrow.createCell(Col);
		}
        // apply style to cell
		cell.setCellStyle(style);
		cell.setCellValue(result);
		// The input stream can be closed before the same path is opened for writing because
		// XSSFWorkbook has already read the file into memory.
		file.close();
		
		FileOutputStream outFile =new FileOutputStream(new File(filePath));
		workbook.write(outFile);
		workbook.close();
		outFile.close();
	}

	/**
	 * Row counts from firstRow, so Row 0 is the header row and Row 1 the first data row, the same
	 * indices requestData uses.
	 */
	public void writeExcel(int Col, int Row, String result) throws EncryptedDocumentException, InvalidFormatException, IOException
	{
		FileInputStream file = new FileInputStream(testDataFilePath);

		XSSFWorkbook workbook = new XSSFWorkbook(file);

		XSSFSheet sheet = workbook.getSheet(getWorkSheetName());

		XSSFRow sheetrow = sheet.getRow(getFirstRow() + Row);
		DataFormat format = workbook.createDataFormat();
		CellStyle style = workbook.createCellStyle();
		style.setDataFormat(format.getFormat("text"));
		XSSFCell cell = sheetrow.getCell(Col);
		if (cell == null) {
			cell = sheetrow.createCell(Col);
		}
		// apply style to cell
		cell.setCellStyle(style);
		cell.setCellValue(result);
		file.close();
	
		FileOutputStream outFile = new FileOutputStream(new File(testDataFilePath));
		workbook.write(outFile);
		workbook.close();
		outFile.close();

	}
	
	/**
	 * Changes the cell only in memory; the caller must write the workbook to disk. Each call
	 * creates a new style and a bold font.
	 */
	public void updateExcelCell(XSSFWorkbook workbook, XSSFSheet sheet, int row, int col,String value){
		
		XSSFRow sheetrow = sheet.getRow(row);
		DataFormat format = workbook.createDataFormat();
		XSSFCellStyle style = workbook.createCellStyle();
	    style.setDataFormat(format.getFormat("text"));
	  
	    style.setWrapText(true);
	    style.setBorderBottom(BorderStyle.THIN);
	    style.setBorderTop(BorderStyle.THIN);
	    style.setBorderRight(BorderStyle.THIN);
	    style.setBorderLeft(BorderStyle.THIN);
	    //Setting Background color
		   Font font = workbook.createFont();
		   font.setBold(true);

		   // PASS, SKIPPED and CHECK set a background colour and FAIL sets a foreground colour.
		   // Any other value gets borders and bold text but no fill.
		   if(value.equals("PASS")){
			   style.setFillPattern(FillPatternType.SPARSE_DOTS);
			   style.setFillBackgroundColor(IndexedColors.LIGHT_GREEN.getIndex());
		   }else if(value.equals("FAIL")){
			   style.setFillPattern(FillPatternType.SPARSE_DOTS);
			   style.setFillForegroundColor(IndexedColors.RED1.getIndex());
		   }else if(value.equals("SKIPPED")){
			   style.setFillPattern(FillPatternType.SPARSE_DOTS);
			   style.setFillBackgroundColor(IndexedColors.AQUA.getIndex());
		   }else if(value.equals("CHECK")){
			   style.setFillPattern(FillPatternType.SPARSE_DOTS);
			   style.setFillBackgroundColor(IndexedColors.LIGHT_YELLOW.getIndex());
		   }
	   
	   style.setFont(font);

		XSSFCell cell = sheetrow.getCell(col);
		if(cell==null){
			cell = sheetrow.createCell(col);
		}
		// apply style to cell
		cell.setCellStyle(style);
		cell.setCellValue(value);
	}
	/**
	 * Looks only at requestData row 1 and only when its first cell matches testScriptName,
	 * ignoring case. If the column is found but its cell is null, the result is an empty string.
	 */
	public String getTestColumntData(String colName) throws FileNotFoundException, IOException {
		String reqData = "";
		boolean tcFound = false, colFound = false;
		
		// Outer parentheses are removed, so "(ENTITY)" looks up ENTITY.
		if(colName.matches("\\(.*\\)")) {
			colName = colName.substring(1, colName.length()-1);
		}
		//Only the first data row is checked against the current test script name
		if(requestData[1][0] != null && requestData[1][0].trim().equalsIgnoreCase(testScriptName)){
			tcFound = true;
			for (int c = 0; c < requestData[0].length; c++) {
				if (requestData[0][c] != null && requestData[0][c].equalsIgnoreCase(colName)) {
					if(requestData[1][c] != null) {
						reqData = requestData[1][c].trim();
						
						if(reqData.matches(".*\\%.*\\%.*")) {
							Pattern p = Pattern.compile(".*\\%(.*)\\%.*");
							Matcher m= p.matcher(reqData);
							if(m.find()) {
								String pv = Config.getEnvPropertyOf(m.group(1));
								if( (pv != null) && !pv.isEmpty()) {
									reqData = reqData.replace("%" + m.group(1) + "%",pv);
								}
							}
						}						
						if(reqData.matches(".*\\$GV_.*")) {
							// Only $GV_ names inside single quotes are replaced, and the quotes
							// are kept. For example, "'$GV_USERNAME'" becomes the username inside
							// quotes. The lazy match stops at the first closing quote.
							Pattern p = Pattern.compile("'(\\$GV_.*?)'");
							Matcher m = p.matcher(reqData);
							while(m.find()) {
								reqData = reqData.replace(m.group(1), getGlobalVariable(m.group(1)).toString());
							}	

						}
						
					}
					colFound = true;
					break;
				}
			}	
		}
		if(!tcFound) {
			// assertFalse with true always fails, so this reports the message and stops the test.
			Assert.assertFalse(testScriptName + " testcase could not be found", true);
		}
		if(!colFound) {
			Assert.assertFalse(colName + " column could not be found", true);
		}
		return reqData;
	}

	/**
	 * rowNo indexes requestData directly, so 1 is the first data row; empty cells return null.
	 */
	public String getTestData(String colName, int rowNo) {
		return requestData[rowNo][getColumnIndex(colName)];
	}

	public String getTestData(String[][] testData, String colName, int rowNo) {
		return testData[rowNo][getColumnIndex(testData,colName)];
	}


	/**
	 * Changes only the in-memory table, not the workbook.
	 */
	public void setTestData(String colName, int rowNo, String value) {
		this.requestData[rowNo][getColumnIndex(colName)] = value;
	}

	/**
	 * Reads from the shared response. A null value or any exception while evaluating the path
	 * gives an empty string.
	 */
	public String getResponsePath(String field) {
		
		String path = "";
		try
		  {
			if(response.path(field)!=null){
				path = response.path(field).toString();
			}
		  }
		  catch(Exception e)
		  {
		    path ="";
		  }
		return path;
	}

	/**
	 * Returns the first header that matches, ignoring case, and fails the test when none does.
	 * checkNGetColumnIndex below returns -1 instead.
	 */
	public static int getColumnIndex(String colName) {
		
		int colIndex = -1;
		for (int c = 0; c < requestData[0].length; c++) {
			if (requestData[0][c] != null && requestData[0][c].equalsIgnoreCase(colName)) {
				colIndex = c;
				break;
			}
		}
		
		if(colIndex == -1) {
			Assert.fail("Column name " + colName + " could not be found.");
		}
		return colIndex;
	}

	public static int getColumnIndex(String[][] testData, String colName) {
		
		int colIndex = -1;
		for (int c = 0; c < testData[0].length; c++) {
			if (testData[0][c] != null && testData[0][c].equalsIgnoreCase(colName)) {
				colIndex = c;
				break;
			}
		}
		
		if(colIndex == -1) {
			Assert.fail("Column name " + colName + " could not be found.");
		}
		return colIndex;
	}

	
	public static int checkNGetColumnIndex(String colName) {
		int colIndex = -1;
		for (int c = 0; c < requestData[0].length; c++) {
			if (requestData[0][c] != null && requestData[0][c].equalsIgnoreCase(colName)) {
				colIndex = c;
				break;
			}
		}
		return colIndex;
	}

	/**
	 * The value being applied in updateJSONFieldAndSave. addJsonProperty reads it rather than
	 * taking it as a parameter, so it must be set before that call.
	 */
	public static String fieldValue = "";

	/**
	 * The file passes through org.json, toMap, json-simple and then Gson, so key case follows
	 * jsonLowerCamelCase and nulls are kept in the pretty-printed output. A value equal to
	 * "remove", ignoring case, deletes the key. A dotted key such as "items:2.name" walks nested
	 * objects and picks element 2 of the items array. Values that look numeric are stored with
	 * Integer.parseInt.
	 */
	public static void updateJSONFieldAndSave(File jsonFile, HashMap<String, String> fieldValueMap) throws IOException{
		String jsonStr = new String(Files.readAllBytes(Paths.get(jsonFile.toURI())));
		JSONObject json = new JSONObject(jsonStr);
		Map<String, Object> jmap = toMap(json);
		
		//Converting JSONObject to simple JSONObject
		org.json.simple.JSONObject sjo = new org.json.simple.JSONObject(jmap);
		jsonStr = sjo.toJSONString();
		
		Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
		JsonObject jsonObject = gson.fromJson(jsonStr, JsonObject.class);
		for (String key : fieldValueMap.keySet()) {
			fieldValue = fieldValueMap.get(key);

			if (fieldValue.equalsIgnoreCase("remove")) {
				if (key.contains(".")) {
					try {
						String[] path_key = key.split("[.]");
						removeJsonProperty(path_key, jsonObject, 0);
					} catch (Exception e) {
						System.out.println("Attribute not present inside requested payload");
					}
				} else {
					try {
						jsonObject.remove(key);
					} catch (Exception e) {
						System.out.println("Attribute not present inside requested payload");
					}
				}
			} else {
				if (key.contains(".")) {
					String[] path_key = key.split("[.]");
					addJsonProperty(path_key, jsonObject, 0);

				} else {
					if (NumberUtils.isNumber(fieldValue)) {
						jsonObject.addProperty(key, Integer.parseInt(fieldValue));
					} else {
						jsonObject.addProperty(key, fieldValue);
					}
				}
			}

		}

		// The file is written before the global variables are read, so they come from the updated
		// payload.
		Files.write(jsonFile.toPath(), gson.toJson(jsonObject).getBytes());
		
		// For each data row, the text before the first underscore is the JSON path to read, and
		// the text after the last dot, in upper case, becomes the variable name. "customer.id"
		// reads customer.id into $GV_ID; "id_2" reads id into $GV_ID_2. Failed reads are skipped
		// silently.
		int COLUMN_INDEX_GLOBAL_VARIABLE = checkNGetColumnIndex("GLOBAL_VARIABLE");
		if (COLUMN_INDEX_GLOBAL_VARIABLE != -1) {
			int count = requestData.length;
			for (int i = 1; i < count; i++) {
				String gv = requestData[i][COLUMN_INDEX_GLOBAL_VARIABLE];
				String gv_field = gv;

				if (gv != null && !gv.isEmpty()) {
					if (gv.contains("_")) {
						gv_field = gv.split("_")[0].trim();
					}
					if (gv.contains(".")) {
						gv = gv.split("[.]")[gv.split("[.]").length - 1];
					}

					try {
						// This local fieldValue shadows the static field, which keeps the last
						// value applied above.
						String fieldValue = MarkupUtil.readJsonProperty(gv_field, jsonObject, 0);
						setGlobalVariable("$GV_" + gv.toUpperCase(), fieldValue);
					} catch (Exception e) {
					}

				}

			}
		}

	}

	/**
	 * Walks one path segment per recursive call. "name:index" selects that element of an array,
	 * and the index defaults to 0. A segment missing at the current level is added with
	 * fieldValue; since that value is then neither an object nor an array, the walk stops there.
	 * Path a.b with no a therefore sets a to the value.
	 */
	public static JsonObject addJsonProperty(String[] path_key, JsonObject obj, int i) {
		String arryIndex = "0";
		JsonObject jsonObject = obj;
		if (path_key[i].contains(":")) {
			arryIndex = path_key[i].split(":")[1];
			path_key[i] = path_key[i].split(":")[0];
		}

		if (!jsonObject.has(path_key[i])) {
			if (NumberUtils.isNumber(fieldValue)) {
				obj.addProperty(path_key[i], Integer.parseInt(fieldValue));
			} else {
				obj.addProperty(path_key[i], fieldValue);
			}
		}

		if (!jsonObject.get(path_key[i]).isJsonObject()
				&& (!jsonObject.get(path_key[i]).isJsonArray())) {

			if (NumberUtils.isNumber(fieldValue)) {
				obj.addProperty(path_key[i], Integer.parseInt(fieldValue));
			} else {
				obj.addProperty(path_key[i], fieldValue);
			}

			return obj;
		}
		if (jsonObject.get(path_key[i]).isJsonObject()) {
			JsonObject jsonObj = jsonObject.getAsJsonObject(path_key[i]);
			i++;
			addJsonProperty(path_key, jsonObj, i);
			return obj;
		}
		if (jsonObject.get(path_key[i]).isJsonArray()) {
			JsonArray jsonarray = jsonObject.getAsJsonArray(path_key[i]);
			JsonObject jsonObject1 = jsonarray.get(Integer.parseInt(arryIndex)).getAsJsonObject();
			i++;
			addJsonProperty(path_key, jsonObject1, i);
			return obj;
		}
		return obj;

	}

	/**
	 * Same walk as addJsonProperty, but an array segment needs an explicit ":index" and a missing
	 * key throws. updateJSONFieldAndSave catches both cases.
	 */
	public static JsonObject removeJsonProperty(String[] path_key, JsonObject obj, int i) {
		String arryIndex = "";
		JsonObject jsonObject = obj;
		if (path_key[i].contains(":")) {
			arryIndex = path_key[i].split(":")[1];
			path_key[i] = path_key[i].split(":")[0];
		}

		if (!jsonObject.get(path_key[i]).isJsonObject()
				&& (!jsonObject.get(path_key[i]).isJsonArray())) {
			obj.remove(path_key[i]);
			return obj;
		}
		if (jsonObject.get(path_key[i]).isJsonObject()) {
			JsonObject jsonObj = jsonObject.getAsJsonObject(path_key[i]);
			i++;
			removeJsonProperty(path_key, jsonObj, i);
			return obj;
		}
		if (jsonObject.get(path_key[i]).isJsonArray()) {
			JsonArray jsonarray = jsonObject.getAsJsonArray(path_key[i]);
			JsonObject jsonObject1 = jsonarray.get(Integer.parseInt(arryIndex)).getAsJsonObject();
			i++;
			removeJsonProperty(path_key, jsonObject1, i);
			return obj;
		}
		return obj;

	}	
	
	public OffsetDateTime convertResponseDate2DBDateAsOffsetDate(String date) {

		// Expects ISO local date-time followed by a four-digit offset with no colon, such as
		// +0530; a zero offset is read from the text +0000.
		DateTimeFormatter formatter = new DateTimeFormatterBuilder()
				.append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
				.appendOffset("+HHMM", "+0000")
				.toFormatter();
		return OffsetDateTime.parse(date, formatter);
	}
	
	public long convertResponseDate2LongDate(String date) {

		DateTimeFormatter formatter = new DateTimeFormatterBuilder()
				.append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
				.appendOffset("+HHMM", "+0000")
				.toFormatter();
		OffsetDateTime odt = OffsetDateTime.parse(date, formatter);
		// Milliseconds since the epoch, with the parsed offset applied.
		return odt.toInstant().toEpochMilli();
	}
	
	public boolean isDateLessThanNoOfDaysFromToday(String date, int days) throws ParseException {

		OffsetDateTime odt = convertResponseDate2DBDateAsOffsetDate(date);
		// With days 0 this accepts anything after the same moment yesterday, future times
		// included; each extra day widens the window by one day.
		if( odt.isAfter(OffsetDateTime.now().minusDays(days+1)) ){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isMLDtMatch(String mlDate, long evntDate) throws ParseException{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// sdf parses in the JVM's default zone, and fromDateFields gets back the same wall-clock
		// fields, dropping that zone.
		LocalDateTime ld = LocalDateTime.fromDateFields(sdf.parse(mlDate));
		// The 'Z' of the text marks UTC, so its fields are read in GMT.
		long mlLongDt = ld.toDate(TimeZone.getTimeZone("GMT")).getTime();
		// Fails only when the event is more than 5000 ms earlier than the parsed time. An event
		// that is later, or up to 5 s earlier, matches.
		if((evntDate < mlLongDt) && ((Math.abs(evntDate-mlLongDt))>5000) ){
			return false;
		}else{
			return true;
		}
	}
	
	public String toDTMDtFormat(String strDt) throws ParseException{
		//Converting given date to "dd-MMM-yy hh.mm.ss.SSSSSSSSS a" format
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The input is read as GMT, but sdf1 has no zone set, so it formats in the JVM's default
        // zone with a 12-hour clock: in a UTC zone, 13:05:09.123 becomes 01.05.09.123000000 PM.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT")); 
		// The nine-digit fraction of seconds is the milliseconds followed by six zeros.
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM-yy hh.mm.ss.SSS'000000' a");
		return sdf1.format(sdf.parse(strDt));
	}

	public void log2Report(String message) {
		Reporter.addStepLog(message);
	}
	
	public String getEnvironment(String envProperty) throws IOException {
		// The key is "ep." plus the lower-cased name, so QA looks up ep.qa.
		return Config.getEnvPropertyOf("ep." + envProperty.toLowerCase());
	}

	public String getBaseURL() throws IOException {
		String endURL = getEnvironment(getTestColumntData("ENTITY"));
		return "https://" + endURL;
	}

	/**
	 * Renames any existing output folder with a millisecond suffix so each run starts with an
	 * empty one, and deletes a leftover properties file. It also sets the suite workbook path and
	 * seeds the global variables that test data can refer to.
	 */
	public static void intializeSuite() throws IOException {
		if(Files.exists((Paths.get(System.getProperty("user.dir"),"output")))) {
			Files.move(Paths.get(System.getProperty("user.dir"),"output"), Paths.get(System.getProperty("user.dir"),"output" + "_" +System.currentTimeMillis()));
		}
		if(new File("C:/temp/environment.properties").exists()){
			new File("C:/temp/environment.properties").delete();
		}
		testDataFilePath = System.getProperty("user.dir") + "/TestData/TestSuite/TestSuite.xlsx";
		setGlobalVariable("$GV_USERNAME", getEnvPropertyOf("db.username"));
		setGlobalVariable("$GV_EMAILID",getEnvPropertyOf("email.id"));
		
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
		setGlobalVariable("$GV_NOW", sdf.format(new Date()));
		
		sdf = new SimpleDateFormat("ddMMyyyy");		
		setGlobalVariable("$GV_TOMORROW", sdf.format(Date.from(java.time.LocalDateTime.now().plusDays(1).toInstant(ZoneOffset.of("Z")))));
		
		// Only the date part changes; 'T' is quoted, and the time and +0000 are non-letter
		// characters, so they print as fixed text.
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000+0000");
		setGlobalVariable("$GV_TOMORROW_DB", sdf.format(Date.from(java.time.LocalDateTime.now().plusDays(1).toInstant(ZoneOffset.of("Z")))));
	}
	
	/**
	 * Keeps the text before the first pipe, so "A|B" gives "A".
	 */
	public String getDelimitedTestData(String colName) throws IOException {
		String cellData =  getTestColumntData(colName);
		if(cellData.contains("|")) {
			cellData = cellData.split("\\|")[0];
		}
		return cellData;
	}

	/**
	 * Converts nested objects and arrays at every depth. When jsonLowerCamelCase is set, each
	 * key's first character is lower-cased, so OrderId becomes orderId.
	 */
	public static Map<String, Object> toMap(JSONObject jsonObject) throws FileNotFoundException, IOException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keysItr = jsonObject.keySet().iterator();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = jsonObject.get(key);

			if (value instanceof JSONArray) {
				value = toList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			if (jsonLowerCamelCase) {
				key = key.substring(0, 1).toLowerCase().concat(key.substring(1));
			}
			map.put(key, value);
		}
		return map;
	}

	public static List<Object> toList(JSONArray array) throws FileNotFoundException, IOException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if (value instanceof JSONArray) {
				value = toList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Fetched once per run with a client credentials request and then reused from the static
	 * accessToken. The ENTITY text before the first underscore, lower-cased, picks the client
	 * properties: Sales_QA reads auth.sales.client.id.
	 */
	public String getAuthenticationToken() throws FileNotFoundException, IOException {
		if(accessToken.isEmpty()) {
			String entity = getTestColumntData("ENTITY").split("_")[0].toLowerCase();
			Response token_response =
				    RestAssured.given().
				    contentType("application/json;charset=utf-8").
				    formParam("client_id", Config.getEnvPropertyOf("auth." + entity + ".client.id")).
				    formParam("client_secret", Config.getEnvPropertyOf("auth." + entity + ".client.secret")).
				    formParam("grant_type", "client_credentials").
				    formParam("scope", "openid profile").
				    header("Content-Type", "application/x-www-form-urlencoded").
				    when().
				    post(Config.getEnvPropertyOf("auth.token.url"));
			JSONObject jsonObject = new JSONObject(token_response.getBody().asString());
			accessToken = jsonObject.get("access_token").toString();
		}
		return accessToken;
	}
	
	/**
	 * Returns the first entry listFiles yields; their order is not specified. An empty folder
	 * returns null.
	 */
	public File getFileFromDir(String dirPath) {
		if (new File(dirPath).exists()) {
			File folder = new File(dirPath);
			for (File file : folder.listFiles()) {
				return file;
			}
		} else {
			Assert.fail("Could not find the response from " + dirPath);
		}
		return null;
	}

	public String getReportOutputFolderPath(String path, String text) {
		// Keeps the path after "/output/" (8 characters) as a link relative to the report. If that
		// part is absent, indexOf gives -1 and the text from index 7 is used. The replace calls
		// remove literal backslash-r and backslash-n character pairs.
		return "Refer to <a href=\"../" + path.substring(path.indexOf("/output/") + 8).replace("\\r", "").replace("\\n", "") + "\">" + text + "</a> for details.";
	}

	/**
	 * Reads environment.properties from the working directory on every call. A missing or empty
	 * value fails the test; otherwise the value is trimmed.
	 */
	public static String getEnvPropertyOf(String property) throws FileNotFoundException, IOException{
		
		Properties prop = new Properties();
		try (FileReader reader = new FileReader(System.getProperty("user.dir")+ "/environment.properties")) {
			prop.load(reader);
		}
		String val = prop.getProperty(property);
		if(val == null || val.isEmpty()) {
			Assert.fail(property + " - could not be found/empty in the environment.properties");
		}
		return prop.getProperty(property).trim();
	}

    public static String getOutputFolder(){
        // e2eScenarioName is inherited from Constants, so each scenario gets its own folder under
        // output.
        return System.getProperty("user.dir") + "/output/" +  e2eScenarioName + "/";
    }
	
}
