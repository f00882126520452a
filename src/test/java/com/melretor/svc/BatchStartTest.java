/*
 * Runs TickApp through BatchStart.main and, once main returns, expects two timer ticks and a
 * terminated application.
 */
package com.melretor.svc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BatchStartTest {

	@Test
	void timerTicksTwiceThenApplicationExits() throws Exception {
		BatchStart.main(new String[] { TickApp.class.getName() });
		assertEquals(2, TickApp.Ticks);
		assertTrue(TickApp.Terminated);
	}
}
