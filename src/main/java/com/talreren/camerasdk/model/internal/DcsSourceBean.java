package com.talreren.camerasdk.model.internal;

import java.util.List;

/**
 * One buffer entry as files: the image's path, the path of what the gallery shows, and for a
 * document its boundary points; the source type is "img" for an image and "doc" for a document.
 */
public class DcsSourceBean {
    private final String name;
    private final String path;
    /**
     * For an image this is the same file as path; for a document it is the processed image.
     */
    private final String thumbpath;
    /**
     * This is null for an image; for a document it holds the boundary as a flat list of ints.
     */
    private final List<Integer> points;
    private final String sourceType;

    public DcsSourceBean(String name, String path, String thumbpath, List<Integer> points, String sourceType) {
        this.name = name;
        this.path = path;
        this.thumbpath = thumbpath;
        this.points = points;
        this.sourceType = sourceType;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getThumbpath() {
        return thumbpath;
    }

    public List<Integer> getPoints() {
        return points;
    }

    public String getSourceType() {
        return sourceType;
    }
}
