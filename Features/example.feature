Feature: Example - create a fund and read it back

  Scenario: Create a fund
    Given I start the E2E API scenario "EXAMPLE"
    And I start API test "FUND_CREATE"
    And I fetch the data from "Example.xlsx"
    And I update the request payload with unique identifier text
    When I submit the POST request
    Then I validate status code in response
    And I validate content type in response
    And I validate specified field values in response
    And I save the response

  Scenario: Read the fund
    Given I start API test "FUND_READ"
    And I fetch the data from "Example.xlsx"
    When I submit the GET request
    Then I validate status code in response
    And I validate specified field values in GET response
