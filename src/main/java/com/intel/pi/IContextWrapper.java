/*
 * Abstracts the call that sends a list of historical items, so an implementation other than
 * ContextWrapper can be supplied.
 */
package com.intel.pi;

import com.intel.core.context.Item;
import com.intel.exception.ContextException;

import java.util.List;

/**
 * 
 * Interface of the ContextWrapper class.
 * 
 */
public interface IContextWrapper {
    public void setHistoricalStates(List<Item> states) throws ContextException;

}
