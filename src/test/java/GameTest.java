/*
 * Plays the game end to end through Phone: each test starts Main with nothing saved or on a record
 * it writes, picks menu entries, presses number keys or soft-key commands, then leaves by Menu and
 * Exit, which makes the game save, and checks that record or the screens shown. Phone.Saved
 * carries the state between test and game; its board is indexed [column][row], 10 by 19, with row
 * 0 hidden. Several tests sleep so that gravity and row clearing run in real time, so their bounds
 * depend on timing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/** The game's jobs, played through Main in MicroEmulator. */
public class GameTest
{
	@Before
	public void nothingSaved()
	{
		// Deletes every Drop-Tile.rs under the emulator's folder in the user's home, so each test
		// starts with no saved game and no high score.
		Phone.forget();
	}

	@Test
	public void startShowsTheMenu() throws Exception
	{
		List menu = Phone.launch();
		assertEquals("Drop-Tile", menu.getTitle());
		// With nothing saved the menu has these four entries; other tests show "Resume Game" at
		// index 0 when an unfinished game was saved.
		assertArrayEquals(new String[] {"New Game", "High Score", "Help", "Exit"}, Phone.items(menu));
		Phone.exit();
	}

	@Test
	public void newGameLetsThePieceFall() throws Exception
	{
		Phone.launch();
		Phone.choose("New Game");
		Phone.canvas();
		// Gives gravity time to move the piece down at least once, so the saved row must exceed 1.
		Thread.sleep(1500);
		Phone.Saved saved = Phone.exit();
		assertFalse(saved.gameOver);
		assertEquals(1, saved.level);
		assertEquals(0, saved.score);
		assertEquals(0, saved.lines);
		assertTrue("row " + saved.row, saved.row > 1);
		assertTrue("type " + saved.type, "1236".indexOf("" + saved.type) >= 0);
	}

	@Test
	public void keysMoveTurnAndDropThePiece() throws Exception
	{
		Phone.launch();
		Phone.choose("New Game");
		Phone.canvas();
		long start = System.currentTimeMillis();
		// 4 moves left, 6 right, 5 turns clockwise and 2 counterclockwise, as the expected piece
		// below replays; the net result is one column right and one clockwise turn.
		int[] keys = {Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.KEY_NUM2};
		for (int i = 0; i < keys.length; i++)
		{
			Phone.press(keys[i], 100);
		}
		// 8 is held for 300 ms so the drop has time to act before Menu takes the game off screen.
		Phone.press(Canvas.KEY_NUM8, 300);
		Phone.command("Menu");
		// at most this many rows by gravity: level 1 waits 48 ticks of at least 16 ms a row
		long gravity = (System.currentTimeMillis() - start) / (48 * 16) + 1;
		Phone.Saved saved = Phone.exit();

		// Replays the same keys on a fresh piece of the saved type; only block 0's column is
		// compared, since gravity and the drop change the row.
		Tetromino expected = new Tetromino(saved.type).moveLeft().moveRight().moveRight()
			.rotateClockwise().rotateClockwise().rotateCounterClockwise();
		assertEquals(expected.getBlock(0).column, saved.column);
		assertEquals(1, saved.rotation);
		// Beyond what gravity could have done, the drop key must account for at least 4 rows.
		assertTrue("dropped " + (saved.row - expected.getBlock(0).row) + " rows",
			saved.row - expected.getBlock(0).row >= gravity + 4);
	}

