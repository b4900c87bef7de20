/*
 * Robolectric tests that deliver an intent to SetRingtoneService carrying an asset AudioItem, its
 * asset folder and a RingtoneManager type. They then check the local broadcasts it sends, the
 * media store row it leaves, the default sound uri and the toast. setUp registers a receiver that
 * records each broadcast's action suffix in heard, set() builds and delivers the intent, and row()
 * reads the stored row back.
 */
package com.brameno.mobilelegendsoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Shared prefix of the broadcast actions and intent extras; the receiver strips it, leaving
	 * names such as RINGTONE_SET.
	 */
	private static final String SERVICE = "com.brameno.mobilelegendsoundboard.SetRingtoneService.";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Action suffixes in the order they arrived; toString gives forms like "[RINGTONE_SET]".
	 */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() {
		// AppHost first gives this test's app a new LocalBroadcastManager, which then keeps these receivers.
		AppHost.settle();
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		// An intent filter matches only when every category on the intent is in the filter, so
		// adding DEFAULT lets broadcasts that carry that category through as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				heard.add(intent.getAction().substring(SERVICE.length()));
			}
		}, filter);
	}

	private void set(String file, String title, int type) {
		// Source.ASSET with the folder extra below makes the sound come from the app's assets; the
		// four other strings are empty.
		AudioItem item = new AudioItem(file, title, "", "", "", "", AudioItem.Source.ASSET);
		// The assertions follow straight after this call, so the tests rely on the service's work
		// and broadcasts being done when deliver returns.
		AppHost.deliver(new Intent(context, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
				.putExtra(SERVICE + "AUDIO_FOLDER", "Audio421979").putExtra(SERVICE + "RINGTONE_TYPE", type));
	}

	/** The media store's row behind a default sound's uri: its title and flags; null when there is none. */
	private String row(Uri uri) {
		// The projection's order fixes the column indexes read below: 0 is the title, 1 is
		// IS_RINGTONE and 2 is IS_ALARM.
		try (Cursor row = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.TITLE,
				MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_ALARM }, null, null, null)) {
			// For example "High tone ringtone=1 alarm=0"; an empty cursor gives null.
			return row.moveToFirst() ? row.getString(0) + " ringtone=" + row.getInt(1) + " alarm=" + row.getInt(2) : null;
		}
	}

	@Test
	public void aPackagedSoundIsEnteredInTheMediaStoreAndMadeTheDefault() throws Exception {
		set("high_tone.ogg", "High tone", RingtoneManager.TYPE_RINGTONE);

		assertEquals("[RINGTONE_SET]", heard.toString());
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		assertEquals("High tone ringtone=1 alarm=0", row(ringtone));
		try (InputStream asset = context.getAssets().open("Audio421979/high_tone.ogg");
				InputStream stored = context.getContentResolver().openInputStream(ringtone)) {
			// The stored file must match the asset byte for byte, so the whole sound has to be
			// copied.
			assertArrayEquals(asset.readAllBytes(), stored.readAllBytes());
		}
		assertEquals("High tone is now the ringtone", ShadowToast.getTextOfLatestToast());

		// An alarm sound is flagged as an alarm.
		set("soft_hum.ogg", "Soft hum", RingtoneManager.TYPE_ALARM);
		// Only the alarm default is checked here, along with its flags on the new row.
		assertEquals("Soft hum ringtone=0 alarm=1", row(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)));
	}

	@Test
	public void aMissingSoundGivesError() {
		set("missing.ogg", "Missing", RingtoneManager.TYPE_NOTIFICATION);

		assertEquals("[ERROR]", heard.toString());
		// No row is left for a sound that could not be read.
		try (Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			// The external audio table must have no rows, so nothing was inserted for the failed
			// sound.
			assertEquals(0, rows.getCount());
		}
		// The notification default stays unset.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals("Unable to set Missing as the notification sound", ShadowToast.getTextOfLatestToast());
	}
}
