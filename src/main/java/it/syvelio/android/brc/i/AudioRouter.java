/*
 * Forces audio to the loudspeaker by setting the audio mode back to normal and turning the
 * speakerphone on; when the audio service is unavailable it does nothing.
 */
package it.syvelio.android.brc.i;

import android.content.Context;
import android.media.AudioManager;

public final class AudioRouter {

    /**
     * Routes audio to the loudspeaker, so the scanner's sounds are heard even while a headset or
     * a call took the output.
     */
    public static void reroute(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
    }
}
