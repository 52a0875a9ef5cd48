package com.jallelia.bestanimesongs;

/**
 * One track of a playlist: its title, the link it is downloaded from, a description and its type.
 */
public class AudioItem {
    public String title;
    /**
     * source is the key for the audio cache and for the grid's activated track.
     */
    public String source;
    public String description;
    public String type;

    public AudioItem(final String title, final String source, final String description, final String type) {
        this.title = title;
        this.source = source;
        this.description = description;
        this.type = type;
    }
}
