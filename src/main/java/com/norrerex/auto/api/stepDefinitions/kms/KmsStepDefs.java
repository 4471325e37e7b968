/*
 * Cucumber step definitions that publish a payload file to a Kafka topic, read messages back by
 * identifier, and check the response files against expected values. Expected values come either
 * from the tag rows of the test data sheet or from a mapping document for XML-to-JSON,
 * JSON-to-JSON or XML-to-XML transformations. The steps share state inherited from Config: a
 * non-empty buPayLoadFileName overrides the payload file named in the test data. The validation
 * steps read the folder built from the output folder plus KAFKA_RESPONSE, the same path the read
 * step reports as the Kafka response.
 */
package com.norrerex.auto.api.stepDefinitions.kms;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.norrerex.auto.api.lib.config.Config;
import com.norrerex.auto.api.lib.util.MarkupUtil;
import com.norrerex.auto.api.lib.util.MsgUtil;

import cucumber.api.java.en.Given;
import cucumber.api.java.en.Then;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Assert;

/**
 * Extends Config to use its test data lookups, report logging, Excel writing and the shared
 * requestData and buPayLoadFileName fields.
 */
public class KmsStepDefs extends Config {
  /**
   * Writes the XML payload file to the configured kafka topic.
   * 
   * @throws FileNotFoundException
   * 
   * @throws InterruptedException
   * @throws IOException
   * @throws ExecutionException
   */

  @Given("^I write the XML message to kafka topic$")
  public void i_write_xml_msg_to_kafka_topic() throws FileNotFoundException, IOException,
      InterruptedException, ExecutionException {
    String msgFile = "";
    MsgUtil kafkaCon = new MsgUtil();
    String topicName = getTestColumntData("KAFKA_TOPIC_NAME");
    // A non-empty buPayLoadFileName wins over the REQUEST_XML column; both are resolved under
    // JSONFiles/Payload in the working directory.
    if (buPayLoadFileName.isEmpty() == false) {
      msgFile = System.getProperty("user.dir") + "/JSONFiles/Payload/" + buPayLoadFileName;
    } else {
      msgFile = System.getProperty("user.dir") + "/JSONFiles/Payload/"
          + getTestColumntData("REQUEST_XML");
    }
    kafkaCon.produceKafka(topicName, msgFile);
  }

  /**
   * Same as the XML step, except the fallback file name comes from the REQUEST_JSON column.
   */
  @Given("^I write the JSON message to kafka topic$")
  public void i_write_json_msg_to_kafka_topic() throws FileNotFoundException, IOException,
      InterruptedException, ExecutionException {
    String msgFile = "";
    MsgUtil kafkaCon = new MsgUtil();
    String topicName = getTestColumntData("KAFKA_TOPIC_NAME");
    if (buPayLoadFileName.isEmpty() == false) {
      msgFile = System.getProperty("user.dir") + "/JSONFiles/Payload/" + buPayLoadFileName;
    } else {
      msgFile = System.getProperty("user.dir") + "/JSONFiles/Payload/"
          + getTestColumntData("REQUEST_JSON");
    }
    kafkaCon.produceKafka(topicName, msgFile);
  }

  @Given("^I read the message with identifier \"([^\"]*)\" from kafka topic$")
  public void i_read_msg_from_kafka_topic(String identifier)
      throws FileNotFoundException, IOException, InterruptedException, ParseException {
    MsgUtil kafkaCon = new MsgUtil();
    String kafkaResponsePath = getOutputFolder() + getTestColumntData("KAFKA_RESPONSE");
    String topicName = getTestColumntData("KAFKA_TOPIC_NAME");

    // Nothing is logged when consumeKafka returns false, and this step does not fail on its own in
    // that case.
    if (kafkaCon.consumeKafka(identifier.trim(), topicName)) {
      log2Report(getReportOutputFolderPath(kafkaResponsePath, "Kafka Response"));
      log2Report("Successfully read the messages from kafka topic " + topicName);
    }

  }

