/*
 * Runs a location through filters in insertion order and stops at the first filter whose pass
 * returns false. It then reports true, meaning rejected. Filters after that one never see the fix,
 * which matters for stateful filters.
 */
package com.intel.pi.provider.location.filter;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class FilterChain implements IFilterChain{

  private List<IFilter> mFilters = null;

  public FilterChain() {
    mFilters = new ArrayList<IFilter>( );
  }

  @Override
  public void addFilter( IFilter filterObject ) {
    // Duplicates, as decided by equals, are ignored so a filter runs at most once per fix.
    if ( mFilters.contains( filterObject ) ) {
      return;
    }
    mFilters.add( filterObject );
  }

  @Override
  public void removeFilter( IFilter filterObject ) {
    if ( mFilters.contains( filterObject ) ) {
      mFilters.remove( filterObject );
    }
  }

  @Override
  public boolean applyFilter( Location newLocation ) {
    for ( IFilter f : mFilters ) {
      if ( !f.pass( newLocation ) ) {
        return true;
      }
    }
    return false;
  }
}
