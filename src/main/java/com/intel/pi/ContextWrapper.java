/*
 * Forwards a list of items to Intel.context.setHistoricalStates, so callers depend on
 * IContextWrapper rather than the static call, and any ContextException passes straight through.
 */
package com.intel.pi;

import com.intel.api.Intel;
import com.intel.core.context.Item;
import com.intel.exception.ContextException;

import java.util.List;

/**
 * ContextWrapper allow a level of indirection to Intel.context in order to
 * replace it with a mock while testing.
 * 
 */
public class ContextWrapper implements IContextWrapper {

    @Override
    public void setHistoricalStates(List<Item> states) throws ContextException {
        Intel.context.setHistoricalStates(states);
    }
}
