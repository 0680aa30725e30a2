// Stand-in for the ad manager of an outside ad SDK: it shows no ad. Where the real manager shows
// its start ad and then hands over to the app, this hands over at once; where it shows its end ad
// and then ends the app, this ends the app at once. The settings (zone id, ad sizes) have nothing
// to act on here.
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager
{
	// false until the start ad is over
	public static boolean startMainApp;

	private MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config)
	{
		this.midlet = midlet;
	}

	public void showAtStart()
	{
		startMainApp = true;
		((Main) midlet).startMainApp();
	}

	public void showAtEnd()
	{
		midlet.notifyDestroyed();
	}
}
