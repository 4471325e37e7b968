/*
 * Runs the MarkLogic feature once and checks per scenario, by name, that it passed or failed with
 * an exact message, together with the global variables its steps set.
 */
package com.norrerex.auto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.Result;

/** The MarkLogic steps against the store stand-in and the API stand-in (started by stubs/start). */
public class MarkLogicStepsTest extends FeatureRun {

	static Result result;

	@BeforeClass
	public static void runFeature() {
		result = run("Features/ml/ml.feature");
	}

	@Test
	public void savedResponseIsFoundInTheAggregateAndEventStores() {
		assertNull(failureOf(result, "A saved response of the API is in the aggregate and event stores"));
	}

	@Test
	public void aggregateStoreSetsTheRecordsGlobalVariables() {
		assertNull(failureOf(result, "Aggregate store by identifier, text and status"));
		String identity = getGlobalVariable("$GV_IDENTITY").toString();
		// UBER_ID is the identity up to its last hyphen, for example ABC-1 gives ABC.
		assertEquals(identity.substring(0, identity.lastIndexOf('-')), getGlobalVariable("$GV_UBER_ID"));
		assertEquals("2027-03-15T14:05:09.120Z", getGlobalVariable("$GV_LAST_MODIFIED_DATE"));
		// The DTM variant follows the same rule as toDTMDtFormat: hour 14 becomes 02 PM.
		assertEquals("15-Mar-27 02.05.09.120000000 PM", getGlobalVariable("$GV_LAST_MODIFIED_DATE_DTM"));
		assertEquals("INV-9", getGlobalVariable("$GV_INVESTMENTACCOUNT"));
	}

	@Test
	public void eventStoreSetsTheEventId() {
		assertNull(failureOf(result, "Event store by identifier, text and status"));
		assertEquals("EV-" + getGlobalVariable("$GV_FUNDCODE"), getGlobalVariable("$GV_EVENT_ID"));
	}

	@Test
	public void xrefStoreFindsTheRecord() {
		assertNull(failureOf(result, "Xref store by identifier, text and status"));
	}

	@Test
	public void documentThatDoesNotMatchFailsTheStepAfterItsRetries() {
		// The message is exact, including its double space.
		assertEquals("XREFFUND could not be found in  in database", failureOf(result, "Xref store with a status the record does not have"));
	}
}