	@Test
	public void fullRowsAreClearedAndScored() throws Exception
	{
		Phone.Saved saved = new Phone.Saved();
		saved.highScore = 45;
		saved.score = 40;
		saved.lines = 19;
		saved.level = 2;
		// an upright I piece in the gap of column 9, resting on the floor
		saved.type = 1;
		saved.rotation = 1;
		saved.column = 9;
		saved.row = 15;
		saved.nextType = 4;
		for (int column = 0; column < 9; column++)
		{
			saved.board[column][15] = 5;
			saved.board[column][16] = 6;
			saved.board[column][17] = column == 0 ? 0 : 2;
			saved.board[column][18] = 3;
		}
		// Blocks above the full rows, to check that each falls by the three cleared rows below it:
		// 14 to 17 and 13 to 16.
		saved.board[0][14] = 7;
		saved.board[1][13] = 4;
		Phone.launchWith(saved);
		Phone.choose("Resume Game");
		Phone.canvas();
		Thread.sleep(2000);
		Phone.Saved after = Phone.exit();

		// Three rows at level 2 are expected to add 5 * 2 = 10, taking the score past the old high
		// score of 45 to 50, lines from 19 to 22 and the level to 3; the next piece, type 4,
		// becomes current.
		assertEquals(40 + 5 * 2, after.score);
		assertEquals(22, after.lines);
		assertEquals(3, after.level);
		assertEquals(50, after.highScore);
		assertEquals(4, after.type);
		int[][] board = new int[10][19];
		for (int column = 1; column < 9; column++)
		{
			board[column][18] = 2;
		}
		board[9][18] = 1;
		board[0][17] = 7;
		board[1][16] = 4;
		assertArrayEquals(board, after.board);

		// an upright I piece that lands still reaching the hidden row 0 and clears rows 2 and 3:
		// what stood above them moves down two rows, and rows 0 and 1 are left empty
		saved = new Phone.Saved();
		saved.type = 1;
		saved.rotation = 1;
		saved.column = 8;
		saved.row = 0;
		saved.nextType = 6;
		for (int column = 0; column < 10; column++)
		{
			saved.board[column][2] = column == 8 ? 0 : 5;
			saved.board[column][3] = column == 8 ? 0 : 5;
		}
		saved.board[8][4] = 3;
		Phone.launchWith(saved);
		Phone.choose("Resume Game");
		Phone.canvas();
		Thread.sleep(2000);
		board = new int[10][19];
		// The blocks in rows 2 and 3 are the piece's upper two, moved down from rows 0 and 1,
		// while the 3 in row 4, below the cleared rows, stays put.
		board[8][2] = 1;
		board[8][3] = 1;
		board[8][4] = 3;
		assertArrayEquals(board, Phone.exit().board);
	}

	@Test
	public void piecesStackUntilTheGameIsOver() throws Exception
	{
		Phone.launch();
		Phone.choose("New Game");
		Phone.canvas();
		// Holding 8 without a release is expected to keep dropping pieces until the game is over;
		// the game then shows the menu without Resume Game.
		Phone.display().keyPressed(Canvas.KEY_NUM8);
		List menu = Phone.menu();
		Phone.display().keyReleased(Canvas.KEY_NUM8);
		assertArrayEquals(new String[] {"New Game", "High Score", "Help", "Exit"}, Phone.items(menu));
		assertTrue(Phone.exit().gameOver);
	}

	@Test
	public void menuAndHiddenCanvasResumeTheSameGame() throws Exception
	{
		Phone.launch();
		Phone.choose("New Game");
		Canvas canvas = Phone.canvas();
		// Two left moves take block 0 from column 3 to 1, the mark checked at the end.
		Phone.press(Canvas.KEY_NUM4, 100);
		Phone.press(Canvas.KEY_NUM4, 100);
		Phone.command("Menu");
		assertEquals("Resume Game", Phone.menu().getString(0));
		Phone.choose("Resume Game");
		Phone.canvas();
		// Another screen hiding the canvas, as an incoming call would, pauses play: showing the
		// canvas again must bring up the menu with Resume Game rather than the game.
		Phone.display().setCurrent(new Form("Call"));
		Phone.waitFor(Form.class);
		Phone.display().setCurrent(canvas);
		assertEquals("Resume Game", Phone.menu().getString(0));
		Phone.choose("Resume Game");
		Phone.canvas();
		Phone.Saved saved = Phone.exit();
		assertFalse(saved.gameOver);
		// New Game would have put block 0 back in column 3
		assertEquals(1, saved.column);
	}

