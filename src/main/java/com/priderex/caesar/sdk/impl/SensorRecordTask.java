package com.priderex.caesar.sdk.impl;

import com.priderex.caesar.sdk.util.log.DebugLog;

import java.util.TimerTask;

/**
 * 传感器数据定时采集任务
 * 
 */
final class SensorRecordTask extends TimerTask {

    private PriderexServiceInterImpl service;

    SensorRecordTask(PriderexServiceInterImpl service){
        this.service=service;
    }
    
    @Override
    public final void run() {
        service.recordSensorData(); // 加载最新传感器数据
        new StringBuilder("recordSensorData:").append(service.tickCount);
        DebugLog.log();

        // The count rises after logging, so the twenty samples log as 0 to 19.
        service.tickCount++;

        // On the twentieth run: upload, stop the timer, clear sending so PriderexInitTask can start
        // again, and unregister the listeners.
        if (service.tickCount >= 20) { // 如果采样满20次
            service.uploadSensorSampleData(); // 上传采集到的传感器数据

            if (service.sampleTimer != null) {
                service.sampleTimer.cancel(); // 停止传感器数据采样
            }

            service.uploadLocationData();

            service.sending = false;
            service.unregisterSensorListeners();
        }
    }
}
