package com.jallelia.bestanimesongs;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * The tags of a cached MP3 file that a track's details show.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
    public String year;
    public String license;
    public String licenseUrl;

    /**
     * Reads the ID3 tags of the MP3 file at path (ID3v2 when there is one, else ID3v1), or returns
     * null when it has neither; a file that cannot be read as MP3 gives an IOException.
     */
    static TrackInfo read(final String path) throws IOException {
        final Mp3File file;
        try {
            file = new Mp3File(path);
        } catch (final UnsupportedTagException | InvalidDataException e) {
            // Tag and data errors from mp3agic are rethrown as IOException, so callers handle one
            // failure type.
            throw new IOException(e);
        }
        // ID3v2 extends ID3v1 in mp3agic, so one variable can hold either tag. A v2 tag wins when
        // both exist.
        final ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.getId3v1Tag();
        if (tag == null) return null;
        final TrackInfo info = new TrackInfo();
        info.artist = tag.getArtist();
        info.album = tag.getAlbum();
        info.genre = tag.getGenreDescription();
        info.year = tag.getYear();
        if (tag instanceof ID3v2) {
            info.license = ((ID3v2) tag).getCopyright();
            info.licenseUrl = ((ID3v2) tag).getCopyrightUrl();
        }
        return info;
    }
}
