/*
 * Plays sound files from the app's assets and keeps at most one MediaPlayer per channel in
 * players, which the tests read. play2 releases the channel's current player before making a new
 * one, so a channel never holds two. stop and stopAll release players and remove them from the
 * map.
 */
package net.torrario.avg.dc2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays asset sound files, one MediaPlayer per channel.
 */
class TMediaPlayer {
	private Context context;
	final Map<Integer, MediaPlayer> players = new HashMap<Integer, MediaPlayer>();

	TMediaPlayer(Context context) {
		this.context = context;
	}

	/**
	 * Stops what the channel plays and plays the asset file from msec, looping when asked.
	 */
	public void play2(int channel, String filename, boolean loop, int msec) {
		stop(channel);
		MediaPlayer player = new MediaPlayer();
		// A file that fails to open or prepare is logged and its player released, which leaves the
		// channel empty.
		try (AssetFileDescriptor afd = this.context.getAssets().openFd(filename)) {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			player.setLooping(loop);
			player.prepare();
			// prepare() is synchronous, so seeking right after it is allowed.
			player.seekTo(msec);
			player.start();
			this.players.put(channel, player);
		} catch (IOException e) {
			LogUtil.log("TMediaPlayer: " + filename + ": " + e);
			player.release();
		}
	}

	public void stop(int channel) {
		MediaPlayer player = this.players.remove(channel);
		if (player != null) {
			player.release();
		}
	}

	public void stopAll() {
		for (MediaPlayer player : this.players.values()) {
			player.release();
		}
		this.players.clear();
	}
}
