/*
 * Checks ScrollPosition's equality and its window compare, then gives a folio read from the sample
 * content a series of positions and counts the change messages it sends. Equality covers all four
 * constructor values but not the options. The window compare holds when the first and fourth
 * values differ and fails when the third differs. The folio tells of a new position when the
 * window changes or when the caller's last argument asks for it.
 */
package com.syvatro.staug.model;

import com.syvatro.staug.AppTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.foliomodel.parser.FolioXmlReader;
import com.syvatro.staug.signal.ChangeSignalMessage;
import com.syvatro.staug.signal.Signal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Equality and the visible window of a position, and when a folio tells of a new one. */
@RunWith(RobolectricTestRunner.class)
public class ScrollPositionTest {
	/** The folios made here stay in the app's database: the next test's app opens a new one. */
	@After
	public void newInstallNext() throws Exception {
		AppTestSupport.newInstall();
	}


	@Test
	public void equalityWindowAndChangeSignal() throws Exception {
		ScrollPosition position = new ScrollPosition(800, 1, 2, 1);
		ScrollPosition forced = new ScrollPosition(800, 1, 2, 1);
		forced.setOptions(ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
		// Equal objects must hash alike, so the hash codes are compared too.
		assertEquals("options are not part of equality", position, forced);
		assertEquals(position.hashCode(), forced.hashCode());
		assertNotEquals(position, new ScrollPosition(800, 1, 2, 2));
		assertNotEquals(position, new ScrollPosition(801, 1, 2, 1));
		assertTrue(position.equalsIntervalIndexWindow(new ScrollPosition(1200, 1, 2, 2)));
		assertFalse(position.equalsIntervalIndexWindow(new ScrollPosition(800, 1, 1, 1)));
		// Null gives false rather than an exception.
		assertFalse(position.equalsIntervalIndexWindow(null));

		Folio folio = MainApplication.getApplication().getApplicationGraph().get(FolioXmlReader.class)
				.readFolio(new File("stubs/standin/content/may2014"));
		List<ScrollPosition> told = new ArrayList<>();
		Signal.Handler<ChangeSignalMessage<ScrollPosition>> handler = message -> told.add(message.getNewValue());
		folio.getScrollPositionChangedSignal().add(handler);
		// Three of these five calls send a message: the first, the third (its second value goes
		// from 0 to 1) and the last, whose window matches but whose last argument is true; the
		// second and fourth keep the window and send nothing.
		folio.setScrollPosition(new ScrollPosition(300, 0, 1, 0), this, false);
		folio.setScrollPosition(new ScrollPosition(500, 0, 1, 0), this, false);
		folio.setScrollPosition(new ScrollPosition(800, 1, 1, 1), this, false);
		folio.setScrollPosition(new ScrollPosition(800, 1, 1, 1), this, false);
		folio.setScrollPosition(new ScrollPosition(810, 1, 1, 1), this, true);
		assertEquals("told when the window changes, or when asked", 3, told.size());
		// The folio keeps the last position set.
		assertEquals(new ScrollPosition(810, 1, 1, 1), folio.getScrollPosition());
	}
}
