/*
 * Turns a track into a system sound in one pass on the worker thread. copyTrack picks the public
 * folder for the sound type and fills it through openTrack, which reads an asset, a cached
 * download or the network. addToMediaStore then registers the file, and only a returned row uri is
 * made the default. A request that finishes, or fails with an IO or security error, ends in one
 * local broadcast whose action alone tells success from failure.
 */
package com.ralvitro.atiajur;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Started service that makes a track the default ringtone, notification sound or alarm sound. On
 * its worker thread it copies the track into the public folder for that kind of sound, enters the
 * copy in the MediaStore, sets it as the default, and then broadcasts {@link #RINGTONE_SET}, or
 * {@link #ERROR} when a step fails. It stops itself when no request is left. The screens refuse
 * live streams before they start it.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The track, an {@link AudioItem}.
     */
    static final String EXTRA_AUDIO_ITEM = "com.ralvitro.atiajur.SetRingtoneService.AUDIO_ITEM";
    /**
     * The playlist's asset folder (String); null or "" is the assets root.
     */
    static final String EXTRA_AUDIO_FOLDER = "com.ralvitro.atiajur.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.ralvitro.atiajur.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Local broadcast sent when the sound was set.
     */
    static final String RINGTONE_SET = "com.ralvitro.atiajur.SetRingtoneService.RINGTONE_SET";
    /**
     * Local broadcast sent when the sound could not be set.
     */
    static final String ERROR = "com.ralvitro.atiajur.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Without the extra, the request is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that every path that does not reach the end of the try block
        // broadcasts ERROR, including a null row uri.
        String result = ERROR;
        try {
            File file = copyTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            Uri uri = addToMediaStore(file, item.title, type);
            // A null uri means the MediaStore refused the row; the current default is then left
            // unchanged.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            // SecurityException: the app may not write system settings.
            e.printStackTrace();
        }
        // The broadcast carries no extras; receivers tell the outcome by its action alone.
        Intent broadcast = new Intent(result);
        // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter matches only if
        // it lists that category too.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the public folder for the sound type, named after the last segment of
     * its uri; for example "http://host/audio/bell.wav" as a ringtone goes to Ringtones/bell.wav.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including an unknown value, goes to the
        // Ringtones folder.
        String directoryType = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // The result is not checked; if the folder is still missing, the FileOutputStream below
        // fails with an IOException, which is reported as ERROR.
        directory.mkdirs();
        // A file of the same name already in the folder is overwritten, since FileOutputStream
        // truncates it.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        // Both streams are closed on every path, including a failed read or write.
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * An asset is opened through the folder, as the screens do: folder "audio" and uri "a.mp3" open
     * "audio/a.mp3". A remote file is read from its cached copy when the shared cache index has
     * one, else over HTTP.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder means the uri is already the asset path.
            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // A null cache map sends the track to the HTTP branch below.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // Only an entry marked fileAvailable is read from disk; otherwise the track is read over
        // the network.
        if ((cacheMap != null) && cacheMap.getItem(item.uri).fileAvailable) {
            return new FileInputStream(cacheMap.getFilePath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Enters the file in the MediaStore as a sound of the given type only. A row left from an
     * earlier copy to the same path is replaced.
     *
     * @return the new row's uri, or null when the MediaStore did not take it
     */
    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        // Lowercased with Locale.US so the lookup does not depend on the device language; for
        // example, a name ending in Bell.WAV gives wav.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // For each of the three known types, exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // The content uri is chosen from the path, so a file on external storage goes to the
        // external audio table.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // The delete must come before the insert; in the other order, the row just added would
        // match the same DATA path and be removed.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(contentUri, values);
    }
}
