/*
 * Drives the running MIDlet through its commands: Emulator.select reads a Command from a private
 * field by reflection and hands it to commandAction, and squares are tapped on the canvas. Each
 * test starts a fresh emulator. waitForReply polls until the game leaves the thinking phase, for
 * at most 1200 times 25 ms, and does not fail when time runs out.
 */
package org.zalrelin.midp.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.zalrelin.midp.chess.Emulator.select;
import static org.zalrelin.midp.chess.Emulator.tap;
import static org.zalrelin.midp.chess.Emulator.waitForReply;
import static org.zalrelin.midp.chess.Emulator.waitForScreen;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 7 to 13: the commands on the game screen and the level and side lists. */
public class CommandsTest {

	GameMidlet g;
	SpruceChessMidlet midlet;

	@Before
	public void start() throws Exception {
		g = Emulator.start();
		midlet = g.midlet;
	}

	void move(String from, String to) throws Exception {
		tap(g, from);
		tap(g, to);
		waitForReply(g);
	}

	void command(String field) throws Exception {
		select(midlet, field, g);
	}

	@Test
	public void undoRedoAndNewMoveDroppingRedo() throws Exception {
		move("e2", "e4");
		// Index 1 is the computer's reply, kept to check that redo brings back the same move.
		int reply = g.game.historyMove(1);
		tap(g, "d2");
		tap(g, "d5"); // refused
		// The refused tap changed nothing, so three undos take back both plies and then find
		// nothing left.
		command("undoCommand");
		command("undoCommand");
		command("undoCommand"); // nothing left to take back
		assertArrayEquals(new Board().squares, g.game.squares);
		command("redoCommand");
		command("redoCommand");
		assertEquals(2, g.game.ply);
		assertEquals(reply, g.game.historyMove(1));
		assertEquals(GameMidlet.phaseIdle, g.phase);
		command("undoCommand");
		command("undoCommand");
		tap(g, "e2");
		tap(g, "e3"); // a new move: nothing to redo while the computer thinks
		command("redoCommand");
		// Redo during the search leaves the game thinking; the new move and its reply then make
		// two plies.
		assertEquals(GameMidlet.phaseThinking, g.phase);
		waitForReply(g);
		assertEquals(2, g.game.ply);
	}

	@Test
	public void saveThenLoad() throws Exception {
		Board start = new Board(g.game);
		command("loadCommand"); // nothing saved: the game is kept
		assertArrayEquals(start.squares, g.game.squares);
		move("e2", "e4");
		// The level is set directly and comes back as 2 after load, so the save holds the level
		// along with the position.
		g.level = 2;
		command("saveCommand");
		int[] saved = g.game.squares.clone();
		command("newGameCommand");
		assertArrayEquals(start.squares, g.game.squares);
		assertEquals(0, g.game.ply);
		g.level = 0;
		command("loadCommand");
		assertArrayEquals(saved, g.game.squares);
		assertEquals(2, g.level);
		assertEquals(GameMidlet.phaseIdle, g.phase);
		// Undo after load goes from ply 2 to 1, so the move history was loaded as well.
		command("undoCommand");
		assertEquals(1, g.game.ply);
	}

	@Test
	public void levelAndSideLists() throws Exception {
		command("levelCommand");
		LevelMenu levels = (LevelMenu) waitForScreen(LevelMenu.class);
		levels.setSelectedIndex(3, true);
		select(levels, "okCommand", levels);
		assertEquals(3, g.level);
		command("levelCommand");
		levels = (LevelMenu) waitForScreen(LevelMenu.class);
		levels.setSelectedIndex(5, true);
		// Cancel keeps level 3 although index 5 was selected, and the game screen shows again.
		select(levels, "cancelCommand", levels);
		assertEquals(3, g.level);
		assertSame(g, waitForScreen(GameMidlet.class));

		g.level = 0;
		command("sideCommand");
		SideMenu sides = (SideMenu) waitForScreen(SideMenu.class);
		sides.setSelectedIndex(0, true); // black: the computer plays white
		select(sides, "okCommand", sides);
		waitForReply(g);
		assertEquals(1, g.game.ply);
		assertEquals(1, g.currentPlayer());
	}

	@Test
	public void cancelWhileComputerThinksRestartsTheSearch() throws Exception {
		String[] pawns = { "e", "d" };
		String[] commands = { "levelCommand", "sideCommand" };
		Class<?>[] lists = { LevelMenu.class, SideMenu.class };
		for (int i = 0; i < 2; i++) {
			tap(g, pawns[i] + "2");
			tap(g, pawns[i] + "4");
			// The list opens while the computer is still thinking; after cancel its reply still
			// arrives, giving 2 and then 4 plies.
			command(commands[i]);
			List list = (List) waitForScreen(lists[i]);
			select((CommandListener) list, "cancelCommand", list);
			waitForReply(g);
			assertEquals(2 * i + 2, g.game.ply);
		}
	}

	@Test
	public void exitStopsTheSearch() throws Exception {
		tap(g, "e2");
		tap(g, "e4");
		MoveSearch search = g.searchThread;
		Thread.sleep(300); // the search is done and waits out its second
		// After exit the search thread ends within the five-second join. A further wait shows its
		// reply was never played: ply stays 1 and another MIDlet is current.
		command("exitCommand");
		search.join(5000);
		assertFalse(search.isAlive());
		Thread.sleep(1200);
		assertEquals(1, g.game.ply);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
