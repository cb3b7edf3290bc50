/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * its asset folder and the sound type from extras, picks the target directory and MediaStore
 * flags, writes the bytes through copy, and then points the system default for that type at the
 * new entry. The storage step splits on API level: from Q the bytes are written through a
 * MediaStore uri, while before Q a real file is written first and its path registered. Each
 * handled intent ends in one broadcast carrying the default category.
 */
package com.privinor.jazzmusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset or a file) into the public ringtones, notifications or alarms
 * directory, registers it with MediaStore and makes it the default sound of the requested type.
 * Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE on any failure.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(
                "com.privinor.jazzmusic.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra(
                "com.privinor.jazzmusic.SetRingtoneService.AUDIO_FOLDER");
        // When the intent carries no type extra, the ringtone type is used.
        final int type = intent.getIntExtra("com.privinor.jazzmusic.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Any type other than notification or alarm, unknown values included, goes to the
            // ringtones directory.
            String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            // Only the last path segment names the copy, so an asset uri such as track1.wav stays
            // track1.wav while a file path keeps just its file name.
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the lower-cased text after the last dot. With no dot,
            // lastIndexOf gives -1, so the whole name is looked up as the extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
            // Each flag is true only for its own type, so at most one of the three is set.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore creates the file itself and the app writes it through the uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH places the entry under the chosen public directory, and no DATA
                // path is written on this branch.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The row is inserted before its bytes are written, and copy closes the output
                // stream when it is done.
                copy(item, folder, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // The result of mkdirs is not checked. If the directory is missing, the
                // FileOutputStream below throws and the catch reports an error.
                dir.mkdirs();
                File target = new File(dir, name);
                // The copy is completed before the row is inserted, so the DATA column names a
                // finished file.
                copy(item, folder, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // When MediaStore gives back no row, the plain file uri becomes the default sound
                // instead.
                if (uri == null) {
                    uri = Uri.fromFile(target);
                }
            }
            // If the system refuses this settings write, the exception lands in the catch below
            // and is reported as an error.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction("com.privinor.jazzmusic.SetRingtoneService.RINGTONE_SET");
        } catch (Exception e) {
            // Any failure in opening, copying, inserting or setting the default ends here.
            // Anything already written is left in place.
            result.setAction("com.privinor.jazzmusic.SetRingtoneService.ERROR");
            result.putExtra("com.privinor.jazzmusic.SetRingtoneService.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_ringtone, item.title));
        }
        // One broadcast is sent per handled intent, with RINGTONE_SET or ERROR as its action.
        sendBroadcast(result);
    }

    /**
     * Streams the source into out in 8 KB chunks. The input is closed in an inner finally and the
     * output in the outer one, so out is closed even when opening the input throws.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        try {
            // Assets are opened as folder/uri from the app's assets, and any other item is read as
            // a file path.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(item.uri);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, and the > 0 test also stops on a
                // zero-length read.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
    }
}
