/*
 * Stand-in for the PACS gateway SDK: a series with its images.
 */
package com.ellerel.pacs.gateway.sdk.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Series extends DicomObject {
    private final List<Image> images = new ArrayList<>();

    public Series(String uid) {
        super(uid);
    }

    public void addImage(Image image) {
        images.add(image);
    }

    public Collection<Image> getImages() {
        return images;
    }
}
