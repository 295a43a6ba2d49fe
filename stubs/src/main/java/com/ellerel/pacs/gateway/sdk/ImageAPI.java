/*
 * Stand-in for the PACS gateway SDK: the image interface that the gateway calls on the plug-in.
 */
package com.ellerel.pacs.gateway.sdk;

import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;

import java.io.InputStream;
import java.nio.file.Path;

public interface ImageAPI {

    InputStream getImageInputStream(String studyUID, String seriesUID, String objectUID, ExtraParameters extra);

    InputStream getImageInputStream(String studyUID, String seriesUID, String objectUID);

    Path getImagePath(String studyUID, String seriesUID, String objectUID, ExtraParameters extra);

    Path getImagePath(String studyUID, String seriesUID, String objectUID);
}
