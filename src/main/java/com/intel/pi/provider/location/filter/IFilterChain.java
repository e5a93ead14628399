/*
 * Ordered set of location filters; LocationObserver drops a fix when applyFilter returns true, the
 * reverse of IFilter.pass.
 */
package com.intel.pi.provider.location.filter;

import android.location.Location;

public interface IFilterChain {

  /**
   * Add a location update filter to the chain
   * @param filterObject the filter implementation
   */
  public void addFilter( IFilter filterObject );

  /**
   * Removes a location update filter from the chain
   * @param filterObject filter implementation
   */
  public void removeFilter( IFilter filterObject );

  /**
   * Processes newLocation through all registered filters
   * @param newLocation object with location packet
   * @return true if packet does not pass the filter chain criteria, false otherwise
   */
  public boolean applyFilter( Location newLocation );

}
