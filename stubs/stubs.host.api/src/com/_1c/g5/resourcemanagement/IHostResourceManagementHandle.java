// Stand-in for the host IDE's resource management API: only what this plug-in calls.
package com._1c.g5.resourcemanagement;

/**
 * A registered resource plan.
 */
public interface IHostResourceManagementHandle
{
    void addListener(IHostResourceManagerListener listener);

    void startActivity(String activityName);
}
