// Stand-in for the host IDE's wiring library: only what this plug-in calls.
package com._1c.g5.wiring;

/**
 * A service with a life cycle: activated once before use, deactivated when its bundle stops.
 */
public interface IManagedService
{
    void activate();

    void deactivate();
}
