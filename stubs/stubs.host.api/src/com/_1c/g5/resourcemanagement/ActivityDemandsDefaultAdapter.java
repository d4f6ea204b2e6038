// Stand-in for the host IDE's resource management API: only what this plug-in calls.
package com._1c.g5.resourcemanagement;

/**
 * Base class for activity definitions.
 */
public abstract class ActivityDemandsDefaultAdapter
    implements IActivityDemandsDefinition
{
}
