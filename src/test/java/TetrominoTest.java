/*
 * Checks Tetromino on its own: turns undo each other, each type cycles back after its count of
 * rotations, and moves and turns return new pieces while the one they were called on stays
 * unchanged. Pieces are compared by their four blocks' column and row, flattened to a string by
 * cells.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** The moves and turns that every job of the game rests on. */
public class TetrominoTest
{
	// how many rotations each type has, by type
	private static final int[] ROTATIONS = {0, 2, 4, 4, 1, 2, 4, 2};

	/**
	 * Lists blocks 0 to 3 as column, row pairs, so [3, 1, ...] means block 0 sits in column 3, row
	 * 1.
	 */
	private static String cells(Tetromino piece)
	{
		int[] cells = new int[8];
		for (int i = 0; i < 4; i++)
		{
			cells[2 * i] = piece.getBlock(i).column;
			cells[2 * i + 1] = piece.getBlock(i).row;
		}
		return Arrays.toString(cells);
	}

	@Test
	public void aTurnAndItsInverseGiveBackTheSameCells()
	{
		for (int type = 1; type <= 7; type++)
		{
			Tetromino piece = new Tetromino(type).moveRight().moveDown(1);
			for (int turn = 0; turn < 4; turn++)
			{
				assertEquals(cells(piece), cells(piece.rotateClockwise().rotateCounterClockwise()));
				assertEquals(cells(piece), cells(piece.rotateCounterClockwise().rotateClockwise()));
				piece = piece.rotateClockwise();
			}
		}
	}

	@Test
	public void aPieceComesBackAfterAsManyTurnsAsItHasRotations()
	{
		for (int type = 1; type <= 7; type++)
		{
			Tetromino start = new Tetromino(type).moveLeft();
			Tetromino piece = start.rotateClockwise();
			// Type 4 has one rotation, so the loop does not run and a single clockwise turn must
			// already give back the start cells.
			for (int turn = 1; turn < ROTATIONS[type]; turn++)
			{
				assertFalse("type " + type + " turn " + turn, cells(start).equals(cells(piece)));
				piece = piece.rotateClockwise();
			}
			assertEquals(cells(start), cells(piece));
			assertEquals(0, piece.getRotation());
		}
	}

	@Test
	public void movesAndTurnsLeaveTheOriginalAsItWas()
	{
		Tetromino piece = new Tetromino(2);
		String before = cells(piece);
		assertEquals("[3, 1, 4, 1, 5, 1, 5, 2]", before);
		assertEquals("[2, 1, 3, 1, 4, 1, 4, 2]", cells(piece.moveLeft()));
		assertEquals("[4, 1, 5, 1, 6, 1, 6, 2]", cells(piece.moveRight()));
		assertEquals("[3, 2, 4, 2, 5, 2, 5, 3]", cells(piece.moveDown(1)));
		// The returned pieces are dropped; only piece itself is checked after.
		piece.rotateClockwise().moveLeft();
		piece.rotateCounterClockwise().moveDown(1);
		assertEquals(before, cells(piece));
		assertEquals(0, piece.getRotation());
		assertEquals(before, cells(new Tetromino(2)));
	}
}
