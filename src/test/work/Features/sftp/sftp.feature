Feature: Copy payloads to the inbound adapter over SFTP

  Scenario: A payload that does not exist
    Given I start the E2E API scenario "SFTP"
    And I start API test "IA_MISSING"
    And I set the worksheet "IA"
    And I fetch the data from "Sftp.xlsx"
    Then I copy the payload to inbound adapter for processing

  Scenario: Copy the payload
    Given I start API test "IA_COPY"
    And I set the worksheet "IA"
    And I fetch the data from "Sftp.xlsx"
    Then I copy the payload to inbound adapter for processing

  Scenario: Copy the IA payload that was set
    Given I start API test "IA_SET"
    And I set the worksheet "IA"
    And I fetch the data from "Sftp.xlsx"
    And I set the IA payload to "Ia.json"
    Then I copy the payload to inbound adapter for processing
