package com.priderex.caesar.sdk.impl;

import com.priderex.caesar.sdk.net.ErrorListener;
import com.priderex.caesar.sdk.net.RequestError;

/**
 * 请求出错时的回调
 * 
 */
final class TaskResultCallback implements ErrorListener {

    private PriderexServiceInterImpl service;
    
    private int type;
    
    TaskResultCallback(PriderexServiceInterImpl service,int type){
        this.service=service;
        this.type=type;
    }
    
    @Override
    public final void onError(RequestError error) {
        // Only request type 3 reacts to an error; failures of every other type are ignored.
        if (type == 3)
            service.logConnectionUploadFailure();
    }
}
