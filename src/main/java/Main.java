/*
 * Starts the MIDlet in two phases. While VservManager.startMainApp is false, startApp fills an ad
 * settings table and hands it to a VservManager that shows its start screen. Once that flag is
 * true, startApp and pauseApp go through to the game methods, and the game canvas is created only
 * once.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
	private DropTileCanvas appController;
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	static boolean isStartInstanceRunning;
	
	public void Main()
	{
	}
	
	public void constructorMainApp()
	{
	}
	
	public void startMainApp()
	{
		// Keeps a repeated startApp call, such as after a pause, from building a second canvas.
		if (appController==null)
		{
			appController = new DropTileCanvas(this);
		}

	}
	
	public void pauseMainApp()
	{
		
	}

	public void pauseApp()
	{
		if(!VservManager.startMainApp) return;
		
		pauseMainApp();
	}
	
	public void destroyApp(boolean unconditional)
	{
		
	}
	
	protected void startApp()
	{
		if(VservManager.startMainApp)
		{
			startMainApp();
		}
		
		else
		{
			//Checking whether the start instance is already launched so that you can avoid launching start again and again
			
			if(isStartInstanceRunning) return;
			
			isStartInstanceRunning = true;
			
			configHashTable = new Hashtable();
			configHashTable.put("cache", "7588010c"); 
			configHashTable.put("staticAdOnlyOnFailure", "false");
			configHashTable.put("zoneId", "7588010c");
			configHashTable.put("viewMandatory", "false");
			configHashTable.put("staticAdPosition", "0");
			configHashTable.put("showAt", "both");
			configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
			configHashTable.put("showAds", "true");
		
			// The table set here is held in a static field, and the flag set above stops this
			// launch from running twice.
			new VservManager(this, configHashTable).showAtStart();
	
		}
	}
}
