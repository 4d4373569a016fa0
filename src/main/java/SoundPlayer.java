/*
 * Plays effects and music through MMAPI players. Effect players are created on demand from files
 * listed by SoundTracks, and starting a different effect releases the previous one. A separate
 * MIDI player handles themes, and playMusic stops every effect and the current theme before
 * starting a new one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer
{
	SoundTracks tracks;

	private Player[] players = new Player[16];
	private Player midiPlayer;

	private boolean enabled = true;

	/**
	 * Static, so the index of the last started effect is shared by all instances; -1 means none.
	 */
	private static int currentSound = -1;

	public final void setTracks(SoundTracks tracks)
	{
		this.tracks = tracks;
	}

	public final void silence()
	{
		stopAll();
	}

	/**
	 * Picks the content type from the file extension. An unknown extension or a failure leaves the
	 * slot null, which startSound treats as nothing to play.
	 */
	private void loadSound(int index)
	{
		String file = SoundTracks.getEffectFile(index);

		try
		{
			InputStream stream = getClass().getResourceAsStream(file);

			if (file.endsWith(".wav"))
			{
				players[index] = Manager.createPlayer(stream, "audio/x-wav");
				players[index].realize();
			}
			else if (file.endsWith(".amr"))
			{
				players[index] = Manager.createPlayer(stream, "audio/amr");
				players[index].realize();
			}
			else if (file.endsWith(".mid"))
			{
				players[index] = Manager.createPlayer(stream, "audio/midi");
				players[index].realize();
			}

		}
		catch (Exception ex)
		{
			System.out.println("Failed to load: " + file + " - " + ex);
		}
	}

	public final void playSound(int sound)
	{
		startSound(sound);
	}

	/**
	 * A new effect never interrupts one still in the STARTED state and is simply dropped. The same
	 * index reuses its open player, while a different index releases the previous effect before
	 * loading the new one.
	 */
	private void startSound(int sound)
	{
		if (!enabled || sound == -1)
		{
			return;
		}

		try
		{
			if ((currentSound != -1) && (players[currentSound] != null)
					&& (players[currentSound].getState() == Player.STARTED))
			{
				return;
			}

			if (currentSound != sound || players[sound] == null
					|| players[sound].getState() == Player.CLOSED)
			{
				if (currentSound >= 0)
				{
					releaseSound(currentSound);
				}

				currentSound = -1;
				loadSound(sound);
			}

			if (players[sound] == null)
			{
				return;
			}
			players[sound].start();
			currentSound = sound;
		}
		catch (Exception ex)
		{
			System.out.println("playSound(" + sound + ") error: " + ex);
		}
	}

	private void releaseSound(int i)
	{
		if (players[i] == null)
		{
			return;
		}

		try
		{
			players[i].stop();
			players[i].close();
			// Clearing the slot makes the next request load the file again.
			players[i] = null;

			currentSound = -1;
		}
		catch (Exception ex)
		{
		}
	}

	public final void stopAll()
	{
		for (int i = 0; i < 16; i++)
		{
			releaseSound(i);
		}

		currentSound = -1;

		stopMusic();
	}

	public final void playMusic(int track, int loops)
	{
		if (!enabled || track == -1)
		{
			return;
		}

		if (track >= SoundTracks.getThemeCount())
		{
			return;
		}

		stopAll();
		String file = SoundTracks.getThemeFile(track);

		try
		{
			if (file != "")
			{
				midiPlayer = Manager.createPlayer(getClass()
						.getResourceAsStream(file), "audio/midi");
				midiPlayer.realize();
				// Per MMAPI, a count of -1 loops indefinitely.
				midiPlayer.setLoopCount(loops);
				midiPlayer.start();
			}
		}
		catch (Exception ex)
		{
		}
	}

	public final void stopMusic()
	{
		if (midiPlayer == null)
		{
			return;
		}

		try
		{
			midiPlayer.stop();
			midiPlayer.close();
		}
		catch (Exception ex)
		{
		}
		midiPlayer = null;
	}
}
