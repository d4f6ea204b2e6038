/*
 * Event reporting that a project's synchronization state moved from one EqualityState to another,
 * with the SynchronizationManager as its source.
 */
package com.e1c.langtool.sync;

import java.util.EventObject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class StateChangeEvent extends EventObject {

	private static final long serialVersionUID = 8737703746041904854L;

	/**
	 * The project handle is not serialized; the name kept below lets getProject find it again
	 * afterwards.
	 */
	private final transient IProject project;
	private final String projectName;
	private final EqualityState oldState;
	private final EqualityState newState;

	public StateChangeEvent(SynchronizationManager source, IProject project, EqualityState oldState, EqualityState newState) {
		super(source);
		this.project = project;
		this.projectName = project.getName();
		this.oldState = oldState;
		this.newState = newState;
	}
	
	public SynchronizationManager getManager() {
		return (SynchronizationManager)getSource();
	}

	public IProject getProject() {
		// After deserialization this field is null, so the handle is resolved by name from the
		// workspace root, whether or not that project exists.
		if (project == null) {
			return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		}
		return project;
	}

	public EqualityState getOldState() {
		return oldState;
	}

	public EqualityState getNewState() {
		return newState;
	}
}
