/*
 * Checks DefaultRePushStrategy.getNextCallTime(n), which gives a time some whole number of minutes
 * from now for the n-th failure, or null once retries are over. Failure counts below 1 and invalid
 * delay tables are rejected with IllegalArgumentException.
 */
package com.github.cysato.open.http.promise;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DefaultRePushStrategyTest {

	static long minutesFromNow(Date date) {
		// Rounding to the nearest minute absorbs the milliseconds between the call and the check:
		// 59,990 ms ahead gives 1.
		return Math.round((date.getTime() - System.currentTimeMillis()) / 60000.0);
	}

	@Test
	void usesTheTableThenItsLastEntryThenStops() {
		DefaultRePushStrategy strategy = new DefaultRePushStrategy();
		assertEquals(1, minutesFromNow(strategy.getNextCallTime(1)));
		assertEquals(2, minutesFromNow(strategy.getNextCallTime(3)));
		assertEquals(120, minutesFromNow(strategy.getNextCallTime(8)));
		assertEquals(120, minutesFromNow(strategy.getNextCallTime(16)));
		assertNull(strategy.getNextCallTime(17));
		// With 2 passed to the constructor, a third failure already gets null.
		assertNull(new DefaultRePushStrategy(2).getNextCallTime(3));
		assertThrows(IllegalArgumentException.class, () -> strategy.getNextCallTime(0));
	}

	@Test
	void invalidTablesAreRejected() {
		// Keys 1 and 3 with no 2 between them.
		Map<Integer, Integer> gap = new HashMap<>();
		gap.put(1, 1);
		gap.put(3, 2);
		// A zero-minute delay.
		Map<Integer, Integer> zero = new HashMap<>();
		zero.put(1, 0);
		assertThrows(IllegalArgumentException.class, () -> new DefaultRePushStrategy(5, gap));
		assertThrows(IllegalArgumentException.class, () -> new DefaultRePushStrategy(5, zero));
		assertThrows(IllegalArgumentException.class, () -> new DefaultRePushStrategy(5, null));
	}
}
