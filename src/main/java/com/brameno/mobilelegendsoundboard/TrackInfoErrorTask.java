/*
 * A Runnable that removes dialog 3 on the given audio object and shows a long toast saying the
 * track info could not be fetched.
 */
package com.brameno.mobilelegendsoundboard;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio421979 audio;
    TrackInfoErrorTask(Audio421979 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
