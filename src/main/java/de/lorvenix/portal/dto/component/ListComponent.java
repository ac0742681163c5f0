package de.lorvenix.portal.dto.component;

import java.io.Serializable;
import java.util.List;

/**
 * A list component: its entries and the entry to open, if any
 */
public class ListComponent implements Serializable {
    private String selectedPoiId;
    private List<ListEntry> entries;

    public String getSelectedPoiId() {
        return selectedPoiId;
    }

    public void setSelectedPoiId(String selectedPoiId) {
        this.selectedPoiId = selectedPoiId;
    }

    public List<ListEntry> getEntries() {
        return entries;
    }
}
