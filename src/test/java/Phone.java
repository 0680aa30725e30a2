import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Plays the real MIDlet Main in MicroEmulator with no window, as a person does: keys and commands
 * go through the emulator, results come from the screens and from the game's saved record.
 */
final class Phone
{
	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Starts Main and waits for its menu. */
	static List launch() throws Exception
	{
		// "--rms file" keeps the record store on disk, so it lasts from one start to the next
		// until forget deletes it.
		Headless.main(new String[] {"--quiet", "--rms", "file", "Main"});
		return menu();
	}

	/** Writes the record that loadGame reads, then starts Main on it. */
	static List launchWith(Saved saved) throws Exception
	{
		// The record store is opened through the emulator, so one is started and left by Exit
		// first when none has run yet.
		if (MIDletBridge.getMicroEmulator() == null)
		{
			launch();
			choose("Exit");
		}
		saved.write();
		return launch();
	}

	/** Removes the game's record store, so that the next start finds nothing saved. */
	static void forget()
	{
		forget(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void forget(File file)
	{
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			forget(files[i]);
		}
		if (file.getName().equals("Drop-Tile.rs"))
		{
			file.delete();
		}
	}

	/** Waits for a screen of this type; a List counts only as the game's menu (the emulator's launcher is one too). */
	static Object waitFor(Class type) throws Exception
	{
		// 300 tries of 50 ms give each screen about 15 seconds to come.
		for (int i = 0; i < 300; i++)
		{
			Displayable current = display().getCurrent();
			if (type.isInstance(current) && (type != List.class || "Drop-Tile".equals(current.getTitle())))
			{
				return current;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " came, the screen is " + display().getCurrent());
	}

	static List menu() throws Exception
	{
		return (List) waitFor(List.class);
	}

	static Canvas canvas() throws Exception
	{
		return (Canvas) waitFor(Canvas.class);
	}

	static String[] items(List list)
	{
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = list.getString(i);
		}
		return items;
	}

	/** Picks an entry of the menu. */
	static void choose(String option) throws Exception
	{
		List menu = menu();
		// The list's select command is what the select key sends. An option that is not in the
		// menu gives index -1, which setSelectedIndex rejects.
		menu.setSelectedIndex(java.util.Arrays.asList(items(menu)).indexOf(option), true);
		display().commandAction(List.SELECT_COMMAND, menu);
	}

	/** Sends a soft key's command ("Menu", "OK") of the current screen. */
	static void command(String label)
	{
		Object[] commands = display().getCurrentUI().getCommandsUI().toArray();
		for (int i = 0; i < commands.length; i++)
		{
			if (((CommandUI) commands[i]).getCommand().getLabel().equals(label))
			{
				display().commandAction(((CommandUI) commands[i]).getCommand(), display().getCurrent());
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	static void press(int key, long millis) throws Exception
	{
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		// The pause after release lets the game see the key go up before the next press.
		Thread.sleep(50);
	}

	/** Menu (during play), then Exit: the game saves and ends. Returns what it saved. */
	static Saved exit() throws Exception
	{
		if (display().getCurrent() instanceof Canvas)
		{
			command("Menu");
		}
		choose("Exit");
		// The game writes its record on Exit, so it is read only after that.
		return Saved.read();
	}

	/** The "Drop-Tile" record, in the layout of saveGame and loadGame. */
	static final class Saved
	{
		/**
		 * The fields are written and read in this order and must match saveGame and loadGame. A
		 * finished game stores only highScore and gameOver.
		 */
		int highScore;
		boolean gameOver;
		int score, lines, level = 1;
		int type, nextType, rotation, column, row;
		boolean falling = true;
		/**
		 * 10 columns of 19 rows, where row 0 is hidden above the screen.
		 */
		int[][] board = new int[10][19];
		int[] recent = {7, 7, 7, 7};

		/** A finished game that left this high score. */
		static Saved over(int highScore)
		{
			Saved saved = new Saved();
			saved.highScore = highScore;
			saved.gameOver = true;
			return saved;
		}

		static Saved read() throws Exception
		{
			RecordStore store = RecordStore.openRecordStore("Drop-Tile", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			Saved saved = new Saved();
			saved.highScore = in.readInt();
			saved.gameOver = in.readBoolean();
			if (!saved.gameOver)
			{
				saved.score = in.readInt();
				saved.lines = in.readInt();
				saved.level = in.readInt();
				saved.type = in.readInt();
				saved.nextType = in.readInt();
				saved.rotation = in.readInt();
				saved.column = in.readInt();
				saved.row = in.readInt();
				saved.falling = in.readBoolean();
				for (int i = 0; i < 10; i++)
				{
					for (int j = 0; j < 19; j++)
					{
						saved.board[i][j] = in.readInt();
					}
				}
				for (int i = 0; i < 4; i++)
				{
					saved.recent[i] = in.readInt();
				}
			}
			return saved;
		}

		void write() throws Exception
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(highScore);
			out.writeBoolean(gameOver);
			if (!gameOver)
			{
				int[] numbers = {score, lines, level, type, nextType, rotation, column, row};
				for (int i = 0; i < numbers.length; i++)
				{
					out.writeInt(numbers[i]);
				}
				out.writeBoolean(falling);
				for (int i = 0; i < 10; i++)
				{
					for (int j = 0; j < 19; j++)
					{
						out.writeInt(board[i][j]);
					}
				}
				for (int i = 0; i < 4; i++)
				{
					out.writeInt(recent[i]);
				}
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("Drop-Tile", true);
			// The first addRecord gets id 1, the id that read and setRecord use.
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
	}
}
