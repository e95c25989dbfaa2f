/*
 * Runs a worker thread that takes Dialog objects from a shared queue in arrival order and passes
 * each one's result, with the dialog, to the midlet's handleDialogResult. enqueue appends and
 * wakes the worker; start must be called before anything is processed.
 */
package unnamed;

import java.util.Vector;

import pl.calmetix.pyton.MainMidlet;

public final class MessageDispatcher implements Runnable
{
	public static GameView view;

	private static Vector queue;

	private static MessageDispatcher instance = null;

	private boolean running;

	private Thread worker;

	public static MessageDispatcher getInstance()
	{
		if (instance != null)
		{
			return instance;
		}
		MessageDispatcher result = new MessageDispatcher();
		MessageDispatcher messageDispatcher = result;
		instance = messageDispatcher;
		return result;
	}

	static {
		queue = new Vector();
	}

	private MessageDispatcher()
	{
	}

	public final void start()
	{
		running = true;
		worker = new Thread(this);
		worker.start();
	}

	public final Dialog enqueue(Dialog d)
	{
		Dialog e;
		queue.addElement(e = d);
		synchronized (this)
		{
			notifyAll();
		}
		return e;
	}

	public final void run()
	{
		while (running)
		{
			while (queue.size() > 0)
			{
				Dialog current = (Dialog) queue.firstElement();
				queue.removeElementAt(0);
				MainMidlet.instance.handleDialogResult(current.result(), current);
			}
			synchronized (this)
			{
				try
				{
					// Rechecked under the monitor so a dialog queued after the drain loop is not
					// slept past.
					if (queue.size() == 0)
						wait();
				}
				catch (InterruptedException ie)
				{
				}
			}
		}
	}
}
