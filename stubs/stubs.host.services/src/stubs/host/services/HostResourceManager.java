// Stand-in for the host IDE's resource manager.
package stubs.host.services;

import com._1c.g5.resourcemanagement.ActivityResourcePermissions;
import com._1c.g5.resourcemanagement.IActivityDemandsDefinition;
import com._1c.g5.resourcemanagement.IHostResourceManagementHandle;
import com._1c.g5.resourcemanagement.IHostResourceManagerListener;
import com._1c.g5.resourcemanagement.IResourcePlan;
import com._1c.g5.resourcemanagement.SystemLoadState;
import com._1c.g5.v8.dt.core.platform.management.IDtHostResourceManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gives each started activity of a registered plan its permissions, asked of the plan with the
 * memory the JVM may still take, this machine's processors and the load state, and tells the
 * handle's listeners: when the activity starts, and again whenever {@link #setLoadState} changes the
 * load state.
 */
public class HostResourceManager
    implements IDtHostResourceManager
{
    private final List<Handle> handles = new CopyOnWriteArrayList<>();

    private volatile SystemLoadState loadState = SystemLoadState.NORMAL;

    @Override
    public IHostResourceManagementHandle registerResourcePlan(IResourcePlan plan)
    {
        Handle handle = new Handle(plan.gatherActivities());
        handles.add(handle);
        return handle;
    }

    public void setLoadState(SystemLoadState state)
    {
        if (state != loadState)
        {
            loadState = state;
            handles.forEach(Handle::grantStarted);
        }
    }

    private final class Handle
        implements IHostResourceManagementHandle
    {
        private final Map<String, IActivityDemandsDefinition> activities;

        private final Set<String> started = ConcurrentHashMap.newKeySet();

        private final List<IHostResourceManagerListener> listeners = new CopyOnWriteArrayList<>();

        Handle(Map<String, IActivityDemandsDefinition> activities)
        {
            this.activities = activities;
        }

        @Override
        public void addListener(IHostResourceManagerListener listener)
        {
            listeners.add(listener);
        }

        @Override
        public void startActivity(String activityName)
        {
            if (activities.containsKey(activityName) && started.add(activityName))
            {
                grant(activityName);
            }
        }

        void grantStarted()
        {
            started.forEach(this::grant);
        }

        private void grant(String activityName)
        {
            Runtime runtime = Runtime.getRuntime();
            long freeMemory = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
            ActivityResourcePermissions permissions = activities.get(activityName)
                .gatherPermissions(freeMemory, runtime.availableProcessors(), loadState);
            listeners.forEach(listener -> listener.permissionsChanged(activityName, permissions));
        }
    }
}
