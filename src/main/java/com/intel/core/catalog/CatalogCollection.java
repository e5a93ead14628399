/*
 * Wraps one collection inside a dataset of the remote catalog service and runs its item reads,
 * writes and deletes over REST. Every public operation first gets a three-legged authorization
 * string from the shared Intel.auth object. It then builds a SyncroRestService for a path of the
 * form datasets/{datasetId}/collections/{collectionId}/items[/itemId], adds the Authorization and
 * JSON Content-Type headers, and turns any failure into CatalogException. Reads go through
 * getItems(CatalogOption, String), and the other lookups delegate to it; single and bulk writes go
 * through the private saveItem, which returns the items the server echoes back. The datasetId and
 * collectionId fields must be set, by the JSON constructor or the setters, before any call,
 * because every request path is built from them.
 */
package com.intel.core.catalog;

import com.intel.api.Intel;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.core.filter.FilterQuery;
import com.intel.exception.CatalogException;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.util.Utils;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intel Catalog Collection Implementation that allows operations over items.
 * 
 */
public class CatalogCollection {

    /**
     * Ids used in every request path; they come from the JSON constructor's 'datasetId' and 'id'
     * keys or from the setters.
     */
    private String datasetId;
    private String collectionId;
    /**
     * The JSON the collection was built from, held as given and returned by getContent; it is null
     * when the no-arg constructor was used.
     */
    private JSONObject content;

    /**
     * Constructor
     * 
     */
    public CatalogCollection() {
    }

    /**
     * Constructor
     * 
     * @param collectionInfo
     */
    public CatalogCollection(JSONObject collectionInfo) throws JSONException {
        this.content = collectionInfo;
        // getString throws JSONException when 'datasetId' or 'id' is missing, so the constructor
        // fails instead of leaving an id null.
        this.datasetId = collectionInfo.getString("datasetId");
        this.collectionId = collectionInfo.getString("id");
    }

    /**
     * Return the datasetId id.
     * 
     * @return
     */
    public String getDatasetId() {
        return datasetId;
    }

    /**
     * Sets the datasetId id.
     * 
     * @param datasetId
     */
    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    /**
     * Return the collection id
     * 
     * @return
     */
    public String getCollectionId() {
        return collectionId;
    }

    /**
     * Sets the collection id.
     * 
     * @param collectionId
     */
    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    /**
     * Obtains CatalogItem object by the specific collectionId and itemId
     * 
     * @param itemId
     * @return CatalogItem object
     * @throws CatalogException
     */
    public CatalogItem getItemById(String itemId) throws CatalogException {
        // Fetches one item through getItems with the id placed in the path (items/{itemId}) and
        // takes the first returned item. It returns null when the response holds no items. Any
        // failure inside, including a CatalogException from getItems, is wrapped again in a new
        // CatalogException with the generic message.
        CatalogItem item = null;
        if (itemId != null && itemId.length() != 0) {
            CatalogIterator catalogItemRes;
            try {
                CatalogOption option = new CatalogOption();
                option.setDatasetId(datasetId);
                option.setCollectionId(collectionId);
                option.setItemId(itemId);
                // A null link makes getItems build the URL from the option instead of requesting a
                // given link.
                catalogItemRes = getItems(option, null);

                List<CatalogItem> items = catalogItemRes.getItems();

                if (items.size() > 0) {
                    item = items.get(0);
                }
            } catch (Exception e) {
                throw new CatalogException("Error to perform this action", e);
            }
        } else {
            throw new CatalogException("Invalid 'itemId' parameter. Must be a non-empty string.");
        }
        return item;
    }

    /**
     * Obtain an iterator object with the specified values
     * 
     * @param itemId - this field is to filter the result with only one object
     * @param filter - this field is to filter objects by a properties
     * @param fields - this field is to select the specific properties
     * @param orderby - to order the result
     * @param limit - to limit the result
     * @param offset - to put init the result
     * @return
     * @throws CatalogException
     */
    public CatalogIterator getItems(String itemId, FilterQuery filter, String fields, String orderby, Integer limit, Integer offset) throws CatalogException {
        // Copies this collection's ids and the query options into a CatalogOption. getItems leaves
        // any null argument out of the query string.
        CatalogOption option = new CatalogOption();
        option.setDatasetId(datasetId);
        option.setCollectionId(collectionId);
        option.setItemId(itemId);

        option.setFilter(filter);
        option.setFields(fields);

        option.setLimit(limit);
        option.setOffset(offset);
        option.setOrderby(orderby);

        return getItems(option, null);
    }

