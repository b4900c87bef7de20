/*
 * Runs LOAD, EXPAND and SAVE requests for a playlist one at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus both in memory and in private SharedPreferences, so
 * other components can poll it through readStatus, isLoading, isSaving and isExpanding. Results go
 * out as local broadcasts and through AudioService callbacks, and the static currentPlaylist is
 * replaced after a successful load or expand. EXPAND and SAVE work on whatever currentPlaylist
 * holds, so a LOAD or setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on
 * the main thread, where it sets volatile flags that the worker checks after each long step.
 */
package com.brameno.mobilelegendsoundboard;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class Audio421976_PlaylistManager extends IntentService
	{
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile, like the other flags here.
	 */
	private	volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private	volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private	volatile boolean cancelled = false;

	public Audio421976_PlaylistManager()
		{
		super( "Audio421976_PlaylistManager" );
		}

	/**
	 * The max age is set to 0, which turns off the staleness check in loadPlaylist (it needs
	 * maxAge > 0). When the extra is absent, onHandleIntent falls back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
		{
		Intent playlistLoadIntent =
				new Intent( "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.action.LOAD", null, context, Audio421976_PlaylistManager.class );
		playlistLoadIntent.putExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME", filename );
		playlistLoadIntent.putExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );

		return playlistLoadIntent;
		}

	/**
	 * Returns the built playlist, or null if the file is stale, missing, failing, stopped or
	 * cancelled. It sets the matching status and calls AudioService only on success; broadcasting
	 * is left to onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
		{
		Playlist result = null;

		playlistFile = new Playlist.PlaylistLoader();
		if ( playlistFile != null )
			{
			try
				{
				// The time is taken before load, so the time spent loading doesn't count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load( this, filename );
				// A cancelled load returns null and sets no status here, so the status stays
				// LOADING. A stopped one returns null as ERROR_LOADING.
				if ( !playlistFile.isCancelled() && !playlistFile.isStopped() )
					{
					long fileAge = now - playlistFile.lastModified;
					// Example: with maxAge 86,400,000 ms, a file modified two days ago is older
					// than that and is reported STALE without being built. A negative age, meaning
					// a modification time in the future, is also treated as stale.
					if ( maxAge > 0 && ( fileAge < 0 || fileAge > maxAge ) )
						{
						setStatus( PlaylistStatus.STALE );
						return result;
						}

					result = playlistFile.build( this );
					setStatus( PlaylistStatus.FRESH );
					AudioService.onPlaylistLoaded( result );
					}
				else if ( playlistFile.isStopped() )
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			catch (java.io.FileNotFoundException e)
				{
				setStatus( PlaylistStatus.NOT_FOUND );
				}
			catch (java.io.IOException e)
				{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}

		return result;
		}

	/**
	 * A missing key gives UNKNOWN. setStatus stores enum names, so valueOf maps them back to
	 * constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
		{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences( "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( "STATUS" ) )
			{
			String statusName =
					prefs.getString( "STATUS",
							PlaylistStatus.UNKNOWN.name() );
			result = PlaylistStatus.valueOf( statusName );
			}

		return result;
		}

	public static String getActionPrefix()
		{
		return "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.";
		}

	static void setCurrentPlaylist(Playlist set_playlist)
		{
		currentPlaylist = set_playlist;
		}

	/**
	 * If there is no playlist or filename, the call fails at once with ERROR_SAVING and an error
	 * broadcast that carries no playlist id. On success the status becomes SAVED and
	 * PLAYLIST_SAVED is broadcast with the filename.
	 */
	private void savePlaylist(Playlist toSave, String filename)
		{
		if ( toSave == null || filename == null || "".equals( filename ) )
			{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
			}

		setStatus( PlaylistStatus.SAVING );
		playlistFile = new Playlist.PlaylistLoader( toSave );
		if ( playlistFile == null )
			return;
		try
			{
			playlistFile.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction( "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			}
		catch ( IOException e )
			{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			}
		}

	/**
	 * Uses commit() rather than apply(), so the status is written before this returns and
	 * readStatus in other components sees it at once.
	 */
	private void setStatus(PlaylistStatus set_status)
		{
		this.status = set_status;
		SharedPreferences prefs =
				getSharedPreferences( "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null )
			{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
				{
				editor.putString( "STATUS", set_status.name() );
				editor.commit();
				}
			}
		}

	/**
	 * The current status name is sent with the error so receivers can tell which step failed.
	 */
	private void broadcastError(String filename, String playlistId)
		{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null )
			broadcastIntent.putExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME", filename );
		if ( playlistId != null )
			broadcastIntent.putExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		broadcastManager.sendBroadcast( broadcastIntent );
		}

	static Playlist getCurrentPlaylist()
		{
		return currentPlaylist;
		}

	static boolean isExpanding(ContextWrapper cw)
		{
		return readStatus( cw ) == PlaylistStatus.EXPANDING;
		}

	static boolean isLoading(ContextWrapper cw)
		{
		PlaylistStatus status = readStatus( cw );
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}

	static boolean isSaving(ContextWrapper cw)
		{
		PlaylistStatus status = readStatus( cw );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}

	@Override
	public void onCreate()
		{
		super.onCreate();

		// Created here because every broadcast goes through it, and onCreate runs before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance( this );
		}

	@Override
	public void onDestroy()
		{
		// During SAVING the file isn't cancelled, so a write in progress is left to finish. Otherwise a
		// file still loading or saving is marked cancelled.
		if ( status != PlaylistStatus.SAVING )
			{
			if ( playlistFile != null &&
					( playlistFile.isLoading() || playlistFile.isSaving() ) )
				playlistFile.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}

		if ( playlistExpander != null )
			{
			// An expander still loading or expanding is cancelled, so onHandleIntent reports
			// CANCELLED_EXPANDING afterwards.
			if ( playlistExpander.isLoading() || playlistExpander.isExpanding() )
				playlistExpander.cancel();
			}

		super.onDestroy();
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		if ( intent != null )
			{
			final String action = intent.getAction();
			if ( "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.action.LOAD".equals( action ) )
				{
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME" );
				// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.MAX_AGE_MILLISECS", ( 1000L * 60 * 60 * 24 ) );
				if ( filename != null && !"".equals( filename ) )
					{
					Playlist playlist = loadPlaylist( filename, maxAge );
					// Cancellation wins over any result. The expander check can also see an
					// expander left over from an earlier EXPAND in the same service instance.
					if ( cancelled || ( ( playlistFile != null ) &&
							playlistFile.isCancelled() ) || ( ( playlistExpander != null ) &&
							playlistExpander.isCancelled() ) )
						{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
						}
					else if ( playlist != null )
						{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio421976_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME", filename );
						broadcastIntent.putExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
						broadcastManager.sendBroadcast( broadcastIntent );
						}
					else
						{
						// The playlist is null without cancellation, so the status loadPlaylist
						// left (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING) is sent along.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.STATUS", status.name() );
						broadcastIntent.putExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME", filename );
						broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
				else
					{
					// A null or empty filename can't be loaded.
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					}
				}
			else if ( "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.action.EXPAND".equals( action ) )
				{
				setStatus( PlaylistStatus.EXPANDING );
				// Expansion reads the current playlist and string-array resource ids from the
				// extras; each id defaults to 0 when its extra is absent.
				Playlist inputPlaylist = currentPlaylist;
				if ( inputPlaylist != null )
					{
					Resources resources = null;
					Playlist expandedPlaylist = null;
					String inputPlaylistId = inputPlaylist.id;
					final int filesResourceId =
							intent.getIntExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResourceId =
							intent.getIntExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsResourceId =
							intent.getIntExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResourceId =
							intent.getIntExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					final String outputFilename = intent.getStringExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME" );
					// Only an empty filename forces doSave off. A null filename still reads the
					// extra, and if saving is then requested, savePlaylist reports ERROR_SAVING.
					boolean doSave =
							"".equals( outputFilename ) ? false
									: intent.getBooleanExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					// A cancel that arrived before expansion starts ends the request here without
					// building anything.
					if ( cancelled )
						{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, inputPlaylist.id );
						return;
						}
					else if ( inputPlaylist != null &&
							( resources = getResources() ) != null )
						{
						playlistExpander =
								new Playlist.PlaylistExpander( inputPlaylist.id,
										inputPlaylist.name );
						if ( playlistExpander != null )
							{
							String[] files =
									resources.getStringArray( filesResourceId );
							String[] titles =
									resources.getStringArray( titlesResourceId );
							String[] descriptions =
									resources.getStringArray( descriptionsResourceId );
							String[] trackTypes =
									resources.getStringArray( trackTypesResourceId );
							playlistExpander.title = inputPlaylist.title;
							playlistExpander.author = inputPlaylist.author;
							playlistExpander.description = inputPlaylist.description;
							playlistExpander.version = inputPlaylist.version;
							expandedPlaylist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}

					// A cancel during expansion is reported even if a playlist was built.
					if ( ( ( playlistExpander != null ) &&
							playlistExpander.isCancelled() ) )
						{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, inputPlaylistId );
						}
					else if ( expandedPlaylist != null )
						{
						// The order is: status, AudioService callback, replace currentPlaylist and
						// broadcast, then the optional save. A save therefore moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded( expandedPlaylist );
						if ( expandedPlaylist != null )
							{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio421976_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
							}

						if ( doSave )
							savePlaylist( expandedPlaylist, outputFilename );
						}
					else
						{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, inputPlaylist.id );
						}
					}
				else
					{
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					}
				}
			else if ( "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.action.SAVE".equals( action ) )
				{
				// SAVING is set here and again inside savePlaylist. A null or empty filename ends
				// as ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				final String filename =
						intent.getStringExtra( "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME" );
				savePlaylist( currentPlaylist, filename );
				}
			else if ( "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.action.CANCEL".equals( action ) )
				{
				// Cancelling is handled in onStartCommand
				}
			}
		}

	/**
	 * This runs on the main thread, so a CANCEL takes effect while an earlier intent is still
	 * being handled on the worker thread. It flags the loader and the expander, and stopSelf leads
	 * to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		if ( intent != null )
			{
			String action = intent.getAction();
			if ( "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.action.CANCEL".equals( action ) )
				{
				cancelled = true;
				if ( playlistFile != null )
					playlistFile.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				if ( playlistExpander != null )
					playlistExpander.cancel();
				stopSelf();
				}
			}

		return super.onStartCommand( intent, flags, startId );
		}
	}
