/*
 * Completes one upload request for the ids it was given. On success it deletes those rows; on
 * failure it keeps them, so a later upload resends them. Both paths release the ids from
 * StatManager's in-flight set.
 */
package com.priderex.caesar.sdk.stat;

import com.priderex.caesar.sdk.device.CommonUtils;
import com.priderex.caesar.sdk.device.UploadCallback;

final class StatUploadCallback implements UploadCallback {
	private StatManager manager;
	private Long[] ids;

	StatUploadCallback(StatManager statManager, Long[] uploadingIds) {
		manager = statManager;
		ids = uploadingIds;
	}

	@Override
	public final void onFailure(int status, String message) {
		manager.removeUploadedIds(ids);
		manager.debugLog("upload failed statu:" + status + ",message:" + message);
	}

	@Override
	public final void onSuccess(String message) {
		manager.debugLog("upload success:" + CommonUtils.joinLongs(ids));
		// Deleting before releasing the ids ensures that once they leave the in-flight set, no
		// later query can return these rows.
		manager.dao.deleteByIds(ids);
		manager.removeUploadedIds(ids);
	}
}
