package com.brameno.mobilelegendsoundboard;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be obtained.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio421979 audio;
    TrackInfoErrorTask(Audio421979 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
