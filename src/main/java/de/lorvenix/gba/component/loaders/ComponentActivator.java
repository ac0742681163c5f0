package de.lorvenix.gba.component.loaders;

import de.lorvenix.portal.dto.DeviceInfo;

import java.util.List;

/**
 * Activation of components for this device, e.g. by a beacon nearby; loaded as a LoadComponentEvent of
 * {@link ComponentActivatorResponse} with the activation type among its args.
 */
public class ComponentActivator {
    public static final String TYPE_BEACON = "beacon";

    /**
     * Result of an activation; processed is set by the first screen that handled it.
     */
    public static class ComponentActivatorResponse {
        public boolean processed;
        public boolean success;
        public boolean quiet;
        public DeviceInfo deviceInfo;
        public List<String> activatedComponents;
    }
}
