package org.zalrelin.midp.chess;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator without a window and plays it as a user would. */
class Emulator {

	/** Start the MIDlet and return the board canvas it shows. */
	static GameMidlet start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"org.zalrelin.midp.chess.SpruceChessMidlet" });
		return (GameMidlet) waitForScreen(GameMidlet.class);
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static Displayable waitForScreen(Class<?> type) throws InterruptedException {
		for (int i = 0; i < 200 && !type.isInstance(current()); i++)
			Thread.sleep(25);
		return current();
	}

	/** Square index of a name such as "e2". */
	static int square(String name) {
		return 26 + 12 * (name.charAt(1) - '1') + name.charAt(0) - 'a';
	}

	/** Play moves such as "e2e4 e7e5" on the board, each as its first legal match. */
	static Board play(Board b, String moves) {
		for (String m : moves.split(" ")) {
			int[] list = b.legalMoves();
			int i = b.findMove(list, square(m.substring(0, 2)), square(m.substring(2, 4)));
			if (i == -1)
				throw new IllegalArgumentException(m);
			b.makeMove(list[i]);
		}
		return b;
	}

	/** Tap the square with this name on the canvas. */
	static void tap(GameMidlet g, String name) {
		int sq = square(name);
		int x = g.colOf(sq) * g.cellWidth + g.cellWidth / 2;
		int y = (7 - g.rowOf(sq)) * g.cellHeight + g.cellHeight / 2;
		g.pointerPressed(x, y);
	}

	static void press(GameMidlet g, int gameAction) {
		g.keyPressed(g.getKeyCode(gameAction));
	}

	/** Wait for the computer's reply. */
	static void waitForReply(GameMidlet g) throws InterruptedException {
		for (int i = 0; i < 1200 && g.phase == GameMidlet.phaseThinking; i++)
			Thread.sleep(25);
	}

	/** Select the command held in the named field, as the user picks it from the menu. */
	static void select(CommandListener owner, String field, Displayable on) throws Exception {
		Field f = owner.getClass().getDeclaredField(field);
		f.setAccessible(true);
		owner.commandAction((Command) f.get(owner), on);
	}
}
