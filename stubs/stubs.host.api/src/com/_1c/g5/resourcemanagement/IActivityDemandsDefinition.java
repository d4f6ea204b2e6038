// Stand-in for the host IDE's resource management API: only what this plug-in calls.
package com._1c.g5.resourcemanagement;

/**
 * Demands of one activity: asked for its permissions whenever the resources it may use change.
 */
public interface IActivityDemandsDefinition
{
    ActivityResourcePermissions gatherPermissions(long availableSharedMemory, int availableCores,
        SystemLoadState overloadState);
}
