/*
 * A 128x128 snowboarding game runs as a MIDlet whose inner canvas drives everything: run repaints
 * at a fixed rate, and each paint calls Update, which advances one frame of an integer state
 * machine covering the splash, title and high-score cycle, menus, difficulty choice, a run down
 * the slope, and name entry. loadTitle and loadLevel free one asset set and load the other, and
 * the states that need those assets must be entered only after the matching load. During a run,
 * player physics lives in playVars, while obstacles and flag gates flow from level map bytes into
 * two ring buffers. Settings and high scores persist as one 642-byte record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Snowboard7210 extends MIDlet {
	
	private Game game;
	/**
	 * The frame loop in Game.run continues only while this field refers to the loop's own thread,
	 * so replacing or nulling it ends the old loop after its current iteration.
	 */
	Thread runner;
	
    public Snowboard7210() {
		game = new Game();
    }

    public void startApp() {
		Display.getDisplay(this).setCurrent(game);
        // Each call starts a fresh thread, and overwriting runner makes any thread from an earlier
        // call fail its loop test and stop.
        runner = new Thread(game);
		runner.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
		// Nulling runner ends the frame loop after its current sleep and repaint.
		Display.getDisplay(this).setCurrent(null);
		runner = null;
    }
	
	//Do Nothing
	public void setNameBox() {
	}

    /**
     * Full-screen canvas that is also the frame loop: keyPressed records one key bit, run triggers
     * a paint roughly every 1000 / frameDelay ms, and paint forwards to Update, which draws and
     * advances whichever state is current.
     */
    class Game extends FullCanvas implements Runnable {
					
		public static final int VALID = 0;
		public static final int INVALID = 1;
		
		/**
		 * All layout uses these 128-pixel units, and the literal 64 used throughout is the
		 * horizontal centre, where the player is always drawn.
		 */
		private static final int SCREEN_WIDTH = 128;
        private static final int SCREEN_HEIGHT = 128;

        private static final int FONT_FACE = Font.FACE_MONOSPACE;
        private static final int FONT_SIZE = Font.SIZE_SMALL;
		
		/**
		 * trickData holds 8 ints per trick, so 6 tricks times 8 ints times 4 bytes matches the 192
		 * bytes read from tricks.bin.
		 */
		private static final int TRICK_COUNT = 6;

		/**
		 * Icons for name-entry grid cells 37 to 39, indexed as cell number minus 37.
		 */
		public Image char_images[] = new Image[3];
		
		private Image obstacleImage;
		/**
		 * Four ints per obstacle frame: width, height, and the frame's x and y offset inside
		 * obstacleImage; 512 bytes give 128 ints, which covers 4 types times 8 sizes.
		 */
		private int obstacleData[];
		private Image playerImage;
		/**
		 * Same four-int frame layout as obstacleData, and playVars[3] chooses the frame.
		 */
		private int playerData[];
		private Image screenImage;
		private Image titleImage;
		/**
		 * Map for the current run: the first 4-byte slot starts with a little-endian finish
		 * length, and each later 4-byte record holds a lateral column, a little-endian position in
		 * units of 8, and the type plus one; a first byte of 255 ends the list.
		 */
		private byte levelData[];
		private byte mapBytes[];
		/**
		 * Per trick, 8 ints: from offset 0, a sequence of newly-pressed key bits ended by -1; at
		 * offset 4, the match progress; then the first animation frame, the frame count, and the
		 * points.
		 */
		private int trickData[];
		private Image backgroundImage;
		private Image textImage;
		private boolean initialized = false;
		/**
		 * Ten 7x10 images cut from one strip in loadLevel and used by drawNDigitNumber.
		 */
		private Image digitImages[];
		/**
		 * Decreasing distances that bound perspective rows, where the span from entry i down to
		 * just above entry i+1 maps to screen row 64+i. For example, distance 200 lies between 213
		 * and 198, so it maps to row 66. The first entry, 251, is also the look-ahead distance at
		 * which map records become obstacles.
		 */
		private int slopeTable[] = new int[] { 
			251, 231, 213, 198,	184, 173, 163, 154,	146, 138, 132,
			126, 120, 115, 111,	106, 102, 99, 95, 92, 89, 86, 84, 81,
			79, 77, 75, 73, 71, 69, 67, 66, 64, 63, 61, 60,
			59,	57,	56,	55,	54,	53,	52,	51,	50,	49,	48,
			47,	47,	46,	45,	44,	44,	43,	42, 42, 41, 40, 40,
			39,	39,	38,	38,	37
		};
		/**
		 * A distance d gives k = 740 / d, and the size index is the first position whose threshold
		 * k reaches, so lower indices are nearer and larger.
		 */
		private int sizeThresholds[] = new int[] { 16, 14, 12, 10, 8, 6, 4, 3 };
		private String difficultyNames[] = new String[] { "Easy", "Normal", "Difficult", "Extreme" };
		private String playerNames[][] = new String[][] {
			new String[] { "Brin", "Tovar", "Lisel", "Quon", "Dervy", "Mirel", "Haskin", "Joral", "Pell", "Vorn" },
			new String[] { "Brin", "Tovar", "Lisel", "Quon", "Dervy", "Mirel", "Haskin", "Joral", "Pell", "Vorn" },
			new String[] { "Brin", "Tovar", "Lisel", "Quon", "Dervy", "Mirel", "Haskin", "Joral", "Pell", "Vorn" },
			new String[] { "Brin", "Tovar", "Lisel", "Quon", "Dervy", "Mirel", "Haskin", "Joral", "Pell", "Vorn" },
		};
	
		/**
		 * Ten entries per difficulty, kept in descending order, which checkHiScore and addHiScore
		 * depend on; saving keeps only the low 16 bits of each score.
		 */
		private int scores[][] = new int[][] { 
			new int[] { 1000, 950, 900, 850, 800, 750, 700, 650, 600, 550 },
			new int[] { 1000, 950, 900, 850, 800, 750, 700, 650, 600, 550 },
			new int[] { 1000, 950, 900, 850, 800, 750, 700, 650, 600, 550 },
			new int[] { 1000, 950, 900, 850, 800, 750, 700, 650, 600, 550 }
		};
		
		private String trickNames[] = new String[] { "INDY", "NOSE GRAB", "TAIL GRAB", "METHOD", "SPIN", "FLIP" };
		private String menuItems[] = new String[] { "Start", "Options", "About", "Exit" };
		private String optionItems[] = new String[] { "Sound On", "Back" };
		private String aboutText = "The aim of the game is to Snowboard down the slope while avoiding the obstacles and performing tricks off the jumps.\nPoints are awarded for passing between the red flags and the tricks themselves.\nThe tricks are performed by pressing a combination of keys. To get you started try pressing up and then up again while in the air.\nDeveloped by Example Studio Ltd. Copyright 2002. V1.0";
		private byte trickSoundData[] = new byte[] { 0x02, 0x4A, 0x3A, (byte) 0x80, 0x40, 0x01, 0x51, (byte) 0xCD, (byte) 0xA8, (byte) 0x83, 0x54, 0x39, 0x44, (byte) 0x91, (byte) 0xA1, 0x3A, 0x16, 0x40, 0x00 };
		private byte flagSoundData[] = new byte[] { 0x02, 0x4A, 0x3A, (byte) 0x80, 0x40, 0x00, (byte) 0xB1, (byte) 0xCD, (byte) 0xA8, (byte) 0x83, (byte) 0x94, 0x00, 0x00 }; 
		private byte[] scratch = new byte[2];
		/**
		 * Player state for a run. [0] is the phase, [1] the lateral x (8.8 fixed point), [2] the
		 * distance down the slope (8.8), [3] the sprite frame, [4] the speed, [5] the score, and
		 * [6] a frame countdown. [7] is the seconds left, [9] the acceleration, [10] the height
		 * (negative is up), and [11] the movement per frame. [12] is the vertical velocity, [13]
		 * the trick's end frame, [14] the idle frames since the last key in the air, and [17] the
		 * points for the current trick.
		 */
		private int[] playVars;
		private int obstacleEnd, startCount, spareInt1, spareInt2;
		/**
		 * Both tables are indexed by whole-unit distance ahead of the player, from 0 to 499.
		 */
		private byte[] sizeIndex;
		private byte[] heightTable;
		/**
		 * keyFlags holds at most one key bit at a time, and prevKeyFlags holds last frame's value
		 * so Update can find newly pressed keys. obstacleHead is the next obstacle slot to write,
		 * and the two flag indices are the gate being filled and the gate being tested.
		 */
		private int keyFlags, prevKeyFlags, obstacleHead, flagWriteIndex, flagReadIndex; //Keyboard		
		/**
		 * obstacleSlots uses 4 ints per slot: a -1 marker, lateral x, distance ahead in 8.8 (0
		 * marks an empty slot), and type. flagSlots uses 4 ints per gate: pole A x and y, then
		 * pole B x and y, with -1 in the last int marking a free gate.
		 */
		private int[] obstacleSlots, flagSlots;
		/**
		 * nextObstacleY is the position of the next unread map record in whole units, or
		 * Integer.MAX_VALUE after the end marker; mapPos is that record's index, and finishY is in
		 * 8.8.
		 */
		private int difficulty, scoreDifficulty, nextObstacleY, mapPos, finishY; //Level vars		
		/**
		 * A trickIndex of -1 makes the overlay show the landed score instead of a trick name, and
		 * trickTimer counts the frames the overlay stays up.
		 */
		private int finished, trickIndex, lastTrick, pendingTrick, trickTimer; //Game Vars
		private int maxSpeed, spareA, spareB, spareC, spareD, spareE, spareF, spareG;		
		/**
		 * frameDelay is both the frames counted per clock second and the divisor for the loop's
		 * sleep, so 20 gives 50 ms frames.
		 */
		private int flagPending, frameCounter, frameDelay;
		/**
		 * States: 0 is the splash, 1 the title and high-score cycle, 2 the menu, 3 the options, 4
		 * the about screen, and 5 the difficulty choice. 6 is a run, 7 is end-of-run scoring, 8 is
		 * name entry, 9 returns to the title, and 10 loads the level.
		 */
		private int state, stateStartTime; //Frontend vars
		private Font textFont, titleFont;
		/**
		 * menuIndex is reused as the menu cursor, the about scroll row, the name-grid cell and the
		 * pause choice. Bit 0 of soundFlags enables sound, and bit n of unlockFlags locks
		 * difficulty n.
		 */
		private int menuIndex, nameLength, soundFlags, unlockFlags, paused;
		private int trickScore, trickCount, finalScore;
		private char[] scoreText, nameChars;
		public int[] lineWrap;
		public int lineWrapNum;
		private char[][] aboutLines;
		private Sound trickSound, flagSound;
		
		private final Snowboard7210 app = Snowboard7210.this;

		public Game() {
			// Update runs only after this becomes true at the end of the constructor, so a paint
			// never sees unset fields.
			initialized = false;
			scoreText = new char[4];
			System.gc();
			Runtime.getRuntime().freeMemory();
			trickSound = new Sound(trickSoundData, Sound.FORMAT_TONE);
			flagSound = new Sound(flagSoundData, Sound.FORMAT_TONE);
			try {
				// The splash in state 0 shows this image, and loadTitle later replaces it with
				// title.png.
				titleImage = Image.createImage("/logo.png");
			} catch (Exception e) { }
			textFont = Font.getFont(FONT_FACE, Font.STYLE_BOLD, FONT_SIZE);
			titleFont = Font.getFont(FONT_FACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			obstacleEnd = 0;
			startCount = 49;
			frameDelay = 20;
			soundFlags = 0x01;
			unlockFlags = 0x0c; //A set bit marks a locked difficulty
			System.gc();
			Runtime.getRuntime().freeMemory();			
			// When a saved record exists, this overrides soundFlags and unlockFlags; on first run
			// the open fails and the defaults above remain.
			loadHiScores();
			// Stamps the start time that state 0 measures its 3-second splash against.
			setState(0);
			initialized = true;
		}
		
		/**
		 * Drops every reference from both asset sets so the collector can reclaim run data before
		 * front-end assets load. One try covers all the loads, so the first failure silently skips
		 * the rest. This must run before states 4 and 8, which use aboutLines, lineWrap, nameChars
		 * and screenImage.
		 */
		private void loadTitle() {
			for (int k = 0; k < 3; k++) {
				char_images[k] = null;
			}
			obstacleImage = null;
			obstacleData = null;
			playerImage = null;
			playerData = null;
			mapBytes = null;
			backgroundImage = null;
			textImage = null;
			trickData = null;
			obstacleSlots = null;
			flagSlots = null;
			sizeIndex = null;
			heightTable = null;
			playVars = null;
			titleImage = null;
			screenImage = null;
			nameChars = null;
			aboutLines = null;
			lineWrap = null;
			System.gc();
			Runtime.getRuntime().freeMemory();		
            try {
				System.gc();
                titleImage = Image.createImage("/title.png");
				System.gc();
				screenImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
				System.gc();
				// Caps the wrapped about text at 40 rows of 64 characters each.
				aboutLines = new char[40][64];
				System.gc();
				lineWrap = new int[40];
				System.gc();
				nameChars = new char[12];
				System.gc();
				char_images[0] = Image.createImage("/chr-spc.png");
				System.gc();
				char_images[1] = Image.createImage("/chr-del.png");
				System.gc();
				char_images[2] = Image.createImage("/chr-ret.png");
            } catch (Exception e) {}
		}
		
		/**
		 * Releases the front-end assets, loads the sprites, frame tables, the map for the current
		 * difficulty and the trick table, then builds the perspective tables. It must run before
		 * setState(6), because startGame and the run state use playVars, levelData and the slot
		 * arrays.
		 */
		private void loadLevel() {
			for (int k = 0; k < 3; k++) {
				char_images[k] = null;
			}
			obstacleImage = null;
			obstacleData = null;
			playerImage = null;
			playerData = null;
			mapBytes = null;
			backgroundImage = null;
			textImage = null;
			trickData = null;
			obstacleSlots = null;
			flagSlots = null;
			sizeIndex = null;
			heightTable = null;
			playVars = null;
			titleImage = null;
			screenImage = null;
			nameChars = null;
			aboutLines = null;
			lineWrap = null;
			int i;
			System.gc();
			Runtime.getRuntime().freeMemory();		
			System.gc();
            try {
				System.gc();
                playerImage = Image.createImage("/playarr.png");
				System.gc();
				obstacleImage = Image.createImage("/obsarr.png");
				System.gc();
				backgroundImage = Image.createImage("/bg.png");
				System.gc();
				obstacleData = bytesToInts(ReadByteArray("obsoff.bin",512),512);
				System.gc();
				playerData = bytesToInts(ReadByteArray("playoff.bin",464),464);
				System.gc();
				switch (difficulty) {
					case 0:
						mapBytes = ReadByteArray("level1.map",1548);
						break;
					case 1:
						mapBytes = ReadByteArray("level2.map",2428);
						break;
					case 2:
						mapBytes = ReadByteArray("level3.map",4036);
						break;
					case 3:
						mapBytes = ReadByteArray("level4.map",4380);
						break;
				}
				System.gc();
				digitImages = new Image[10];
				Image tmp_digits = Image.createImage("/numbers.png");
				// Each digit image is a 7x10 window of numbers.png shifted left by 7 pixels per
				// digit, so digit 3 copies columns 21 to 27.
				for (i = 0; i < 10; i++) {
					digitImages[i] = Image.createImage(7, 10);
					digitImages[i].getGraphics().drawImage(tmp_digits, -i * 7, 0, Graphics.LEFT | Graphics.TOP);
				}
				System.gc();
				textImage = Image.createImage("/texts.png");
				System.gc();
				trickData = bytesToInts(ReadByteArray("tricks.bin",192),192);
            } catch (Exception e) {}
			System.gc();
			// These are allocated outside the try, so the run's arrays exist even when a resource
			// fails to load.
			obstacleSlots = new int[128]; //32 obstacles, 4 ints each
			System.gc();
			flagSlots = new int[ 32]; //8 flag slots, 4 ints each
			System.gc();
			playVars = new int[18];
			System.gc();
			heightTable = new byte[500]; //500 bytes
			System.gc();
			sizeIndex = new byte[500]; //500 bytes
			// Defaults: distances below 50 map to the bottom row, and the rest map to row 64,
			// where the ground fill begins. The slope loop below then overwrites distances 38 to
			// 251.
			for(i = 0; i < 50; i++)
				heightTable[i] = 127;

			for(i = 50; i < 500; i++)
				heightTable[i] = 64;

			// For i = 0 this fills distances 251 down to 232 with row 64, and for i = 62 it fills
			// 39 and 38 with row 126.
			for(i = 0; i < 63; i++)
			{
				for(int j = slopeTable[i]; j > slopeTable[i + 1]; j--)
				{
					heightTable[j] = (byte) (64 + i);
				}
			}
			int k;
			for(i = 0; i < 500; i++)
			{
				if(i > 0)
				{
					// For example, distance 100 gives k = 7; the first threshold at or below 7 is
					// 6, so the size is 5. Distance 300 gives k = 2, which is below every
					// threshold, so the size is 7.
					k = 740 / i;
				}
				else
				{
					// Distance 0 is treated as the largest size, avoiding division by zero.
					k = 16;
				}
				if(k >= sizeThresholds[7])
				{
					for(int m = 0; m < 8; m++)
					{
						if(k >= sizeThresholds[m])
						{
							sizeIndex[i] = (byte)m;
							break;
						}
					}
				}
				else
				{
					sizeIndex[i] = 7;
				}
			}
			System.gc();
		}
		
		/**
		 * Record layout: byte 0 holds soundFlags and byte 1 holds unlockFlags. Then, for each of 4
		 * difficulties and 10 ranks, 16 bytes follow: 14 name bytes padded with zeros and a
		 * little-endian 16-bit score, giving 2 + 640 = 642 bytes. Returns 1 after a successful
		 * load, or 0 when the store is missing or unreadable.
		 */
		private int loadHiScores() {
			RecordStore store = null;
			RecordEnumeration records = null;
			int nextID;
			try {
				store = RecordStore.openRecordStore("snowx", false);
				byte data[] = new byte[642];				
				records = store.enumerateRecords(null, null, false);
				// Only the first enumerated record is read, which works because saveHiScores
				// recreates the store with exactly one record.
				nextID = records.nextRecordId();
				store.getRecord(nextID, data, 0);
				store.closeRecordStore();
				soundFlags = data[0] & 0xFF;
				unlockFlags = data[1] & 0xFF;
				int i, j, n, m;
				byte nameBytes[] = new byte[16];
				for(i = 0; i < 4; i++)
				{
					for(j = 0; j < 10; j++)
					{
						m = 0;
						for(n = 0; n < 14; n++)
						{
							byte b = data[i * (10 * 16) + j * 16 + n + 2];
							// Zero bytes are padding and are skipped when building the name.
							if(b != 0)
							{
								nameBytes[n] = b;
								m++;
							}
						}
						playerNames[i][j] = new String(nameBytes, 0, m);
						scores[i][j] = data[i * (10 *16) + j * 16 + 2 + 14] & 0xFF;
						scores[i][j] |= (data[i * (10 *16) + j * 16 + 2 + 15] & 0xFF) << 8;
					}
				}
				return 1;
			} catch (Exception ex) {
			}
			return 0;			
		}
		
		/**
		 * Writes the same 642-byte layout that loadHiScores reads, with names cut to 14 bytes and
		 * scores cut to their low 16 bits.
		 */
		private void saveHiScores() {
            int i, j, n;
			RecordStore store = null;
			System.gc();
			byte data[] = new byte[642];
			
			data[0] = (byte) soundFlags;
			data[1] = (byte) unlockFlags;
			for(i = 0; i < 4; i++)
			{
				for(j = 0; j < 10; j++)
				{
					int l = playerNames[i][j].length();
					byte nameBytes[] = playerNames[i][j].getBytes();
					for(n = 0; n < 14; n++)
					{
						if(n < l)
						{
							data[i * (10 * 16) + j * 16 + n + 2] = nameBytes[n];
						}
						else
						{
							data[i * (10 * 16) + j * 16 + n + 2] = 0;							
						}
					}
					data[i * (10 * 16) + j * 16 + 2 + 14] = (byte) (scores[i][j] & 0xFF);
					data[i * (10 * 16) + j * 16 + 2 + 15] = (byte)((scores[i][j] >> 8) & 0xFF);
				}
			}						
			try {
				// Deleting first, then creating the store and adding a single record, keeps
				// exactly one record for loadHiScores to find.
				RecordStore.deleteRecordStore("snowx");
				store = null;
			} catch (Exception e) { }
			try {
				store = RecordStore.openRecordStore("snowx", true);
				store.addRecord(data, 0, 642);
				store.closeRecordStore();
				store = null;
			} catch (Exception e) { }
		}
		
		/**
		 * Uses a strict comparison, so a score that only ties the lowest entry does not qualify.
		 */
		public boolean checkHiScore(int level, int score) {
			int i;
			for(i = 0; i < 10; i++)
			{
				if(score > scores[level][i])
				{
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Inserts before the first entry that the score strictly beats, shifting lower entries
		 * down and dropping the tenth, then persists. For example, 920 against 1000..550 lands at
		 * rank 3, and 550 falls off.
		 */
		public void addHiScore(int level, int score, String name) {
			int i, j;
			for(i = 0; i < 10; i++)
			{
				if(score > scores[level][i])
				{
					for(j = 9; j > i; j--)
					{
						playerNames[level][j] = playerNames[level][j - 1];
						scores[level][j] = scores[level][j - 1];
					}
					playerNames[level][i] = name;
					scores[level][i] = score;
					saveHiScores();
					break;
				}
			}
		}
		
		public void drawHiScore(Graphics g) {
			g.setFont(titleFont);	
			g.setColor(0);
			g.drawString(difficultyNames[scoreDifficulty], SCREEN_WIDTH / 2, 0, Graphics.TOP | Graphics.HCENTER);
			g.setFont(textFont);
			// Ranks 1 to 10 are drawn at y = 6 + 11 * rank, from 17 to 116 pixels.
			for(int i = 1; i < 11; i++)
			{
				g.drawString(String.valueOf(i), 16, 6 + 11 * i, Graphics.RIGHT | Graphics.TOP);
				g.drawString(playerNames[scoreDifficulty][i - 1], 18, 6 + 11 * i, Graphics.LEFT | Graphics.TOP);
				g.drawString(String.valueOf(scores[scoreDifficulty][i - 1]), (SCREEN_WIDTH - 2), 6 + 11 * i, Graphics.RIGHT | Graphics.TOP);
			}				
		}
		
		/**
		 * Resets the player, speed cap, clock and obstacle buffers for a run; loadLevel must
		 * already have run.
		 */
		public void startGame() {
			levelData = mapBytes;
			int i;
			for(i = 0; i < 18; i++)
			{
				playVars[i] = 0;
			}
			playVars[7] = 240;
			spareA = -1;
			spareB = -1;
			spareC = -1;
			spareD = -1;
			lastTrick = -1;
			paused = 0;
			// The speed cap rises by 1024 per difficulty, from 3072 on Easy to 6144 on Extreme.
			maxSpeed = (3072 + difficulty * 1024);
			obstacleHead = -1;
			finished = 0;
			frameCounter = 0;
			initObsticles(levelData);
			// With frameDelay 20 this is 40960 / 20 / 12 = 170, so Easy starts at 170 + 10 - 20 =
			// 160 seconds and Extreme at 124.
			int time = (40960 / frameDelay) / 12;
			switch (difficulty) {
				case 0:
					playVars[7] = time + 10 - 20;
					break;
				case 1:
					playVars[7] = time + 8 - 30;
					break;
				case 2:
					playVars[7] = time + 6 - 40;
					break;
				case 3:
					playVars[7] = time + 4 - 50;
					break;
				default:
					break;
			}
		}
		
		public void endGame() {
		}
		
		/**
		 * Clears both ring buffers, reads the finish distance, and places every map record
		 * positioned before the 251-unit look-ahead, so the first frame already shows the
		 * obstacles ahead.
		 */
		void initObsticles(byte[] data){
			int i;
			for(i = 7 * 4; i >= 0 ; i -= 4)
			{
				flagSlots[i + 3] = -1;
			}
			
			for(i = (32 * 4) - 4; i >= 0; i -= 4)
			{
				obstacleSlots[i + 2] = 0;  //Set all 32 obstacle slots to be empty
			}

			int y = slopeTable[0];
			obstacleHead = (32 * 4) - 4;
			flagWriteIndex = 7 * 4;
			flagReadIndex = 7 * 4;
			// For example, length bytes 0x10 and 0x00 give 16 << 3 = 128 units, which is 32768 in
			// 8.8.
			finishY = ((data[0] & 0xFF) | ((data[1] & 0xFF) << 8)) << 3 << 8;
			mapPos = 1;  //Next record in the level map
			flagPending = 0;
			if((data[mapPos * 4 + 0] & 0xFF) == 255)
				nextObstacleY = Integer.MAX_VALUE;
			else
				nextObstacleY = ((data[mapPos * 4 + 1] & 0xFF) | ((data[mapPos * 4 + 2] & 0xFF) << 8)) << 3;  //Position of the next obstacle

			// A record is taken only when m equals its position exactly, so this pre-fill needs
			// records in ascending position order.
			for(int m = 0; m < y; m++)
			{
				while(m == nextObstacleY)
				{
					obstacleSlots[obstacleHead + 0] = -1;
					// Column 16 is the centre line; column 20 gives -(4) * 512 = -2048.
					obstacleSlots[obstacleHead + 1] = -(data[mapPos * 4 + 0] - 16) * 512;  //Lateral position
					obstacleSlots[obstacleHead + 2] = nextObstacleY << 8;   //Distance
					obstacleSlots[obstacleHead + 3] = data[mapPos * 4 + 3] - 1;   //Obstacle type

					// Consecutive flags are paired into a gate, and a second flag 128 or more
					// units beyond the first completes no gate and does not start a new one.
					if(obstacleSlots[obstacleHead + 3] == 3) //If the next obsticle is a flag
					{
						if(flagPending == 0)
						{
							flagSlots[flagWriteIndex + 0] = obstacleSlots[obstacleHead + 1];
							flagSlots[flagWriteIndex + 1] = nextObstacleY << 8;
							flagPending = 1;
						}
						else
						{
							if(((nextObstacleY << 8) - flagSlots[flagWriteIndex + 1]) < 128 << 8) //If the next pole is within 128 units
							{
								flagSlots[flagWriteIndex + 2] = obstacleSlots[obstacleHead + 1];
								flagSlots[flagWriteIndex + 3] = (nextObstacleY << 8);

								flagWriteIndex -= 4;  //Move to next flag slot
								if(flagWriteIndex < 0)  //Wrap if pass beginning
								{
									flagWriteIndex = 7 * 4;
								}
							}
							flagPending = 0;
						}
					}
					obstacleHead -= 4;
					if(obstacleHead < 0)
						obstacleHead = (32 * 4) - 4;
					mapPos++;
					if((data[mapPos * 4 + 0] & 0xFF) == 255)
						nextObstacleY = Integer.MAX_VALUE;
					else
						nextObstacleY = ((data[mapPos * 4 + 1] & 0xFF) | ((data[mapPos * 4 + 2] & 0xFF) << 8)) << 3;  //Position of the next obstacle
				}
			}
			
			obstacleEnd = y;
		}
		
		/**
		 * Draws the lowest `digits` decimal digits right to left, 7 pixels apart, with leading
		 * zeros, so 42 with 3 digits draws 0, 4 and 2 at x, x + 7 and x + 14.
		 */
		public void drawNDigitNumber(Graphics g, int x, int y, int value, int digits) {
            int tempX;
        
            tempX = x + ((digits - 1) * 7);
        
            for (int i = 0; i < digits; i++) {
                int digit = value % 10;
                g.drawImage(digitImages[digit], tempX, y, Graphics.LEFT|Graphics.TOP);
                value /= 10;
                tempX -= 7;
            }      
        }
				
        /**
         * Performs a single read of up to size bytes into a fresh buffer, so a short read leaves
         * zeros at the end. A failure after allocation still returns the zero-filled buffer.
         */
        public byte[] ReadByteArray(String filename, int size) {
            InputStream is;
            byte[] data = null;
        
            try {
				is = getClass().getResourceAsStream(filename);					
				data = new byte[size];
				is.read(data, 0, size);
				is.close();         
            } catch (Exception e) {
                System.out.println("Byte Array not found!\n" + e);
            }
			return data;
        }
				
		/**
		 * Packs each group of 4 bytes little-endian into an int and ignores a remainder under 4
		 * bytes; bytes 0x10, 0, 0, 0 give 16.
		 */
		private int[] bytesToInts(byte[] data, int size) {
            int i;
            int j = 0;
            int k[] = new int[size >> 2];
        
            for (i = 0; i < size >> 2; i++) {
                k[i] =  (data[j] & 0xFF) 
                        | ((data[j + 1] & 0xFF) << 8)
                        | ((data[j + 2] & 0xFF) << 16)
                        | ((data[j + 3] & 0xFF) << 24);
                j+=4;
            }
            return k;
        }

        /**
         * Splits the text into rows of aboutLines, recording each row's length in lineWrap and the
         * row count in lineWrapNum. A newline closes its row and adds a blank row marked -1, which
         * Update skips when drawing.
         */
        private void wrapAboutText(String text) {
			int i, j, k, l;
			l = j = k = 0;
            i = -1;
			for (int m = 0; m < text.length(); m++) {
				if (text.charAt(m) == ' ') {
					i = m;
				}
				if (text.charAt(m) == '\n') {
					lineWrap[l] = j;
					l++;
					lineWrap[l] = -1;
					l++;
					j = 0;
					k = m + 1;
					i = -1;
				} else {                  
					j++;
					aboutLines[l][m - k] = text.charAt(m);
					// When a row grows wider than the screen, it breaks after the last space seen.
					// With no space, it breaks at the current character. m jumps back to the
					// break, so characters already copied past it are copied again into the next
					// row.
					if (textFont.charsWidth(aboutLines[l], 0, ((m - k) + 1)) > SCREEN_WIDTH) {
						if (i == -1) {
							i = ((k + j) - 1);
						}
						lineWrap[l] = i - k + 1;
						k = i + 1;
						m = i;
						j = 0;
						l++;
						i = -1;
					}
				}
			}
			// Any characters after the last break form the final row.
			if((text.length() - k) > 0) {
				lineWrap[l] = text.length() - k;
				l++;
			}
			lineWrapNum = l;
		}
		
		
        /**
         * Some states rely on loaded assets: 4 needs the arrays made by loadTitle, 6 calls
         * startGame and needs loadLevel first, and 8 draws into screenImage from loadTitle.
         */
        public void setState(int newState) {
			state = newState;
			switch(state) {
				case 0:
					stateStartTime = (int) System.currentTimeMillis();
					break;
				case 1:
					scoreDifficulty = difficulty;
					stateStartTime = (int) System.currentTimeMillis();
					endGame();
					break;
				case 2:
					menuIndex = 0;
					break;
				case 3:
					menuIndex = 0;
					break;
				case 4:
					wrapAboutText(aboutText);
					menuIndex = 0;
					break;
				// Case 8 pre-renders the name grid of 10 columns by 4 rows into screenImage so
				// Update only overlays the typed name and cursor.
				case 6:
					startGame();
					break;
				case 8:
					menuIndex = 0;
					nameLength = 0;
					Graphics g = screenImage.getGraphics();
					g.setColor(0xfefefe);
					g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					g.setFont(titleFont);
					g.setColor(0x000000);
					g.drawString("Enter Name", 64, 0, Graphics.TOP | Graphics.HCENTER);
					g.setFont(textFont);
					for (int y = 0; y < 4; y++) {
						for (int x = 0; x < 10; x++) {
							// Cells 0 to 9 are the digits '0' to '9', cells 10 to 35 are 'A' to
							// 'Z' (55 + 10 gives 'A'), cell 36 is '.', and cells 37 to 39 are
							// icons. Each cell is centred at x = 9 + 11 * column and y = 26 + 20 *
							// row.
							int z = (y * 10) + x;
							if (z < 10) {
								g.drawChar((char) (48 + z), 9 + (x * 11), 26 + (y * 20), Graphics.TOP | Graphics.HCENTER);
							} else if (z < 36) {
								g.drawChar((char) (55 + z), 9 + (x * 11), 26 + (y * 20), Graphics.TOP | Graphics.HCENTER);
							} else if (z == 36) {
								g.drawChar('.', 9 + (x * 11), 26 + (y * 20), Graphics.TOP | Graphics.HCENTER);
							} else if (z > 36) {
								g.drawImage(char_images[z - 37], 9 + (x * 11), 26 + (y * 20) - 4, Graphics.TOP | Graphics.HCENTER);
							}
						}
					}
					break;
				default:
					break;
			}
		}
        
		/**
		 * Advances each trick's match progress when the key equals its next expected bit, and
		 * otherwise resets it to 0. It returns the first trick, in index order, whose next entry
		 * is the -1 terminator, resetting that trick's progress. For example, a sequence of 4, 4,
		 * -1 completes on the second newly pressed 4.
		 */
		private int findTrickKey(int key) {
			int i;
			playVars[14] = 0;					
			for(i = 0; i < TRICK_COUNT; i++) {
				if (trickData[(i * 8) + trickData[(i * 8) + 4]] == key) {
					trickData[(i * 8) + 4]++;
				} else if(trickData[(i * 8) + trickData[(i * 8) + 4]] != key) {
					trickData[(i * 8) + 4] = 0;
				}
				if(trickData[(i * 8) + trickData[(i * 8) + 4]] == -1) {
					trickData[(i * 8) + 4] = 0;
					return i;
				}
			}
			return -1;			
		}

		/**
		 * Enters the trick phase with a 3-frame step timer, animating from the trick's first frame
		 * up to first frame plus frame count. Repeating the same trick back-to-back halves its
		 * points, so 100 becomes 50.
		 */
		private void startTrick(int tricki) {
			trickIndex = tricki;
			trickTimer = 30;
			playVars[6] = 3;
			playVars[3] = trickData[(tricki * 8) + 5];
			playVars[0] = 4;
			playVars[13] = trickData[(tricki * 8) + 5] + trickData[(tricki * 8) + 6];
			playVars[17] = trickData[(tricki * 8) + 7];
			if (lastTrick == trickIndex) {
				playVars[17] = playVars[17] >> 1;
			}
			lastTrick = trickIndex;
			pendingTrick = -1;
			if ((soundFlags & 0x01) != 0) {
				trickSound.play(1);
			}
		}	
		
		/**
		 * Resets match progress for every trick, so partial key sequences are forgotten.
		 */
		private void resetTrickKeys() {
			for(int i = 0; i < TRICK_COUNT; i++) {
				trickData[(i * 8) + 4] = 0;
			}	
		}	
        
        /**
         * keys keeps only the bits set now that were not set last frame, so menu moves and trick
         * input fire once per press while steering reads the held keyFlags.
         */
        public void Update(Graphics g) {
			int keys = keyFlags & (~prevKeyFlags);    
			int time;
				
			if (state == 0) {
				g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				// Subtracting two int-truncated millisecond values still gives the right elapsed
				// time across a wrap, for spans under about 24 days.
				if(((int)System.currentTimeMillis() - stateStartTime) > 3000) {
					loadTitle();
					setState(1);
				}
			} else if (state == 1) {
				time = (int) System.currentTimeMillis() - stateStartTime;
				if (time < 5000) {
					g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				} else {
					g.setColor(0xfefefe);
					g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);								
					drawHiScore(g);
					// Each 10-second cycle shows 5 seconds of title and 5 seconds of one
					// difficulty's table, then moves to the next difficulty, wrapping from 3 back
					// to 0.
					if (time > 10000) {
						stateStartTime = (int) System.currentTimeMillis();
						scoreDifficulty++;
						scoreDifficulty = scoreDifficulty & 0x03;
					}
				}
				if ((keys & 0x10) != 0) {
					setState(2);
				}
			} else if (state == 2) {
				g.setColor(0xfefefe);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setFont(titleFont);	
				g.setColor(0x000000);
				g.fillRect(0, 0, SCREEN_WIDTH, 18);
				g.setColor(0xfefefe);
				g.drawString("Menu", 64, 1, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0x000000);
				for (int i = 0; i < 4; i++) {
					if (i == menuIndex) {
						g.setColor(0xff0000);					
					} else {
						g.setColor(0x000000);
					}
					g.drawString(menuItems[i], 64, (i * 20 + 24), Graphics.TOP | Graphics.HCENTER);
				}
				if ((keys & 4) != 0) {
					if (menuIndex > 0) {
						menuIndex--;
					}
				}
				if ((keys & 8) != 0) {
					if (menuIndex < 3) {
						menuIndex++;
					}
				}
				if ((keys & 0x10) != 0) {
					switch (menuIndex) {
						case 0:
							setState(5); //Difficulty Selection
							break;
						case 1:
							setState(3); //Options
							break;
						case 2:
							setState(4); //About
							break;
						case 3:
							app.destroyApp(true);
							app.notifyDestroyed(); //Exit
							break;
					}
				}
			} else if (state == 3) {
				g.setColor(0xfefefe);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setFont(titleFont);	
				g.setColor(0x000000);
				g.fillRect(0, 0, SCREEN_WIDTH, 18);
				g.setColor(0xfefefe);
				g.drawString("Options", 64, 1, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0x000000);
				for (int i = 0; i < 2; i++) {
					if (i == menuIndex) {
						g.setColor(0xff0000);					
					} else {
						g.setColor(0x000000);
					}
					if (i == 0) {
						if ((soundFlags & 0x01) != 0) {
							g.drawString("Sound On", 64, (i * 20 + 24), Graphics.TOP | Graphics.HCENTER);
						} else {
							g.drawString("Sound Off", 64, (i * 20 + 24), Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						g.drawString("Back", 64, (i * 20 + 24), Graphics.TOP | Graphics.HCENTER);
					}
				}
				if ((keys & 4) != 0) {
					if (menuIndex > 0) {
						menuIndex--;
					}
				}
				if ((keys & 8) != 0) {
					if (menuIndex < 1) {
						menuIndex++;
					}
				}
				if ((keys & 0x10) != 0) {
					switch (menuIndex) {
						case 0:
							soundFlags ^= 0x01;
							break;
						case 1:
							saveHiScores();
							setState(2); //Back
							break;
					}
				}
			} else if (state == 4) {
				g.setColor(0xfefefe);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setFont(titleFont);	
				g.setColor(0x000000);
				g.fillRect(0, 0, SCREEN_WIDTH, 18);
				g.setColor(0xfefefe);
				g.drawString("About", 64, 1, Graphics.TOP | Graphics.HCENTER);
				g.setFont(textFont);	
				g.setColor(0x000000);
				int h = 0;
				for (int i = 0; i < menuIndex; i++) {
					if (lineWrap[i] == -1) {
						h++;
					} else {
						h+= lineWrap[i];
					}
				}
				// menuIndex is the first visible row. Rows are 14 pixels apart from y = 24, and
				// drawing stops after the first row whose y exceeds the screen height.
				for (int i = menuIndex; i < lineWrapNum; i++) {
					if (lineWrap[i] < 0) {
						h++;
					} else {
						if (lineWrap[i] > 0) {
							g.drawChars(aboutLines[i], 0, lineWrap[i], (0), ((i - menuIndex) * 14 + 24), Graphics.TOP | Graphics.LEFT);
						}
						h += lineWrap[i];
					}
					if(((i - menuIndex) * 14 + 24) > SCREEN_HEIGHT) {
						break;
					}
				}
				if ((keys & 4) != 0) {
					if (menuIndex > 0) {
						menuIndex--;
					}
				}
				if ((keys & 8) != 0) {
					// Scrolling down is allowed only while the remaining rows would reach past 20
					// pixels above the bottom edge.
					if (((lineWrapNum - menuIndex) * 14 + 24) > (SCREEN_HEIGHT - 20)) {
						menuIndex++;
					}
				}
				if ((keys & 0x10) != 0) {
					setState(2);
				}
			} else if (state == 5) {
				g.setColor(0xfefefe);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setFont(titleFont);	
				g.setColor(0x000000);
				g.fillRect(0, 0, SCREEN_WIDTH, 18);
				g.setColor(0xfefefe);
				g.drawString("Difficulty", 64, 1, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0x000000);
				for (int i = 0; i < 4; i++) {
					if ((unlockFlags & (1 << i)) != 0) {
						g.setColor(0xa0a0a0);
					} else if(i == menuIndex) {
						g.setColor(0xff0000);
					} else {
						g.setColor(0x000000);
					}
					g.drawString(difficultyNames[i], 64, (i * 20 + 24), Graphics.TOP | Graphics.HCENTER);
				}
				// Each locked top level lowers the cursor limit by one, so the default 0x0c allows
				// only Easy and Normal.
				int maxDiff = 3;
				if ((unlockFlags & (1 << 3)) != 0) {
					maxDiff--;
				}
				if ((unlockFlags & (1 << 2)) != 0) {
					maxDiff--;
				}
				if ((keys & 4) != 0) {
					if (menuIndex > 0) {
						menuIndex--;
					}
				}
				if ((keys & 8) != 0) {
					if (menuIndex < maxDiff) {
						menuIndex++;
					}
				}
				// difficulty follows the cursor every frame, but fire is accepted only when that
				// level's lock bit is clear.
				difficulty = menuIndex;
				if ((keys & 0x10) != 0) {
					if((unlockFlags & (1 << difficulty)) == 0) {
						g.setColor(0xfefefe);
						g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						setState(10);
					}
				}
			} else if (state == 6) {
				int i;
				int prevPlayerX, prevPlayerY;
				int px, py, qx, qy, prevX, prevY, curX, curY;
				int dx, dy, lineEqu, winEqu;
				boolean flagHit; boolean flagRemove;

				prevPlayerX = playVars[1];
				prevPlayerY = playVars[2];
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.drawImage(backgroundImage, 0 , 0, Graphics.TOP | Graphics.LEFT);
				g.setGrayScale(0xff);
				g.fillRect(0, 64, SCREEN_WIDTH, 64);
				if (paused == 0) {
					if (finished == 0) {
						frameCounter++;
						// playVars[7] drops once every frameDelay frames, about once per second.
						// At zero the run enters phase 7 for frameDelay * 4 frames.
						if (frameCounter >= frameDelay) {
							frameCounter = 0;
							if (playVars[7] > 0) {
								playVars[7]--;
							} else if(playVars[0] != 7) {
								playVars[6] = frameDelay * 4;
								playVars[0] = 7;
							}
						}
					}
				}
				drawNDigitNumber(g, 108, 0, playVars[7], 3);
				drawNDigitNumber(g, 35, 0, playVars[5], 4);
				// Fire pauses the run, and clearing keyFlags keeps the same press from choosing in
				// the pause menu.
				if ((keys & 0x10) != 0) {
					if (paused == 0) {
						keyFlags = 0;
						paused ^= 1;
						menuIndex = 0;
					}
				}
				if(paused == 0) {
					// Phase 0, riding: held left or right moves the rider by a quarter of the
					// per-frame movement and picks sprite frame 2 or 1.
					if (playVars[0] == 0)
					{
						playVars[3] = 0;
						if ((keyFlags & 1) != 0) {
							playVars[1] -= playVars[11] >> 2;
							playVars[3] = 2;
						} else if ((keyFlags & 2) != 0) {
							playVars[1] += playVars[11] >> 2;
							playVars[3] = 1;
						}
						// Up hops with velocity -600 when moving on the ground. Otherwise it sets
						// an acceleration of 64 per frame, which stays until a crash or the finish
						// changes it.
						if ((keys & 4) != 0) {
							if (playVars[4] > 0 && playVars[10] == 0) {
								playVars[12] = -600;
							} else {
								playVars[9] = 64;
							}
						}
						if (playVars[2] > finishY) {
							finished = 1;
							playVars[0] = 5;
						} else if(playVars[10] < -512) {
							trickScore = 0;
							trickCount = 0;
							playVars[0] = 3;
							resetTrickKeys();
						}						
					} else if (playVars[0] == 1) {
						playVars[9] = -128;
						if(playVars[12] >= 0 && playVars[10] >= -768){
							playVars[3] = 4;
						} else {
							playVars[3] = 3;
						}
						if (playVars[10] == 0 && playVars[4] == 0) {
							playVars[6] = 6;
							playVars[0] = 2;
						}						
					} else if(playVars[0] == 2) {
						playVars[6]--;
						if (playVars[6] == 0) {
							playVars[0] = 0;
						}
					} else if(playVars[0] == 3) {
						// On landing in phase 3, the tally of completed tricks is added to the
						// score, and 2 seconds are added per trick. The three-digit text shows
						// hundreds, tens and units, so 250 shows as 250 and 1250 also shows as
						// 250.
						if (playVars[10] == 0){
							if (trickCount > 0) {
								int score = trickScore;
								playVars[5] += score;
								playVars[7] += trickCount << 1;
								trickIndex = -1;
								scoreText[0] = (char) ('0' + ((score / 100) % 10));
								scoreText[1] = (char) ('0' + ((score / 10) % 10));
								scoreText[2] = (char) ('0' + (score % 10));
								scoreText[3] = 0;
								trickTimer = 30;
							}
							playVars[0] = 0;
						}
						if (keys != 0) {
							int tricki = findTrickKey(keys);
							if(tricki != -1) {
								startTrick(tricki);
							}
						} else {
							// Eight frames without a new key in the air forget partial trick
							// sequences.
							playVars[14]++;
							if (playVars[14] >= 8) {
								resetTrickKeys();
							}
						}				
					} else if (playVars[0] == 4) {					
						// A sequence completed during a trick is queued in pendingTrick and starts
						// when the current animation ends.
						if (keys != 0) {
							playVars[14] = 0;
							int tricki = findTrickKey(keys);
							if (tricki != -1) {
								pendingTrick = tricki;
								resetTrickKeys();
							}
                				} else {
							playVars[14]++;
							if (playVars[14] >= 6) {
								resetTrickKeys();
							}
						}
						// Touching down before the animation finishes is a crash, and the jump's
						// tally is never added to the score.
						if (playVars[10] == 0) {
							playVars[0] = 1;
							playVars[12] = -400;
						} else {
							playVars[6]--;
							if (playVars[6] == 0) {
								// Every 3 frames the animation steps one frame. Reaching the end
								// frame banks the trick's points, then chains the queued trick or
								// returns to phase 3.
								playVars[3]++;
								playVars[6] = 3;
								if (playVars[3] >= playVars[13]) {
									trickScore += playVars[17];
									trickCount++;
									playVars[3] = 0;
									if(pendingTrick != -1) {
										startTrick(pendingTrick);
									} else {
										playVars[0] = 3;
									}					
								}
								
							}
						}
					} else if(playVars[0] == 5) {
						// Phase 5, finished: braking at -80 per frame, and when the speed reaches
						// 0 the run moves to end-of-run scoring.
						playVars[3] = 0;
						playVars[9] = -80;
						if (playVars[4] == 0) {
							setState(7);
						}
					} else if (playVars[0] == 6) {
						// Phase 6, launched by a type-0 obstacle: while the height is still under
						// 2560, a newly pressed up adds a stronger -1600 boost; past that, the run
						// moves to phase 3 without the boost.
						if(playVars[10] > -2560){
							if ((keys & 4) != 0) {
								trickScore = 0;
								trickCount = 0;
								playVars[12] = -1600;
								playVars[0] = 3;
								resetTrickKeys();
							}
						} else {
							trickScore = 0;
							trickCount = 0;
							playVars[0] = 3;
							resetTrickKeys();
						}
                			} else if (playVars[0] == 7) {
						// Phase 7, time is up: after the countdown the run returns to the title
						// without a high-score check.
						playVars[6]--;
						if (playVars[6] == 0) {
							setState(9);
						}				
					}
					if(playVars[1] < (-32 << 8)) //LEFT
					{
						playVars[1] = (-32 << 8);
					}
					if(playVars[1] > (32 << 8)) //RIGHT
					{
						playVars[1] = (32 << 8);
					}
					// The speed is clamped between 0 and maxSpeed. Half of it moves the rider down
					// the slope each frame, and gravity adds 52 to the vertical velocity, so a
					// -600 hop rises for about 12 frames. Height is held at the ground value 0.
					playVars[4] += playVars[9];
					if(playVars[4] > maxSpeed)
					{
						playVars[4] = maxSpeed;
					}
					if(playVars[4] < 0)
					{
						playVars[4] = 0;
					}
					playVars[11] = playVars[4] >> 1;
					playVars[2] += playVars[11];
					playVars[10] += playVars[12];
					playVars[12] += 52;
					if(playVars[10] > 0)
					{
						playVars[10] = 0;
						playVars[12] = 0;
					}					
				}
				
				int ind = obstacleHead; 

				// h is the look-ahead edge in whole units. Map records at or before it become
				// obstacles, and only when the player has moved.
				int h = (playVars[2] >> 8) + slopeTable[0];
				if(h != obstacleEnd)
				{
					while(nextObstacleY <= h)
					{
						obstacleSlots[ind + 0] = -1;
						obstacleSlots[ind + 1] = -(levelData[mapPos * 4 + 0] - 16) * 512;  //Lateral position
						// This is stored relative to last frame's position because the loop below
						// subtracts this frame's movement from every slot, including new ones.
						obstacleSlots[ind + 2] = (nextObstacleY << 8) - prevPlayerY;  //Distance
						obstacleSlots[ind + 3] = levelData[mapPos * 4 + 3] - 1;   //Obstacle type
						// Types above 3 are drawn and treated as type 1.
						if(obstacleSlots[ind + 3] > 3)
						{
							obstacleSlots[ind + 3] = 1;
						}
						if(obstacleSlots[ind + 3] == 3) //If the next obsticle is a flag
						{
							if(flagPending == 0)
							{
								flagSlots[flagWriteIndex + 0] = obstacleSlots[ind + 1];
								flagSlots[flagWriteIndex + 1] = nextObstacleY << 8;
								flagPending = 1;
							}
							else
							{
								if(((nextObstacleY << 8) - flagSlots[flagWriteIndex + 1]) < 128 << 8)  //If the next pole is within 128 units
								{
									flagSlots[flagWriteIndex + 2] = obstacleSlots[ind + 1];
									flagSlots[flagWriteIndex + 3] = nextObstacleY << 8;

									flagWriteIndex -= 4;  //Move to next flag slot
									if(flagWriteIndex < 0)  //Wrap if pass beginning
									{
										flagWriteIndex = 7 * 4;
									}
								}
								flagPending = 0;
							}
						}
						ind -= 4;
						if(ind < 0)
						{
							ind = (32 * 4) - 4;
						}
						mapPos++;
						if((levelData[mapPos * 4 + 0] & 0xFF) == 255)
						{
							nextObstacleY = Integer.MAX_VALUE;  //Prevent further exceution
						}
						else
						{
							nextObstacleY = ((levelData[mapPos * 4 + 1] & 0xFF) | ((levelData[mapPos * 4 + 2] & 0xFF) << 8)) << 3;  //Position of the next obstacle
						}
					}
					obstacleEnd = h;
				}
				obstacleHead = ind;
				// Walks from the newest slot (farthest) toward older, nearer ones, so nearer
				// sprites are drawn on top. Slots are filled in descending order and cleared
				// oldest first, so the live ones form an unbroken run and the walk can stop at the
				// first empty slot.
				for(i = 0; i < 32; i++)
				{
					ind += 4;
					if(ind > (32 * 4) - 4)
					{
						ind = 0;
					}
					if(obstacleSlots[ind + 2] == 0)
					{
						break;
					}
					int z2 = ((obstacleSlots[ind + 2]) >> 8);
					if(paused == 0)
					{
						obstacleSlots[ind + 2] -= playVars[11];
					}
					int z1 = obstacleSlots[ind + 2] >> 8;

					// Addition binds before the shift, so this is ((type * 8) + size) * 4, the
					// obstacle frame's offset in obstacleData.
					int frame = (obstacleSlots[ind + 3] << 3) + sizeIndex[z1] << 2;
					int w = obstacleData[frame + 0] >> 1;
					// Lateral offset is divided by distance for perspective; slot x -2048 with the
					// player at 0 and distance 100 gives -20 + 64 = 44.
					int obstacleX = (obstacleSlots[ind + 1] - playVars[1]) / z1 + 64;
					// A hit needs the obstacle to cross distance 40 this frame, its drawn width to
					// span the centre column, and the rider not to be crashed or recovering.
					if(z2 >= 40 && z1 < 40 && (obstacleX - w) < 64 && 64 < (obstacleX + w) && playVars[0] != 1 && playVars[0] != 2)
					{
						if(obstacleSlots[ind + 3] == 0)
						{
							// A type-0 obstacle launches the rider unless the rider is already
							// above 2048; any other type causes a crash with a small -400 bounce.
							if(playVars[10] > -2048)
							{
								playVars[12] = -1300;
								playVars[0] = 6;
							}
						}
						else
						{
							playVars[0] = 1;
							playVars[12] = -400;
						}
					}
					int offsetY = heightTable[z1];
					// Obstacles closer than 37 units are dropped, which ends the contiguous live
					// run at that slot.
					if(z1 < 37)
					{
						obstacleSlots[ind + 2] = 0;
					}
					else
					{
						g.setClip(obstacleX - w, offsetY - obstacleData[frame + 1], obstacleData[frame + 0], obstacleData[frame + 1]);
						g.drawImage(obstacleImage, obstacleX - w - obstacleData[frame + 2], offsetY - obstacleData[frame + 1] - obstacleData[frame + 3], Graphics.LEFT | Graphics.TOP);
					}
				}
				// Only the gate at flagReadIndex is tested, and only once the player, offset by 40
				// units, reaches pole A's distance.
				if(flagSlots[flagReadIndex + 3] >= 0)
				{
					if(playVars[2] + (40 << 8) >= flagSlots[flagReadIndex + 1])
					{
						flagHit = false;  //Has player passed through flag
						flagRemove = false;  //Remove the flag (Cause he's hit or gone by)
						// The poles are ordered so p is the left (smaller x) pole, which the x
						// range check below depends on.
						if(flagSlots[flagReadIndex + 2] < flagSlots[flagReadIndex + 0])
						{
							px = flagSlots[flagReadIndex + 2] >> 8;
							py = flagSlots[flagReadIndex + 3] >> 8;
							qx = flagSlots[flagReadIndex + 0] >> 8;
							qy = flagSlots[flagReadIndex + 1] >> 8;
						}
						else
						{
							px = flagSlots[flagReadIndex + 0] >> 8;
							py = flagSlots[flagReadIndex + 1] >> 8;
							qx = flagSlots[flagReadIndex + 2] >> 8;
							qy = flagSlots[flagReadIndex + 3] >> 8;
						}
						prevX = prevPlayerX >> 8;
						// The 40-unit offset matches the distance at which obstacles collide,
						// where the rider is drawn.
						prevY = (prevPlayerY >> 8) + 40;
						curX = playVars[1] >> 8;
						curY = (playVars[2] >> 8) + 40;
						dx = qx - px;
						dy = qy - py;

						//Test if the player crossed the line between the poles this frame
						lineEqu = (prevX - px) * dy + (prevY - py) * -dx;
						winEqu  = (curX - px) * dy + (curY - py) * -dx;

						// The sign changes from non-negative to negative when the rider crosses
						// the pole line going downhill. For example, poles at (0,100) and (10,100)
						// give -10 * (y - 100), which is 10 at y = 99 and -10 at y = 101.
						if(lineEqu >= 0 && winEqu < 0)
						{
							if((curX >= px && curX < qx) || (prevX >= px && prevX < qx))
							{
								if((soundFlags & 0x01) != 0)
								{
									flagSound.play(1);
								}
								playVars[5] += 10;
								flagHit = true;
								flagRemove = true;
							}
						}
						if(!flagHit)
						{
							// A gate whose pole B lies behind the player is discarded unscored.
							if(flagSlots[flagReadIndex + 3] < prevPlayerY)
							{
								//Flag behind player
								flagRemove = true;
							}
						}
						//Remove Pole
						if(flagRemove)
						{
							flagSlots[flagReadIndex + 3] = -1;
							flagReadIndex -= 4;
							if(flagReadIndex < 0)
							{
								flagReadIndex = 7 * 4;
							}
						}
					}
				}		
				// The player is drawn bottom-aligned at the centre and raised by height >> 9, so a
				// height of -2048 lifts the sprite 4 pixels.
				int fr = playVars[3] << 2;
				int z = playerData[fr + 0] >> 1;
				int y = playerData[fr + 1];
				g.setClip(64 - z, SCREEN_HEIGHT - y + (playVars[10] >> 9), playerData[fr + 0], y);
				g.drawImage(playerImage, 64 - z - playerData[fr + 2], SCREEN_HEIGHT - y + (playVars[10] >> 9) - playerData[fr + 3], Graphics.LEFT | Graphics.TOP);
				g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
				if (playVars[0] == 7) {
					g.drawImage(textImage, 64, 16, Graphics.TOP | Graphics.HCENTER);
				} else if(trickTimer > 0) {
					g.setColor(0x000000); 
					g.setFont(textFont);
					// A leading zero in the score text is skipped, so 50 shows as "50".
					if(trickIndex < 0) {
						int e = 0;
						if (scoreText[0] == '0') {
							e = 1;
						}
						g.drawChars(scoreText, e, (3 - e), 64, 16, (Graphics.TOP | Graphics.HCENTER));
					} else {
						g.drawString(trickNames[trickIndex], 64, 16, (Graphics.TOP | Graphics.HCENTER));
					}
					if (paused == 0) {
						trickTimer--;
					}
				}
				// The pause menu reads held keyFlags and clears them each frame, so each press
				// moves or selects once. Exit goes through state 9 with no score check.
				if(paused == 1) {
					g.setColor(0x000000);
					g.fillRoundRect(16, 38, 96, 50, 8, 8);
					g.setColor(0xfefefe);
					g.drawRoundRect(16, 38, 96, 50, 8, 8);
					g.setFont(textFont);
					y = 46;
					g.drawString("Paused", 64, y, Graphics.TOP | Graphics.HCENTER);
					y+= 16;
					if (menuIndex == 0) {
						g.setColor(0xffff00);
					} else {
						g.setColor(0xfefefe);
					}
					g.drawString("Continue", 64, y, Graphics.TOP | Graphics.HCENTER);
					y+= 12;
					if (menuIndex == 1) {
						g.setColor(0xffff00);
					} else {
						g.setColor(0xfefefe);
					}
					g.drawString("Exit", 64, y, Graphics.TOP | Graphics.HCENTER);
					if ((keyFlags & 0x04) != 0 && menuIndex == 1) {
						menuIndex = 0;
					}
					if ((keyFlags & 0x08) != 0 && menuIndex == 0) {
						menuIndex = 1;
					}
					if ((keyFlags & 0x10) != 0) {
						if (menuIndex == 0) {
							paused = 0;
						}
						if (menuIndex == 1) {
							setState(9);
						}
					}
					keyFlags = 0;
				}				
			} else if (state == 7) {
				// Only a finished run reaches this state, so only finished runs can enter the
				// high-score table.
				finalScore = playVars[5];
				if (finished == 1) {
					int previousUnlockFlags = unlockFlags;
					// Finishing a level clears the lock bit of the next one, so finishing Normal
					// (1) clears bit 2 and opens Difficult. The record is saved only when a bit
					// actually changed.
					unlockFlags &= ~(0x01 << (difficulty + 1));
					if (unlockFlags != previousUnlockFlags) {
						saveHiScores();
					}
				}
				// Reloading front-end assets comes before setState(8), which draws into
				// screenImage.
				loadTitle();
				if(checkHiScore(difficulty, finalScore)) {
					setState(8);
				} else {
					setState(1);
				}
			} else if (state == 8) { //Enter Name
				g.drawImage(screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.setFont(textFont);
        		g.setColor(0x000000);
				for (int i = 0; i < nameLength; i++) {
					g.drawChar(nameChars[i], (5 + (i * 10) + 4), 110, (Graphics.TOP | Graphics.HCENTER));
				}
				for (int i = 0; i < 8; i++) {
					g.drawLine(5 + (i * 10), 126, (5 + (i * 10) + 8), 126);
				}
				int y = (menuIndex / 10);
				// The cursor box surrounds cell menuIndex, whose column is menuIndex % 10 and
				// whose row is menuIndex / 10.
				g.drawRect(((7 + ((menuIndex % 10) * 11)) - 4), (26 + (y * 20) - 2), 10, 12);
				if ((keyFlags & 0x01) != 0) {
					if (menuIndex > 0) {
						menuIndex--;
					}
				}
				if ((keyFlags & 0x02) != 0) {
					if (menuIndex < 39) {
						menuIndex++;
					}
				}
				if ((keyFlags & 0x04) != 0) {
					if (menuIndex >= 10) {
						menuIndex -= 10;
					}
				}
				if ((keyFlags & 0x08) != 0) {
					if (menuIndex < 30) {
						menuIndex += 10;
					}
				}
				if ((keyFlags & 0x10) != 0) {
					int z = menuIndex;
					// Cells 0 to 37 add a character until 8 are typed; cell 38 deletes the last
					// one and cell 39 submits.
					if ((nameLength < 8) && (z < 38)) {
						if (z < 10) {
							nameChars[nameLength] = (char) (48 + z);
						} else if (z < 36) {
							nameChars[nameLength] = (char) (55 + z);
						} else if (z == 36) {
							nameChars[nameLength] = '.';
						} else if (z == 37) {
							nameChars[nameLength] = ' ';
						}
						nameLength++;
					}
					if (z == 38) {
						if (nameLength > 0) {
							nameLength--;
						}
					} else if(z == 39) {
						addHiScore(difficulty, finalScore, new String(nameChars, 0, nameLength));
						setState(1); //High scores
					}

				}				
				// Clearing keyFlags makes each press move the cursor or choose a cell only once.
				keyFlags = 0;
			}	else if(state == 9) {
				// Returns to the title cycle after a run is abandoned or time runs out, reloading
				// front-end assets first.
				loadTitle();
				setState(1); //High Scores
			} else if(state == 10) {
				g.setColor(0xfefefe);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				// The screen is blanked before the level loads; setState(6) then starts the run on
				// the loaded data.
				loadLevel();
				setState(6);
			}
			prevKeyFlags = keyFlags;    
        }
            
        public void run() {
            // serviceRepaints waits for the pending paint, so each iteration runs at most one
            // Update from this loop; a paint requested by the system also advances a frame.
            while (app.runner == Thread.currentThread()) {
                try {
                    Thread.sleep(1000 / frameDelay);
                } catch(Exception e) {}
                repaint();
                serviceRepaints();
            }
        }
            
        public void paint(Graphics g) {
            if(initialized) {
                Update(g);
            }
        }
        
        public void keyRepeated(int keyCode) {}

        public void keyReleased(int keyCode) {
			// Any release clears every flag, which stops held steering.
			keyFlags = 0;
		}

        /**
         * Each accepted code sets exactly one bit, replacing the previous one. 0x01 steers left,
         * 0x02 right, 0x04 is up, 0x08 down and 0x10 select. The codes 50, 52, 53, 54 and 56 are
         * the keypad digits 2, 4, 5, 6 and 8.
         */
        public void keyPressed(int keyCode) {
            if ((keyCode == -3) || (keyCode == 52)) {
				keyFlags = 0x01;
            } else if ((keyCode == -4) || (keyCode == 54)) {
				keyFlags = 0x02;
            } else if ((keyCode == -1) || (keyCode == 50)) {
				keyFlags = 0x04;
            } else if ((keyCode == -2) || (keyCode == 56)) {
				keyFlags = 0x08;
            } else if ((keyCode == -7) || (keyCode == 53)) {
				keyFlags = 0x10;
            }
        }
    }
}
