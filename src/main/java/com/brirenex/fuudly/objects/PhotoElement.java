/*
 * Holds one local media item as a file, a path stored in name, and an optional date, id and video
 * flag; the two-argument constructor leaves date and id null and isVideo false.
 */
package com.brirenex.fuudly.objects;

import java.io.File;

public class PhotoElement {

    public File file;
    public String name;
    public Integer date;
    public Long id;
    public boolean isVideo = false;

    public PhotoElement(String path, File file) {

        this.file = file;
        this.name = path;
    }

    public  PhotoElement(String path, File file, Integer date, Long id, boolean isVideo) {

        this.file = file;
        this.name = path;
        this.date = date;
        this.id =id;
        this.isVideo = isVideo;
    }
}
