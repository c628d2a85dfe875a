package hr.zalritro.arthur.common;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import hr.zalritro.arthur.api.GuidanceController;

/**
 * Handler callback which synchronously writes passed buffers to the 
 * audio track
 *
 */
final class ToneHandler implements Handler.Callback {
	
	final Callback host;

	ToneHandler(Callback host) {
		this.host = host;
	}
	
	Object focusRequest = null;
	
	/**
	 * Only PLAY_TONE_MSG is handled. Returning false also lets the Handler's own handleMessage see
	 * the message.
	 */
	@Override
	public final boolean handleMessage(Message msg) {
		if(msg.what == Callback.PLAY_TONE_MSG) { // Play the passed tone buffer
			if(host.mToneTrack.getState() != AudioTrack.STATE_INITIALIZED) // Do not proceed if the audio track is not initialized
				return false;
			final byte[] buffer = (byte[])msg.obj; // Fetch the buffer
			if(buffer == null || buffer.length <= 0) // NPE's and others
				return false;
			if (!GuidanceController.getInstance().isGuiding()) {
				// The previous request object is passed back and replaced. Focus is abandoned
				// after the write even if the track threw, since the exception is caught.
				focusRequest = host.requestAudioFocus(focusRequest, AudioManager.STREAM_NOTIFICATION);
				try {
					host.mToneTrack.play();
					host.mToneTrack.write(buffer, 0, buffer.length);
					host.mToneTrack.stop();
				} catch(IllegalStateException e) {
					// Track is dead, ignore
				}
				host.abandonAudioFocus(focusRequest);
			}
			return true;			
		}		
		return false;
	}
	

	
}
