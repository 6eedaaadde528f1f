/*
 * Stores one service per class key, and a later add under the same class replaces the earlier one.
 * getService looks up exactly the class given and returns null when nothing was added under it.
 */
package com.privotec.ttplugins.ttpcore;

import java.util.HashMap;
import java.util.Map;

/**
 * The framework's services, which the game hands to the plug-in.
 */
public class TTPServiceManager {

    /**
     * The services by their class; the game adds each one it offers.
     */
    public static class ServiceMap {
        private final Map<Class<?>, Object> mServices = new HashMap<>();

        public <T> void addService(Class<T> serviceClass, T service) {
            mServices.put(serviceClass, service);
        }

        public <T> T getService(Class<T> serviceClass) {
            return serviceClass.cast(mServices.get(serviceClass));
        }
    }
}
