/*
 * Builds the three managers once in onCreate, starting GPS and BLE there, and keeps them in a map
 * under string keys. Every client gets the same binder, whose getTriggeringManager returns the raw
 * object for the caller to cast. onDestroy stops the two started managers.
 */
package com.aldenor.orpheodroidui.triggering.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.aldenor.orpheodroidui.triggering.manager.BleTriggeringManager;
import com.aldenor.orpheodroidui.triggering.manager.GpsTriggeringManager;
import com.aldenor.orpheodroidui.triggering.manager.InfraredTriggeringManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Bound service holding the triggering managers, each under its type ("MANAGER_TYPE_INFRARED",
 * ...), which its binder hands to the screens.
 */
public class TriggeringService extends Service {

    private final Map<String, Object> triggeringManagers = new HashMap<>();
    private final TriggeringBinder binder = new TriggeringBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // The infrared manager has no start step; it only records pauses.
        triggeringManagers.put("MANAGER_TYPE_INFRARED", new InfraredTriggeringManager());
        GpsTriggeringManager gpsTriggeringManager = new GpsTriggeringManager(this);
        gpsTriggeringManager.start();
        triggeringManagers.put(GpsTriggeringManager.MANAGER_TYPE_GPS, gpsTriggeringManager);
        BleTriggeringManager bleTriggeringManager = new BleTriggeringManager(this);
        // BLE start reads the current tour once, so scanning covers only the tour current when the
        // service is created, unlike GPS, which re-reads it on each fix.
        bleTriggeringManager.start();
        triggeringManagers.put(BleTriggeringManager.MANAGER_TYPE_BLE, bleTriggeringManager);
    }

    @Override
    public void onDestroy() {
        ((GpsTriggeringManager) triggeringManagers.get(GpsTriggeringManager.MANAGER_TYPE_GPS)).stop();
        ((BleTriggeringManager) triggeringManagers.get(BleTriggeringManager.MANAGER_TYPE_BLE)).stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Hands out the service's triggering managers. */
    public class TriggeringBinder extends Binder {

        /** The manager of that type, or null. */
        public Object getTriggeringManager(String type) {
            return triggeringManagers.get(type);
        }
    }
}
