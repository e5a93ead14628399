/*
 * Payload of IStateManager.actionTrigger; each ActionId carries its own subclass.
 */
package com.intel.pi.action;

public abstract class ActionData {
}
