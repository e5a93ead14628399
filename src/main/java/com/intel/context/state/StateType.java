/*
 * Maps each state kind to its URN string and, where one exists, a situation context type; CALL,
 * APPS and BATTERY have none.
 */
package com.intel.context.state;

import com.intel.core.context.Context;

public enum StateType {

  LOCATION("urn:x-intel:context:type:location:current", Context.Types.CURRENT_LOCATION),
  CALL("urn:x-intel:context:type:device:telephony:call", null),
  APPS("urn:x-intel:context:type:device:applications", null),
  BATTERY("urn:x-intel:context:type:device:battery", null),
  MUSIC("urn:x-intel:context:type:media:audio", Context.Types.PRIVATE);

  private String urn;
  private Context.Types situationType;

  StateType(String urn, Context.Types situationType) {
    this.urn = urn;
    this.situationType = situationType;
  }

  @Override
  public String toString() {
    // Returns the URN, so logging or concatenating a StateType yields the URN, not the constant
    // name.
    return urn;
  }

  public Context.Types toSituationType() {
    return situationType;
  }

}
