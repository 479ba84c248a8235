package com.priderex.caesar.sdk.impl;

import com.priderex.caesar.sdk.util.log.DebugLog;

/**
 * 
 * 初始化任务，只执行一次，直到采集结束后被重置
 *
 */
final class PriderexInitTask implements Runnable {

    private PriderexServiceInterImpl service;

    PriderexInitTask(PriderexServiceInterImpl service){
        this.service=service;
    }
    
    @Override
    public final void run() {
        // The sending flag makes repeat runs do nothing until SensorRecordTask clears it after the
        // twentieth sample.
        if (!service.sending) { // 已经开始则不再重复执行
            DebugLog.log();
            if (service.online) {
                service.loadInitCellInfo();
                service.uploadDataConnection();
            }
            service.startSensorSampling();
            service.sending = true;
        }
    }
}
