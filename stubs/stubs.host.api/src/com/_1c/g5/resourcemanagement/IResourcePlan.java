// Stand-in for the host IDE's resource management API: only what this plug-in calls.
package com._1c.g5.resourcemanagement;

import java.util.Map;

/**
 * The activities a client declares to the host resource manager, by name.
 */
public interface IResourcePlan
{
    Map<String, IActivityDemandsDefinition> gatherActivities();
}