    /**
     * Obtains a list of CatalogItem based on an optional object that add optional parameters for
     * the query
     * 
     * @param optionPage
     * @param link
     * @return CatalogIterator object
     * @throws CatalogException
     */
    public CatalogIterator getItems(CatalogOption optionPage, String link) throws CatalogException {
        // A normal return is never null: a null result from executeResponse would fail at
        // setOptionPage and surface as a CatalogException.
        CatalogIterator result = null;
        String authorization = null;

        try {
            // Authorization is fetched before any request object is built, so an unauthenticated
            // caller gets the 'Authentication required' message rather than the generic one.
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new CatalogException("Authentication required to perform this action", ex);
        }

        try {
            SyncroRestService service = null;
            // A non-null link is used as the whole request URL. The option's ids and query fields
            // then play no part in the request, although the option is still attached to the
            // result.
            if (link != null) {
                service = new SyncroRestService(link);
            } else {
                String datasetUri = "datasets/" + optionPage.getDatasetId();
                String collectionUri = "collections/" + optionPage.getCollectionId();
                String itemsUri = "items";

                // Example: datasetId d1, collectionId c1 and itemId 42 give the segments
                // datasets/d1, collections/c1 and items/42 under the catalog base URL.
                if (optionPage.getItemId() != null) {
                    itemsUri += "/" + optionPage.getItemId();
                }

                service = new SyncroRestService(Settings.getCatalogBaseURL(), datasetUri, collectionUri, itemsUri);

                // Each query option is added only when non-null. The filter is rendered as a
                // MongoDB-style string, and limit and offset become decimal text, so limit 10 adds
                // $limit=10.
                if (optionPage.getFilter() != null) {
                    service.addParam("$filter", optionPage.getFilter().toMongoDBString());
                }
                if (optionPage.getFields() != null) {
                    service.addParam("$fields", optionPage.getFields());
                }

                if (optionPage.getLimit() != null) {
                    service.addParam("$limit", String.valueOf(optionPage.getLimit()));
                }
                if (optionPage.getOffset() != null) {
                    service.addParam("$offset", String.valueOf(optionPage.getOffset()));
                }
                if (optionPage.getOrderby() != null) {
                    service.addParam("$orderby", optionPage.getOrderby());
                }

            }

            // Both headers are added in the link case and in the built-URL case alike.
            service.addHeader("Authorization", authorization);
            service.addHeader("Content-Type", "application/json");

            result = service.executeResponse(1, CatalogIterator.class);
            // The iterator is given the option that produced this response, together with the
            // provider value 2.
            result.setOptionPage(optionPage);
            result.setProvider(2);

        } catch (Exception e) {
            throw new CatalogException("Error to perform this action", e);
        }
        return result;
    }

    /**
     * Deletes a specific item by itemId
     * 
     * @param itemId
     * @throws CatalogException
     */
    public void removeItemById(String itemId) throws CatalogException {
        // The null or empty id check runs before authorization, so a bad id fails without
        // contacting the service.
        String authorization = null;
        if (itemId == null || itemId.length() == 0) {
            throw new CatalogException("The itemId is required.");
        }

        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new CatalogException("Authentication required to perform this action", ex);
        }

