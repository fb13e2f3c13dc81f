/*
 * Handles one request per intent on the IntentService worker thread: onHandleIntent reads the
 * track, asset folder and sound type, store copies the audio into that type's public folder and
 * registers it with the media store, and the URI it returns becomes the system default for that
 * type. Any IOException or RuntimeException ends in an ERROR broadcast and a failure toast;
 * success sends RINGTONE_SET and a success toast.
 */
package com.garnonia.mccaradabrazil;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm: copies it (a bundled asset or a remote
 * file) to the shared folder of that kind of sound, registers it with the media store and makes it
 * the default. Reports RINGTONE_SET or ERROR to the screens, and the user, when done.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.garnonia.mccaradabrazil.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // Switched only once the default has been set, so a failure at any step reports ERROR.
        String result = ERROR;
        String message;
        try {
            // A missing extra means ringtone; the same value picks the folder, the media-store
            // flags and which default is replaced.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, intent.getStringExtra(AUDIO_FOLDER), type));
            result = RINGTONE_SET;
            message = getString(R.string.sound_set, item.title);
        } catch (IOException | RuntimeException e) {
            // RuntimeException: SecurityException without the write-settings or storage permission
            message = getString(R.string.unable_to_set_sound, item.title);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
        final String toast = message;
        // This runs on the worker thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies the track into the shared folder of the sound type and registers it with the media
     * store as a sound of that type; returns its content URI
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification get their own folders; every other type, ringtone included, goes
        // to the ringtones folder.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // Takes the last path segment, so "sounds/tone.mp3" gives "tone.mp3", which names both the
        // copy and the media-store entry.
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Bundled tracks open from assets, under the folder when one is given: folder "A/b" and
        // uri "t.mp3" open "A/b/t.mp3"; other tracks are fetched from their URL.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            // From Q the entry is inserted first, with a relative path, and the bytes are written
            // through the URI it returns; a null result makes copy throw.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // shared storage is written through the media store
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
                Uri uri = resolver.insert(table, values);
                copy(in, uri != null ? resolver.openOutputStream(uri) : null);
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            File file = new File(dir, name);
            dir.mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Removes any row already registered for this path, so setting the same file again
            // leaves a single entry.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            Uri uri = resolver.insert(table, values);
            // Turned into an IOException carrying the path, which onHandleIntent reports as ERROR.
            if (uri == null) {
                throw new IOException(file.getPath());
            }
            return uri;
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("no media store entry");
        }
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB blocks until read returns -1; the finally closes the output even
            // when a read or write fails.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
