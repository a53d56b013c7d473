package com.torritra.ui;

import android.media.MediaPlayer;

import com.torritra.views.CustomImageView;

import java.io.IOException;

/**
 * Plays one audio link at a time and tells its page view each state, so the link shows a play or
 * pause icon.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState {UNKNOWN, BUFFERING, PLAYING, PAUSED}

	private MediaPlayer mPlayer;
	private CustomImageView mView;
	private int mLinkId = -1;
	private PlayerState mState = PlayerState.UNKNOWN;

	/**
	 * The link that is playing pauses, a paused one plays on; any other link starts from the
	 * beginning in place of the one before.
	 */
	public void toggle(CustomImageView view, int linkId, String url) {
		if (mPlayer != null && view == mView && linkId == mLinkId) {
			if (mState == PlayerState.PLAYING) {
				mPlayer.pause();
				setState(PlayerState.PAUSED);
			} else if (mState == PlayerState.PAUSED) {
				mPlayer.start();
				setState(PlayerState.PLAYING);
			}
			return;
		}

		reset();
		mView = view;
		mLinkId = linkId;
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		try {
			mPlayer.setDataSource(url);
			setState(PlayerState.BUFFERING);
			mPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			reset();
		}
	}

	/**
	 * Stops and releases the player; the link's view goes back to its resting icon.
	 */
	public void reset() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			mView.onPlayerReset(mLinkId);
		}
		mView = null;
		mLinkId = -1;
		mState = PlayerState.UNKNOWN;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.PLAYING);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		reset();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		reset();
		return true;
	}

	private void setState(PlayerState state) {
		mState = state;
		mView.onPlayerStateChanged(mLinkId, state);
	}
}
