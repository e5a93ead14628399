/*
 * Adapts Android LocationListener callbacks to an IStrategyObserver. Each non-null fix first goes
 * through the optional filter chain and reaches the strategy only if not rejected. When a provider
 * is disabled, a synthetic fix with provider "disabled" and the current time is sent instead.
 * Status and enable events are ignored.
 */
package com.intel.pi.provider.location.common;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.intel.pi.provider.location.filter.IFilterChain;
import com.intel.pi.provider.location.strategy.IStrategyObserver;

import java.util.Date;

public class LocationObserver implements LocationListener{

  // Location observers
  private IStrategyObserver mStrategyObserver = null;
  /**
   * May be null, in which case every non-null fix is forwarded.
   */
  private IFilterChain mFilterChain = null;

  /**
   * Builds a new LocationObserver
   * @param strategyObserver the strategy object managing the flow of received location
   * @param filterChain where the location updates are to be filtered
   */
  public LocationObserver( IStrategyObserver strategyObserver, IFilterChain filterChain ) {
    if ( strategyObserver == null ) {
      throw new IllegalArgumentException( "IStrategyObserver object must not be null" );
    }

    mStrategyObserver = strategyObserver;
    mFilterChain = filterChain;
  }

  @Override
  public void onLocationChanged( Location newLocation ) {
    // The packet is forwarded to the strategy unless the filter chain rejects it
    if ( newLocation == null ) { return; }
    // applyFilter returns true on rejection, the opposite polarity of IFilter.pass.
    if ( mFilterChain != null && mFilterChain.applyFilter( newLocation ) ) {
      // newLocation did not pass the filter
      return;
    }
    mStrategyObserver.onLocationUpdate( newLocation );
  }

  @Override
  public void onStatusChanged( String provider, int status, Bundle extras ) {

  }

  @Override
  public void onProviderEnabled( String provider ) { }

  @Override
  public void onProviderDisabled( String provider ) {
    // Carries only the provider name and time, so receivers can tell it apart from real fixes by
    // its provider.
    Location disabled = new Location("disabled");
    long now = new Date().getTime();
    disabled.setTime( now );
    // Sent directly, without passing through the filter chain.
    mStrategyObserver.onLocationUpdate( disabled );
  }
}
