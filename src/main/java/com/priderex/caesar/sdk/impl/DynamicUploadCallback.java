package com.priderex.caesar.sdk.impl;

import com.priderex.caesar.sdk.net.ResponseListener;
import com.priderex.caesar.sdk.util.log.DebugLog;

import org.json.JSONObject;

/**
 * 动态信息上传回调
 * 
 */
final class DynamicUploadCallback implements ResponseListener {

    private int type;

    DynamicUploadCallback(int type){
        this.type=type;
    }
    
    @Override
    public final void onResponse(Object object) {
        // The response must be a JSONObject; any other type throws ClassCastException here.
        JSONObject returnJson = (JSONObject) object;
        new StringBuilder("upload dynamic Data success, type:").append(type).append(",response:")
                .append(returnJson.toString());
        DebugLog.log();
    }
}
