package com.ralvitro.atiajur;

import android.widget.Toast;

/**
 * Closes the track info progress dialog and tells the user track info could not be fetched.
 */
final class Audio309424ToastRunnable implements Runnable {
    final Audio309710 audio;
    Audio309424ToastRunnable(Audio309710 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio309710.GET_TRACK_INFO_DIALOG_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
