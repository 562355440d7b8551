package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI Sound, which no registry serves. The speaker is a device, so this
 * plays nothing: it keeps its clip and whether it is playing.
 */
public class Sound
{
	private final byte[] data;

	private boolean playing;

	public Sound(byte[] data, int type)
	{
		this.data = data;
	}

	/** loop 0 repeats until stop(); any other count plays that many times. */
	public void play(int loop)
	{
		playing = true;
	}

	public void stop()
	{
		playing = false;
	}
}
