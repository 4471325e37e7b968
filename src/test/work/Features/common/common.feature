Feature: Common steps that need no server

  Scenario: Start an E2E scenario and fetch the rows of a test case that has its own sheet
    Given I start the E2E API scenario "COMMON"
    And I start API test "START"
    And I fetch the data from "Common.xlsx"
    Then I update the global variables

  Scenario: Fetch the rows of a test case that shares its sheet with another
    Given I start API test "CASE_B"
    And I set the worksheet "SHARED"
    And I fetch the data from "Common.xlsx"
    Then I update the global variables

  Scenario: Update an XML payload
    Given I start API test "XML_UPDATE"
    And I fetch the data from "Common.xlsx"
    And I update XML payload with unique identifiers

  Scenario: Update a JSON payload
    Given I start API test "JSON_UPDATE"
    And I fetch the data from "Common.xlsx"
    And I update the request payload with unique identifier text

  Scenario: Cycle through the bulk-upload payloads of an entity
    Given I fetch the payload to POST "FUND"
    And I fetch the payload to POST "FUND"
    And I fetch the payload to POST "FUND"

  Scenario: Set the request payload
    Given I start API test "SET_JSON"
    And I set the worksheet "SETS"
    And I fetch the data from "Common.xlsx"
    And I set the request payload to "SetJson.json"
    And I update the request payload with unique identifier text

  Scenario: Set the XML request payload
    Given I start API test "SET_XML"
    And I set the worksheet "SETS"
    And I fetch the data from "Common.xlsx"
    And I set the XML request payload to "SetXml.xml"
    And I update XML payload with unique identifiers

  Scenario: Set the IA payload
    Given I start API test "SET_IA"
    And I set the worksheet "SETS"
    And I fetch the data from "Common.xlsx"
    And I set the IA payload to "SetIa.json"
    And I update the request payload with unique identifier text

  Scenario: Store an api property, log a message and generate a UUID
    Given I store the api property "api.fund.mail" with the value "mail-%email.id%" to a file
    And I store the api property "api.fund.code" with the value "$GV_FUNDCODE" to a file
    Then I log custom message "Common steps checked" to the API report
    And I generate UUID as "fundUuid"
