package com.brirolio.cardiosurprise.model;

/**
 * A track to play: its display name and the path of its file.
 */
public class MusicTrack {

    private String name;
    private String uri;

    public MusicTrack(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }
}
