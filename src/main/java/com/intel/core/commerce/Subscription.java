/*
 * Holds one recurring-billing record and converts it to and from JSON through the JSONable
 * methods. jsonToObject reads every response field, putting the product data into a CartItem and
 * the billing state and totals into fields. objectToJson writes only the product and billing
 * request fields, with defaults for startDate and locale. item must be set, through setItem or an
 * earlier jsonToObject, before objectToJson is called.
 */
package com.intel.core.commerce;

import com.intel.internal.storage.Storage;
import com.intel.util.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription implements JSONable{

    private String id;
    private CartItem item;
    private String billingPeriod;
    private String startDate;
    private Integer maxNumberPeriods;

    private String billingType;
    private String currencyType;
    private String locale;

    private String lastBilledDate;
    private Integer lastBilledPeriod;
    private String nextBillingDate;
    private String storeId;
    private String attemptFailures;
    private String status;

    private Double subtotal;
    private Double taxTotal;
    private Double orderTotal;

    public Subscription() {
    }

    @Override
    public void jsonToObject(JSONObject aJsonObject) throws JSONException {
        // Every key is read with getString, getInt or getDouble, which throw JSONException when a
        // key is absent, so the input must carry all of them. The id comes from 'subscriptionId',
        // and status is not read here.
        id = aJsonObject.getString("subscriptionId");
        
        // An existing item is reused and overwritten rather than replaced, so a CartItem the
        // caller set receives these product values.
        if(item == null ) {
            item = new CartItem();
        }        
        item.setCommodityCode(aJsonObject.getString("commodityCode"));
        item.setName(aJsonObject.getString("productName"));
        item.setExternalProductCode(aJsonObject.getString("productCode"));
        item.setListPrice(aJsonObject.getDouble("listPrice"));
        item.setActualPrice(aJsonObject.getDouble("actualPrice"));
        
        billingPeriod = aJsonObject.getString("billingPeriod");
        startDate = aJsonObject.getString("startDate");
        maxNumberPeriods = aJsonObject.getInt("maxNumberPeriods");
        billingType = aJsonObject.getString("billingType");
        currencyType = aJsonObject.getString("currencyType");
        locale = aJsonObject.getString("locale");
        lastBilledDate = aJsonObject.getString("lastBilledDate");
        lastBilledPeriod = aJsonObject.getInt("lastBilledPeriod");
        nextBillingDate = aJsonObject.getString("nextBillingDate");
        attemptFailures = aJsonObject.getString("attemptFailures");
        storeId = aJsonObject.getString("storeId");      
        subtotal = aJsonObject.getDouble("subtotal");
        taxTotal = aJsonObject.getDouble("taxTotal");
        orderTotal = aJsonObject.getDouble("orderTotal");        
    }

    @Override
    public JSONObject objectToJson() throws JSONException {
        JSONObject json = new JSONObject();
        // item is dereferenced without a check, so a missing item throws NullPointerException. The
        // id, storeId, status, billing history and totals are never written.
        json.put("productName", item.getName());
        json.put("productCode", item.getExternalProductCode());
        json.put("commodityCode", item.getCommodityCode());
        json.put("listPrice", item.getListPrice());
        json.put("actualPrice", item.getActualPrice());

        json.put("billingPeriod", billingPeriod);
        // A null or empty startDate is sent as the text Immediate; for example, startDate ""
        // yields "startDate":"Immediate".
        json.put("startDate", (startDate != null && startDate.length() > 0) ? startDate : "Immediate");
        // A null maxNumberPeriods, billingPeriod, billingType or currencyType is left out of the
        // JSON, because JSONObject.put with a null value removes the key.
        json.put("maxNumberPeriods", maxNumberPeriods);
        json.put("billingType", billingType);
        json.put("currencyType", currencyType);
        
        // A null locale is filled from Storage's 'locale' entry, or else en-US. The result is kept
        // in the field, so getLocale and later calls return it without reading storage again.
        if (locale == null) {
            Storage storage = Storage.getInstance();
            if (storage != null && storage.getItemString("locale") != null) {
                locale = storage.getItemString("locale");
            } else {
                locale = "en-US";
            }
        }

        json.put("locale", locale);
        return json;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CartItem getItem() {
        return item;
    }

    public void setItem(CartItem item) {
        this.item = item;
    }

    public String getBillingPeriod() {
        return billingPeriod;
    }

    public void setBillingPeriod(String billingPeriod) {
        this.billingPeriod = billingPeriod;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public Integer getMaxNumberPeriods() {
        return maxNumberPeriods;
    }

    public void setMaxNumberPeriods(Integer maxNumberPeriods) {
        this.maxNumberPeriods = maxNumberPeriods;
    }

    public String getBillingType() {
        return billingType;
    }

    public void setBillingType(String billingType) {
        this.billingType = billingType;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLastBilledDate() {
        return lastBilledDate;
    }

    public void setLastBilledDate(String lastBilledDate) {
        this.lastBilledDate = lastBilledDate;
    }

    public Integer getLastBilledPeriod() {
        return lastBilledPeriod;
    }

    public void setLastBilledPeriod(Integer lastBilledPeriod) {
        this.lastBilledPeriod = lastBilledPeriod;
    }

    public String getNextBillingDate() {
        return nextBillingDate;
    }

    public void setNextBillingDate(String nextBillingDate) {
        this.nextBillingDate = nextBillingDate;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getAttemptFailures() {
        return attemptFailures;
    }

    public void setAttemptFailures(String attemptFailures) {
        this.attemptFailures = attemptFailures;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Double getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(Double subtotal) {
        this.subtotal = subtotal;
    }

    public Double getTaxTotal() {
        return taxTotal;
    }

    public void setTaxTotal(Double taxTotal) {
        this.taxTotal = taxTotal;
    }

    public Double getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(Double orderTotal) {
        this.orderTotal = orderTotal;
    }

}
