/*
 * Where a catalog query looks and how it narrows its answer; a null option is left out.
 */
package com.intel.core.catalog;

import com.intel.core.filter.FilterQuery;

public class CatalogOption {

    private String datasetId;
    private String collectionId;
    private String itemId;
    private FilterQuery filter;
    private String fields;
    private Integer limit;
    private Integer offset;
    private String orderby;

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public FilterQuery getFilter() {
        return filter;
    }

    public void setFilter(FilterQuery filter) {
        this.filter = filter;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }
}
