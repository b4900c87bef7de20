/*
 * Describes one playlist track as an immutable value whose string fields are never null and whose
 * Source decides how AudioService opens it: an asset comes from the APK, anything else comes from
 * a path or URL. Source.parse turns the configured type strings into the enum and falls back on
 * the uri's scheme. isSameAs and isSame recognise the current track across separate objects, since
 * parcelling creates new ones. The Parcelable methods write and read the fields in one fixed
 * order.
 */
package com.brameno.mobilelegendsoundboard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: uri is the track_files entry (an asset name relative to the playlist's
 * folder, or a URL), title and description come from the resource arrays, artist, album and year
 * may be empty. Parcelable, because it goes into saved state and into the intent to
 * SetRingtoneService.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, parsed in one place from the strings of R.array.*_track_types:
	 * "asset" (a sound packaged in the app's assets), "remote" (a file at an http or https URL),
	 * "stream" (a live stream) and "playlist" (an .m3u list, replaced by its tracks when the
	 * playlist is expanded).
	 */
	public enum Source {
		/**
		 * These type strings are what parse compares against after trimming and lowercasing, so
		 * they must stay lowercase.
		 */
		ASSET("asset"),
		REMOTE("remote"),
		STREAM("stream"),
		PLAYLIST("playlist");

		public final String type;

		Source(String type) {
			this.type = type;
		}

		/**
		 * Only STREAM counts as live; a REMOTE file has an end and can be cached.
		 */
		public boolean isLive() {
			return this == STREAM;
		}

		/**
		 * Trims and ignores case. An unknown type is a remote file when the uri is an http(s) URL,
		 * otherwise an asset.
		 */
		public static Source parse(String type, String uri) {
			// Locale.ROOT keeps lowercasing independent of the device language. Example: " Stream
			// " becomes "stream" and matches STREAM.
			String t = (type != null) ? type.trim().toLowerCase(Locale.ROOT) : "";
			for (Source source : values()) {
				if (source.type.equals(t))
					return source;
			}
			return isUrl(uri) ? REMOTE : ASSET;
		}

		static boolean isUrl(String uri) {
			String u = (uri != null) ? uri.trim().toLowerCase(Locale.ROOT) : "";
			return u.startsWith("http://") || u.startsWith("https://");
		}
	}

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final Source source;

	public AudioItem(String uri, String title, String description, String artist, String album, String year, Source source) {
		// Every null string becomes "" and a null source becomes ASSET, so later code calls length
		// and equals without null checks.
		this.uri = (uri != null) ? uri : "";
		this.title = (title != null) ? title : "";
		this.description = (description != null) ? description : "";
		this.artist = (artist != null) ? artist : "";
		this.album = (album != null) ? album : "";
		this.year = (year != null) ? year : "";
		this.source = (source != null) ? source : Source.ASSET;
	}

	/** A placeholder for "no current item": empty strings, an asset source, matches no item. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", "", "", "", Source.ASSET);
	}

	/** A remote file may be downloaded to the cache; callers also exclude live streams. */
	public boolean isCacheable() {
		return source == Source.REMOTE;
	}

	/** An asset in the APK, opened with getAssets().openFd(folder + "/" + uri). */
	public boolean isLocalAsset() {
		return source == Source.ASSET;
	}

	public boolean hasUri() {
		// False for the empty item, which is how isSameAs keeps that item from matching anything,
		// including another empty item.
		return uri.length() > 0;
	}

	/** The same track: equal uri, source and title. The empty item matches nothing. */
	public boolean isSameAs(AudioItem o) {
		// Description, artist, album and year are not compared, so two entries that differ only in
		// those fields count as the same track.
		return (o != null) && hasUri() && uri.equals(o.uri) && (source == o.source) && title.equals(o.title);
	}

	/** Null-safe isSameAs: false if either is null. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return (a != null) && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in the order createFromParcel reads them back; adding or moving a
		// field means changing both places.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// The constant's name is written, not its type string, because createFromParcel restores
		// it with valueOf.
		dest.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so these reads follow the write order.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), Source.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
