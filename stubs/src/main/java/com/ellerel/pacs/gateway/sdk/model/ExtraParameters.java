/*
 * Stand-in for the PACS gateway SDK: extra request parameters (the plug-in uses none).
 */
package com.ellerel.pacs.gateway.sdk.model;

public class ExtraParameters {
}
