/*
 * Runs on an IntentService worker thread, one intent at a time: onHandleIntent reads the item,
 * folder and type, calls setSound, then reports the outcome by local broadcast and by a toast
 * posted to the main thread. setSound opens the source stream and writes the bytes either through
 * a new MediaStore row (Android 10 on) or into a file in the public folder directoryOf picks. On
 * older versions it then replaces any old MediaStore row for that path with a new one. Last, it
 * makes the row's uri the default for the type, while kindOf only picks the word used in the
 * toast.
 */
package com.brameno.mobilelegendsoundboard;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist item as the ringtone, notification sound or alarm sound (RINGTONE_TYPE is
 * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). The sound (an asset at
 * AUDIO_FOLDER/uri, or a remote file) is copied into the matching public folder of external
 * storage (through MediaStore from Android 10 on), entered into MediaStore flagged for that use and
 * made the default. The outcome is broadcast as RINGTONE_SET or ERROR and shown in a toast. Callers
 * have already checked storage, permissions and that the item is no live stream.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.brameno.mobilelegendsoundboard.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing at all: no broadcast and no toast follow.
		if (intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Stays false unless setSound returns normally; an IOException leaves it false, and a
		// missing item skips the attempt.
		boolean set = false;
		if (item != null) {
			try {
				setSound(item, folder, type);
				set = true;
			} catch (IOException e) {
				// Only IOException is caught; any other exception from setSound leaves the method
				// before the broadcast and the toast.
				e.printStackTrace();
			}
		}

		Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT too, since a category the filter
		// lacks makes the match fail.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

		// Without an item the title argument is empty, so the failure text still formats.
		String title = (item != null) ? item.title : "";
		// Both strings take the title and the kind word, e.g. the alarm-sound word for TYPE_ALARM.
		final String text = getString(set ? R.string.sound_set_as : R.string.unable_to_set_sound, title, getString(kindOf(type)));
		// onHandleIntent runs on the worker thread, so the toast is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// The stored file takes the uri's last segment, e.g. "a/b/laugh.mp3" gives "laugh.mp3", so
		// two sounds with the same last segment get the same file name.
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// Exactly one of the three use flags is true for the known types; an unknown type sets
		// none, though its file still goes to the ringtones folder.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		InputStream in;
		// A local asset is read from the folder given, e.g. folder "Audio421976" and uri "x.mp3"
		// open asset "Audio421976/x.mp3"; a null or empty folder opens the uri at the asset root.
		if (item.isLocalAsset())
			in = getAssets().open(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
		else
			in = new URL(item.uri).openStream();
		// The branch below sets exactly one of uri and file; uri still being null afterwards marks
		// the pre-Android 10 path.
		Uri uri = null;
		File file = null;
		try {
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the media store takes no DATA: it makes the file in the folder named, and
				// the bytes go in through the row's uri.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				// The same folder directoryOf gives the old path, e.g. DIRECTORY_ALARMS for
				// TYPE_ALARM.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// A rejected insert becomes an IOException, so the caller reports failure.
				if (uri == null)
					throw new IOException("MediaStore did not take " + name);
				out = getContentResolver().openOutputStream(uri);
			} else {
				File directory = Environment.getExternalStoragePublicDirectory(directoryOf(type));
				// mkdirs is tried only when the folder is missing, and failing to make it aborts
				// before any file is opened.
				if (!directory.isDirectory() && !directory.mkdirs())
					throw new IOException("Unable to create " + directory);
				file = new File(directory, name);
				// An existing file with the same name is overwritten.
				out = new FileOutputStream(file);
			}
			try {
				byte[] buffer = new byte[8192];
				int count;
				// For a non-empty buffer read returns at least one byte or -1 at the end, so the >
				// 0 test stops exactly at the end of the stream.
				while ((count = in.read(buffer)) > 0)
					out.write(buffer, 0, count);
			} finally {
				// Output is closed before input, each in its own finally, so a failing copy still
				// closes both streams.
				out.close();
			}
		} finally {
			in.close();
		}

		// uri is still null only on the pre-Android 10 path, where the file exists but has no
		// MediaStore row yet.
		if (uri == null) {
			String path = file.getAbsolutePath();
			values.put(MediaStore.MediaColumns.DATA, path);
			// A sound set before has a row for the same file already: it is replaced.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			String[] args = new String[] { path };
			// A null cursor skips the delete and goes straight to the insert.
			Cursor rows = getContentResolver().query(table, null, MediaStore.MediaColumns.DATA + "=?", args, null);
			if (rows != null) {
				if (rows.getCount() > 0)
					getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", args);
				rows.close();
			}
			// Inserting after the delete leaves one row per path.
			uri = getContentResolver().insert(table, values);
			if (uri == null)
				throw new IOException("MediaStore did not take " + path);
		}
		// The default points at the MediaStore row's uri, not at the file path; this call needs
		// the write-settings permission.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	/**
	 * Any type but notification or alarm, an unknown one included, maps to the ringtones folder.
	 */
	private static String directoryOf(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * The same mapping as directoryOf, giving the word for the toast instead.
	 */
	private static int kindOf(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return R.string.notification_sound;
		case RingtoneManager.TYPE_ALARM:
			return R.string.alarm_sound;
		default:
			return R.string.ringtone;
		}
	}
}
