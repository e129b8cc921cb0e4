/*
 * Drives the game through Phone: each test boots it, paints frames by hand and presses keys, then
 * compares the off-screen frame pixel by pixel with pictures, or with text drawn the same way. The
 * tests cover the splash and title timing, menu movement, the sound setting kept in the record
 * store, About scrolling, and exit ending the game's loop threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class FrontEndTest extends Phone {

	@Test
	public void splashThenTitleThenHighScores() throws Exception {
		start();
		assertTrue(showsPicture("/logo.png", 0, 0));
		// Sleeps just past the splash's three seconds, then paints two frames before the title is
		// checked.
		Thread.sleep(3100);
		frame();
		frame();
		assertTrue(showsPicture("/title.png", 0, 0));
		// About five seconds more on the title brings up the Easy high score table.
		Thread.sleep(5100);
		frame();
		assertTrue(shows(Font.SIZE_MEDIUM, BLACK, "Easy", 64, 0, CENTRE));
		assertTrue(shows(Font.SIZE_SMALL, BLACK, "Brin", 18, 17, LEFT_TOP));
		assertTrue(shows(Font.SIZE_SMALL, BLACK, "1000", 126, 17, RIGHT_TOP));
	}

	@Test
	public void menuMovesAndChooses() throws Exception {
		menu();
		assertTrue(shows(Font.SIZE_MEDIUM, RED, "Start", 64, 24, CENTRE));
		press(DOWN);
		assertTrue(shows(Font.SIZE_MEDIUM, BLACK, "Start", 64, 24, CENTRE));
		assertTrue(shows(Font.SIZE_MEDIUM, RED, "Options", 64, 44, CENTRE));
		press(DOWN);
		press(FIRE);
		assertTrue(shows(Font.SIZE_MEDIUM, WHITE, "About", 64, 1, CENTRE));
	}

	@Test
	public void soundOffIsKeptForTheNextStart() throws Exception {
		menu();
		press(DOWN);
		press(FIRE);
		assertTrue(shows(Font.SIZE_MEDIUM, RED, "Sound On", 64, 24, CENTRE));
		press(FIRE);
		assertTrue(shows(Font.SIZE_MEDIUM, RED, "Sound Off", 64, 24, CENTRE));
		press(DOWN);
		press(FIRE);
		// Byte 0 of the record is the sound setting, and zero is off.
		assertEquals(0, saved()[0]);
		menu();
		press(DOWN);
		press(FIRE);
		assertTrue(shows(Font.SIZE_MEDIUM, RED, "Sound Off", 64, 24, CENTRE));
	}

	@Test
	public void aboutScrollsAndFireGoesBack() throws Exception {
		menu();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertTrue(shows(Font.SIZE_SMALL, BLACK, "The aim of the game", 0, 24, LEFT_TOP));
		// Captures the text from y 38. One DOWN should scroll it up 14 pixels, so the same block
		// must reappear at y 24.
		int top[] = pixels(0, 38, 128, 70);
		press(DOWN);
		assertFalse(shows(Font.SIZE_SMALL, BLACK, "The aim of the game", 0, 24, LEFT_TOP));
		assertTrue(Arrays.equals(top, pixels(0, 24, 128, 70)));
		press(FIRE);
		assertTrue(shows(Font.SIZE_MEDIUM, WHITE, "Menu", 64, 1, CENTRE));
	}

	@Test
	public void exitAsksTheHostToDestroyTheMidletAndEndsTheLoop() throws Exception {
		menu();
		MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
		host.pauseApp(); //The window minimised, then restored
		host.startApp();
		Thread.sleep(100);
		int loops = loops();
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		// After exit, the host's current MIDlet is no longer the one started.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// loops() counts Game.run threads left by earlier tests too. This waits until there are
		// two fewer than before exit, and fails after 100 tries of 100 ms, about ten seconds.
		for (int i = 0; loops() > loops - 2; i++) { //Both loops end, at the latest when the host interrupts them
			assertTrue("the loops go on", i < 100);
			Thread.sleep(100);
		}
	}
}
