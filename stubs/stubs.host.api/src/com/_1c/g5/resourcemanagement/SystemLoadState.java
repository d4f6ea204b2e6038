// Stand-in for the host IDE's resource management API: only what this plug-in calls.
package com._1c.g5.resourcemanagement;

/**
 * Load of the machine, as the host resource manager sees it.
 */
public enum SystemLoadState
{
    NORMAL, OVERLOAD, CRITICAL;
}
