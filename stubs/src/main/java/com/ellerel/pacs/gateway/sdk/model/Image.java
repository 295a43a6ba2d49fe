/*
 * Stand-in for the PACS gateway SDK: an image (SOP instance).
 */
package com.ellerel.pacs.gateway.sdk.model;

public class Image extends DicomObject {

    public Image(String uid) {
        super(uid);
    }
}
