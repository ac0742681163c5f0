/*
 * Mutable holder for one entry of the navigation menu. The constructor fills the reference, name,
 * icon drawable, icon set, icon name, title and position. The fragment class, admin flag,
 * component state and type metadata start as null or false and change only through their setters.
 * No method computes anything, since each getter returns its field as last set.
 */
package de.lorvenix.gba.navigation;

import android.graphics.drawable.Drawable;

import de.lorvenix.portal.dto.component.ComponentReference;

/**
 * An entry of the navigation menu: the component it opens, how it is shown and the fragment class to show
 */
public class NavigationItem {
    private String ref;
    private String name;
    private Drawable icon;
    private String iconSet;
    private String iconName;
    private String title;
    /**
     * Stored as passed, with no range check and no ordering against other items.
     */
    private int position;
    /**
     * Null until setFragmentClazz is called, so callers that show the entry must set it first.
     */
    private Class<?> fragmentClazz;
    private boolean adminItem;
    /**
     * Null until set, even though a ComponentReference carries a state.
     */
    private ComponentReference.ComponentState state;
    private String typeMetaData;

    public NavigationItem(String ref, String name, Drawable icon, String iconSet, String iconName, String title, int position) {
        this.ref = ref;
        this.name = name;
        this.icon = icon;
        this.iconSet = iconSet;
        this.iconName = iconName;
        this.title = title;
        this.position = position;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getIconSet() {
        return iconSet;
    }

    public void setIconSet(String iconSet) {
        this.iconSet = iconSet;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Class<?> getFragmentClazz() {
        return fragmentClazz;
    }

    public void setFragmentClazz(Class<?> fragmentClazz) {
        this.fragmentClazz = fragmentClazz;
    }

    public boolean getAdminItem() {
        return adminItem;
    }

    public void setAdminItem(boolean adminItem) {
        this.adminItem = adminItem;
    }

    public ComponentReference.ComponentState getState() {
        return state;
    }

    public void setState(ComponentReference.ComponentState state) {
        this.state = state;
    }

    public String getTypeMetaData() {
        return typeMetaData;
    }

    public void setTypeMetaData(String typeMetaData) {
        this.typeMetaData = typeMetaData;
    }
}
