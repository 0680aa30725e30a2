//Class for the basic unit of the 'Grid' : The 'Cell'.
public final class Cell
{
//Each Cell stores the position of where this Cell
//exists in the 2D Grid -- The Grid array index.
	
	public int column;
	public int row;
	
//Cell Constructor
	
	
	public Cell()
	{}
	/**
	 * Tetromino makes its deep copies with this constructor.
	 */
	public Cell(Cell other)
	{
		column = other.column;
		row = other.row;
	}
	
	/**
	 * The column comes first, to match the (column, row) order of the tables.
	 */
	public Cell(int c, int r)
	{
		column = c;
		row = r;
	}
}
