package com.brameno.mobilelegendsoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String SERVICE = "com.brameno.mobilelegendsoundboard.SetRingtoneService.";

	/** Stands in for the system's media store: keeps the rows inserted, and every row is audio. */
	public static class MediaRows extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<>();
		final List<Uri> uris = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri table, ContentValues values) {
			rows.add(values);
			uris.add(ContentUris.withAppendedId(table, rows.size()));
			return uris.get(uris.size() - 1);
		}

		@Override
		public String getType(Uri uri) {
			return "audio/ogg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();
	private MediaRows media;

	@Before
	public void setUp() {
		// AppHost first gives this test's app a new LocalBroadcastManager, which then keeps these receivers.
		AppHost.settle();
		media = Robolectric.setupContentProvider(MediaRows.class, "media");
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				heard.add(intent.getAction().substring(SERVICE.length()));
			}
		}, filter);
	}

	private void set(String file, String title, int type) {
		AudioItem item = new AudioItem(file, title, "", "", "", "", AudioItem.Source.ASSET);
		AppHost.deliver(new Intent(context, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
				.putExtra(SERVICE + "AUDIO_FOLDER", "Audio421979").putExtra(SERVICE + "RINGTONE_TYPE", type));
	}

	@Test
	public void aPackagedSoundIsCopiedEnteredInTheMediaStoreAndMadeTheDefault() throws Exception {
		set("high_tone.ogg", "High tone", RingtoneManager.TYPE_RINGTONE);

		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "high_tone.ogg");
		try (InputStream asset = context.getAssets().open("Audio421979/high_tone.ogg")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		ContentValues row = media.rows.get(0);
		assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("High tone", row.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE) && !row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals(media.uris.get(0), RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		assertEquals("[RINGTONE_SET]", heard.toString());
		assertEquals("High tone is now the ringtone", ShadowToast.getTextOfLatestToast());

		// An alarm sound goes to the alarms folder, flagged as an alarm.
		set("soft_hum.ogg", "Soft hum", RingtoneManager.TYPE_ALARM);
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "soft_hum.ogg").isFile());
		assertTrue(media.rows.get(1).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals(media.uris.get(1), RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aMissingSoundGivesError() {
		set("missing.ogg", "Missing", RingtoneManager.TYPE_NOTIFICATION);

		assertEquals("[ERROR]", heard.toString());
		assertTrue(media.rows.isEmpty());
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals("Unable to set Missing as the notification sound", ShadowToast.getTextOfLatestToast());
	}
}
