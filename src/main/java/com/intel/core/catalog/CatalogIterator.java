/*
 * One page of items that a catalog query answered, with the option that asked for it.
 */
package com.intel.core.catalog;

import com.intel.util.JSONable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogIterator implements JSONable {

    private List<CatalogItem> items = new ArrayList<CatalogItem>();
    private CatalogOption optionPage;
    private int provider;

    /**
     * Reads the items from results.items of the response.
     */
    @Override
    public void jsonToObject(JSONObject aJsonObject) throws JSONException {
        JSONArray array = aJsonObject.getJSONObject("results").getJSONArray("items");
        items = new ArrayList<CatalogItem>();
        for (int i = 0; i < array.length(); i++) {
            items.add(CatalogItem.getInternalItem(array.getJSONObject(i)));
        }
    }

    @Override
    public JSONObject objectToJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CatalogItem item : items) {
            array.put(new JSONObject().put("id", item.getItemId()).put("link", item.getLink()).put("value", item.getValue()));
        }
        return new JSONObject().put("results", new JSONObject().put("items", array));
    }

    public List<CatalogItem> getItems() {
        return items;
    }

    public void setOptionPage(CatalogOption optionPage) {
        this.optionPage = optionPage;
    }

    public void setProvider(int provider) {
        this.provider = provider;
    }
}
