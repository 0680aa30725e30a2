/*
 * Runs a falling-block puzzle game on an MIDP Canvas. A background thread started by the
 * constructor drives a tick loop of about 16 ms: it reads the single pending key, moves, rotates
 * or drops the current Tetromino, locks it into a 10 by 19 board, flashes and removes full rows,
 * and spawns the next piece. Painting goes through an off-screen buffer that is rebuilt only when
 * boardDirty is set, with the moving piece drawn over it each frame. An implicit List menu handled
 * in commandAction starts, resumes or reports the game. The state values 0, 1 and 2 select menu,
 * play and game-over handling in both run and paint, and saveGame and loadGame keep progress and
 * the high score in a record store between runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The class is the Runnable for its own loop thread and the CommandListener for the canvas, the
 * menu list and both info forms, so run and commandAction work on the same fields.
 */
public final class DropTileCanvas extends Canvas implements Runnable, CommandListener 
{
  /**
   * Added to the canvas. Pressing it switches to a fresh menu, which halts play because run has no
   * case for state 0.
   */
  private static final Command menuCommand = new Command("Menu", Command.OK, 0);
  /**
   * Attached to the high-score and help forms. commandAction answers it by showing the existing
   * menu again.
   */
  private static final Command okCommand = new Command("OK", Command.OK, 1);
  
  /**
   * Ticks between one-row falls, indexed by level minus one in fallDelay. At the loop's 16 ms
   * period, 48 ticks at level 1 is about 0.77 s and 6 ticks from level 10 on is about 0.1 s.
   */
  private static final int[] fallDelays = { 48, 32, 24, 16, 12, 10, 9, 8, 7, 6 };
  
  // cached metrics
  private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Used by drawSidebar to stack each label one text line above its value.
   */
  private static final int fontHeight = font.getHeight();

  /**
   * Fixed at construction, so later size changes of the canvas are not picked up.
   */
  private final int screenWidth, screenHeight;
  /**
   * Both come from computeCellSize, so cells are square. Tiles are laid out with a one-pixel
   * overlap, so neighbouring tiles share their outline.
   */
  private final int cellWidth, cellHeight;
  /**
   * boardWidth covers 10 columns and boardHeight covers the 18 visible rows, each step being one
   * pixel less than a cell.
   */
  private final int boardWidth, boardHeight;
  /**
   * boardTop centres the board vertically. boardLeft centres a 14-cell-wide strip that holds the
   * board, the preview and the right-aligned sidebar text.
   */
  private final int boardTop, boardLeft;
  /**
   * The preview sits one cell right of the board, level with its top.
   */
  private final int previewTop, previewLeft;
    
  /**
   * Game-action key codes are looked up once. run also accepts the number keys 2, 5, 4, 6 and 8
   * for the same actions.
   */
  private final int rotateCounterClockwiseKey;
  private final int moveLeftKey;
  private final int dropKey;
  private final int moveRightKey;
  private final int rotateClockwiseKey;
    
  /**
   * Indexed by piece type. Index 0 is unused because a board value of 0 means an empty cell.
   */
  private final Image[] tileImages;
  /**
   * Grey tile laid over occupied cells, row by row, on the game-over screen.
   */
  private final Image flashImage;
  /**
   * All-white tile, the same colour as the empty board. It is drawn over full rows on alternate
   * flash periods so they blink.
   */
  private final Image blankImage;
  
  /**
   * Left null when the screen is too small, since the constructor then skips all game setup.
   */
  private MIDlet midlet;
  private Display display;
  private List menu;
  private Form highScoreForm, helpForm;
  /**
   * Off-screen image the size of the screen. Every paint draws into it and copies it to the screen
   * with one drawImage.
   */
  private Image buffer;
  private Graphics bufferGraphics;
    
  /**
   * Indexed board[column][row] with 10 columns and 19 rows. Row 0 is never drawn but counts as
   * free space for pieces. Values are piece types, and 0 means empty.
   */
  private int[][] board;
  /**
   * current is the piece under control or, once landed, the piece just locked, which the row flash
   * reads. next is shown in the preview and is set to null at game over.
   */
  private Tetromino current, next;
  /**
   * When a piece lands, score is capped at 9999, lines at 999 and level at 99, with level derived
   * as lines / 10 + 1.
   */
  private int score, lines, level;
  /**
   * Raised as soon as score passes it, and persisted by saveGame.
   */
  private int highScore;
  
  /**
   * False from landing until full rows are removed and the next piece spawns. Rotation, soft drop
   * and the white erase in paintGame all depend on it.
   */
  private boolean pieceFalling; // flag to distinguish falling piece
  /**
   * Set by hideNotify and cleared by showNotify. While it is true, run skips all game logic and
   * tick stops counting.
   */
  private boolean paused; // whether game running in background
  /**
   * Starts true so that without a saved game the menu offers no Resume Game.
   */
  private boolean gameOver;
  
  /**
   * The last four picked types, newest first, used by randomPiece to make repeats less likely.
   */
  private int[] recentPieces;
  
  /**
   * 0 is the menu, 1 is active play and 2 is the game-over animation. run and paint do nothing for
   * state 0.
   */
  private int state; // game state
  /**
   * Reset to 0 at New Game and at game over. The game-over animation and its 40-tick key lockout
   * read it directly.
   */
  private int tick; // counter used for timing
  /**
   * Tick at which gravity next acts: a fall, a landing check or a step of the row-clearing delay.
   */
  private int nextDropTick; // when next to drop block?
  /**
   * Earliest tick at which a held key may act again. A value of 0 marks the next move as the first
   * of a key press.
   */
  private int moveDeadline; // when next to move block?
  /**
   * Number of 5-tick flash periods already spent on full rows. Its parity picks blank or coloured
   * tiles in paintGame.
   */
  private int clearDelays; // count number of clear delays passed
  /**
   * Only one key is tracked at a time, and 0 means none. Rotation clears it after one use, so a
   * held key rotates once.
   */
  private int pendingKey;
  /**
   * needsRepaint asks run to repaint at the end of the tick. boardDirty asks paintGame to rebuild
   * the whole buffer rather than draw only the piece.
   */
  private boolean needsRepaint, boardDirty;
  
