// Stand-in for the host IDE's resource management API: only what this plug-in calls.
package com._1c.g5.v8.dt.core.platform.management;

import com._1c.g5.resourcemanagement.IHostResourceManagementHandle;
import com._1c.g5.resourcemanagement.IResourcePlan;

/**
 * Host resource manager, an OSGi service of the host IDE.
 */
public interface IDtHostResourceManager
{
    IHostResourceManagementHandle registerResourcePlan(IResourcePlan plan);
}
