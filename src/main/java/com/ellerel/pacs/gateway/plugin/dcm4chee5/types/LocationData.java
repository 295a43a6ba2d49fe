/*
 * Holds an image file's location as a storage ID and a path inside that storage; setters keep
 * values as given, getters pass them through CommonUtil.getStringVal, and toString prints the raw
 * fields.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5.types;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.utils.CommonUtil;

/**
 * Image file location: storage ID and path inside the storage.
 */
public class LocationData {

	private String storageId;

	private String path;

	public String getStorageId() {
		return CommonUtil.getStringVal(storageId);
	}

	public void setStorageId(String storageId) {
		this.storageId = storageId;
	}

	public String getPath() {
		return CommonUtil.getStringVal(path);
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return "{storageId='" + storageId + '\'' +
				", path='" + path + '\'' +
				'}';
	}
}
