package com.brameto.laguavrillavignemp3offline;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist: where it is and what it is.
public class AudioItem implements Parcelable {
    // The kinds of entry in a playlist's types array.
    public enum Type {
        /**
         * Parcels carry the constant's name, so renaming one breaks createFromParcel for items
         * parcelled by the old name.
         */
        AUDIO, LIVE_STREAM, M3U, PLS;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        // A file that lists tracks, standing for those tracks.
        public boolean isPlaylistFile() {
            return this == M3U || this == PLS;
        }

        // The name as the types array writes it ("audio", "live_stream", "m3u", "pls"); anything
        // else is a plain track.
        public static Type fromName(String name) {
            for (Type type : values()) {
                // Matches ignoring case, e.g. "m3u" and "M3U"; a null name matches nothing and
                // gives AUDIO.
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    /**
     * Shared by every caller of empty(), so its public fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    // An asset path (under the playlist's folder), a local file path or a remote uri.
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String link;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    // A shared item that stands for no track.
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    // A path relative to the app's assets: neither remote nor a file path or uri.
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote() && !uri.startsWith("/") && !uri.contains(":");
    }

    // Only a remote file can be downloaded into the cache.
    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    public boolean isSameTrack(AudioItem other) {
        // A null uri is never the same track, even as itself; areSame catches the identical
        // reference first.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameTrack(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the read order in createFromParcel. type must not be null here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(link);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.link = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