  public DropTileCanvas(MIDlet midlet)
  {
	// The screen size must be read before computeCellSize, which tests candidate sizes against
	// screenHeight.
	this.screenWidth = getWidth();
	this.screenHeight = getHeight();
	// Both use the height-based size. On a 95-pixel-high screen that is 6 pixels, since 18*6-17+4
	// = 95 is the first size that fits.
	this.cellWidth = computeCellSize();
    this.cellHeight = computeCellSize();
    // Ten tiles stepping cellWidth-1 pixels, plus one, which gives 51 for a 6-pixel cell.
    this.boardWidth = (cellWidth * 10 - 10) + 1;
    // Passes the cell size to cellsToPixels for the 18 visible rows, which gives 91 for a 6-pixel
    // cell.
    this.boardHeight = cellsToPixels(cellHeight);
    this.boardTop = (screenHeight / 2) - (boardHeight / 2);
    // With a 96-wide screen and 6-pixel cells, boardLeft is 48-42 = 6, and the sidebar's right
    // edge at boardLeft plus 14 cells lands on 90.
    this.boardLeft = (screenWidth / 2) - (cellWidth * 7);
    this.previewTop = boardTop;
    this.previewLeft = boardLeft + boardWidth + cellWidth;

	rotateCounterClockwiseKey = getKeyCode(Canvas.UP);
    moveLeftKey = getKeyCode(Canvas.LEFT);
    dropKey = getKeyCode(Canvas.DOWN);
    moveRightKey = getKeyCode(Canvas.RIGHT);
    rotateClockwiseKey = getKeyCode(Canvas.FIRE);
    
    // The images are built before the size check because these final fields must be assigned on
    // both constructor paths.
    tileImages = new Image[] {
      null,
      createTileImage(0x66CCFF, 0x3399CC, 0x80FFFF),
      createTileImage(0x0000FF, 0x0000CC, 0x6666FF),
      createTileImage(0xFF6600, 0xCC6600, 0xFF9933),
      createTileImage(0xFFFF00, 0xFFCC00, 0xFFFF99),
      createTileImage(0x00FF00, 0x00CC00, 0x66FF66),
      createTileImage(0xCC00FF, 0x9900CC, 0xCC66FF),
      createTileImage(0xFF0000, 0xCC0000, 0xFF6666)
    };
    
    flashImage = createTileImage(0x999999, 0x666666, 0xAAAAAA);
    blankImage = createTileImage(0xFFFFFF, 0xFFFFFF, 0xFFFFFF);
    
	// Smallest screen the game accepts. Below it no menu, buffer or loop thread is created.
	if (screenWidth >= 96 && screenHeight >= 95)
	{
	this.midlet = midlet;
    
    display = Display.getDisplay(midlet);

    setCommandListener(this);
    addCommand(menuCommand);
    
    buffer = Image.createImage(screenWidth, screenHeight);
    bufferGraphics = buffer.getGraphics();
    
    // The game starts paused and over until showNotify and a menu choice change that. loadGame may
    // clear gameOver from the saved record.
    pieceFalling = true;
    paused = true;
    gameOver = true;
    // Must follow the defaults above, since a missing or unreadable record leaves them unchanged.
    loadGame();
    showMenu();
    
    // run never returns, so this thread keeps looping. It does no game work while paused or at the
    // menu.
    Thread thread = new Thread(this);
    thread.start();
    return;
	}

	// screen too small for the game: only show the ad
	DropTileCanvas.vservMidlet = midlet;
	// Hands over to doVserv, with the midlet kept in a static field. No loop thread or menu exists
	// on this path.
	doVserv();
  }
    
  /**
   * Replaces any held key with the new one and zeroes moveDeadline. A left or right press then
   * acts on the very next tick, and scheduleMove treats it as the first move of a press.
   */
  public final void keyPressed(int keyCode) 
  {
    // Passing the old code always clears it, because it equals pendingKey.
    keyReleased(pendingKey);
    moveDeadline = 0;
    pendingKey = keyCode;
  }

  public final void keyReleased(int keyCode) 
  {
    // Releasing an older key after a newer press leaves the newer key in place.
    if (keyCode == pendingKey) 
    {
      pendingKey = 0;
    }
  }

  /**
   * State 0 draws nothing, because the menu list is on screen then.
   */
  public final void paint(Graphics g) 
  {
    switch (state) 
    {
      case 1: // game
        paintGame(g);
      break;

      case 2: // game over
        paintGameOver(g);
      break;
    }
  }
  
