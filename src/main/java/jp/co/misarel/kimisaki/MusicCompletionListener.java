/*
 * Releases a finished player, clears the activity's sound-effect field if it held that player, and
 * sets the background player back to half volume.
 */
package jp.co.misarel.kimisaki;

import android.media.MediaPlayer;

/**
 * 効果音が終わったら、そのプレイヤーを解放してBGMの音量を戻します。
 */
class MusicCompletionListener implements MediaPlayer.OnCompletionListener {

	final MainWebViewActivity activity;

	MusicCompletionListener(MainWebViewActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
		// The identity check keeps a newer effect player, started after this one, from being
		// cleared.
		if (activity.mMpForSE == mp) {
			activity.mMpForSE = null;
		}
		if (activity.mMp != null) {
			activity.mMp.setVolume(0.5f, 0.5f);
		}
	}
}
