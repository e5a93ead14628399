/*
 * Subscription records to and from JSON, and the endpoint settings.
 */
package com.intel.core.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.intel.common.Settings;
import com.intel.internal.storage.Storage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionAndSettingsTest {

    /**
     * A full record. jsonToObject reads its keys, and removing storeId below makes it fail.
     */
    private static final String RECORD = "{\"subscriptionId\": \"s-1\", \"commodityCode\": \"C1\","
            + " \"productName\": \"Weather Plus\", \"productCode\": \"WP\", \"listPrice\": 4.99,"
            + " \"actualPrice\": 3.99, \"billingPeriod\": \"MONTH\", \"startDate\": \"\","
            + " \"maxNumberPeriods\": 12, \"billingType\": \"RECURRING\", \"currencyType\": \"USD\","
            + " \"locale\": \"de-DE\", \"lastBilledDate\": \"2026-11-01\", \"lastBilledPeriod\": 3,"
            + " \"nextBillingDate\": \"2026-12-01\", \"attemptFailures\": \"0\", \"storeId\": \"st\","
            + " \"subtotal\": 3.99, \"taxTotal\": 0.4, \"orderTotal\": 4.39}";

    @After
    public void tearDown() {
        // Storage and Settings keep state across tests, so the locale is cleared and DEV restored
        // to stop one test's values reaching the next.
        Storage.getInstance().setItemString("locale", null);
        Settings.setEnvironment(Settings.Environment.DEV);
    }

    @Test
    public void subscriptionReadsARecordAndWritesTheRequest() throws Exception {
        Subscription subscription = new Subscription();
        subscription.jsonToObject(new JSONObject(RECORD));
        assertEquals("s-1", subscription.getId());
        assertEquals(4.39, subscription.getOrderTotal(), 0);

        // The request carries product, price, period count and locale from the record, and sends
        // startDate as "Immediate".
        JSONObject request = subscription.objectToJson();
        assertEquals("Weather Plus", request.getString("productName"));
        assertEquals("WP", request.getString("productCode"));
        assertEquals(3.99, request.getDouble("actualPrice"), 0);
        assertEquals("Immediate", request.getString("startDate"));
        assertEquals(12, request.getInt("maxNumberPeriods"));
        assertEquals("de-DE", request.getString("locale"));

        JSONObject partial = new JSONObject(RECORD);
        partial.remove("storeId");
        // storeId is required: without it, jsonToObject throws JSONException.
        assertThrows(JSONException.class, () -> new Subscription().jsonToObject(partial));
    }

    @Test
    public void subscriptionLocaleComesFromStorageElseEnUs() throws Exception {
        Subscription subscription = new Subscription();
        // A bare CartItem is enough for objectToJson. With no locale in storage, the request uses
        // en-US.
        subscription.setItem(new CartItem());
        assertEquals("en-US", subscription.objectToJson().getString("locale"));

        // The locale is read from storage when the request is built, so a stored value replaces
        // the default.
        Storage.getInstance().setItemString("locale", "fr-FR");
        Subscription another = new Subscription();
        another.setItem(new CartItem());
        assertEquals("fr-FR", another.objectToJson().getString("locale"));
    }

    @Test
    public void environmentsSwitchBothHostsAndTheGettersFollow() {
        // Each environment switches both the API host and the commerce host that the getters build
        // on.
        Settings.setEnvironment(Settings.Environment.PROD);
        assertEquals("https://api.cloud.example/catalog/v1", Settings.getCatalogBaseURL());
        assertEquals("https://commerce.cloud.example/profile", Settings.getBillingBaseURL());
        Settings.setEnvironment(Settings.Environment.QA);
        assertEquals("https://qa.api.cloud.example/context/v1/items", Settings.getItemsURL());
        assertEquals("https://qa-commerce.cloud.example/profile", Settings.getBillingBaseURL());
        Settings.setEnvironment(Settings.Environment.INT);
        assertEquals("https://int.api.cloud.example/context/v1/states", Settings.getSensingState());
        assertEquals("https://int-commerce.cloud.example/profile", Settings.getBillingBaseURL());
        Settings.setEnvironment(Settings.Environment.DEV);
        assertEquals("https://api.cloud.example:8081/identity/v2/tokens/", Settings.getSocialTokenUrl());

        // Explicit endpoints take over: the auth URL and the billing base are built from them.
        Settings.setCloudServiceEndpoint("http://localhost:8080");
        Settings.setBillingEndpoint("http://localhost:8081");
        assertEquals("http://localhost:8080/oauth20/token", Settings.getAuthURL());
        assertEquals("http://localhost:8081/profile", Settings.getBillingBaseURL());
    }
}
