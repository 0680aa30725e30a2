import java.util.Random;

//This class uses the "Random" class from Java to generate random integers
//which are used to decide which of the 7 types of blocks are created and
//entered into the grid @ the top/

public final class PieceRandom {
	private  static Random random = new Random();
	
	
	/* Returns a random integer in the range 1-7. */

	public static int nextPieceType(int low,int high) {
		// The result is meant to be a piece type from 1 to 7, the same values the Tetromino
		// constructor accepts.
		return (Math.abs(random.nextInt())%7)+1;
	}

}