        try {
            String datasetUri = "datasets/" + this.datasetId;
            String collectionUri = "collections/" + this.collectionId;
            String itemUri = "items/" + itemId;

            SyncroRestService service = new SyncroRestService(Settings.getCatalogBaseURL(), datasetUri, collectionUri, itemUri);

            service.addHeader("Authorization", authorization);
            service.addHeader("Content-Type", "application/json");

            ServiceResponse sResponse = service.executeResponse(4);

            // Only 204 No Content counts as success here; any other code is passed to
            // Utils.errorMessage. A RestException is wrapped keeping its own details, and any
            // other exception gets the generic message.
            if (sResponse.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
                Utils.errorMessage(sResponse);
            }
        } catch (RestException e) {
            throw new CatalogException(e);
        } catch (Exception e) {
            throw new CatalogException("Error to perform this action", e);
        }
    }

    /**
     * Create or update an catalog item
     * 
     * @param item catalog item to create or update
     * @throws CatalogException
     */
    public void updateItem(CatalogItem item) throws CatalogException {
        // Sends a one-element array {id, value} through saveItem, then copies the server's id,
        // link and, when present, value back onto the caller's item, so the same object reflects
        // what was stored. With a null item id, saveItem targets items instead of items/{id} and
        // uses its other operation code.
        try {
            JSONObject container = new JSONObject();
            JSONArray jArray = new JSONArray();

            container.put("id", item.getItemId());
            container.put("value", item.getValue());
            jArray.put(container);

            jArray = saveItem(item.getItemId(), jArray);
            // getJSONObject(0) and getString throw if the response array is empty or lacks 'id' or
            // 'link'. Those errors, and a null array from saveItem, end up as the generic
            // CatalogException.
            item.setItemId(jArray.getJSONObject(0).getString("id"));
            item.setLink(jArray.getJSONObject(0).getString("link"));

            if (jArray.getJSONObject(0).has("value")) {
                item.setValue(jArray.getJSONObject(0).getJSONObject("value"));
            }
        } catch (Exception e) {
            throw new CatalogException("Error to perform this action", e);
        }
    }

    /**
     * Update multiple catalog items as one transaction
     * 
     * @param lstItems
     * @throws CatalogException
     */
    public void updateItems(List<CatalogItem> lstItems) throws CatalogException {
        // Validate the lstItems parameter
        if (lstItems == null) {
            throw new CatalogException("Invalid parameter. Must be an object with required field 'itemsId'.");
        }

        if (lstItems.size() == 0) {
            throw new CatalogException("Invalid parameter. Must be a non-empty list of strings.");
        }

        for (CatalogItem catalogItem : lstItems) {
            // An item is rejected only when its id and its value are both null; an item with just
            // one of them passes this check.
            if (catalogItem.getItemId() == null && catalogItem.getValue() == null) {
                throw new CatalogException("Invalid parameter. CatalogItem Must be an object with required field 'Id' and 'value'.");
            }
        }

        String authorization = "";

        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new CatalogException("Authentication required to perform this action", ex);
        }

        try {
            // Generate the required JSON
            JSONObject json = new JSONObject();
            // Body shape is {data: {items: [{id, value}, ...]}} in list order; a null id or value
            // makes JSONObject.put leave that key out.
            JSONObject data = new JSONObject();
            JSONArray items = new JSONArray();

            Iterator<CatalogItem> iter = lstItems.iterator();
            while (iter.hasNext()) {
                CatalogItem catalogItem = iter.next();
                JSONObject item = new JSONObject();
                item.put("id", catalogItem.getItemId());
                item.put("value", catalogItem.getValue());
                items.put(item);
            }

            data.put("items", items);
            json.put("data", data);

            // Call the REST service
            StringBuilder url = new StringBuilder();
            // Here the URL is joined into one string with a slash before each segment, instead of
            // being passed as separate segments.
            url.append(Settings.getCatalogBaseURL());
            url.append("/datasets/").append(this.datasetId);
            url.append("/collections/").append(this.collectionId);
            url.append("/items");

            SyncroRestService service = new SyncroRestService(url.toString());
            service.addHeader("Authorization", authorization);
            service.addHeader("Content-Type", "application/json");
            service.setObject(json.toString());
            ServiceResponse sResponse = service.executeResponse(3);

            // Success is judged by 201 Created only.
            if (sResponse.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                Utils.errorMessage(sResponse);
            }

        } catch (RestException e) {
            throw new CatalogException(e);
        } catch (Exception e) {
            throw new CatalogException("Error to perform this action", e);
        }
    }

    /**
     * Delete multiple catalog items as one transaction
     * 
     * @param itemsId
     * @throws CatalogException
     */
    public void removeItems(List<String> itemsId) throws CatalogException {
        // Validate the itemsId parameter
        if (itemsId == null) {
            throw new CatalogException("Invalid parameter. Must be an object with required field 'itemsId'.");
        }

        // Both checks run before authorization, so a null or empty list fails without contacting
        // the service.
        if (itemsId.size() == 0) {
            throw new CatalogException("Invalid parameter. Must be a non-empty list of strings.");
        }

        String authorization = "";

        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new CatalogException("Authentication required to perform this action", ex);
        }

        try {
            // Generate the required JSON
            JSONObject json = new JSONObject();
            JSONObject data = new JSONObject();
            JSONArray items = new JSONArray();

            // Only ids are sent: ['a','b'] becomes {data: {items: [{id: 'a'}, {id: 'b'}]}}, posted
            // to the collection's items path with the same operation code as the single delete.
            Iterator<String> iter = itemsId.iterator();
            while (iter.hasNext()) {
                String id = iter.next();
                JSONObject item = new JSONObject();
                item.put("id", id);
                items.put(item);
            }

            data.put("items", items);
            json.put("data", data);

            // Call the REST service
            StringBuilder url = new StringBuilder();
            url.append(Settings.getCatalogBaseURL());
            url.append("/datasets/").append(this.datasetId);
            url.append("/collections/").append(this.collectionId);
            url.append("/items");

            SyncroRestService service = new SyncroRestService(url.toString());
            service.addHeader("Authorization", authorization);
            service.addHeader("Content-Type", "application/json");
            service.setObject(json.toString());
            ServiceResponse sResponse = service.executeResponse(4);

            // Success here is 200 OK, not the 204 that removeItemById expects.
            if (sResponse.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Utils.errorMessage(sResponse);
            }
        } catch (RestException e) {
            throw new CatalogException(e);
        } catch (Exception e) {
            throw new CatalogException("Error to perform this action", e);
        }
    }

    /**
     * Create one or multiple items
     * 
     * @param items
     * @throws CatalogException
     */
    public void uploadItem(List<CatalogItem> items) throws CatalogException {
        // Only each item's value is sent, with no id. saveItem gets a null id, so it targets the
        // plain items path.
        JSONArray jArray = new JSONArray();
        for (CatalogItem catalogItem : items) {
            jArray.put(catalogItem.getValue());
        }

        jArray = this.saveItem(null, jArray);

        // Each input element is replaced at the same index by an item built from the matching
        // response entry through CatalogItem.getInternalItem. The response array is read index by
        // index against the input list, so the two are matched by position. A missing or
        // unreadable entry leaves its input item in place.
        for (int i = 0; i < items.size(); i++) {
            try {
                items.set(i, CatalogItem.getInternalItem(jArray.getJSONObject(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 
     * @param itemId
     * @param items
     * @return all items save it
     * @throws CatalogException
     */
    private JSONArray saveItem(String itemId, JSONArray items) throws CatalogException {
        // Wraps the array as {data: {items: [...]}} and sends it to items or items/{itemId}. It
        // accepts 201 or 200 and returns results.items from the response JSON. Any other code is
        // passed to Utils.errorMessage, and array stays null.
        JSONArray array = null;
        String authorization = null;

        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new CatalogException("Authentication required to perform this action", ex);
        }

        try {
            JSONObject postObj = new JSONObject();
            JSONObject dataObj = new JSONObject();

            dataObj.put("items", items);
            postObj.put("data", dataObj);

            String datasetUri = "datasets/" + this.datasetId;
            String collectionUri = "collections/" + this.collectionId;
            String itemsUri = "items";
            if (itemId != null) {
                itemsUri += "/" + itemId;
            }

            SyncroRestService service = new SyncroRestService(Settings.getCatalogBaseURL(), datasetUri, collectionUri, itemsUri);

            service.addHeader("Authorization", authorization);
            service.addHeader("Content-Type", "application/json");
            service.setObject(postObj.toString());

            // Example: itemId 'x' targets items/x with operation code 3, and a null itemId targets
            // items with code 2.
            int method = itemId == null ? 2 : 3;
            ServiceResponse sResponse = service.executeResponse(method);

            if (sResponse.getResponseCode() == HttpURLConnection.HTTP_CREATED || sResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                array = sResponse.getJson().getJSONObject("results").getJSONArray("items");
            } else {
                Utils.errorMessage(sResponse);
            }

        } catch (RestException e) {
            throw new CatalogException(e);
        } catch (Exception e) {
            throw new CatalogException("Error to perform this action", e);
        }
        return array;
    }

    /**
     * Returns all values of the catalog collection
     * 
     * @return
     */
    public JSONObject getContent() {
        // Returns the constructor's JSON object itself, not a copy. It is not updated when the
        // setters change the ids or when items are saved.
        return this.content;
    }
}