  @SuppressWarnings("resource")
  @Then("^I validate specified field values in kafka response$")
  public void i_validate_specified_field_values_in_kafka_response() throws Throwable {
    // Expected values sit in the column right after TAG_NAMES, and the result goes two columns
    // after it; with TAG_NAMES at index 4, the value is read from 5 and the result is written to
    // 6.
    int COLUMN_INDEX_TAG_NAMES = getColumnIndex("TAG_NAMES");
    int err = 0;
    String kafkaResponsePath = getOutputFolder() + getTestColumntData("KAFKA_RESPONSE");
    int rowcount = requestData.length;
    File folder = new File(kafkaResponsePath);
    boolean matched = false;
    // Each file in the response folder is tried in turn until one is matched on the first tag row.
    for (File file : folder.listFiles()) {
      if (matched) {
        break;
      }
      JsonObject jsonObject = null;
      if (file.getName().endsWith(".json")) {
        // Only .json files are parsed here; for .xml files jsonObject stays null and the XML
        // reader is used instead.
        String jsonStr = new String(Files.readAllBytes(Paths.get(file.toURI())));
        // Obtaining a GSON object
        Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
        jsonObject = gson.fromJson(jsonStr, JsonObject.class);
      }

      // Row 0 is skipped, so tag rows start at index 1.
      for (int i = 1; i < rowcount; i++) {
        if (requestData[i][COLUMN_INDEX_TAG_NAMES] != null
            && !requestData[i][COLUMN_INDEX_TAG_NAMES].isEmpty()) {
          String tagname = requestData[i][COLUMN_INDEX_TAG_NAMES];
          String tagValue = requestData[i][COLUMN_INDEX_TAG_NAMES + 1];
          // A value starting with "$" is replaced by the global variable of that name.
          if (tagValue.startsWith("$")) {
            tagValue = getGlobalVariable(tagValue).toString();
          }
          // Rows with an empty expected value are not checked and count neither as a match nor as
          // an error.
          if (!tagValue.isEmpty()) {
            String actVal = "";
            if (file.getName().endsWith(".json")) {
              actVal = MarkupUtil.readJsonProperty(tagname, jsonObject, 0);
            } else if (file.getName().endsWith(".xml")) {
              actVal = MarkupUtil.readXMLFile(file, tagname);
            }
            List<String> avLst = new ArrayList<String>();
            // An array-like result such as "[a,b]" has its brackets stripped and is split on
            // commas into ["a","b"], so the comparison receives both the list and the raw string.
            if (actVal.startsWith("[")) {
              avLst = Arrays.asList(actVal.substring(1, actVal.length() - 1).split(","));
            }
            if (MsgUtil.compareMsgValues(avLst, actVal, tagValue)) {
              // a match on the first row identifies this file as the message to validate
              if (i == 1) {
                matched = true;
              }
              writeExcel((COLUMN_INDEX_TAG_NAMES + 2), i, "Tag value matched.");
            } else {
              // Once a file is matched, each later mismatch adds to err and the loop carries on
              // through the remaining rows, so every failing row gets its own Excel note.
              err += 1;
              writeExcel((COLUMN_INDEX_TAG_NAMES + 2), i, tagname
                  + " - Tag value do not match with - " + tagValue + ".<act> - " + actVal);
              // not the wanted message: reset errors and try the next file
              if (matched == false) {
                err = 0;
                break;
              }
            }
          } // if tagvalue not empty end here
        }
      }
    }
    // The step fails when any row mismatched in the matched file or when no file matched at all;
    // the response folder and the test data file are logged first so both appear in the report.
    if ((err > 0) || (!matched)) {
      log2Report(getReportOutputFolderPath(kafkaResponsePath, "Kafka Response"));
      log2Report(getReportOutputFolderPath(testDataFilePath, "Test Data"));
      Assert.fail("Tag value(s) do not match.");
    }
  }

  @Then("^I validate the mapping rules for XML to JSON transformation for the scenario \"([^\"]*)\"$")
  public void i_validate_the_mapping_rules_for_XML_to_JSON_transformation(String scenario)
      throws Throwable {
    // The mapping document is first looked up under TestData in the working directory.
    String mapDocPath =
        System.getProperty("user.dir") + "/TestData/" + getTestColumntData("TRANSFORM_MAP_DOC_PATH");

    // Creates the parent folders for the copy of the mapping document in the output folder.
    new File(getOutputFolder() + "output/" + getTestColumntData("TRANSFORM_MAP_DOC_PATH"))
    .getParentFile().mkdirs();
    // An existing copy in the output folder is reused rather than copied again, so repeated
    // validations in one run share the same document.
    if (!(new File(getOutputFolder() + "output/" + getTestColumntData("TRANSFORM_MAP_DOC_PATH"))
        .exists())) {
      Files.copy(Paths.get(mapDocPath), Paths
          .get(getOutputFolder() + "output/" + getTestColumntData("TRANSFORM_MAP_DOC_PATH")),
          StandardCopyOption.REPLACE_EXISTING);
    }
    // From here on the output copy is the one checked and logged, not the TestData original.
    mapDocPath = getOutputFolder() + "output/" + getTestColumntData("TRANSFORM_MAP_DOC_PATH");

    File xmlSourceFile = new File(
        System.getProperty("user.dir") + "/JSONFiles/Payload/" + getTestColumntData("REQUEST_XML"));
    // As in the write steps, buPayLoadFileName overrides the REQUEST_XML file name.
    if (buPayLoadFileName.isEmpty() == false) {
      xmlSourceFile =
          new File(System.getProperty("user.dir") + "/JSONFiles/Payload/" + buPayLoadFileName);
    }
    // The target is taken from the Kafka response folder through getFileFromDir; which file is
    // chosen depends on that helper.
    File jsonTargetFile = getFileFromDir(getOutputFolder() + getTestColumntData("KAFKA_RESPONSE"));

    MarkupUtil mu = new MarkupUtil();
    // The scenario argument from the step text selects which rules of the mapping document apply.
    boolean transformResult =
        mu.fieldMappingCheckXMLToJson(mapDocPath, scenario, xmlSourceFile, jsonTargetFile);

    // The mapping document is logged whether the check passed or failed, and only after that is a
    // failure raised.
    log2Report(getReportOutputFolderPath(mapDocPath, "Mapping Document"));
    if (!transformResult) {
      Assert.fail("XML to JSON Transformation Rule validation failed.");
    }

  }

