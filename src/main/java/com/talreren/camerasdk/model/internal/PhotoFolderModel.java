package com.talreren.camerasdk.model.internal;

import java.util.ArrayList;

/**
 * The photos the gallery grid shows, as paths in buffer order.
 */
public class PhotoFolderModel {
    /**
     * Whether the grid leads with a take-photo cell; the gallery builds its models without one.
     */
    private final boolean takePhotoEnabled;
    private final ArrayList<String> photos = new ArrayList<String>();

    public PhotoFolderModel(boolean takePhotoEnabled) {
        this.takePhotoEnabled = takePhotoEnabled;
    }

    public boolean isTakePhotoEnabled() {
        return takePhotoEnabled;
    }

    /**
     * Duplicates and null are kept as given, in adding order.
     */
    public void addPhoto(String photoPath) {
        photos.add(photoPath);
    }

    /**
     * The live list, not a copy: changes made through it change the model.
     */
    public ArrayList<String> getPhotos() {
        return photos;
    }
}