	@Test
	public void highScoreAndHelpReturnToTheMenu() throws Exception
	{
		// A saved, finished game that carries only the high score 321.
		Phone.launchWith(Phone.Saved.over(321));
		Phone.choose("High Score");
		StringItem score = (StringItem) ((Form) Phone.waitFor(Form.class)).get(0);
		assertEquals("321 pts", score.getLabel() + score.getText());
		// OK on each screen must lead back to the menu, which choose waits for.
		Phone.command("OK");
		Phone.choose("Help");
		Form help = (Form) Phone.waitFor(Form.class);
		String text = "";
		for (int i = 0; i < help.size(); i++)
		{
			text += ((StringItem) help.get(i)).getText();
		}
		assertEquals("To Rotate: 2,5\nTo move Left: 4\nTo move Right: 6\nTo Drop: 8\n", text);
		Phone.command("OK");
		// Only viewing the screens must leave the saved high score as it was.
		assertEquals(321, Phone.exit().highScore);
	}

	@Test
	public void exitSavesAndTheNextStartResumes() throws Exception
	{
		Phone.launchWith(Phone.Saved.over(77));
		Phone.choose("New Game");
		Phone.canvas();
		Phone.press(Canvas.KEY_NUM6, 100);
		// Exit during play saves the unfinished game along with the high score read from the
		// record written at launch.
		Phone.Saved first = Phone.exit();
		assertFalse(first.gameOver);
		assertEquals(77, first.highScore);

		// Launching again without forget finds that game, so the menu offers Resume Game first.
		assertEquals("Resume Game", Phone.launch().getString(0));
		Phone.choose("Resume Game");
		Phone.canvas();
		Phone.Saved second = Phone.exit();
		assertFalse(second.gameOver);
		assertEquals(77, second.highScore);
		assertEquals(first.type, second.type);
		assertEquals(first.nextType, second.nextType);
		assertEquals(first.column, second.column);
		assertEquals(first.rotation, second.rotation);
		// Gravity may move the piece while the game restarts, so the row can only have grown.
		assertTrue(second.row >= first.row);
	}

	/** Resumes a saved piece, turns it clockwise once and returns what was saved after. */
	private static Phone.Saved turn(int type, int rotation, int column, int blockedColumn) throws Exception
	{
		// The piece starts at row 8, clear of the top and the floor; a blockedColumn of -1 leaves
		// the board empty, otherwise rows 1 to 18 of that column are filled.
		Phone.Saved saved = new Phone.Saved();
		saved.type = type;
		saved.nextType = 4;
		saved.rotation = rotation;
		saved.column = column;
		saved.row = 8;
		for (int row = 1; blockedColumn >= 0 && row < 19; row++)
		{
			saved.board[blockedColumn][row] = 6;
		}
		Phone.launchWith(saved);
		Phone.choose("Resume Game");
		Phone.canvas();
		// 5 is the clockwise turn, as the key test shows.
		Phone.press(Canvas.KEY_NUM5, 100);
		return Phone.exit();
	}

	@Test
	public void aBlockedTurnIsKickedRightElseLeftElseDropped() throws Exception
	{
		// upright Z at the left wall: its flat turn fits one column right
		Phone.Saved saved = turn(7, 1, 1, -1);
		assertEquals(0, saved.rotation);
		assertEquals(0, saved.column);
		// upright S at the right wall: its flat turn fits one column left
		saved = turn(5, 1, 8, -1);
		assertEquals(0, saved.rotation);
		assertEquals(8, saved.column);
		// the same with column 7 taken: the turn is dropped
		saved = turn(5, 1, 8, 7);
		// With column 7 filled, the left kick is blocked too, so rotation and column stay as
		// saved.
		assertEquals(1, saved.rotation);
		assertEquals(8, saved.column);
		// an upright I in column 1 is not shifted, though its flat turn would fit one column right
		saved = turn(1, 1, 1, -1);
		assertEquals(1, saved.rotation);
		assertEquals(1, saved.column);
	}
}
