Feature: Waits

  Scenario: Wait and add a delay
    Given I wait for "1" seconds
    Then I add "1" seconds of delay
