Feature: Oracle steps against the H2 databases of the driver stand-in

  Scenario: Query the nt-raw database
    Given I start the E2E API scenario "ORACLE"
    And I start API test "ORA_RAW"
    And I set the worksheet "QUERIES"
    And I fetch the data from "Oracle.xlsx"
    And I set the nt-raw oracle database connection
    Then I execute and validate the query "QUERY" for "the raw fund" in oracle database

  Scenario: Query the nt-dtm database
    Given I start API test "ORA_DTM"
    And I set the worksheet "QUERIES"
    And I fetch the data from "Oracle.xlsx"
    And I set the nt-dtm oracle database connection
    Then I execute and validate the query "(QUERY)" for "the dtm fund" in oracle database

  Scenario: Query that finds no record
    Given I start API test "ORA_NONE"
    And I set the worksheet "QUERIES"
    And I fetch the data from "Oracle.xlsx"
    And I set the nt-raw oracle database connection
    Then I execute and validate the query "QUERY" for "no fund" in oracle database

  Scenario: NT-RAW transformation rules
    Given I start API test "NT_RAW"
    And I fetch the data from "Oracle.xlsx"
    And I update the request payload with unique identifier text
    When I write the JSON message to kafka topic
    And I read the message with identifier "$GV_FUNDRUNID" from kafka topic
    Then I validate the transformation rules from "NT-RAW" to "NT-DTM" for the "NT_RAW" scenario

  Scenario: NT-RAW transformation rules that do not hold
    Given I start API test "NT_RAW"
    And I fetch the data from "Oracle.xlsx"
    Then I validate the transformation rules from "NT-RAW" to "NT-DTM" for the "NT_RAW_BAD" scenario
