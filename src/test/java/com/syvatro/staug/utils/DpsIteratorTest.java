/*
 * Checks the order in which DpsIterator visits list indices when it walks outward from a start
 * index, higher side first, with and without wrapping, and how a walk that has run out reports
 * itself. The indices helper records getIndexOfNextItem before each next() and checks that next()
 * returns the item at that index. So each test compares plain lists of indices.
 */
package com.syvatro.staug.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public class DpsIteratorTest {
	private static final List<String> FIVE = Arrays.asList("a", "b", "c", "d", "e");

	@Test
	public void walksOutwardFromTheStartHigherIndexFirst() {
		// Inside the list, and at either end where only one side is left.
		assertEquals(Arrays.asList(2, 3, 1, 4, 0), indices(FIVE, 2, false));
		// At an end one side is empty from the start, so every later index comes from the other
		// side.
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), indices(FIVE, 0, false));
		assertEquals(Arrays.asList(4, 3, 2, 1, 0), indices(FIVE, 4, false));
		assertEquals(Collections.emptyList(), indices(Collections.<String>emptyList(), 0, false));
	}

	@Test
	public void circularWalkWrapsAroundTheEnds() {
		// Every offset below the size, each side wrapped: items come again once it has gone round.
		assertEquals(Arrays.asList(4, 0, 3, 1, 2, 2, 1, 3, 0), indices(FIVE, 4, true));
		// Two items from 0: offset 1 up is 1, and offset 1 down wraps to 1 as well.
		assertEquals(Arrays.asList(0, 1, 1), indices(Arrays.asList("a", "b"), 0, true));
		DpsIterator<String> it = new DpsIterator<>(FIVE, 3, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, true);
		// Before the first next(), the next index is the start itself.
		assertEquals(3, it.getIndexOfNextItem());
		assertEquals("d", it.next());
		assertEquals(4, it.getIndexOfNextItem());
		assertEquals("e", it.next());
	}

	@Test
	public void anExhaustedWalkHasNoNextItem() {
		DpsIterator<String> it = new DpsIterator<>(Collections.singletonList("a"), 0, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
		assertEquals("a", it.next());
		assertFalse(it.hasNext());
		// Once nothing is left, the next index is -1 and next() throws NoSuchElementException.
		assertEquals(-1, it.getIndexOfNextItem());
		try {
			it.next();
			fail();
		} catch (NoSuchElementException expected) {
		}
	}

	private static List<Integer> indices(List<String> list, int start, boolean circular) {
		DpsIterator<String> it = new DpsIterator<>(list, start, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, circular);
		List<Integer> out = new ArrayList<>();
		while (it.hasNext()) {
			int index = it.getIndexOfNextItem();
			assertEquals(list.get(index), it.next());
			out.add(index);
		}
		return out;
	}
}
