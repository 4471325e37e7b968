/*
 * Compares field values between a source and a target document, XML or JSON, as listed row by row
 * in a spreadsheet mapping sheet, and writes the values and a PASS or FAIL result back into that
 * sheet. Each fieldMappingCheck method reads the sheet, looks up each row's source path (column 0)
 * and target path (column 2), and writes the found values to columns 1 and 3. It then reads the
 * sheet again and judges each row with transformationRule using the rule in column 4. XML paths
 * pass through formatXpath so that matching ignores namespaces. JSON paths go through
 * readJsonProperty, whose result is held in a static field shared by all its calls. A field that
 * is not found comes back as a marker text, and the rules test for these markers.
 */
package com.norrerex.auto.api.lib.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrerex.auto.api.lib.config.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The instance methods call readExcel and writeExcel unqualified, so they come through Config.
 */
public class MarkupUtil extends Config {

	/**
	 * For each map key, a slash path, sets the text of every node it matches to the mapped value,
	 * then writes the whole document back over the same file. A key that formats to an empty path,
	 * or that matches nothing, changes nothing.
	 */
	public static void updateXMLFile(File xmlFile, HashMap<String, String> fieldMap) throws SAXException, IOException,
			ParserConfigurationException, XPathExpressionException, TransformerFactoryConfigurationError, TransformerException {
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		Document doc = dbf.newDocumentBuilder().parse(xmlFile);

		XPath xpath = XPathFactory.newInstance().newXPath();

		// HashMap key order is unspecified, so if two keys match the same node, which value ends
		// up in it is not fixed.
		for(String fieldXpath : fieldMap.keySet()) {
			 String fieldXpathNew = formatXpath(fieldXpath);

			 if(!fieldXpathNew.isEmpty()) {
				    NodeList nodes = (NodeList) xpath.evaluate(fieldXpathNew, doc, XPathConstants.NODESET);
					for (int idx = 0; idx < nodes.getLength(); idx++) {
					       Node value = nodes.item(idx);
					       // setTextContent replaces all children of the node, including child
					       // elements, with a single text node.
					       value.setTextContent(fieldMap.get(fieldXpath));
					}
			 }

        }
					
				
		//For updating the xml file
		Transformer xformer = TransformerFactory.newInstance().newTransformer();
        // Serializes the changed DOM over the file it was parsed from.
        xformer.transform(new DOMSource(doc), new StreamResult(xmlFile));
				
	}
	
	
	/**
	 * Returns the text of the last node the path matches, or "XML_FIELD_NOT_FOUND" if nothing
	 * matches or the path formats to empty (as for "" or "/"). For example, a path matching two
	 * elements holding "1" and "2" returns "2".
	 */
	public static String readXMLFile(File xmlFile, String fieldXpath) throws SAXException, IOException,
			ParserConfigurationException, XPathExpressionException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		Document  doc = dbf.newDocumentBuilder().parse(xmlFile);
		String val = "XML_FIELD_NOT_FOUND";

		XPath xpath = XPathFactory.newInstance().newXPath();

	    

		 fieldXpath = formatXpath(fieldXpath);

