/*
 * Stand-in for the PACS gateway SDK: a study with its series.
 */
package com.ellerel.pacs.gateway.sdk.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Study extends DicomObject {
    private final List<Series> series = new ArrayList<>();

    public Study(String uid) {
        super(uid);
    }

    public void addSeries(Series item) {
        series.add(item);
    }

    public Collection<Series> getSeries() {
        return series;
    }
}
