/*
 * Stand-in for the PACS gateway SDK: what a study, series and image have in common, a UID and attributes by tag.
 */
package com.ellerel.pacs.gateway.sdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DicomObject {
    private final String uid;
    private final Map<Integer, Object> attributes = new LinkedHashMap<>();

    protected DicomObject(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setAttribute(int tag, Object value) {
        attributes.put(tag, value);
    }

    public Object getAttribute(int tag) {
        return attributes.get(tag);
    }

    public boolean hasAttribute(int tag) {
        return attributes.containsKey(tag);
    }
}
