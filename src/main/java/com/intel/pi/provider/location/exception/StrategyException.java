/*
 * Checked exception for strategy errors, with an optional message.
 */
package com.intel.pi.provider.location.exception;

public class StrategyException extends Exception
{
  private static final long serialVersionUID = 7737183449792879L;

  public StrategyException() { }
  public StrategyException(String msg)
  {
    super(msg);
  }
}
