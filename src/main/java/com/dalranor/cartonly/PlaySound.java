package com.dalranor.cartonly;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the sounds in res/raw by name: effects one at a time through play, and the background
 * song in a player of its own.
 */
public class PlaySound {

	private static MediaPlayer sound;
	private static MediaPlayer song;

	/**
	 * Null when the sound can't be opened; the game then goes on without it.
	 */
	private static MediaPlayer create(Context context, String name) {
		return MediaPlayer.create(context,
				context.getResources().getIdentifier(name, "raw", context.getPackageName()));
	}

	public static void play(Context context, String name) {
		MediaPlayer player = create(context, name);
		if (player == null)
			return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				if (sound == mp)
					sound = null;
			}
		});
		player.start();
		sound = player;
	}

	public static void stop() {
		if (sound != null) {
			sound.stop();
			sound.release();
			sound = null;
		}
	}

	public static void playSong(Context context, String name, boolean loop) {
		stopSong();
		song = create(context, name);
		if (song == null)
			return;
		song.setLooping(loop);
		song.start();
	}

	public static void pauseSong() {
		if (song != null)
			song.pause();
	}

	public static void stopSong() {
		if (song != null) {
			song.stop();
			song.release();
			song = null;
		}
	}

	/**
	 * The sound's length in milliseconds, 0 when it can't be opened.
	 */
	public static int getDuration(Context context, String name) {
		MediaPlayer player = create(context, name);
		if (player == null)
			return 0;
		int duration = player.getDuration();
		player.release();
		return duration;
	}
}
