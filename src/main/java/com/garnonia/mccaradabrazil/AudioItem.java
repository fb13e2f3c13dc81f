/*
 * Holds one playlist track's text fields and kind, and carries them between components as a
 * Parcelable. The constructor turns null uri, title and description into "" and picks a type when
 * none is given, so later comparisons never meet a null field. writeToParcel writes all nine
 * fields as one string array in a fixed order, and CREATOR reads them back by position.
 */
package com.garnonia.mccaradabrazil;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: a bundled asset, a remote file, a live stream or a remote playlist */
public class AudioItem implements Parcelable
{
	/** The kind of a track; R.array.*_track_types holds the constant names in lower case */
	public enum TrackType
	{
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/** Parses a track-types array value; an unknown value is FILE for a web uri, else ASSET */
		public static TrackType parse(String value, String uri)
		{
			try
			{
				// Trimming and upper-casing with Locale.US maps " stream" to STREAM on any device
				// locale; a null value throws NullPointerException, which the catch also takes.
				return valueOf(value.trim().toUpperCase(Locale.US));
			}
			catch (RuntimeException e)
			{
				return uri != null && uri.matches("(?i)https?://.*") ? FILE : ASSET;
			}
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public String composer = "";
	public String label = "";
	public TrackType type;

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		// With a null type the kind is guessed from the uri alone: a web uri gives FILE, anything
		// else ASSET.
		this.type = type != null ? type : TrackType.parse("", this.uri);
	}

	/** The shared empty item, compared by reference */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == null ? b == null : a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other)
	{
		// Identity is the uri and title only, so the type and the metadata fields do not affect
		// it.
		return other != null && uri.equals(other.uri) && title.equals(other.title);
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/** Whether the track can be downloaded to the cache */
	public boolean isCacheable()
	{
		return type == TrackType.FILE;
	}

	/** Whether the uri is a web address worth sharing */
	public boolean isRemote()
	{
		return type != TrackType.ASSET;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The order is a contract with createFromParcel, which reads index 8 as the type name and
		// 3 to 7 as the metadata.
		out.writeStringArray(new String[] { uri, title, description, artist, album, year, composer, label, type.name() });
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String[] s = in.createStringArray();
			// valueOf is enough here because writeToParcel always wrote an exact constant name.
			AudioItem item = new AudioItem(s[0], s[1], s[2], TrackType.valueOf(s[8]));
			item.artist = s[3];
			item.album = s[4];
			item.year = s[5];
			item.composer = s[6];
			item.label = s[7];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
