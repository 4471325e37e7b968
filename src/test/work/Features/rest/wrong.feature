Feature: REST API checks fail on values that do not match

  Background:
    Given I start the E2E API scenario "REST"

  Scenario: Wrong status code
    Given I start API test "WRONG_GET"
    And I set the worksheet "WRONG"
    And I fetch the data from "Rest.xlsx"
    When I submit the GET request
    Then I validate status code in response

  Scenario: Wrong content type
    Given I start API test "WRONG_GET"
    And I set the worksheet "WRONG"
    And I fetch the data from "Rest.xlsx"
    When I submit the GET request
    Then I validate content type in response

  Scenario: Wrong value in a GET response
    Given I start API test "WRONG_GET"
    And I set the worksheet "WRONG"
    And I fetch the data from "Rest.xlsx"
    When I submit the GET request
    Then I validate specified field values in GET response

  Scenario: Wrong version
    Given I start API test "WRONG_VERSION"
    And I set the worksheet "WRONG"
    And I fetch the data from "Rest.xlsx"
    And I update the request payload with unique identifier text
    When I submit the POST request
    And I save the response
    Then I validate the version number and status type in response

  Scenario: Missing mandatory tag
    Given I start API test "WRONG_POST"
    And I set the worksheet "WRONG"
    And I fetch the data from "Rest.xlsx"
    And I update the request payload with unique identifier text
    When I submit the POST request
    Then I validate mandatory fields in response

  Scenario: Wrong value in a response
    Given I start API test "WRONG_POST"
    And I set the worksheet "WRONG"
    And I fetch the data from "Rest.xlsx"
    And I update the request payload with unique identifier text
    When I submit the POST request
    Then I validate specified field values in response

  Scenario: Negative test without an error
    Given I start API test "WRONG_POST"
    And I set the worksheet "WRONG"
    And I fetch the data from "Rest.xlsx"
    And I update the request payload with unique identifier text
    When I submit the POST request
    Then I validate the business rule "NEGATIVE TEST"

  Scenario: Negative test with an expected error the response does not hold
    Given I start API test "WRONG_ERRORS"
    And I set the worksheet "WRONG"
    And I fetch the data from "Rest.xlsx"
    And I update the request payload with unique identifier text
    When I submit the POST request
    Then I validate the business rule "NEGATIVE TEST"
