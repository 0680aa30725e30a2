//This class reperesents an 'Active Tile'.
public final class Tetromino {
//The 7 types of different 'Tetrominos' in Tetris

	private final static Cell[][] typeOneRotations = {
		{new Cell(3, 1), new Cell(4, 1), new Cell(5, 1), new Cell(6, 1)}, 	// i
		{new Cell(5, 0), new Cell(5, 1), new Cell(5, 2), new Cell(5, 3)} 	
	};

	/**
	 * Each row is one rotation, with four blocks as (column, row). Block i in one row is the same
	 * block as block i in every other row of that piece.
	 */
	private final static Cell[][] typeTwoRotations = {
		{new Cell(3, 1), new Cell(4, 1), new Cell(5, 1), new Cell(5, 2)}, 	//j
		{new Cell(4, 0), new Cell(4, 1), new Cell(4, 2), new Cell(3, 2)}, 
		{new Cell(3, 1), new Cell(3, 2), new Cell(4, 2), new Cell(5, 2)}, 
		{new Cell(4, 0), new Cell(5, 0), new Cell(4, 1), new Cell(4, 2)}
	};

	private final static Cell[][] typeThreeRotations = {
		{new Cell(3, 1), new Cell(4, 1), new Cell(5, 1), new Cell(3, 2)}, 	//l
		{new Cell(3, 0), new Cell(4, 0), new Cell(4, 1), new Cell(4, 2)}, 
		{new Cell(3, 2), new Cell(4, 2), new Cell(5, 2), new Cell(5, 1)}, 
		{new Cell(4, 0), new Cell(4, 1), new Cell(4, 2), new Cell(5, 2)}
	};

	private final static Cell[][] typeFourRotations = {
		{new Cell(5, 1), new Cell(4, 1), new Cell(4, 2), new Cell(5, 2)} 	//o
	};

	private final static Cell[][] typeFiveRotations = {
		{new Cell(4, 1), new Cell(5, 1), new Cell(3, 2), new Cell(4, 2)}, 	// s
		{new Cell(3, 0), new Cell(3, 1), new Cell(4, 1), new Cell(4, 2)} 
	};

	private final static Cell[][] typeSixRotations = {
		{new Cell(3, 1), new Cell(4, 1), new Cell(5, 1), new Cell(4, 2)}, 	// t
		{new Cell(3, 1), new Cell(4, 0), new Cell(4, 1), new Cell(4, 2)}, 
		{new Cell(4, 1), new Cell(3, 2), new Cell(4, 2), new Cell(5, 2)}, 
		{new Cell(4, 0), new Cell(4, 1), new Cell(4, 2), new Cell(5, 1)}
	};

	private final static Cell[][] typeSevenRotations = {
		{new Cell(3, 1), new Cell(4, 1), new Cell(4, 2), new Cell(5, 2)}, 	//z
		{new Cell(5, 0), new Cell(4, 1), new Cell(5, 1), new Cell(4, 2)} 
	};

    // Each piece has it members which keep a track of the positions
	// of all blocks currently entered into a 'Tetromino',
	// and an integer describing it's current rotation
	// -- which depends on whether there are 1/2/4 rotations. --

	private Cell[] blocks;
	/**
	 * This is one of the shared static tables. The rows are only read, to find offsets between
	 * rotations.
	 */
	private Cell[][] rotations;
	private int rotation;
	private int type;


    // A Tetromino is created based on the type @ the creation time,
	// along with the positions of all the blocks in the default rotation.

