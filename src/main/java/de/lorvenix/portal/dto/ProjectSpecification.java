package de.lorvenix.portal.dto;

import java.io.Serializable;
import java.util.List;

import de.lorvenix.portal.dto.component.ComponentReference;

/**
 * Specification of an app: its name, its colors and the components it offers
 */
public class ProjectSpecification implements Serializable {
    private String name;
    private AppColor appColor;
    private List<ComponentReference> components;

    public String getName() {
        return name;
    }

    public AppColor getAppColor() {
        return appColor;
    }

    public List<ComponentReference> getComponents() {
        return components;
    }
}
