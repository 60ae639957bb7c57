/*
 * Holds one album's name, id, path, its video and image counts, and its photo list. The adapter
 * edits the counts and the list when photos are deleted.
 */
package com.nordevik.eagle.gallery.local;

import java.util.List;

public class Album implements Comparable<Album>{
    String path;
    String name;
    String id;

    int videoTotal;
    int imgTotal;

    List<ThumbnailItem> photos;


    public Album(String name, String id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String toString() {
        return "Album{" +
                ", path='" + path + '\'' +
                ", name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", photos=" + photos +
                '}';
    }

    /**
     * Orders albums by name using String.compareTo, which is case-sensitive and throws on a null
     * name.
     */
    @Override
    public int compareTo(Album another) {
        return this.name.compareTo(another.name);
    }
}
