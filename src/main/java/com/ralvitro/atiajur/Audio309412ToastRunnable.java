/*
 * Removes the progress dialog and shows a long toast saying the track info could not be read; it
 * touches the UI, so it is posted with runOnUiThread.
 */
package com.ralvitro.atiajur;

import android.widget.Toast;

final class Audio309412ToastRunnable implements Runnable {

	final Audio309412 parent;

	Audio309412ToastRunnable(Audio309412 parent) {
		this.parent = parent;
	}

	@Override
	public final void run() {
		this.parent.removeDialog(Audio309412.dialogProgress);
		Toast.makeText(this.parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