	public Tetromino(int ptype) {
		// ptype must be 1 to 7. Any other value leaves rotations null, and the next line then
		// fails.
		type = ptype;
		blocks = new Cell[4];
		rotation = 0;

		switch (type) {
		case 1:
			rotations = typeOneRotations;
			break;
		case 2:
			rotations = typeTwoRotations;
			break;
		case 3:
			rotations = typeThreeRotations;
			break;
		case 4:
			rotations = typeFourRotations;
			break;
		case 5:
			rotations = typeFiveRotations;
			break;
		case 6:
			rotations = typeSixRotations;
			break;
		case 7:
			rotations = typeSevenRotations;
			break;
		default:
			rotations = null;
		}

		// blocks starts out as the shared static row itself, not a copy. It must never be changed
		// in place; moves and rotations only change the cells of a copy.
		blocks = rotations[0];
	}
    
    
    // Creates a deep copy of the current 'TetroMino';
    // It doesn't simply point to the 'Active Tetromino'.
    
	private Tetromino(Tetromino other) {
		// New Cells are made so that changing the copy can never change this piece or the static
		// tables.
		blocks = new Cell[4];
		for (int i = 0; i < 4; ++i)
			blocks[i] = new Cell(other.blocks[i]);

		rotations = other.rotations;
		rotation = other.rotation;
		type = other.type;

	}


    // *GETTERS* : Return a copy/value of the individual
	// member of the current 'TetroMino' but it DOESN'T
	// specifically return the 'Active Tetromino''s member.
    
	

	public final Cell getBlock(int i) {
		return new Cell(blocks[i]);
	}

	public final int getType() {
		return type;
	}

	public final int getRotation() {
		return rotation;
	}


    // *Public Method Stubs* : For performing the geometric operations like
	// Rotation, Movement etc.
	// Each method works on a deep copy of the Active Piece and returns
	// that copy; the current piece is left unchanged.
	

	public final Tetromino moveLeft() {
		// This returns a moved candidate and leaves this piece unchanged, so the caller can test
		// it and throw it away.
		Tetromino tmp = new Tetromino(this);
		for (int i = 0; i < 4; ++i)
			tmp.blocks[i].column = blocks[i].column - 1;

		return tmp;
	}


	public final Tetromino moveRight() {
		Tetromino tmp = new Tetromino(this);
		for (int i = 0; i < 4; ++i)
			tmp.blocks[i].column = blocks[i].column + 1;

		return tmp;

	}

	
	public final Tetromino moveDown(int pt) {
		Tetromino tmp = new Tetromino(this);
		for (int i = 0; i < 4; ++i)
			tmp.blocks[i].row = blocks[i].row + 1;

		return tmp;

	}

	public final Tetromino rotateClockwise() {
		Tetromino tmp = new Tetromino(this);
		// The index wraps around, so pieces with one or two rotations cycle correctly.
		int next = rotation + 1;

		if (next == rotations.length)
			next = 0;

		for (int i = 0; i < 4; ++i) {
			// Each block moves by the difference between the two table rows, which keeps the
			// piece's current position. Example: for the i piece going from rotation 0 to 1, block
			// 0 moves by dx=2 and dy=-1, so after one move left it goes from (2,1) to (4,0).
			int dx = rotations[next][i].column - rotations[rotation][i].column;
			int dy = rotations[next][i].row - rotations[rotation][i].row;

			tmp.blocks[i].column += dx;
			tmp.blocks[i].row += dy;
		}

		// The copy's rotation must match the table row that was used for next.
		tmp.rotation += 1;
		if (tmp.rotation == rotations.length)
			tmp.rotation = 0;

		return tmp;
	}

	public final Tetromino rotateCounterClockwise() {
		Tetromino tmp = new Tetromino(this);

		int next = rotation - 1;

		if (next < 0)
			next = rotations.length - 1;


		for (int i = 0; i < 4; ++i) {
			int dx = rotations[next][i].column - rotations[rotation][i].column;
			int dy = rotations[next][i].row - rotations[rotation][i].row;

			tmp.blocks[i].column += dx;
			tmp.blocks[i].row += dy;
		}

		tmp.rotation -= 1;
		if (tmp.rotation < 0)
			tmp.rotation = rotations.length - 1;

		return tmp;

	}

}
