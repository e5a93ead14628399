/*
 * One item of a catalog collection: its id, its value and the link the service gave it.
 */
package com.intel.core.catalog;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogItem {

    private String itemId;
    private JSONObject value;
    private String link;

    public CatalogItem(String itemId, JSONObject value) {
        this.itemId = itemId;
        this.value = value;
    }

    /**
     * Builds an item from the service's {id, link, value}; link and value may be absent.
     */
    public static CatalogItem getInternalItem(JSONObject json) throws JSONException {
        CatalogItem item = new CatalogItem(json.getString("id"), json.optJSONObject("value"));
        item.setLink(json.optString("link", null));
        return item;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public JSONObject getValue() {
        return value;
    }

    public void setValue(JSONObject value) {
        this.value = value;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
