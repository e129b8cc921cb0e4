import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * The game started by MicroEmulator's headless host from target/classes, then played by the test alone:
 * the host's event thread is held, so its loop stops at its first repaint, and each frame is the Game's
 * own paint on an off-screen Image, each key its own keyPressed and keyReleased.
 */
public abstract class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -7;
	static final int BLACK = 0x000000, WHITE = 0xfefefe, RED = 0xff0000, GREY = 0xa0a0a0, YELLOW = 0xffff00;
	static final int LEFT_TOP = Graphics.LEFT | Graphics.TOP, CENTRE = Graphics.HCENTER | Graphics.TOP, RIGHT_TOP = Graphics.RIGHT | Graphics.TOP;

	MIDlet midlet;
	Canvas game;
	Image frame;

	/** Each test starts with no record kept by the one before it. */
	@Before
	public void forget() {
		// The file holds the records because of the "--rms file" option, and a missing file just
		// makes delete return false.
		new File(Config.getConfigPath(), "suite-null/snowx.rs").delete();
	}

	void start() throws Exception {
		Headless.main(new String[] { "--quiet", "--rms", "file", "--appclasspath", "target/classes", "Snowboard7210" });
		midlet = MIDletBridge.getCurrentMIDlet();
		final Object held = new Object();
		// The lock is taken before callSerially, so the event thread's notify cannot arrive before
		// this thread waits.
		synchronized (held) {
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					synchronized (held) {
						held.notify();
						try {
							// No one notifies again, so the event thread stays blocked here unless
							// the host interrupts it.
							held.wait();
						} catch (InterruptedException e) { }
					}
				}
			});
			held.wait();
		}
		// This throws ClassCastException if the current screen is not a Canvas.
		game = (Canvas) Display.getDisplay(midlet).getCurrent();
		// The frame is 128 by 128, which is why centred drawing is checked at x 64.
		frame = Image.createImage(128, 128);
		frame();
	}

	/** Started, past the splash screen's three seconds and the title, in the main menu. */
	void menu() throws Exception {
		start();
		Thread.sleep(3100);
		frame();
		press(FIRE);
	}

	void frame() throws Exception {
		call("paint", Graphics.class, frame.getGraphics());
	}

	void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	void press(int key) throws Exception {
		hold(key, 1);
	}

	void hold(int key, int count) throws Exception {
		call("keyPressed", int.class, Integer.valueOf(key));
		frames(count);
		call("keyReleased", int.class, Integer.valueOf(key));
		frame();
	}

	private void call(String name, Class type, Object argument) throws Exception {
		// The lookup is on Canvas, where paint and the key methods are protected, and invoke still
		// runs the game's override.
		Method method = Canvas.class.getDeclaredMethod(name, new Class[] { type });
		method.setAccessible(true);
		method.invoke(game, new Object[] { argument });
	}

	int[] pixels(int x, int y, int width, int height) {
		return rgb(frame, x, y, width, height);
	}

	private static int[] rgb(Image image, int x, int y, int width, int height) {
		int rgb[] = new int[width * height];
		image.getRGB(rgb, 0, width, x, y, width, height);
		for (int i = 0; i < rgb.length; i++) {
			// Alpha is dropped so that only colours are compared, for example 0xff000000 becomes
			// 0.
			rgb[i] &= 0xffffff;
		}
		return rgb;
	}

	/** Whether the frame shows the game's picture centred, its top at y, from its row fromRow down. */
	boolean showsPicture(String name, int y, int fromRow) throws Exception {
		Image picture = Image.createImage(name);
		int width = picture.getWidth();
		int height = picture.getHeight() - fromRow;
		// For a picture 100 wide, the compared area starts at x 64 - 50 = 14.
		return Arrays.equals(rgb(picture, 0, fromRow, width, height), pixels(64 - width / 2, y + fromRow, width, height));
	}

	/** Whether the frame shows the text in that colour there, as it would be drawn on the background at its top left corner. */
	boolean shows(int size, int colour, String text, int x, int y, int anchor) {
		// This matches only if the game draws in monospace bold.
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, size);
		int width = font.stringWidth(text);
		int height = font.getHeight();
		if ((anchor & Graphics.HCENTER) != 0) {
			// For example, text 40 wide centred on 64 starts at x 44.
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		Image expected = Image.createImage(width, height);
		Graphics g = expected.getGraphics();
		// The background is sampled from one pixel at the text's top left, so it must be even
		// under the whole text.
		g.setColor(pixels(x, y, 1, 1)[0]);
		g.fillRect(0, 0, width, height);
		g.setColor(colour);
		g.setFont(font);
		g.drawString(text, 0, 0, LEFT_TOP);
		return Arrays.equals(rgb(expected, 0, 0, width, height), pixels(x, y, width, height));
	}

	/** How many threads run the game's loop, in this test and those before it. */
	static int loops() {
		int count = 0;
		for (StackTraceElement stack[] : Thread.getAllStackTraces().values()) {
			for (StackTraceElement call : stack) {
				// Each matching frame counts, so a thread with run on its stack twice would count
				// twice.
				if (call.getClassName().equals("Snowboard7210$Game") && call.getMethodName().equals("run")) {
					count++;
				}
			}
		}
		return count;
	}

	/** The record that the game keeps in "snowx": sound, locks, then four tables of ten names and scores. */
	byte[] saved() throws Exception {
		// Passing false means no store is created, and it throws if the game has not saved yet.
		RecordStore store = RecordStore.openRecordStore("snowx", false);
		// Only the first record is read, and with none nextRecord throws.
		byte record[] = store.enumerateRecords(null, null, false).nextRecord();
		store.closeRecordStore();
		return record;
	}
}
