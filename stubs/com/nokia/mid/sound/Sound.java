/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, which no registry serves.
 * It reads a FORMAT_TONE ringing tone (Nokia Smart Messaging) into notes, and play hands
 * them one after another to MIDP 2.0 Manager.playTone, on a thread of its own.
 */
package com.nokia.mid.sound;

import java.util.Vector;

import javax.microedition.media.Manager;

public class Sound implements Runnable {

	public static final int FORMAT_TONE = 1;

	private static final int TEMPOS[] = new int[] { 25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140,
		160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900 };

	private byte data[];
	private int position;
	private Vector notes = new Vector(); //{ MIDI note or -1 for a pause, milliseconds, volume }
	private int loops;

	public Sound(byte[] data, int type) {
		this.data = data;
		position = 8 + 8 + 7; //Command length, ringing tone programming and filler, sound
		if (read(3) == 1) { //A basic song has a title
			position += read(4) * 8;
		}
		int scale = 0, beat = 60000 / 63, volume = 100;
		for (int patterns = read(8); patterns > 0; patterns--) {
			position += 3 + 2; //Pattern header and id
			int loop = read(4);
			int count = read(8);
			int start = position;
			for (int l = 0; l <= loop; l++) {
				position = start;
				for (int i = 0; i < count; i++) {
					switch (read(3)) {
						case 1: //Note, duration, specifier
							int note = read(4);
							int ms = beat * 4 >> read(3);
							int specifier = read(2);
							if (specifier == 1) {
								ms = ms * 3 / 2;
							} else if (specifier == 2) {
								ms = ms * 7 / 4;
							} else if (specifier == 3) {
								ms = ms * 2 / 3;
							}
							notes.addElement(new int[] { note == 0 ? -1 : 59 + note + 12 * scale, ms, volume });
							break;
						case 2:
							scale = read(2);
							break;
						case 3: //Style
							read(2);
							break;
						case 4:
							beat = 60000 / TEMPOS[read(5)];
							break;
						case 5:
							volume = read(4) * 100 / 15;
							break;
					}
				}
			}
		}
	}

	private int read(int bits) {
		int value = 0;
		for (; bits > 0; bits--, position++) {
			value = (value << 1) | ((data[position >> 3] >> (7 - (position & 7))) & 1);
		}
		return value;
	}

	public void play(int loops) {
		this.loops = loops;
		new Thread(this).start();
	}

	public void run() {
		try {
			for (int n = 0; n < loops; n++) {
				for (int i = 0; i < notes.size(); i++) {
					int note[] = (int[]) notes.elementAt(i);
					if (note[0] >= 0) {
						Manager.playTone(note[0], note[1], note[2]);
					}
					Thread.sleep(note[1]);
				}
			}
		} catch (Exception e) { }
	}
}
