Feature: Kafka steps and mapping rules against the broker

  Scenario: Write a JSON message and read it back
    Given I start the E2E API scenario "KAFKA"
    And I start API test "KAFKA_JSON"
    And I fetch the data from "Kafka.xlsx"
    And I update the request payload with unique identifier text
    When I write the JSON message to kafka topic
    And I read the message with identifier "$GV_FUNDCODE" from kafka topic
    Then I validate specified field values in kafka response

  Scenario: Write an XML message and read it back by two identifiers
    Given I start API test "KAFKA_XML"
    And I fetch the data from "Kafka.xlsx"
    And I update XML payload with unique identifiers
    When I write the XML message to kafka topic
    And I read the message with identifier "$GV_ID;urn:fund" from kafka topic
    Then I validate specified field values in kafka response

  Scenario: Kafka response that does not match
    Given I start API test "KAFKA_WRONG"
    And I fetch the data from "Kafka.xlsx"
    Then I validate specified field values in kafka response

  Scenario: XML to JSON mapping rules
    Given I start API test "MAP_XML_JSON"
    And I set the worksheet "MAPPING"
    And I fetch the data from "Kafka.xlsx"
    Then I validate the mapping rules for XML to JSON transformation for the scenario "XML_TO_JSON"

  Scenario: XML to JSON mapping rules that do not hold
    Given I start API test "MAP_XML_JSON"
    And I set the worksheet "MAPPING"
    And I fetch the data from "Kafka.xlsx"
    Then I validate the mapping rules for XML to JSON transformation for the scenario "XML_TO_JSON_BAD"

  Scenario: JSON to JSON mapping rules
    Given I start API test "MAP_JSON_JSON"
    And I set the worksheet "MAPPING"
    And I fetch the data from "Kafka.xlsx"
    Then I validate the mapping rules for JSON to JSON transformation for the scenario "JSON_TO_JSON"

  Scenario: JSON to JSON mapping rules that do not hold
    Given I start API test "MAP_JSON_JSON"
    And I set the worksheet "MAPPING"
    And I fetch the data from "Kafka.xlsx"
    Then I validate the mapping rules for JSON to JSON transformation for the scenario "JSON_TO_JSON_BAD"

  Scenario: XML to XML mapping rules
    Given I start API test "MAP_XML_XML"
    And I set the worksheet "MAPPING"
    And I fetch the data from "Kafka.xlsx"
    Then I validate the mapping rules for XML to XML transformation for the scenario "XML_TO_XML"

  Scenario: XML to XML mapping rules that do not hold
    Given I start API test "MAP_XML_XML"
    And I set the worksheet "MAPPING"
    And I fetch the data from "Kafka.xlsx"
    Then I validate the mapping rules for XML to XML transformation for the scenario "XML_TO_XML_BAD"

  Scenario: MIA-SRC transformation rules
    Given I start API test "MIA_SRC"
    And I set the worksheet "MAPPING"
    And I fetch the data from "Kafka.xlsx"
    Then I validate the transformation rules from "MIA-SRC" to "MIA-TRG" for the "MIA_SRC" scenario

  Scenario: MIA-SRC transformation rules that do not hold
    Given I start API test "MIA_SRC"
    And I set the worksheet "MAPPING"
    And I fetch the data from "Kafka.xlsx"
    Then I validate the transformation rules from "MIA-SRC" to "MIA-TRG" for the "MIA_SRC_BAD" scenario
