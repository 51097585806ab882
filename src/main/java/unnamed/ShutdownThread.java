/*
 * Shows a closing dialog, waits up to one second, then asks the application to quit.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

public class ShutdownThread extends Thread
{
	private final AppController owner;
	public ShutdownThread(AppController owner)
	{
		this.owner = owner;
	}

	public synchronized void run()
	{
		try 
		{
			this.owner.showDialog(
					1,
					null,
					AppController.getText( TextIds.CLOSING_TITLE ),
					AppController.getText( TextIds.CLOSING_MESSAGE ),
					null
				);

			// wait needs this thread's monitor, held because run is synchronized.
			this.wait(1000);
		}
		catch (InterruptedException e) 
		{
		}

		Nimbuzz.quitApp();
	}
}
