/*
 * Single location test that FilterChain calls in order; returning true keeps the fix.
 */
package com.intel.pi.provider.location.filter;

import android.location.Location;

public interface IFilter {

  /**
   * Applies a filter to newLocation
   * @param newLocation location with packet to check
   * @return true if newLocation passes the filter, false otherwise
   */
  public boolean pass( Location newLocation );
}
