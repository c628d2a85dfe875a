/*
 * Audio focus listener that stores its Callback host and ignores every focus change it receives.
 */
package hr.zalritro.arthur.common;

import android.media.AudioManager;

final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

	final Callback host;

	AudioFocusListener(Callback host) {
		this.host = host;
	}

	@Override
	public final void onAudioFocusChange(int focusChange) {
	}

}
