/*
 * Runs the wait feature and checks that at least two seconds passed, so the steps really sleep.
 */
package com.norrerex.auto.api;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WaitStepsTest extends FeatureRun {

	@Test
	public void waitAndDelaySleepTheirSeconds() {
		long start = System.currentTimeMillis();
		assertPassed(run("Features/common/wait.feature"));
		assertTrue(System.currentTimeMillis() - start >= 2000);
	}
}
