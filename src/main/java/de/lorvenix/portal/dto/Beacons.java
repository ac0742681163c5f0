package de.lorvenix.portal.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The beacons of the app by id, and the ids by "UUID/major/minor"
 */
public class Beacons implements Serializable {
    public Map<String, Beacon> map = new HashMap<>();
    public Map<String, String> extId2intIdMap = new HashMap<>();
}
