/*
 * Small working replacement for the image selector library's picked image: a file's name and path.
 */
package com.melsalin.zala.libs.ImageSelector.model;

public class Image {
    private final String name;
    private final String path;

    public Image(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
