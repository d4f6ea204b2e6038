// Stand-in for the host IDE's resource management API: only what this plug-in calls.
package com._1c.g5.resourcemanagement;

/**
 * Told the permissions of a started activity each time they are given anew.
 */
public interface IHostResourceManagerListener
{
    void permissionsChanged(String activityName, ActivityResourcePermissions updatedPermissions);
}
