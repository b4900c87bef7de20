package com.brameno.mobilelegendsoundboard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service the screens bind and command (completed by issue E).
 */
public class AudioService extends Service
	{
	public enum PlaybackState
		{
		Preparing, Stopped, Playing, Paused
		}

	@Override
	public IBinder onBind(Intent intent)
		{
		return null;
		}
	}
