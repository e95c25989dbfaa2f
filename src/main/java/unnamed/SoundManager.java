/*
 * Loads a set of named sound resources into media players and plays them on request from a
 * background thread, using a per-sound priority to decide which sounds may interrupt others. load
 * creates the players and starts the thread, enqueuePlay queues an index, and the thread plays
 * each entry. stopAll empties the queue and makes the thread exit; it then waits 3 s and releases
 * all players. The players are guarded by playersLock, the queue by its own monitor, and the
 * thread waits on this.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable
{
	private Player[] players;

	private String[] soundNames;

	/**
	 * A higher value wins; when the given array is missing or its length differs, all priorities
	 * default to zero.
	 */
	private byte[] priorities;

	/**
	 * Set by load and cleared by releasePlayers; enqueuePlay ignores requests while it is false.
	 */
	private boolean loaded;

	private boolean stopRequested;

	private Vector queue;

	private Object playersLock;

	private boolean running;

	/**
	 * True while the thread is in its 3 s teardown; load refuses to start during that time.
	 */
	private boolean finished;

	public boolean disabled;

	public SoundManager()
	{
		queue = new Vector();
		playersLock = new Object();
	}

	// tries each known audio format in turn until a resource loads
	private Player createPlayer(String resourceName)
	{
		// The two arrays are parallel, so the same .mmf file is tried with two content types; the
		// first resource that opens, realizes and prefetches wins, and a failed player is closed
		// before the next try.
		String[] extensions = new String[] { ".amr", ".mp3", ".mmf", ".mmf", ".wav" };
		String[] formats = new String[] { "audio/amr", "audio/mp3", "audio/mmf", "application/x-smaf", "audio/x-wav" };
		Player result = null;
		InputStream is = null;
		for (int i = 0; i < extensions.length; i++)
		{
			Player player = null;
			try
			{
				String fullPath = new StringBuffer().append("/").append(resourceName).append(extensions[i]).toString();
				is = getClass().getResourceAsStream(fullPath);
				if (is != null)
				{
					player = Manager.createPlayer(is, formats[i]);
					player.realize();
					if (!loaded)
					{
						try
						{
							VolumeControl vc = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
							if (vc != null)
							{
								vc.setMute(false);
								vc.setLevel(100);
							}
						}
						catch (Exception e)
						{
						}
					}
					// Prefetch leaves the player in the PREFETCHED state (300), which run expects
					// before a plain start.
					player.prefetch();
					result = player;
					break;
				}
			}
			catch (Exception e)
			{
				if (player != null)
				{
					player.close();
				}
			}
			finally
			{
				// The stream is closed after every attempt, whether or not it succeeded.
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
					}
					is = null;
				}
			}
		}
		return result;
	}

	public final void load(String[] soundNames, byte[] priorities)
	{
		// Reloading is refused while the previous thread is still tearing down.
		if ( (finished) && (running))
		{
			return;
		}
		if (loaded)
		{
			return;
		}
		synchronized (playersLock)
		{
			if (players != null)
			{
				releasePlayers();
			}
			if ( (disabled) || (soundNames == null))
			{
				return;
			}
			// A sound no format could load leaves a null entry, which run skips.
			players = new Player[soundNames.length];
			this.soundNames = new String[soundNames.length];
			if ( (priorities != null) && (priorities.length == soundNames.length))
			{
				this.priorities = priorities;
			}
			else
			{
				this.priorities = new byte[soundNames.length];
			}
			for (int i = 0; i < soundNames.length; i++)
			{
				this.soundNames[i] = soundNames[i];
				players[i] = createPlayer(soundNames[i]);
			}
			loaded = true;
			stopRequested = false;
			running = true;
			// Each successful load starts its own playback thread.
			new Thread(this).start();
		}
	}

	public final void enqueuePlay(int soundIndex)
	{
		if (!loaded)
		{
			return;
		}
		synchronized (queue)
		{
			// Requests are dropped once more than 5 are waiting, so at most 6 are pending.
			if (queue.size() > 5)
			{
				return;
			}
			// Each entry is {sound index, loop count}, always with a loop count of 1.
			queue.addElement(new int[] { soundIndex, 1 });
		}
		synchronized (this)
		{
			notifyAll();
		}
	}

	/**
	 * Callers hold playersLock; each stop, deallocate and close is guarded separately so one
	 * failure does not leave the other players open.
	 */
	private void releasePlayers()
	{
		try
		{
			if (players != null)
			{
				for (int i = 0; i < players.length; i++)
				{
					if (players[i] != null)
					{
						try
						{
							players[i].stop();
						}
						catch (MediaException e)
						{
						}
						try
						{
							players[i].deallocate();
						}
						catch (Exception e)
						{
						}
						try
						{
							players[i].close();
						}
						catch (Exception e)
						{
						}
						players[i] = null;
					}
				}
				players = null;
			}
			soundNames = null;
			priorities = null;
			System.gc();
			loaded = false;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Stops and seeks to the start so the next start plays from the beginning.
	 */
	private final void rewindPlayer(int playerIndex)
	{
		try
		{
			players[playerIndex].stop();
			players[playerIndex].setMediaTime(0L);
		}
		catch (Exception e)
		{
		}
	}

	public final void stopAll()
	{
		// Sets the flag and clears the queue, then notifies so a waiting thread sees the flag and
		// exits.
		stopRequested = true;
		synchronized (queue)
		{
			queue.removeAllElements();
		}
		synchronized (this)
		{
			notifyAll();
		}
	}

	public final void run()
	{
		try
		{
			for (;;)
			{
				int[] nextSound = null;
				boolean queueEmpty = false;
				synchronized (queue)
				{
					if (queue.isEmpty())
					{
						queueEmpty = true;
					}
					else
					{
						nextSound = (int[]) queue.elementAt(0);
						queue.removeElementAt(0);
					}
				}
				if (nextSound != null)
				{
					synchronized (playersLock)
					{
						int soundId = nextSound[0];
						int loopCount = nextSound[1];
						try
						{
							if (players[soundId] == null)
							{
								// Continuing releases playersLock and moves on to the next
								// request.
								continue;
							}
							// a playing sound of higher priority blocks this one; lower ones are stopped
							boolean shouldWait = false;
							for (int i = 0; i < players.length; i++)
							{
								// 400 is the STARTED state; a playing sound of equal priority is
								// neither stopped nor waited on, so both play.
								if ( (i != soundId) && (players[i] != null) && (players[i].getState() == 400))
								{
									if (priorities[i] < priorities[soundId])
									{
										rewindPlayer(i);
									}
									else if (priorities[i] > priorities[soundId])
									{
										shouldWait = true;
									}
								}
							}
							// A blocked request is dropped, not requeued.
							if (!shouldWait)
							{
								switch (players[soundId].getState())
								{
									case 300:
										players[soundId].setLoopCount(loopCount);
										players[soundId].start();
										break;

									// Already playing: rewind, then poll up to 40 times at 50 ms
									// (about 2 s) for PREFETCHED before restarting.
									case 400:
									{
										rewindPlayer(soundId);
										int attempts = 0;
										while ( (players[soundId].getState() != 300) && (attempts++ < 40))
										{
											try
											{
												Thread.sleep(50L);
											}
											catch (Exception e)
											{
											}
										}
										players[soundId].setLoopCount(loopCount);
										players[soundId].start();
										break;
									}

								}
							}
						}
						catch (Exception e)
						{
						}
					}
					continue;
				}
				if (queueEmpty)
				{
					synchronized (this)
					{
						try
						{
							if ( (queue.isEmpty()) && (!stopRequested))
							{
								wait();
							}
						}
						catch (InterruptedException e)
						{
						}
					}
					// The flag is checked only once the queue is empty, which stopAll guarantees
					// by clearing it.
					if (stopRequested)
					{
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		finished = true;
		try
		{
			// The 3 s grace period comes before releasing; afterwards both flags are cleared so
			// load can run again.
			Thread.sleep(3000L);
		}
		catch (Exception e)
		{
		}
		synchronized (playersLock)
		{
			releasePlayers();
		}
		running = false;
		finished = false;
	}
}