		 if(!fieldXpath.isEmpty()) {
			    NodeList nodes = (NodeList) xpath.evaluate(fieldXpath, doc, XPathConstants.NODESET);
			    if(nodes.getLength() == 0) {
			    	val="XML_FIELD_NOT_FOUND";
			    }

				// Each match overwrites val, so only the last node in document order is kept.
				for (int idx = 0; idx < nodes.getLength(); idx++) {
				       Node value = nodes.item(idx);
				       val = value.getTextContent(); 
				}

		}
				
		
		return val;
	}


	/**
	 * Every call of readJsonProperty, recursive or not, writes its result here, and the outer call
	 * returns whatever the innermost call left.
	 */
	static String value = "";

	/**
	 * Walks a dot-separated path from segment i. "name:n" picks array element n, and "name:?"
	 * reads every element. For example, "order.items:1.sku" on
	 * {"order":{"items":[{},{"sku":"X"}]}} steps through order (i=0), items element 1 (i=1) and
	 * sku (i=2), and returns "X".
	 */
	public static String readJsonProperty(String pathKey, JsonObject jsonObject, int i) {
		try {
				String key[] = pathKey.split("[.]");
				// An array segment without ":" reads element 0.
				String arryIndex = "0";

				// A segment such as "items:" splits to one part, so index [1] throws and the
				// result becomes JSON_PATH_INVALID.
				if(key[i].contains(":")) {
					arryIndex = key[i].split(":")[1];
					key[i] = key[i].split(":")[0];
				}

				if(jsonObject.get(key[i]) == null) {
					value = "JSON_FIELD_NOT_FOUND";
				}
				else if ((jsonObject.get(key[i]).isJsonObject()) || (jsonObject.get(key[i]).isJsonArray())) {
			
					if (jsonObject.get(key[i]).isJsonObject()) {
						JsonObject jsonObj = jsonObject.getAsJsonObject(key[i]);
						i+=1;
						// The returned string is ignored; the result reaches the caller through
						// the static value, returned at the end.
						readJsonProperty(pathKey, jsonObj, i);
					}
					else if (jsonObject.get(key[i]).isJsonArray()) {
							JsonArray jsonarray = jsonObject.getAsJsonArray(key[i]);
							String[] tmp = new String[jsonarray.size()];
			
							// Reads each element with every "?" in the path replaced by its index.
							// For "items:?.sku" with skus A and B, the calls use "items:0.sku" and
							// "items:1.sku", and the result is "[A, B]". An empty array gives
							// "[]".
							if(arryIndex.equals("?")) {
								int ind = 0;
								i+=1;
								for (JsonElement je : jsonarray) {
									// An element that is not an object throws here, making the
									// whole result JSON_PATH_INVALID.
									JsonObject jsonObj = je.getAsJsonObject();
									tmp[ind] = readJsonProperty(pathKey.replace("?", Integer.toString(ind)), jsonObj, i);
									ind++;
								}
								value= Arrays.toString(tmp);
							}
							else {
								// A non-numeric or out-of-range index throws and yields
								// JSON_PATH_INVALID.
								JsonObject jsonObj = jsonarray.get(Integer.parseInt(arryIndex)).getAsJsonObject();
								i+=1;
								readJsonProperty(pathKey, jsonObj, i);
							}
					}
				} else {
			
						// A JSON null becomes the text "NULL", which the Send_Blank rule accepts.
						if(!jsonObject.get(key[i]).isJsonNull()) {
							value= jsonObject.get(key[i]).getAsString();
						}
						else {
							value = "NULL";
						}
	              
	            // Any path segments after a primitive value are ignored. For example, "a.b" where
	            // a is "x" returns "x".
	            return value;
	
	            }

     } catch (Exception e) {
    	 // Also reached when a path ends on an object or array, because the next call indexes past
    	 // the last segment.
    	 value = "JSON_PATH_INVALID";
     }

	     return value;
	}
	
	
	

	/**
	 * Returns true only if every data row passes. Every row is still marked, even after a failure.
	 */
	public boolean fieldMappingCheckJsonToJson(String excelPath, String sheetName, File sourceFile,
			File targetFile)	throws IOException, XPathExpressionException, SAXException,
				ParserConfigurationException, ParseException, EncryptedDocumentException, InvalidFormatException {
		
		int fail = 0;
		
        // Row 0 is a header, so both passes start at row 1.
        String[][] data = readExcel(excelPath, sheetName);
		
		// new String(bytes) decodes the file with the platform default charset.
		String sourceJsonStr = new String(Files.readAllBytes(Paths.get(sourceFile.toURI())));		
        JsonObject jsonSourceObject = new JsonParser().parse(sourceJsonStr).getAsJsonObject();
		
		String targetJsonStr = new String(Files.readAllBytes(Paths.get(targetFile.toURI())));		
        JsonObject jsonTargetObject = new JsonParser().parse(targetJsonStr).getAsJsonObject();
		
		
		for (int row = 1; row < data.length; row++)
		{
			String ColArray[] = data[row];
			String sourceField = ColArray[0];
			String targetField = ColArray[2];
		
			
			String sourceValue = MarkupUtil.readJsonProperty(sourceField, jsonSourceObject, 0);
			// The value is written in column 1, which the second pass reads back as the source
			// value.
			writeExcel(excelPath, sheetName, 1, row, sourceValue);
			
			// lower-case the first letter of the target field name
			targetField = targetField.substring(0, 1).toLowerCase().concat(targetField.substring(1));
			// An empty target name makes substring(0, 1) throw, and that exception is not caught
			// here.
			String targetValue = MarkupUtil.readJsonProperty(targetField, jsonTargetObject, 0);
			writeExcel(excelPath, sheetName, 3, row, targetValue);
		}
		
		// The sheet is read again so that rules judge the values as stored in the sheet, not the
		// in-memory strings.
		String[][] data1 = readExcel(excelPath, sheetName);
		for (int row = 1; row < data1.length; row++)
			
		{
			String ColArray[] = data1[row];
			String sourceValue = ColArray[1];
			String targetValue = ColArray[3];
			String ruleCheck = ColArray[4];
			
			Boolean flag = MarkupUtil.transformationRule(ruleCheck,sourceValue,targetValue);
			
			if (flag) {
				writeExcel(excelPath, sheetName, 5, row, "PASS");				
			}
			else {
				fail++;
				writeExcel(excelPath, sheetName, 5, row, "FAIL");
			}
		}

		if (fail > 0) {
			return false;
		} else {
			return true;
		}
		
	}

	/**
	 * Same two passes as the JSON-to-JSON check. Here the target name is used as written, without
	 * lower-casing, and the XML file is parsed again for every row.
	 */
	public boolean fieldMappingCheckXMLToJson(String excelPath, String sheetName, File xmlSourceFile,
			File jsonTargetFile) throws IOException, XPathExpressionException, SAXException,
			ParserConfigurationException, ParseException, EncryptedDocumentException, InvalidFormatException {
		int fail = 0;
        
        String[][] data = readExcel(excelPath, sheetName);
	
		
		String targetJsonStr = new String(Files.readAllBytes(Paths.get(jsonTargetFile.toURI())));		
        JsonObject jsonTargetObject = new JsonParser().parse(targetJsonStr).getAsJsonObject();
		
		
		for (int row = 1; row < data.length; row++)
		{
			String ColArray[] = data[row];
			String sourceField = ColArray[0];
			String targetField = ColArray[2];
			
			String sourceValue = MarkupUtil.readXMLFile(xmlSourceFile, sourceField);
			writeExcel(excelPath, sheetName, 1, row, sourceValue);
	
			String targetValue = MarkupUtil.readJsonProperty(targetField, jsonTargetObject, 0);
			writeExcel(excelPath, sheetName, 3, row, targetValue);
		}
		
		String[][] data1 = readExcel(excelPath, sheetName);
		for (int row = 1; row < data1.length; row++)
		{
			String ColArray[] = data1[row];
			String sourceValue = ColArray[1];
			String targetValue = ColArray[3];
			String ruleCheck = ColArray[4];
			
			Boolean flag = MarkupUtil.transformationRule(ruleCheck,sourceValue,targetValue);
			
			if (flag) {
				writeExcel(excelPath, sheetName, 5, row, "PASS");
				
			}
			else {
				fail++;
				writeExcel(excelPath, sheetName, 5, row, "FAIL");
			}
		}
		
		if (fail > 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns false for an unknown rule name that does not start with "{". A null rule makes the
	 * switch throw.
	 */
	public static Boolean transformationRule(String ruleCheck, String srcVal, String tarVal) throws ParseException {
		
		Boolean stat = false;
		// An empty value written to the mapping sheet reads back as null; it is compared as the
		// empty text that was written.
		if(srcVal == null) srcVal = "";
		if(tarVal == null) tarVal = "";

		switch (ruleCheck) {
			case "One_To_One":
				
				// Numeric texts are made canonical, so "10" and "10.00" both become "10.0" and
				// match. Non-numeric text is compared case-sensitively.
				if(NumberUtils.isNumber(srcVal)) srcVal = String.valueOf(Double.parseDouble(srcVal));
				if(NumberUtils.isNumber(tarVal)) tarVal = String.valueOf(Double.parseDouble(tarVal));
				stat = srcVal.equals(tarVal);
				break;
				
			case "True_False":
				
				// Maps a source Y/N to true/false. For example, "y" against "TRUE" passes.
				if(srcVal.equalsIgnoreCase("N")) srcVal = "false";
				if(srcVal.equalsIgnoreCase("Y")) srcVal = "true";
				stat = srcVal.equalsIgnoreCase(tarVal);
				break;
	
			case "Y_N":
				
				// The reverse mapping: a source "false" becomes "N" before the comparison,
				// ignoring case.
				if(srcVal.equalsIgnoreCase("false")) srcVal = "N";
				if(srcVal.equalsIgnoreCase("true")) srcVal = "Y";
	
				stat = srcVal.equalsIgnoreCase(tarVal);
				break;

			case "Send_Blank":
				// Send_Blank passes only when the target text is "null" in any case, as a JSON null
				// reads "NULL"; the source value is ignored.
				stat = tarVal.equalsIgnoreCase("null");
				break;

			case "One_To_One_Ignore_If_Src_Unavailable":
				// Only the two not-found markers count as missing; JSON_PATH_INVALID is compared
				// like any value.
				if(srcVal.equalsIgnoreCase("XML_FIELD_NOT_FOUND") || srcVal.equalsIgnoreCase("JSON_FIELD_NOT_FOUND")) {
					stat = true;
				}
				else {
					if(NumberUtils.isNumber(srcVal)) srcVal = String.valueOf(Double.parseDouble(srcVal));
					if(NumberUtils.isNumber(tarVal)) tarVal = String.valueOf(Double.parseDouble(tarVal));
					stat = srcVal.equals(tarVal);
				}
				break;

			case "One_To_One_Ignore_If_Target_Unavailable":
				if(tarVal.equalsIgnoreCase("XML_FIELD_NOT_FOUND") || tarVal.equalsIgnoreCase("JSON_FIELD_NOT_FOUND")) {
					stat = true;
				}
				else {
					if(NumberUtils.isNumber(srcVal)) srcVal = String.valueOf(Double.parseDouble(srcVal));
					if(NumberUtils.isNumber(tarVal)) tarVal = String.valueOf(Double.parseDouble(tarVal));
					stat = srcVal.equals(tarVal);
				}
				break;

			case "One_To_One_Blank_Allowed":
				// Passes outright only when both values are missing. If only one is missing, its
				// marker is compared as text and fails.
				if((srcVal.equalsIgnoreCase("XML_FIELD_NOT_FOUND") || srcVal.equalsIgnoreCase("JSON_FIELD_NOT_FOUND"))
						&& (tarVal.equalsIgnoreCase("XML_FIELD_NOT_FOUND") || tarVal.equalsIgnoreCase("JSON_FIELD_NOT_FOUND"))) {
					stat = true;
				}
				else {
					if(NumberUtils.isNumber(srcVal)) srcVal = String.valueOf(Double.parseDouble(srcVal));
					if(NumberUtils.isNumber(tarVal)) tarVal = String.valueOf(Double.parseDouble(tarVal));
					stat = srcVal.equals(tarVal);
				}
				break;

			default:
				// Checks source data rules, then target data rules, then transformation rules,
				// each only if the previous check passed. A JSON rule with none of the three keys
				// passes.
				if(ruleCheck.startsWith("{")) {

					JsonObject ruleObj = new JsonParser().parse(ruleCheck).getAsJsonObject();
					stat = true;
					JsonObject srcDataRulesObj = ruleObj.getAsJsonObject("srcdatarules");
					if(srcDataRulesObj != null) {
						stat = validateData(srcDataRulesObj, srcVal);
					}
					JsonObject targetDataRulesObj = ruleObj.getAsJsonObject("targetdatarules");
					if(stat && targetDataRulesObj != null) {
						stat = validateData(targetDataRulesObj, tarVal);
					}
					JsonObject transformationRulesObj = ruleObj.getAsJsonObject("transformationrules");
					if (stat && transformationRulesObj != null) {
						stat = compareSrcAndTargetData(transformationRulesObj, srcVal, tarVal);
					}

				}

		}
		return stat;
	}


	public static String formatXpath(String fieldXpath) {

		String fieldXpathNew = "";

		// split drops trailing empty parts, so a path ending in "/" adds no extra step.
		String[] xsplitLst = fieldXpath.split("/");

			for (String field : xsplitLst) {
			    
				if(!field.isEmpty()) {
					field = fieldXpathNew+ "*[local-name()='" + field + "']/";
				}
				else {
					field = fieldXpathNew + "/";
				}
				fieldXpathNew = field;
			}


			if (fieldXpathNew.endsWith("/")) {
				fieldXpathNew = fieldXpathNew.substring(0, fieldXpathNew.length() - 1);
			}

        return fieldXpathNew;
	}

	/**
	 * Same two passes for two XML files, printing each source field and value to standard output.
	 * Both files are parsed again for every row.
	 */
	public boolean fieldMappingCheckXMLToXML(String excelPath, String sheetName, File xmlSourceFile,
			File xmlTargetFile) throws IOException, XPathExpressionException, SAXException,
				ParserConfigurationException, ParseException, EncryptedDocumentException, InvalidFormatException {
		int fail = 0;
		
        String[][] data = readExcel(excelPath, sheetName);
	
		for (int row = 1; row < data.length; row++)
		{
			String ColArray[] = data[row];
			String sourceField = ColArray[0];
			String targetField = ColArray[2];
			System.out.println("XML source field "+sourceField);
			String sourceValue = MarkupUtil.readXMLFile(xmlSourceFile, sourceField);
			System.out.println("XML source value "+sourceValue);
		
			writeExcel(excelPath, sheetName, 1, row, sourceValue);
			
			String targetValue = MarkupUtil.readXMLFile(xmlTargetFile, targetField);
			writeExcel(excelPath, sheetName, 3, row, targetValue);
		}
		
		String[][] data1 = readExcel(excelPath, sheetName);
		for (int row = 1; row < data1.length; row++)
			
		{
			String ColArray[] = data1[row];
			String sourceValue = ColArray[1];
			String targetValue = ColArray[3];
			String ruleCheck = ColArray[4];
			
			Boolean flag = MarkupUtil.transformationRule(ruleCheck,sourceValue,targetValue);
			
			if (flag) {
				writeExcel(excelPath, sheetName, 5, row, "PASS");
				
			}
			else {
				fail++;
				writeExcel(excelPath, sheetName, 5, row, "FAIL");
			}
		}
		
		if (fail > 0) {
			return false;
		} else {
			return true;
		}
		
	}

	/**
	 * Applies the rules in array order to the running value. Only "truncate" changes it, and any
	 * other rule name leaves the value as it is. An element without "rulename" throws.
	 */
	public static String applyRules(JsonArray rulesArr, String val) {

		TransformUtil util= new TransformUtil();

		for(JsonElement je : rulesArr ){

			JsonObject ruleObj = je.getAsJsonObject();

			String ruleName = ruleObj.get("rulename").getAsString();

			switch(ruleName) {

				case "truncate" :
					val = util.truncateData(ruleObj, val);
					break;

				default:

			}
		}


		return val;
	}


	/**
	 * A missing value fails only when "mandatory" is "yes" (any case); otherwise it passes and
	 * skips the later checks. For a found value, "fixedvalue" must match ignoring case and
	 * "length" must be exact. For example, length 3 with "ABCD" fails.
	 */
	public static boolean validateData(JsonObject ruleObj, String val) {

		JsonElement mandatoryElem = ruleObj.get("mandatory");
		if( (mandatoryElem != null) && (mandatoryElem.getAsString().equalsIgnoreCase("yes"))
				&& ( (val.equalsIgnoreCase("XML_FIELD_NOT_FOUND")) || (val.equalsIgnoreCase("JSON_FIELD_NOT_FOUND")))) {
			return false;
		} else if(val.equalsIgnoreCase("XML_FIELD_NOT_FOUND") || val.equalsIgnoreCase("JSON_FIELD_NOT_FOUND")) {
			return true;
		}

		JsonElement fixedValueElem = ruleObj.get("fixedvalue");
		if( (fixedValueElem != null) && (!val.equalsIgnoreCase(fixedValueElem.getAsString()) )) {
			return false;
		}

		JsonElement lengthElem = ruleObj.get("length");
		if((lengthElem != null) && (val.length() != lengthElem.getAsInt())) {
			return false;
		}

		return true;
	}


	/**
	 * Transforms each found value with its own rule list, then compares the results. A comparison
	 * rule other than "equals" gives false, and a missing "comparisonrule" throws.
	 */
	public static boolean compareSrcAndTargetData(JsonObject transformationRulesObj, String srcVal, String tarVal) {


		boolean stat = false;
		JsonArray srcRulesArr = transformationRulesObj.getAsJsonArray("srcrules");
		JsonArray targetRulesArr = transformationRulesObj.getAsJsonArray("targetrules");


		String transformedSrcVal = srcVal;
		String transformedTargetVal = tarVal;

		// rules are applied only to values that were found
		if(! (srcVal.equalsIgnoreCase("XML_FIELD_NOT_FOUND") || srcVal.equalsIgnoreCase("JSON_FIELD_NOT_FOUND"))) {
			if(srcRulesArr != null) {
				transformedSrcVal = applyRules(srcRulesArr, srcVal);
			}
		}

		if(! (tarVal.equalsIgnoreCase("XML_FIELD_NOT_FOUND") || tarVal.equalsIgnoreCase("JSON_FIELD_NOT_FOUND"))) {
			if(targetRulesArr != null) {
				transformedTargetVal = applyRules(targetRulesArr, tarVal);
			}
		}


		String comparisonRule = transformationRulesObj.get("comparisonrule").getAsString();


		switch(comparisonRule) {

			case "equals":
				// Exact and case-sensitive with no numeric normalization, so "5" against "5.0"
				// fails here although One_To_One passes it.
				if(transformedSrcVal.equals(transformedTargetVal)) {
					stat = true;
				}
				else {
					stat = false;
				}
				break;
			default :

		}

		return stat;
	}
}
