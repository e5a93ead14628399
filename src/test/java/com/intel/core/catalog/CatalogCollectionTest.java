/*
 * A catalog collection used as a caller would, against the cloud stand-in.
 */
package com.intel.core.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.intel.api.Intel;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.core.filter.FilterQuery;
import com.intel.exception.CatalogException;
import com.intel.stubs.CloudServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test runs against its own new CloudServer, so items stored in one test are not seen by
 * another.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogCollectionTest {

    private CloudServer cloud;
    private CatalogCollection collection;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        Settings.setCloudServiceEndpoint(cloud.getEndpoint());
        Intel.auth.setAccessToken(new AccessToken("test-token", AccessToken.AuthenticationType.THREE_LEGGED));
        // The JSON names dataset "shop" and collection id "fruit".
        collection = new CatalogCollection(new JSONObject("{\"datasetId\": \"shop\", \"id\": \"fruit\"}"));
    }

    @After
    public void tearDown() {
        cloud.stop();
        Intel.auth.setAccessToken(null);
    }

    @Test
    public void itemsAreUploadedQueriedUpdatedAndRemoved() throws Exception {
        List<CatalogItem> items = new ArrayList<>();
        items.add(item(null, "apple", "red", 1));
        items.add(item(null, "cherry", "red", 2));
        items.add(item(null, "plum", "blue", 3));
        // Upload fills in each item's id and link in place, and the rest of the test relies on
        // them.
        collection.uploadItem(items);
        String apple = items.get(0).getItemId();
        String cherry = items.get(1).getItemId();
        String plum = items.get(2).getItemId();
        assertNotNull(items.get(2).getLink());

        // Only apple (size 1) and cherry (size 2) are red. The expected page holds cherry alone,
        // and its value carries only the name.
        List<CatalogItem> page = collection.getItems(null, new FilterQuery().addCondition("color", "red"),
                "name", "size", 1, 1).getItems();
        assertEquals(1, page.size());
        assertEquals(cherry, page.get(0).getItemId());
        assertEquals("{\"name\":\"cherry\"}", page.get(0).getValue().toString());
        assertEquals("plum", collection.getItemById(plum).getValue().getString("name"));

        // This item has plum's id, so it replaces plum's record rather than adding one, and the
        // update sets its link to its /items/ path.
        CatalogItem ripe = item(plum, "plum", "purple", 3);
        collection.updateItem(ripe);
        assertTrue(ripe.getLink().endsWith("/items/" + plum));
        assertEquals("purple", collection.getItemById(plum).getValue().getString("color"));

        List<CatalogItem> both = new ArrayList<>();
        both.add(item(apple, "apple", "green", 1));
        both.add(item(cherry, "cherry", "black", 2));
        // Both records change in one call.
        collection.updateItems(both);
        assertEquals("green", collection.getItemById(apple).getValue().getString("color"));
        assertEquals("black", collection.getItemById(cherry).getValue().getString("color"));

        // One item is removed by id and two by a list. After that the collection must be empty and
        // a removed id must be an error.
        collection.removeItemById(apple);
        List<String> ids = new ArrayList<>();
        ids.add(cherry);
        ids.add(plum);
        collection.removeItems(ids);
        assertTrue(collection.getItems(null, null, null, null, null, null).getItems().isEmpty());
        assertThrows(CatalogException.class, () -> collection.getItemById(cherry));
    }

    @Test
    public void linksFetchTheirItemAndUpdateItemCreatesAnItem() throws Exception {
        List<CatalogItem> items = new ArrayList<>();
        items.add(item(null, "apple", "red", 1));
        items.add(item(null, "plum", "blue", 3));
        collection.uploadItem(items);
        // Following a stored item's link returns exactly that item.
        List<CatalogItem> linked = collection.getItems(null, items.get(1).getLink()).getItems();
        assertEquals(1, linked.size());
        assertEquals(items.get(1).getItemId(), linked.get(0).getItemId());
        assertEquals("plum", linked.get(0).getValue().getString("name"));

        // With a null id, updateItem creates the item and gives it an id. The value keeps exactly
        // its two fields, both locally and on the server.
        CatalogItem created = new CatalogItem(null, new JSONObject("{\"title\":\"Ubik\",\"genre\":\"sf\"}"));
        collection.updateItem(created);
        assertNotNull(created.getItemId());
        assertEquals("Ubik", created.getValue().getString("title"));
        assertEquals(2, created.getValue().length());
        JSONObject stored = collection.getItemById(created.getItemId()).getValue();
        assertEquals("sf", stored.getString("genre"));
        assertEquals(2, stored.length());
    }

    @Test
    public void badRequestsEndInCatalogException() throws Exception {
        // Empty ids and empty lists are refused with CatalogException.
        assertThrows(CatalogException.class, () -> collection.getItemById(""));
        assertThrows(CatalogException.class, () -> collection.removeItemById(""));
        assertThrows(CatalogException.class, () -> collection.removeItems(new ArrayList<>()));
        assertThrows(CatalogException.class, () -> collection.updateItems(new ArrayList<>()));

        // An unknown id comes back as code 404, with the server's message as the exception
        // message.
        CatalogException unknown = assertThrows(CatalogException.class, () -> collection.removeItemById("999"));
        assertEquals(404, unknown.getCode());
        assertEquals("Item 999 not found", unknown.getMessage());

        // Without a token the request is refused with the sign-in message, and no items end up on
        // the server.
        Intel.auth.setAccessToken(null);
        CatalogException signedOut = assertThrows(CatalogException.class,
                () -> collection.getItems(null, null, null, null, null, null));
        assertEquals("Authentication required to perform this action", signedOut.getMessage());
        assertFalse(cloud.getItems().length() > 0);
    }

    /**
     * A null id marks an item not yet stored.
     */
    private static CatalogItem item(String id, String name, String color, int size) throws Exception {
        return new CatalogItem(id, new JSONObject().put("name", name).put("color", color).put("size", size));
    }
}
