package de.lorvenix.portal.dto;

import java.io.Serializable;

/**
 * Colors of an app: the base color as r, g, b and optional "#RRGGBB" colors for header and menu
 */
public class AppColor implements Serializable {
    public int r;
    public int g;
    public int b;

    public String aos_headerBgColor;
    public String aos_headerTextColor;
    public String aos_menuBgColor;
    public String aos_menuTextColor;
    public String aos_menuIconColor;
    public String aos_menuHeaderBgColor;
    public String aos_menuHeaderTextColor;
    public String aos_selectedItemBackgroundColor;
    public String aos_selectedItemColor;
}