  /**
   * Each pass is one tick. When not paused it handles input, then gravity, landing, row clearing
   * and game-over timing, then repaints synchronously if needed and advances tick.
   */
  public final void run() 
  {
    tick = 0;
    long startTime, elapsed;
    
    while(true)
    {
    	startTime = System.currentTimeMillis();
    	
       if (!paused) 
	{
	  switch (state) {
	    case 1: // game
	      
	      // Rotation needs both canRotate and a falling piece. pendingKey is cleared after the
	      // attempt even when kick finds no fit.
	      if (pendingKey == rotateClockwiseKey || pendingKey == Canvas.KEY_NUM5) {
	        if (canRotate(current) && pieceFalling) {
	          kick(current.rotateClockwise());
	          pendingKey = 0;
    	  }
	      }
	      
	    if (pendingKey == rotateCounterClockwiseKey || pendingKey == Canvas.KEY_NUM2) {
	        if (canRotate(current) && pieceFalling) {
	          kick(current.rotateCounterClockwise());
	          pendingKey = 0;
    	  }
	      }
	      
	    // Left, right and soft drop share moveDeadline. A held key acts at once, again 12 ticks
	    // later, then every 2 ticks: a press at tick 100 moves at 100, 112, 114 and 116.
	    if (tick >= moveDeadline) {
	        if (pendingKey == moveLeftKey || pendingKey == Canvas.KEY_NUM4) {
	          scheduleMove();
      
	          Tetromino newPiece = current.moveLeft();
	          if (fits(newPiece)) {
	            setCurrentPiece(newPiece);
	          }
	        }
	      
	        if (pendingKey == moveRightKey || pendingKey == Canvas.KEY_NUM6) {
	          scheduleMove();
      
	          Tetromino newPiece = current.moveRight();
	          if (fits(newPiece)) {
	            setCurrentPiece(newPiece);
	          }
	        }
         
	        // Soft drop pulls gravity to this tick, so the fall below happens now, and holds
	        // further input for 2 ticks. A held key therefore drops one row per 2 ticks.
	        if (pendingKey == dropKey || pendingKey == Canvas.KEY_NUM8) {
	          if (pieceFalling) {
	            nextDropTick = tick;
	            moveDeadline = tick + 2;
	          }
	        }
	      }
	      break;

	case 2: // game over
	      // Keys are ignored for the first 40 ticks, while the grey-out plays.
	      if (tick > 40 && pendingKey != 0) {
	        showMenu();
	      }
	      break;
      	  }
	  // Gravity runs after input in the same tick, so a soft drop set above takes effect at once.
	  switch (state) {
	    case 1: // game
	      // Every gravity step repaints, whether it moves the piece, lands it or advances the
	      // clearing delay.
	      if (tick >= nextDropTick) {
	        needsRepaint = true;
        
	        if (pieceFalling) {
	          // A piece lands only when one step down fails to fit. It is locked at its current
	          // cells first, so countFullRows sees the new cells.
	          if (!fits(current.moveDown(1))) {
	            // the block has landed
	            pieceFalling = false;
	            lockPiece(current);
      
	            int fullRows = countFullRows();
	            int points = 0;
	            // Points grow faster than rows: 1, 3, 5 and 8 for one to four rows, multiplied by
	            // the level from before this landing. For example, 3 rows at level 2 give 10.
	            switch (fullRows) {
	              // points per number of cleared rows
	              case 1: points = 1; break;
	              case 2: points = 3; break;
	              case 3: points = 5; break;
	              case 4: points = 8; break;
	            }
	            score += (points * level);
	            lines += fullRows;
      
	            // For example, 9 lines plus 2 gives 11 and level 2.
	            level = (lines / 10) + 1;
	            
	            // restrict scores to 4 digits
	            if (score > 9999) {
	              score = 9999;
	            }
      
	            // restrict lines to 3 digits
	            if (lines > 999) {
	              lines = 999;
	            }
      
	            if (level > 99) {
	              level = 99;
	            }
      
	            // record new high score
	            if (score > highScore) {
	              highScore = score;
	            }
            
	            // (re)start row clearing delay loop
	            nextDropTick = countFullRows() > 0 ? tick + 5 : tick + 1;
	            clearDelays = 0;
	          } 
	          else 
	          {
	            nextDropTick = tick + fallDelay();
	            setCurrentPiece(current.moveDown(1));
	          }
	        } 
	        else	
	        {
	          // This branch runs every 5 ticks, so full rows vanish 30 ticks after landing. At +5,
	          // +10, +15, +20 and +25 clearDelays grows from 0 to 5, and at +30 removal runs.
	          int fullRows = countFullRows();
	          if (fullRows > 0 && clearDelays < 5) {
	            // keep flashing the full rows
	            nextDropTick = tick + 5;
	            clearDelays++;
	          }
	          else
	          {
	            // remove the full rows
	            for (int i = 1; i < 19; i++) {
	              // Rows are tested top to bottom, and every row above a full one shifts down by
	              // one. The row moved into place was tested earlier, so several full rows are all
	              // removed in one pass.
	              if (isRowFull(i)) {
	                for (int j = i; j > 0; j--) {
	                  for (int k = 0; k < 10; k++) {
	                    board[k][j] = board[k][j - 1];
	                    // emptied as it moves down, so the hidden top row ends up empty
	                    board[k][j - 1] = 0;
	                  }
	                }
	              }
	            }
	            // The new piece takes the previewed type. The game is over when that piece
	            // overlaps locked cells at its spawn position.
	            current = new Tetromino(next.getType());
	            gameOver = !fits(current);
	            if(!gameOver)
	            {
	              // start falling
	              nextDropTick = tick + fallDelay();
	              pieceFalling = true;
	            }
	            else
	            {
	              // Locking the overlapping piece makes the full redraw and the grey-out show it.
	              lockPiece(current);
	            }

	            boardDirty = true;
	            if (gameOver) 
	            {
	              // Entering state 2 with tick 0 makes paintGameOver rebuild the buffer on this
	              // tick's repaint.
	              state = 2;
	              tick = 0;
	              nextDropTick = 0;
	              next = null;
	            } else 
	            {
	              next = randomPiece();
	            }
	          }
	        }
	      }
	      break;

	    case 2: // game over
	      // stop after 40 ticks
	      if (tick <= 40) {
	        needsRepaint = true;
	      }
	      break;
	  }

	  // repaint
	  if (needsRepaint) 
	  {
	    // serviceRepaints waits for paint, so this tick's frame finishes before the loop changes
	    // anything else.
	    needsRepaint = false;
	    repaint();
	    serviceRepaints();
	 }

	 tick++;
	}
    
      	elapsed = System.currentTimeMillis() - startTime;

	try 
    	{
	  // The sleep fills the rest of the 16 ms period. A slower tick skips the sleep and the next
	  // tick starts at once.
	  if(elapsed <= 16)
	  Thread.sleep(16-elapsed);
	} 
    	catch (InterruptedException e) 
  	{
         // ignore
        }
    }
  }
  
