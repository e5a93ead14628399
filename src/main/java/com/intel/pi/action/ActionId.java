/*
 * Actions that IStateManager.actionTrigger dispatches.
 */
package com.intel.pi.action;

public enum ActionId {
    STATE_UPDATE
}
