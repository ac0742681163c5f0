package de.lorvenix.portal.dto;

import java.io.Serializable;
import java.util.List;

import de.lorvenix.portal.dto.component.ComponentReference;
import de.lorvenix.portal.dto.component.ComponentType;

/**
 * What the server knows about this device: its ids and tokens and the components activated on it
 */
public class DeviceInfo implements Serializable {
    private String deviceId;
    private String pin;
    private String connectToken;
    private WebToken webToken;
    private List<ComponentReference> components;
    public boolean adminDevice;

    public String getDeviceId() {
        return deviceId;
    }

    public String getPin() {
        return pin;
    }

    public String getConnectToken() {
        return connectToken;
    }

    public WebToken getWebToken() {
        return webToken;
    }

    public List<ComponentReference> getComponents() {
        return components;
    }

    public boolean isAdminDevice() {
        return adminDevice;
    }

    public void setAdminDevice(boolean adminDevice) {
        this.adminDevice = adminDevice;
    }

    /**
     * The reference of the component with this name, null when there is none
     */
    public ComponentReference getComponentRefByName(String name) {
        if (name == null || components == null) {
            return null;
        }
        for (ComponentReference ref : components) {
            if (ref != null && name.equals(ref.getName())) {
                return ref;
            }
        }
        return null;
    }

    /**
     * The type of the component with this name, null when there is none
     */
    public ComponentType getTypeByComponentName(String name) {
        ComponentReference ref = getComponentRefByName(name);
        return ref == null ? null : ref.getType();
    }
}
