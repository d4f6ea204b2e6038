// Stand-in for the host IDE's resource management API: only what this plug-in calls.
package com._1c.g5.resourcemanagement;

/**
 * What the host resource manager grants an activity.
 */
public class ActivityResourcePermissions
{
    private final int cores;

    private final SystemLoadState loadState;

    public ActivityResourcePermissions(int cores, SystemLoadState loadState)
    {
        this.cores = cores;
        this.loadState = loadState;
    }

    public int getCores()
    {
        return cores;
    }

    @Override
    public String toString()
    {
        return cores + " cores under " + loadState; //$NON-NLS-1$
    }
}
