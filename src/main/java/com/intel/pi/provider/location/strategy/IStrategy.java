package com.intel.pi.provider.location.strategy;

import com.intel.pi.provider.location.common.CustomizationOptions;
import com.intel.pi.provider.location.exception.StrategyException;
import com.intel.pi.provider.location.filter.IFilterChain;

/**
 * This interface must be implemented by every strategy<br>
 */
public interface IStrategy {

    /**
     * This method starts the strategy behavior as defined for the implementation
     * @param options Optional
     * @param observer Must not be null
     * @param filterChain Must not be null
     * @throws StrategyException
     */
    void start(CustomizationOptions options, IStrategyObserver observer, IFilterChain filterChain) throws StrategyException;

    /**
     * This method stops the strategy behavior as defined for the implementation
     * @throws StrategyException
     */
    void stop(IStrategyObserver observer) throws StrategyException;

    /**
     * This method returns the strategy name from the {@link IStrategyManager.Strategy} enumeration
     */
    IStrategyManager.Strategy getName();
}
