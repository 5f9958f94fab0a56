/*
 * Drives the app's screens under Robolectric to set a track as the notification, alarm or ringtone
 * sound, and to share it. A fake media provider registered under the media authority records the
 * rows the app inserts, and a local receiver collects the RINGTONE_SET and ERROR actions from
 * SetRingtoneService; tests wait for a broadcast, then inspect files on external storage and rows
 * in the fake. The helpers walk the UI in the order the screen expects: a long press and context
 * menu entry through choose, then the write-settings dialog and system screen, then the storage
 * permission request. Screens are launched and waited on through Host, and remote tracks come from
 * LocalServer.
 */
package com.ralvitro.atiajur;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * The media store as a device of the app's era (target 28) has it: rows with their _data path.
     * Robolectric's own fake follows scoped storage and refuses _data.
     */
    static class MediaStore extends ContentProvider {
        /**
         * Rows keyed by their content URI and kept in insertion order; tests look values up by the
         * URI that RingtoneManager reports as the default sound.
         */
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
        /**
         * Row id counter; it is pre-incremented, so the first row gets id 1.
         */
        private int lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the next id to the table URI, so the first insert into a table returns that
            // table's URI ending in /1, and stores the values exactly as given.
            Uri row = ContentUris.withAppendedId(uri, ++lastId);
            rows.put(row, values);
            return row;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            // Turns a where clause such as _data=? into the column name _data, removes every row
            // whose value in that column equals the first argument, and returns 1 when any row
            // went and 0 otherwise.
            return rows.values().removeIf(v -> v.getAsString(where.replace("=?", "")).equals(args[0])) ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            // Reports the mime_type stored on the row at that exact URI.
            return rows.get(uri).getAsString("mime_type");
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Queries return no cursor, because the tests read the rows straight from the map.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final MediaStore mediaStore = new MediaStore();
    /**
     * Broadcast actions in the order they arrived, filled by the receiver registered in device().
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void device() {
        // Storage is mounted for every test; refusals switches it to removed and back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the media authority, so MediaStore URIs the app uses are handled by the
        // fake.
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // The filter takes the default category, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's own uid: allowed, or errored when the test
     * wants the permission refused.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses the row and picks the entry so titled from its context menu (null: none is picked). */
    private static List<String> choose(Activity screen, int row, String title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolls the row into view and runs the main looper so its view holder exists before the
        // long press.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The context menu appears as an AlertDialog whose adapter items are MenuItems; all their
        // titles are collected so tests can check which entries were offered.
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter entries = shadowOf(menu).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(((MenuItem) entries.getItem(i)).getTitle().toString());
        }
        // A title picks the entry at its index in the collected list; null dismisses the menu
        // without choosing anything.
        if (title != null) {
            shadowOf(menu).clickOnItem(titles.indexOf(title));
        } else {
            menu.dismiss();
        }
        return titles;
    }

    /** Presses OK on the latest dialog after checking its message. */
    private static void confirm(Activity screen, int message) {
        // Cast to the support AlertDialog to reach its message view and positive button; the
        // looper idles after the click so work the screen posts has run.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the write-settings dialog, and comes back from the system screen, allowed or not. */
    private void writeSettingsScreen(Activity screen, boolean allow) {
        confirm(screen, R.string.write_settings_permission_request);
        // The screen must have opened the system write-settings screen for this package with
        // request code 50.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        // The op is changed before the result arrives, so when the screen checks again on return
        // it sees the new state.
        allowWriteSettings(allow);
        shadowOf(screen).receiveResult(settings.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Answers the storage permission request the screen made. */
    private void answerStorageRequest(Activity screen, boolean grant) {
        // Only WRITE_EXTERNAL_STORAGE may be in the request; a grant is also recorded on the
        // application so later checks see it, and the answer goes back to the screen with the
        // request's own code.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the stream once every byte has been read.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static Activity expanded() throws Exception {
        LocalServer.ensure();
        // Audio309710 lists its tracks only after expanding them against the local server, so this
        // waits up to 10 seconds for four rows.
        Activity screen = Host.launch("Audio309710").get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(Host.settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 10000));
        return screen;
    }

    @Test
    public void assetBecomesTheNotificationSoundAfterTheWriteSettingsScreenAndTheStoragePermission() throws Exception {
        // Write settings starts out denied, so picking the entry leads first to the write-settings
        // dialog and only after that to the storage request.
        allowWriteSettings(false);
        Activity screen = Host.launch("Audio309412").get();
        choose(screen, 0, "Set as notification sound");
        writeSettingsScreen(screen, true);
        answerStorageRequest(screen, true);
        // SetRingtoneService does the copy and the insert, so the test waits up to 5 seconds for
        // its RINGTONE_SET broadcast.
        assertTrue(Host.settle(() -> broadcasts.contains(SetRingtoneService.RINGTONE_SET), 5000));

        // The asset must be copied byte for byte, under its file name, into the public
        // Notifications directory, and the default notification URI must point at the fake row for
        // that path, titled Tone A and flagged as a notification but not a ringtone.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_a.wav");
        assertArrayEquals(read(app.getAssets().open("tone_a.wav")), Files.readAllBytes(copy.toPath()));
        Uri row = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        ContentValues values = mediaStore.rows.get(row);
        assertEquals(copy.getAbsolutePath(), values.getAsString("_data"));
        assertEquals("Tone A", values.getAsString("title"));
        assertTrue(values.getAsBoolean("is_notification"));
        assertFalse(values.getAsBoolean("is_ringtone"));
    }

    @Test
    public void remoteFileBecomesTheAlarmSoundAfterTheWriteSettingsScreenAndTheStorageRationale() throws Exception {
        // With the rationale flag set, the screen shows an explanation dialog that has to be
        // confirmed before the storage request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // A row already pointing at the target path is inserted first; afterwards that row is
        // gone, so an older entry for the same file is replaced rather than kept alongside the new
        // one.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track2.wav");
        ContentValues earlier = new ContentValues();
        earlier.put("_data", copy.getAbsolutePath());
        Uri earlierRow = mediaStore.insert(android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI, earlier);
        allowWriteSettings(false);
        Activity screen = expanded();
        choose(screen, 1, "Set as alarm sound");
        writeSettingsScreen(screen, true);
        confirm(screen, R.string.file_save_permission_request);
        answerStorageRequest(screen, true);
        assertTrue(Host.settle(() -> broadcasts.contains(SetRingtoneService.RINGTONE_SET), 5000));

        // The saved file must match byte for byte what the server returns for track2.wav.
        assertArrayEquals(read(new URL("http://localhost:8642/audio/track2.wav").openStream()),
                Files.readAllBytes(copy.toPath()));
        ContentValues values = mediaStore.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(copy.getAbsolutePath(), values.getAsString("_data"));
        assertTrue(values.getAsBoolean("is_alarm"));
        assertFalse(mediaStore.rows.containsKey(earlierRow));

        // A track that cannot be read: ERROR, and the default stays.
        screen.startService(new Intent(screen, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(AudioItem.TrackType.FILE,
                        "http://localhost:8642/missing/none.wav", "None", null, null, null, null))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
        // values, read before this failed request, must still be the row behind the default alarm
        // URI.
        assertTrue(Host.settle(() -> broadcasts.contains(SetRingtoneService.ERROR), 5000));
        assertEquals(values, mediaStore.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));
    }

    /** Each refusal with its message (row 3 is a live stream); nothing is handed to SetRingtoneService. */
    private void refusals(Activity screen) {
        // Storage is granted up front so that each refusal below comes from the check under test,
        // not from the permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(screen, 3, "Set as notification sound");
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // With no phone, the menu no longer offers Set as ringtone, and sending a hand-built
        // ringtone item straight to onContextItemSelected still gets the wifi refusal.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(screen, 0, null).contains("Set as ringtone"));
        screen.onContextItemSelected(new RoboMenu().add(1, 0, 0, "Set as ringtone"));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // A hand-built item the screen cannot match to a track gets the could-not-get-item toast.
        screen.onContextItemSelected(new RoboMenu().add(2, 9, 0, "Set as notification sound"));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        // Removed storage ends in a toast; the state goes back to mounted for the steps that
        // follow.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: there is no external storage.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // With storage denied, the screen asks and the request is answered with a denial; that
        // request is kept for the comparison below.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(screen, 0, "Set as alarm sound");
        answerStorageRequest(screen, false);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();

        // With write settings denied as well, backing out of the system screen must end the flow
        // without a fresh storage request, so the last request is still the one kept above.
        allowWriteSettings(false);
        choose(screen, 0, "Set as alarm sound");
        writeSettingsScreen(screen, false);
        assertEquals(request, shadowOf(screen).getLastRequestedPermission());

        Intent started;
        // Drains every service the app started to prove that none of them was SetRingtoneService.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(started.getComponent().getClassName().endsWith("SetRingtoneService"));
        }
    }

    @Test
    public void refusalsOnThePlainScreen() throws Exception {
        refusals(Host.launch("Audio309412").get());
    }

    @Test
    public void refusalsOnTheExpandedScreen() throws Exception {
        refusals(expanded());
    }

    private static String shared(Activity screen) {
        // The screen must have started a plain-text ACTION_SEND, and its text is returned for
        // comparison.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheListeningToTextWithTheUrlOfARemoteTrack() throws Exception {
        Activity screen = Host.launch("Audio309412").get();
        // A local asset is shared by its title alone, with no URL.
        choose(screen, 0, "Share");
        assertEquals("Listening to Tone A", shared(screen));
        String url = "http://localhost:8642/audio/track1.wav";
        // Registers media info for the remote URL with Robolectric's media player so preparing it
        // can succeed; clicking row 2 then starts it in AudioService.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(Host.settle(() -> Host.service(AudioService.class).isPrepared(), 5000));
        // Once the remote track is prepared, the toolbar share entry sends that track's title
        // followed by its URL.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Track One " + url, shared(screen));

        screen = expanded();
        // On the expanded screen a remote row shares its title and URL, while the toolbar entry
        // sends the text for the list title Playlist.
        choose(screen, 1, "Share");
        assertEquals("Listening to Track Two http://localhost:8642/audio/track2.wav", shared(screen));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Playlist", shared(screen));
    }
}