  /**
   * Called when the canvas leaves the screen, including when the menu or a form replaces it.
   * Dropping to state 0 makes showNotify bring up the menu instead of resuming play directly.
   */
  public final void hideNotify() 
  {
    this.paused = true;
    state = 0;
  }
  
  /**
   * Play resumes only after commandAction sets state 1 before showing the canvas. Any other return
   * finds state 0 and shows the menu.
   */
  public final void showNotify() 
  {
    this.paused = false;
    if (state == 0) 
    { // menu
      showMenu();
    }
  }
  
  /**
   * Menu choices arrive as selections on the implicit list and are told apart by their text.
   * Commands from the canvas and the forms are checked after that.
   */
  public final void commandAction(Command command, Displayable displayable) 
  {
    if(displayable == menu)
    {
      int selectedOption = menu.getSelectedIndex();
      String option = menu.getString(selectedOption);
      
      // Keeps the board and pieces and gives 32 ticks, about half a second, before gravity acts.
      // boardDirty forces a full rebuild of the buffer when the canvas returns.
      if(option == "Resume Game")
       {
    	// don't reset game
        	state = 1;
        	pendingKey = 0;
    
        	needsRepaint = true;
        	boardDirty = true;
    		nextDropTick = tick + 32;
        	moveDeadline = 0;
        	display.setCurrent(this);
       }
        
      // Rebuilds everything, including an all-empty board.
      if(option == "New Game")
      {
    	// reset game
        	state = 1;
        	board = new int[10][19];
        	score = 0;
        	lines = 0;
        	level = 1;
        	pendingKey = 0;
    		pieceFalling = true;
     
		 gameOver = false;
    		// The history starts filled with type 7, so randomPiece tends to re-roll type 7 on the
    		// first picks.
    		recentPieces = new int[4];
     		for (int i = 0; i < recentPieces.length; i++) {
     			recentPieces[i] = 7;
     		}		
     
			// type starts at 7 so the loop runs at least once. It keeps drawing current and next
			// until current is none of types 4, 5 or 7, and each pass also fills the history.
			int type = 7;
		     	while (type == 5 || type == 7 || type == 4) {
		   		 current = randomPiece();
		     		 next = randomPiece();
    				type = current.getType();
     		}
     		// tick restarts at 0, so all deadlines count from the new game.
     		tick = 0;
    		nextDropTick = tick + fallDelay();
        	moveDeadline = 0;
        	needsRepaint = true;
        	boardDirty = true;
		display.setCurrent(this);
       }

      // A new form is built on each visit, with the score as the item's label and "pts" as its
      // text.
      if(option == "High Score")
      {
        	highScoreForm = new Form("High Score");
       	 	StringItem item;
        	item = new StringItem(highScore + " ", "pts");
       	 	highScoreForm.append(item);
        	highScoreForm.setCommandListener(this);
        	highScoreForm.addCommand(okCommand);
        	display.setCurrent(highScoreForm);
       }
       if(option == "Help")
       {
        	helpForm = new Form("Help");
       	 	helpForm.append("To Rotate: 2,5\n");
       	 	helpForm.append("To move Left: 4\n");
       	 	helpForm.append("To move Right: 6\n");
       	 	helpForm.append("To Drop: 8\n");
       	 	helpForm.setCommandListener(this);
      	  	helpForm.addCommand(okCommand);
      	  	display.setCurrent(helpForm);
       }
       // Saves progress and the high score, then calls doVserv.
       if(option == "Exit")
       {
    	       // end game
        	saveGame();
		vservMidlet = midlet;
		doVserv();
		return;
      	 }
    }

    // The canvas's Menu command halts play by switching to a fresh menu.
    if(command == menuCommand)
    {
      showMenu();
    }
    
    // OK on either form returns to the menu already built, without rebuilding it.
    if(command == okCommand)
    {
      display.setCurrent(menu);
    }
  }
  
