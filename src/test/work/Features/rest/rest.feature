Feature: REST API steps against the API stand-in

  Scenario: Post a fund and validate the response
    Given I start the E2E API scenario "REST"
    And I start API test "FUND_POST"
    And I fetch the data from "Rest.xlsx"
    And I update the request payload with unique identifier text
    And I add header information to request
    When I submit the POST request
    Then I validate status code in response
    And I save the response
    And I validate mandatory fields in response
    And I validate content type in response
    And I validate specified field values in response
    And I store the identifier "FUND" to a file
    And I store the identifier "FUND_POST"

  Scenario: Put the next version of the fund and validate the versions
    Given I start API test "FUND_PUT"
    And I fetch the data from "Rest.xlsx"
    And I update the request payload with unique identifier text
    When I submit the PUT request
    Then I validate status code in response
    And I save the response
    Given I start API test "FUND_VERSIONS"
    And I fetch the data from "Rest.xlsx"
    Then I validate the version number and status type in response

  Scenario: Get the fund and validate its values
    Given I start API test "FUND_GET"
    And I fetch the data from "Rest.xlsx"
    When I submit the GET request
    Then I validate status code in response
    And I validate specified field values in GET response

  Scenario: A header the API acts on
    Given I start API test "HEADER_406"
    And I set the worksheet "HEADERS"
    And I fetch the data from "Rest.xlsx"
    And I add header information to request
    When I submit the GET request
    Then I validate status code in response

  Scenario: Business rule, positive test
    Given I start API test "RULE_POSITIVE"
    And I set the worksheet "RULES"
    And I fetch the data from "Rest.xlsx"
    And I update the request payload with unique identifier text
    When I submit the POST request
    Then I validate the business rule "POSITIVE TEST"

  Scenario: Business rule, negative test
    Given I start API test "RULE_NEGATIVE"
    And I set the worksheet "RULES"
    And I fetch the data from "Rest.xlsx"
    And I update the request payload with unique identifier text
    When I submit the POST request
    Then I validate the business rule "NEGATIVE TEST"

  Scenario: Business rule, negative test with one error message
    Given I start API test "RULE_NEGATIVE"
    And I set the worksheet "RULES"
    And I fetch the data from "Rest.xlsx"
    And the API answers the single error message "fundName is mandatory"
    Then I validate the business rule "NEGATIVE TEST"
