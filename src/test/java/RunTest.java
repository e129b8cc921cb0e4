import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class RunTest extends Phone {

	private int riderColour;

	/** A run on Easy, the rider standing at the start. */
	void easy() throws Exception {
		menu();
		press(FIRE);
		press(FIRE);
		frame();
		// The bottom centre pixel of the rider at rest is the reference for onGround.
		riderColour = pixels(64, 127, 1, 1)[0];
	}

	/** Whether the rider's feet are at the bottom of the screen, in the colour they had at the start. */
	boolean onGround() {
		return pixels(64, 127, 1, 1)[0] == riderColour;
	}

	/** The part of the frame where the rider is drawn. */
	int[] rider() {
		return pixels(40, 96, 48, 32);
	}

	void until(Callable<Boolean> seen) throws Exception {
		for (int i = 0; !seen.call(); i++) {
			assertTrue("not seen in 2000 frames", i < 2000);
			frame();
		}
	}

	@Test
	public void lockedLevelsCantBeChosenAndEasyStartsARun() throws Exception {
		menu();
		press(FIRE);
		assertTrue(shows(Font.SIZE_MEDIUM, RED, "Easy", 64, 24, CENTRE));
		press(DOWN);
		press(DOWN);
		// Three DOWNs still end on Normal, because the grey levels are never reached.
		press(DOWN);
		assertTrue(shows(Font.SIZE_MEDIUM, RED, "Normal", 64, 44, CENTRE));
		assertTrue(shows(Font.SIZE_MEDIUM, GREY, "Difficult", 64, 64, CENTRE));
		assertTrue(shows(Font.SIZE_MEDIUM, GREY, "Extreme", 64, 84, CENTRE));
		press(UP);
		press(FIRE);
		frame();
		// The picture is compared from row 10 down.
		assertTrue(showsPicture("/bg.png", 0, 10));
	}

	/** On Easy, up to the first jump, INDY in the air, landed. */
	void indy() throws Exception {
		easy();
		press(UP);
		until(() -> !onGround()); //The jump
		press(UP);
		press(UP);
		press(UP);
		assertTrue(shows(Font.SIZE_SMALL, BLACK, "INDY", 64, 16, CENTRE));
		until(() -> onGround());
		frame();
		assertTrue(shows(Font.SIZE_SMALL, BLACK, "850", 64, 16, CENTRE));
	}

	@Test
	public void easyWithIndyAndAGateToTheFinishThenANameInTheTable() throws Exception {
		indy();
		until(() -> shows(Font.SIZE_MEDIUM, BLACK, "Enter Name", 64, 0, CENTRE));
		press(DOWN); //A
		press(FIRE);
		press(RIGHT); //B
		press(FIRE);
		press(DOWN);
		press(DOWN); //V
		press(FIRE);
		for (int i = 0; i < 7; i++) {
			press(RIGHT);
		}
		press(FIRE); //Delete
		press(RIGHT);
		press(FIRE); //Return
		byte saved[] = saved();
		assertEquals(0, saved[1] & 0x02); //Normal unlocked
		// Two bytes come first, then 16 bytes per entry, so this is entry 3 of the Easy table, the
		// fourth row.
		assertEquals("AB", new String(saved, 2 + 3 * 16, 2));
		// A 0 byte ends the name.
		assertEquals(0, saved[2 + 3 * 16 + 2]);
		// The score is low byte first at bytes 14 and 15 of the entry: 860 = 92 | 3 << 8, which is
		// 850 for the INDY plus 10.
		assertEquals(860, (saved[2 + 3 * 16 + 14] & 0xff) | (saved[2 + 3 * 16 + 15] & 0xff) << 8);
		Thread.sleep(5100);
		frame();
		// Rows are 11 pixels apart from y 17, so y 50 is the fourth row.
		assertTrue(shows(Font.SIZE_SMALL, BLACK, "AB", 18, 50, LEFT_TOP));
		assertTrue(shows(Font.SIZE_SMALL, BLACK, "860", 126, 50, RIGHT_TOP));
	}

	@Test
	public void indyAloneRanksFifthAndIsKeptForTheNextStart() throws Exception {
		indy();
		// Steering left for 8 frames misses the gate, so the score stays 850.
		hold(LEFT, 8); //Past the gate
		until(() -> shows(Font.SIZE_MEDIUM, BLACK, "Enter Name", 64, 0, CENTRE));
		for (int i = 0; i < 12; i++) {
			// Three DOWNs and nine RIGHTs reach Return, leaving the name empty.
			press(i < 3 ? DOWN : RIGHT); //To return, with no name
		}
		press(FIRE);
		// Entry 9 of table 3 is at 2 + 3 × 160 + 9 × 16.
		assertEquals("Vorn", new String(saved(), 2 + 3 * 160 + 9 * 16, 4)); //The last of the Extreme table, kept too
		// The record survives this second start, because forget runs only before each test.
		start();
		Thread.sleep(3100);
		frame();
		frame();
		Thread.sleep(5100);
		frame();
		// y 61 is 17 + 4 × 11, the fifth row.
		assertTrue(shows(Font.SIZE_SMALL, BLACK, "850", 126, 61, RIGHT_TOP));
		assertTrue(shows(Font.SIZE_SMALL, BLACK, "Dervy", 18, 72, LEFT_TOP)); //Moved down from fifth
	}

	@Test
	public void anObstacleOrATrickLandedHalfDoneIsAFall() throws Exception {
		easy();
		int standing[] = rider();
		press(UP);
		frames(50);
		hold(RIGHT, 16); //In line with the first rock
		frames(50);
		int lying[] = rider();
		assertFalse(Arrays.equals(standing, lying));
		frames(20);
		assertArrayEquals(standing, rider());
		int slope[] = pixels(0, 64, 128, 32);
		frames(50);
		// The fallen rider stays where he is until UP is pressed.
		assertArrayEquals(slope, pixels(0, 64, 128, 32)); //Waits for up
		press(UP);
		frames(50);
		assertFalse(Arrays.equals(slope, pixels(0, 64, 128, 32)));
		press(UP); //An ollie, and INDY too late to land
		frames(16);
		press(UP);
		press(UP);
		frames(25);
		assertArrayEquals(lying, rider());
	}

	@Test
	public void finishingNormalUnlocksDifficult() throws Exception {
		menu();
		press(FIRE);
		press(DOWN);
		press(FIRE);
		until(() -> {
			// This presses UP every 20 frames until the run ends at the title.
			press(UP); //Starts, and after a fall goes on
			frames(20);
			return showsPicture("/title.png", 0, 0);
		});
		assertEquals(0, saved()[1] & 0x04);
		press(FIRE);
		press(FIRE);
		press(DOWN);
		press(DOWN);
		assertTrue(shows(Font.SIZE_MEDIUM, RED, "Difficult", 64, 64, CENTRE));
	}

	@Test
	public void timeUpGoesBackToTheTitle() throws Exception {
		easy();
		// There is no texts.png after 3200 frames, but it appears within 20 more.
		frames(160 * 20);
		assertFalse(showsPicture("/texts.png", 16, 0));
		frames(20);
		assertTrue(showsPicture("/texts.png", 16, 0));
		frames(80);
		assertTrue(showsPicture("/title.png", 0, 0));
	}

	@Test
	public void pauseThenContinueThenExit() throws Exception {
		easy();
		press(UP);
		frames(20);
		press(FIRE);
		assertTrue(shows(Font.SIZE_SMALL, WHITE, "Paused", 64, 46, CENTRE));
		assertTrue(shows(Font.SIZE_SMALL, YELLOW, "Continue", 64, 62, CENTRE));
		int paused[] = pixels(0, 0, 128, 128);
		frames(40);
		assertArrayEquals(paused, pixels(0, 0, 128, 128));
		press(FIRE);
		assertFalse(shows(Font.SIZE_SMALL, WHITE, "Paused", 64, 46, CENTRE));
		press(FIRE);
		press(DOWN);
		assertTrue(shows(Font.SIZE_SMALL, YELLOW, "Exit", 64, 74, CENTRE));
		press(FIRE);
		frame();
		assertTrue(showsPicture("/title.png", 0, 0));
	}
}