  /**
   * Draws one play frame into the buffer: a full rebuild when boardDirty is set, then the current
   * piece and, during clearing, the flashing rows. It then copies the buffer to the screen and
   * finally whites out the falling piece's cells in the buffer.
   */
  private void paintGame(Graphics g) 
  {
    if (boardDirty) 
    {
      // paint board from scratch
      drawBackground();
      drawBoardFrame();
      drawBoardCells();
      drawSidebar();
      
    if (next != null) 
    {
      // draw preview piece
      Graphics g2 = this.bufferGraphics;
	
      int type = next.getType();
      for (int i = 0; i < 4; i++) 
      {
        Cell p = next.getBlock(i);
		    
        int x = p.column - 3;
        int y = p.row - 1;
      
        if (type == 1) 
	{
          y += 1;
      
    	}
    	  // Preview cells use the board's one-pixel-overlap step after the piece's columns are
    	  // shifted left by 3 and rows up by 1. Type 1 is drawn one row lower than the others.
    	  x = previewLeft + (x * cellWidth) - x;
          y = previewTop + (y * cellWidth) - (y - 1);
        
          g2.drawImage(tileImages[type], x, y, Graphics.TOP | Graphics.LEFT);
      }	
   }
      boardDirty = false;
    }
    
    
    // draw current piece
    Graphics g2 = this.bufferGraphics;
    
     // Blocks in hidden row 0 are skipped, here and in the white erase below.
     int type = current.getType();
     for (int i = 0; i < 4; i++) {
      Cell p = current.getBlock(i);
      
      int x = p.column;
      int y = p.row;

      if (y > 0) {
        x = columnToX(x);
        y = rowToY(y);
        g2.drawImage(tileImages[type], x, y, Graphics.TOP | Graphics.LEFT);
	    }
    }
    
    // check for full rows
    if (!pieceFalling)
    {
      // While a landed piece waits, only rows holding one of its blocks are redrawn, since only
      // those can have been completed by it. Even delay counts draw blank tiles and odd ones draw
      // the locked colours.
      int rows = countFullRows();
      if (rows > 0) 
      {
        // flash effect of rows to be cleared
	int r = 0, x = 0, y = 0;
        
        for (int i = 0; i < 4; i++) 
	{
          Cell p = current.getBlock(i);
          r = p.row;
          
	  if (isRowFull(r)) 
	  {
	    for (int j = 0; j < 10; j++) 
	    {
              x = columnToX(j);
              y = rowToY(r);
              Image tile = (clearDelays % 2 == 0) ? blankImage : tileImages[this.board[j][r]];
              g2.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
      }
    }

    // draw screen (optimization)
    drawBuffer(g);
    
    // These fills land in the buffer after it was copied, so they are not shown this frame; they
    // erase the piece so the next frame leaves no trail. Dark lines are redrawn on sides touching
    // locked cells because the fill covers the one-pixel edge the tiles share.
    if (pieceFalling) 
    {
      // highlight falling blocks as outlined white cells
      for (int i = 0; i < 4; i++) 
      {
        Cell p = current.getBlock(i);
      	
        int x = p.column;
        int y = p.row;
		
        if (y > 0) 
	{
          int px = columnToX(x);
          int py = rowToY(y);
          
          g2.setColor(0xFFFFFF);
          g2.fillRect(px, py, cellWidth, cellHeight);

          g2.setColor(0x333333);

          if (x > 0 && !isFree(x - 1, y)) 
	  {
            g2.drawLine(px, py, px, py + cellHeight - 1);
	    }

          if (x < 9 && !isFree(x + 1, y)) 
	  {
            g2.drawLine(px + cellWidth - 1, py, px + cellWidth - 1, py + cellHeight - 1);
	    }

          if (y > 1 && !isFree(x, y - 1)) 
	  {
            g2.drawLine(px, py, px + cellWidth - 1, py);
	    }

            if (y < 18 && !isFree(x, y + 1)) 
	    {
                g2.drawLine(px, py + cellHeight - 1, px + cellWidth - 1, py + cellHeight - 1);
	    }
         }
       }
    }
  }
  
  /**
   * Rebuilds the buffer at tick 0, then greys occupied cells of row 1 + tick / 2 on each call.
   * Each row from 1 to 18 is greyed twice, the last at tick 35, and calls up to tick 40 just copy
   * the buffer.
   */
  private void paintGameOver(Graphics g) 
  {
    if (tick == 0) 
    {
      // paint board from scratch
      drawBackground();
      drawBoardFrame();
      drawBoardCells();
      drawSidebar();
    }
    
    if (tick <= 40) {
      // grey out the board row by row
      Graphics g2 = this.bufferGraphics;
	
      int y = 1 + (tick / 2);
      if (y > 0 && y < 19) 
      {
        int x, tile;
        int top = rowToY(y);
        
        for (int i = 0; i < 10; i++) 
        {
          x = columnToX(i);
	  tile = this.board[i][y];
          
	  if (y > 0 && tile > 0) 
	    {
            g2.drawImage(flashImage, x, top, Graphics.TOP | Graphics.LEFT);
	    }
      	 }
      }
    }
    
    // draw screen (optimization)
    drawBuffer(g);
  }
  
  // handle left/right movement using delay loop
    private void scheduleMove() 
  {
    // Only the first move of a key press waits 12 ticks for the next one. keyPressed marks that
    // case by zeroing moveDeadline.
    if (moveDeadline == 0) 
    { 
      // first movement
      moveDeadline = tick + 12;
    } else 
    { 
      // any additional movements
      moveDeadline = tick + 2;
    }
  }
  
  // wallkick the given piece
  private void kick(Tetromino shape) 
  {
    // The rotated piece is tried in place, then one column right, then one column left. Type 1
    // gets no sideways attempt, and if nothing fits the piece keeps its old orientation.
    if (fits(shape)) 
    {
      setCurrentPiece(shape);
    } else 
    {
    if (shape.getType() == 1) 
    {
      return;
    }

    Tetromino left = shape.moveLeft();
    Tetromino right = shape.moveRight();

    if (fits(right)) 
    {
      setCurrentPiece(right);
      return;
    }

    if (fits(left)) 
    {
      setCurrentPiece(left);
      return;
	}
    }
  }
  
  // displays the menu
  private void showMenu() 
  {
    // State 0 stops game logic in run. A new list is built each time so that Resume Game appears
    // only while gameOver is false.
    state = 0;
    
    menu = new List("Drop-Tile", List.IMPLICIT);
    if (!gameOver) 
    {
      menu.append("Resume Game", null);
    }
    
    menu.append("New Game", null);
    menu.append("High Score", null);
    menu.append("Help", null);
    menu.append("Exit", null);
    
    menu.setCommandListener(this);
    display.setCurrent(menu);
  }
  
  private void setCurrentPiece(Tetromino shape) 
  {
    current = shape;
    needsRepaint = true;
  }
  
  // locks the shape into the board
  private void lockPiece(Tetromino shape) 
  {
    // Indexes the board directly, so every block must lie within it.
    for (int i = 0; i < 4; i++) 
    {
      Cell p = shape.getBlock(i);
      this.board[p.column][p.row] = shape.getType();
    }
  }
  
  // draw background
  private void drawBackground() 
  {
    Graphics g2 = this.bufferGraphics;
    g2.setColor(0xEFEFFF);
    g2.fillRect(0, 0, screenWidth, screenHeight);
  }
  
    // draw frame around board
  private void drawBoardFrame() 
  {
    Graphics g2 = this.bufferGraphics;
    
    g2.setColor(0xFFFFFF);
    g2.fillRect(boardLeft, boardTop, boardWidth, boardHeight);
    
    // The outline is drawn one pixel outside the board, so the white fill and the edge tiles stay
    // uncovered.
    g2.setColor(0x3E6B8A);
    g2.drawRect(boardLeft - 1, boardTop - 1, boardWidth + 1, boardHeight + 1);
  }
  
  
  // draws the contents in the board
  private void drawBoardCells() 
  {
    // Row 0 is skipped, and empty cells keep the white board fill.
    for (int i = 0; i < 10; i++) 
    {
      for (int j = 1; j < 19; j++) 
      {
        Graphics g2 = this.bufferGraphics;
	    
	  int type = board[i][j];
      if (type > 0) 
	  {
	    int x = columnToX(i);
	    int y = rowToY(j);
	      
        g2.drawImage(tileImages[type], x, y, Graphics.TOP | Graphics.LEFT);
       }
      }
    }
  }
  
  
  // sidebar
  private void drawSidebar() 
  {
    // Text is right-aligned at the 14-cell edge and stacked upward from the board's bottom: score
    // value and label, a two-cell gap, lines value and label, another gap, then level value and
    // label.
    Graphics g2 = this.bufferGraphics;

    g2.setFont(font);
    g2.setColor(0x3E6B8A);

    // sidebar start
    int x = boardLeft + (cellWidth * 14);

    // draw score
    int y = boardTop + boardHeight - fontHeight;
    g2.drawString(score + "", x, y, Graphics.TOP | Graphics.RIGHT);
    y -= fontHeight;
    g2.drawString("Score", x, y, Graphics.TOP | Graphics.RIGHT);

    // draw lines
    y -= cellHeight << 1; // (*2)
    g2.drawString(lines + "", x, y, Graphics.TOP | Graphics.RIGHT);
    y -= fontHeight;
    g2.drawString("Lines", x, y, Graphics.TOP | Graphics.RIGHT);

    // draw level
    y -= cellHeight << 1; // (*2)
    g2.drawString(level + "", x, y, Graphics.TOP | Graphics.RIGHT);
    y -= fontHeight;
    g2.drawString("Level", x, y, Graphics.TOP | Graphics.RIGHT);
  }

  // optimized drawing
  private void drawBuffer(Graphics g) 
  {
    // Only copies the buffer; all drawing goes into the buffer beforehand.
    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Draws a cell-sized tile: a fill, a dark one-pixel outline and a bevel (cellWidth - 2) / 4
   * lines deep. The shadow colour goes on the left and bottom edges and the highlight colour on
   * the top and right. An 18-pixel cell gets 4 bevel lines and a 6-pixel cell gets 1.
   */
  private Image createTileImage(int fillColor, int shadowColor, int highlightColor) 
  {
    Image tileImage= Image.createImage(cellWidth, cellHeight);
    Graphics g = tileImage.getGraphics();

    // fill
    g.setColor(fillColor);
    g.fillRect(0, 0, cellWidth, cellHeight);

    // outline
    g.setColor(0x333333);
    g.drawRect(0, 0, cellWidth - 1, cellHeight - 1);

    // shadow
    int maxWidth = cellWidth - 2;

    maxWidth /= 4;

    for (int i = 0; i < maxWidth; i++) 
    {
      // bottom half
      g.setColor(shadowColor);
      g.drawLine(i + 1, i + 2, i + 1, cellHeight - (i + 2));
    
      g.drawLine(i + 1, cellHeight - (i + 2), cellWidth - (i + 2), cellHeight - (i + 2));
	    
      // upper half
      g.setColor(highlightColor);
      g.drawLine(cellWidth - (i + 2), i + 1, cellWidth - (i + 2), cellHeight - (i + 2));
        g.drawLine(i + 1, i + 1, cellWidth - (i + 2), i + 1);
    }
    return tileImage;
  }
  
  /**
   * Scans only visible rows 1 to 18, so a full hidden row 0 never counts.
   */
  private int countFullRows() 
  {
    int count = 0;
    for (int i = 1; i < 19; i++) 
    {
      if (isRowFull(i)) 
      {
        count++;
      }
    }
    return count;
  }
  
  // column to pixel
  private int columnToX(int column) 
  { 
    // Adjacent columns are cellWidth - 1 pixels apart, so tile outlines overlap. With 6-pixel
    // cells, column 3 starts 15 pixels right of boardLeft.
    return boardLeft + (column * cellWidth) - column;
  }
  
  // row to pixel
  private int rowToY(int row) 
  {
    // Row 1 is drawn at boardTop, so row 0 would fall one step above the board; callers skip it.
    // This uses cellWidth, which equals cellHeight.
    return boardTop + ((row - 1) * cellWidth) - (row - 1);
  }
  
  private int fallDelay() 
  {
    // Levels 1 to 10 use their own entries; above that all use the last delay, 6 ticks.
    return level < 10 ? fallDelays[level - 1] : fallDelays[9];
  }
  
  // determines if the cell at given location is free or occupied
  private boolean isFree(int column, int row) 
  {
    // Cells off the board are never free, which makes the walls and floor stop pieces. Row 0 is
    // inside the board and can hold pieces.
    boolean valid = (column >= 0 && column < 10 && row >= 0 && row < 19);
    
    return valid && this.board[column][row] <= 0;
  }
  
  // determines if the shape can fit into the board
  private boolean fits(Tetromino shape) 
  {
    // A shape fits only when all four of its blocks are on free cells.
    for (int i = 0; i < 4; i++) 
    {
      Cell p = shape.getBlock(i);
      if (!isFree(p.column, p.row)) 
      {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Returns false to refuse rotations 0 and 2 of types 2, 3 and 6 when particular cells around the
   * piece are filled. Every other type and rotation is allowed here and left to kick.
   */
  private boolean canRotate(Tetromino shape) 
  {
    int type = shape.getType();
    int rotation = shape.getRotation();
    
    // Type-specific checks that block some rotations near locked cells even when kick might fit
    // them. They read only cells in the piece's own columns, from the row above its top down to its
    // bottom row. No bounds checks are needed: pieces spawn at the rotation tables' rows and never
    // rise above them, and rotations 0 and 2 have no block in row 0 there.
    if (type == 3) 
    { // restrict certain rotations of piece type 3
      if (rotation == 0) 
      {
        int col = shape.getBlock(1).column;
        int row = shape.getBlock(1).row;
	  
	  // Refused when the cell below block 1 is filled while the cell up and to its left is empty,
	  // or when the cell above block 1 is filled.
	  if (board[col][row + 1] > 0 && board[col - 1][row - 1] == 0) 
	  {
            return false;
	    }
	  
	  if (board[col][row - 1] > 0) 
	  {
            return false;
	    }
	  }
      
      if (rotation == 2) 
      {
        int col = shape.getBlock(1).column;
        int row = shape.getBlock(3).row;
	  
	  // Refused when the cell in block 1's column at block 3's row, or the cell above it, is
	  // filled.
	  if (board[col][row] > 0 || board[col][row - 1] > 0) 
	  {
            return false;
	    }
	  }
      }
    
    if (type == 2) 
    { // restrict certain rotations of piece type 2
      if (rotation == 0) 
      {
        int col = shape.getBlock(1).column;
        int row = shape.getBlock(1).row;
	  
	  // Same test as type 3 in rotation 0, but with the up-right cell in place of the up-left one.
	  if (board[col][row + 1] > 0 && board[col + 1][row - 1] == 0) 
	  {
            return false;
	    }
	  
	  if (board[col][row - 1] > 0) 
	  {
            return false;
	    }
	  }
      
      if (rotation == 2) 
      {
        int col = shape.getBlock(2).column;
        int row = shape.getBlock(0).row;
	  
	  // Tests block 2's column at block 0's row and at the row above.
	  if (board[col][row] > 0 || board[col][row - 1] > 0) 
	  {
            return false;
	    }
	  }
      }
    
    if (type == 6) 
    { // restrict certain rotations of piece type 6
      if (rotation == 0) 
      {
        int col = shape.getBlock(1).column;
        int row = shape.getBlock(1).row;
	  
	  // Only the cell above block 1 is tested.
	  if (board[col][row - 1] > 0) 
	  {
            return false;
	    }
	  }
      
      if (rotation == 2) 
      {
        int col = shape.getBlock(0).column;
        int row = shape.getBlock(0).row;
	  
	  // Only the cell above block 0 is tested.
	  if (board[col][row - 1] > 0) 
	  {
            return false;
	    }
	  }
      }
    
    return true;
  }
  
  // determines whether the row is full or not
  private boolean isRowFull(int row) 
  {
    // A row is full when none of its 10 cells holds 0.
    for (int i = 0; i < 10; i++) 
    {
      if (board[i][row] == 0) 
      {
        return false;
      }
    }
    return true;
  }
  
  // pick random piece
  private Tetromino randomPiece() 
  {
    int type = PieceRandom.nextPieceType(1, 8);
    
    // re-roll up to 4 times while the piece was picked recently
    int attempts = 0;
    // Each draw that matches any of the last four types is replaced by a new one, at most four
    // times. The fifth draw is kept even if it repeats.
    check: while (attempts < 4) 
    {
      for (int i = 0; i < recentPieces.length; i++) 
      {
        if (recentPieces[i] == type) 
        {
          type = PieceRandom.nextPieceType(1, 8);
          attempts += 1;
          // Restarts the scan of the history for the new draw.
          continue check;
        }
      }
      break;
    }
    // remember recent piece
    for (int i = recentPieces.length - 1; i > 0; i--) 
    {
      // Shifts the history one place older, dropping the oldest of the four.
      recentPieces[i] = recentPieces[i - 1];
    }
    recentPieces[0] = type;
    
    return new Tetromino(type);
  }
  
  /**
   * Length of 18 tiles overlapping by one pixel, that is 18 * size - 17, which is 91 for 6-pixel
   * cells.
   */
  private static int cellsToPixels(int cellSize) 
  {
    return (cellSize * 18) - 19 + 2;
  }
  
  /**
   * Counts down from 25 until 18 visible rows plus a 4-pixel margin fit the screen height. A
   * 320-pixel-high screen gives 18, since 18*18-17+4 = 311 fits but 19 needs 329.
   */
  private int computeCellSize() {
    int cellSize = 25; // assumed to be big enough to fill the screen
    while (cellsToPixels(cellSize) + 4 > screenHeight) {
      cellSize -= 1;
    }
    return cellSize;
  }
  
  // Save game status
  private void saveGame() 
  {
    // Writes highScore and gameOver. Only for an unfinished game it then writes the counters, both
    // piece types, the current rotation and block 0 cell, pieceFalling, all 190 board cells column
    // by column, and the four-entry history; loadGame reads them back in that order. Any exception
    // is ignored.
    try{
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream ds = new DataOutputStream(bytes);
      
      // save high score and overall state
      ds.writeInt(highScore);
      ds.writeBoolean(gameOver);
      if(!gameOver)
      {
      // save score
        ds.writeInt(score);
        ds.writeInt(lines);
        ds.writeInt(level);
      
      // save current and next piece
        int currentType = current.getType();
      
        int nextType = next.getType();
        
        ds.writeInt(currentType);
        ds.writeInt(nextType);
      
        ds.writeInt(current.getRotation());
        
        // Block 0's cell is the only position kept. loadGame rebuilds the piece by moving a fresh
        // one until block 0 reaches it.
        int currentX = current.getBlock(0).column;
        int currentY = current.getBlock(0).row;
        
        ds.writeInt(currentX);
        ds.writeInt(currentY);
      
        ds.writeBoolean(pieceFalling);
      
      // save the board as-is
        for (int i = 0; i < 10; i++) {
          for (int j = 0; j < 19; j++) {
            ds.writeInt(board[i][j]);
          }
        }
        
        for (int i = 0; i < recentPieces.length; i++) {
          ds.writeInt(recentPieces[i]);
        }
      }
      ds.flush();
      
      byte[] itemData = bytes.toByteArray();

      // The store holds a single record: the first save adds it, and later saves overwrite record
      // 1.
      RecordStore recordStore = RecordStore.openRecordStore("Drop-Tile",true);

      if (recordStore.getNumRecords() == 0)
      {
        recordStore.addRecord(itemData, 0, itemData.length);
      }
      else
      {
        recordStore.setRecord(1, itemData, 0, itemData.length);
      }
      recordStore.closeRecordStore();
      
      bytes.close();
      ds.close();
      
    } catch (Exception e) {
      // ignore
    }
  }

  // Load game status
  private void loadGame() 
  {
    // Reads record 1 in the order saveGame writes it. If the store does not exist or a read fails,
    // the exception is ignored and fields keep their earlier values, which is why the constructor
    // sets gameOver before calling this.
    try {
      RecordStore recordStore = RecordStore.openRecordStore("Drop-Tile",false);
      
      byte[] recData = recordStore.getRecord(1);
      recordStore.closeRecordStore();
      
      ByteArrayInputStream bytes = new ByteArrayInputStream(recData);
      DataInputStream ds = new DataInputStream(bytes);
      
      // load high score and overall
      highScore = ds.readInt();
      gameOver = ds.readBoolean();
      if (!gameOver) 
      {          
      // load score
        score = ds.readInt();
        lines = ds.readInt();
        level = ds.readInt();
      
      // load current and next piece
        int currentType = ds.readInt();
        int nextType = ds.readInt();
        // Both pieces are recreated from their types, and the current one is then turned and moved
        // to its saved pose.
        current = new Tetromino(currentType);
        next = new Tetromino(nextType);
      
      // rotate current one to proper orientation
        int rotation = ds.readInt();
        // Rotation must come before moving, since turning changes where block 0 sits.
        while (current.getRotation() != rotation) {
          current = current.rotateClockwise();
        }
      
      // move the piece to its X/Y location
        int currentX = ds.readInt();
        int currentY = ds.readInt();
      
        while (current.getBlock(0).column > currentX) {
          current = current.moveLeft();
        }
      
        while (current.getBlock(0).column < currentX) {
          current = current.moveRight();
        }
      
        // Only downward moves are made, so this relies on a fresh piece starting at or above the
        // saved row.
        while (current.getBlock(0).row < currentY) {
          current = current.moveDown(1);
        }
      
        pieceFalling = ds.readBoolean();
      
      // read the board as-is
        this.board = new int[10][19];
        for (int i = 0; i < 10; i++) {
          for (int j = 0; j < 19; j++) {
            this.board[i][j] = ds.readInt();
          }
        }
        this.recentPieces = new int[4];
      for (int i = 0; i < this.recentPieces.length; i++) {
        recentPieces[i] = ds.readInt();
      }
    }
      bytes.close();
      ds.close();
      
    } catch (Exception e) {
      // ignore
    }
  }
  
  //vserv
  static Hashtable configHashTable;
  /**
   * Static, so the guard in doVserv holds across instances and its body runs only once per class
   * load.
   */
  static boolean isEndInstanceRunning=false;
  static MIDlet vservMidlet;
	
	/**
	 * Builds the configuration table and calls showAtEnd on a new VservManager with the stored
	 * midlet. Reached from the constructor on too-small screens and from the Exit choice.
	 */
	private void doVserv() 
	{
		if(isEndInstanceRunning)
			return;

		isEndInstanceRunning = true;
		
		configHashTable = new Hashtable();

                configHashTable.put("cache","YOUR_ZONE_ID");
                configHashTable.put("staticAdOnlyOnFailure","false");
                configHashTable.put("viewMandatory","false");
                configHashTable.put("zoneId","YOUR_ZONE_ID");
                configHashTable.put("showAt","both");
                configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");
                configHashTable.put("staticAdPosition","0");
                configHashTable.put("showAds","true");

		new VservManager(vservMidlet,configHashTable).showAtEnd();
	}

}
