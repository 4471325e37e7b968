Feature: MarkLogic steps against the store stand-in

  Scenario: A saved response of the API is in the aggregate and event stores
    Given I start the E2E API scenario "ML"
    And I start API test "ML_FUND"
    And I set the worksheet "ML"
    And I fetch the data from "Ml.xlsx"
    And I update the request payload with unique identifier text
    When I submit the POST request
    And I save the response
    And the MarkLogic stand-in holds "ML/Aggregate.json" in database "FAB" and collection "fund-aggregate"
    And the MarkLogic stand-in holds "ML/Event.json" in database "FAB" and collection "fund-event"
    And the MarkLogic stand-in holds "ML/Xref.json" in database "XREF" and collection "xreffund-aggregate"
    Then I validate the aggregate store in database
    And I validate the event store in database

  Scenario: Aggregate store by identifier, text and status
    Given I start API test "ML_FUND"
    And I set the worksheet "ML"
    And I fetch the data from "Ml.xlsx"
    Then I validate the aggregate store with identifier "ownerMail" with text "%email.id%" and roletype "Legal Entity" and partytype "Issuer Party" and status "ACTIVE" in database
    And I validate the aggregate store with identifier "fundCode" with text "$GV_FUNDCODE" and status "1;ACTIVE" in database

  Scenario: Event store by identifier, text and status
    Given I start API test "ML_FUND"
    And I set the worksheet "ML"
    And I fetch the data from "Ml.xlsx"
    Then I validate the event store with identifier "fundCode" with text "$GV_FUNDCODE" and status "ACTIVE" in database
    And I validate the event store with identifier "identity" with text "$GV_IDENTITY" and roletype "Legal Entity" and partytype "Issuer Party" and status "active" in database

  Scenario: Xref store by identifier, text and status
    Given I start API test "ML_XREF"
    And I set the worksheet "ML"
    And I fetch the data from "Ml.xlsx"
    Then I validate the xref store with identifier "xRefId" with text "XR-$GV_FUNDCODE" and status "ACTIVE" in database

  Scenario: Xref store with a status the record does not have
    Given I start API test "ML_XREF"
    And I set the worksheet "ML"
    And I fetch the data from "Ml.xlsx"
    Then I validate the xref store with identifier "xRefId" with text "XR-$GV_FUNDCODE" and status "CLOSED" in database
