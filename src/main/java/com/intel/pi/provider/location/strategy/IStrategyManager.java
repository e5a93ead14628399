/*
 * Contract for running one location strategy at a time, chosen from the Strategy enum. The caller
 * supplies the observer that receives locations and the filter chain applied to them.
 */
package com.intel.pi.provider.location.strategy;

import com.intel.pi.provider.location.common.CustomizationOptions;
import com.intel.pi.provider.location.exception.StrategyException;
import com.intel.pi.provider.location.filter.IFilterChain;

/**
 * This interface must be implemented by all strategy libs to create streategy manager instance
 */
public interface IStrategyManager {

    /**
     * This method starts the strategy
     * @param name
     * @param options Optional
     * @param observer Must not be null
     * @param filterChain Must not be null
     * @throws StrategyException
     */
    void startStrategy(Strategy name, CustomizationOptions options, IStrategyObserver observer, IFilterChain filterChain) throws StrategyException;

    /**
     * This method stops the strategy
     * @throws StrategyException
     */
    void stopStrategy() throws StrategyException;

    /**
     * This enumeration defines which strategies are supported by the framework.
     */
    static enum Strategy {
        /**
         * StrategyManager.createStrategy builds StrategyGPS for this value.
         */
        STRATEGY_GPS,
        /**
         * Mapped to StrategyNetwork.
         */
        STRATEGY_NETWORK,
        /**
         * Mapped to StrategyNetworkOverGps, which switches between the other two at run time as
         * connectivity and the network provider change.
         */
        STRATEGY_NETWORK_OVER_GPS
    };
}
