/*
 * Component kinds as the server names them. Gson maps a JSON string only to the constant of
 * exactly that name, including case and underscores.
 */
package de.lorvenix.portal.dto.component;

/**
 * The kinds of component an app can hold
 */
public enum ComponentType {
    Application,
    BlueCode,
    BonusCampaign,
    Booklet,
    Chat,
    Coupons,
    Custom,
    DSAWS_IDCard,
    FileShare,
    Gallery,
    Help,
    ImageNavigation,
    InteractiveList,
    ItemTracker,
    List,
    Map,
    Profile,
    PushHistory,
    Recommendation,
    ResourceManagement,
    ResourceUpload,
    TextImage,
    TwoShotImageProvider,
    WIFIConnect,
    Wikitude_AR,
    Workbook
}