  @Then("^I validate the mapping rules for JSON to JSON transformation for the scenario \"([^\"]*)\"$")
  public void i_validate_the_mapping_rules_for_JSON_to_JSON_transformation(String scenario)
      throws Throwable {
    // Same copy-and-reuse flow for the mapping document as in the XML-to-JSON step.
    String mapDocPath =
        System.getProperty("user.dir") + "/TestData/" + getTestColumntData("TRANSFORM_MAP_DOC_PATH");

    new File(getOutputFolder() + "output/" + getTestColumntData("TRANSFORM_MAP_DOC_PATH"))
    .getParentFile().mkdirs();
    if (!(new File(getOutputFolder() + "output/" + getTestColumntData("TRANSFORM_MAP_DOC_PATH"))
        .exists())) {
      Files.copy(Paths.get(mapDocPath), Paths
          .get(getOutputFolder() + "output/" + getTestColumntData("TRANSFORM_MAP_DOC_PATH")),
          StandardCopyOption.REPLACE_EXISTING);
    }
    mapDocPath = getOutputFolder() + "output/" + getTestColumntData("TRANSFORM_MAP_DOC_PATH");

    // The source file is resolved from REQUEST_JSON or buPayLoadFileName.
    File jsonSourceFile = new File(
        System.getProperty("user.dir") + "/JSONFiles/Payload/" + getTestColumntData("REQUEST_JSON"));
    if (buPayLoadFileName.isEmpty() == false) {
      jsonSourceFile =
          new File(System.getProperty("user.dir") + "/JSONFiles/Payload/" + buPayLoadFileName);
    }
    // The target is again resolved from the KAFKA_RESPONSE folder.
    File jsonTargetFile = getFileFromDir(getOutputFolder() + getTestColumntData("KAFKA_RESPONSE"));

    MarkupUtil mu = new MarkupUtil();
    boolean transformResult =
        mu.fieldMappingCheckJsonToJson(mapDocPath, scenario, jsonSourceFile, jsonTargetFile);

    log2Report(getReportOutputFolderPath(mapDocPath, "Mapping Document"));
    if (!transformResult) {
      Assert.fail("JSON to JSON Transformation Rule validation failed.");
    }

  }

  @Then("^I validate the mapping rules for XML to XML transformation for the scenario \"([^\"]*)\"$")
  public void i_validate_the_mapping_rules_for_XML_to_XML_transformation(String scenario)
      throws Throwable {
    // Same mapping document handling as the other transformation steps; only the source column and
    // the MarkupUtil check differ.
    String mapDocPath =
        System.getProperty("user.dir") + "/TestData/" + getTestColumntData("TRANSFORM_MAP_DOC_PATH");

    new File(getOutputFolder() + "output/" + getTestColumntData("TRANSFORM_MAP_DOC_PATH"))
    .getParentFile().mkdirs();
    if (!(new File(getOutputFolder() + "output/" + getTestColumntData("TRANSFORM_MAP_DOC_PATH"))
        .exists())) {
      Files.copy(Paths.get(mapDocPath), Paths
          .get(getOutputFolder() + "output/" + getTestColumntData("TRANSFORM_MAP_DOC_PATH")),
          StandardCopyOption.REPLACE_EXISTING);
    }
    mapDocPath = getOutputFolder() + "output/" + getTestColumntData("TRANSFORM_MAP_DOC_PATH");

    File xmlSourceFile = new File(
        System.getProperty("user.dir") + "/JSONFiles/Payload/" + getTestColumntData("REQUEST_XML"));
    if (buPayLoadFileName.isEmpty() == false) {
      xmlSourceFile =
          new File(System.getProperty("user.dir") + "/JSONFiles/Payload/" + buPayLoadFileName);
    }
    // The response file is taken as XML here, while the other transformation checks treat it as
    // JSON.
    File xmlTargetFile = getFileFromDir(getOutputFolder() + getTestColumntData("KAFKA_RESPONSE"));

    MarkupUtil mu = new MarkupUtil();
    boolean transformResult =
        mu.fieldMappingCheckXMLToXML(mapDocPath, scenario, xmlSourceFile, xmlTargetFile);

    log2Report(getReportOutputFolderPath(mapDocPath, "Mapping Document"));
    if (!transformResult) {
      Assert.fail("XML to XML Transformation Rule validation failed.");
    }

  }


}
