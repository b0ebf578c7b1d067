/*
 * Holds one MediaStore image id, set once at construction and read through getId.
 */
package com.lanbetec.model;

/**
 * An image of MediaStore.Images, known by its MediaStore id.
 */
public class Photo {
    private final long id;

    public Photo(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
