/*
 * Walks a source project's resource tree and queues every file for synchronization in an
 * EditingChangeManager, skipping .project and .settings. For each file that has registered
 * dependent content computers, it asks them which further files to synchronize or remove and
 * queues those recursively. This way a change spreads through its dependencies. A cancelled
 * monitor stops both the walk and the recursion.
 */
package com.e1c.langtool.sync;

import com.e1c.langtool.internal.sync.SyncPlugin;
import com.e1c.langtool.sync.change.EditingChangeManager;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class SyncResourceVisitor implements IResourceVisitor {

	private static final Set<String> skipNames = ImmutableSet.of(".project", ".settings");

	private final EditingChangeManager changeManager;
	private final IProgressMonitor monitor;
	@Inject
	private SynchronizerRegistry registry;

	public SyncResourceVisitor(EditingChangeManager changeManager, IProgressMonitor monitor) {
		this.changeManager = changeManager;
		this.monitor = monitor;
	}

	@Override
	public boolean visit(IResource resource) throws CoreException {
		// Returning false also keeps the platform from descending into a skipped folder, so
		// nothing under .settings is visited.
		if (monitor.isCanceled() || skipNames.contains(resource.getName())) {
			return false;
		}
		markChanged(resource);
		return true;
	}

	private void markChanged(IResource resource) {
		if (!(resource instanceof IFile)) {
			return;
		}
		IFile file = (IFile) resource;
		changeManager.markToSynchronize(file);
		// All computers' results go into sets first, so a file named by several computers is
		// marked once per pass; sourceRemoved is false because the file still exists.
		if (getRegistry().dependentContentComputerExist(file)) {
			Collection<IFile> toSynchronize = Sets.newHashSet();
			Collection<IFile> toRemove = Sets.newHashSet();
			Collection<DependentContentComputer> computers = getRegistry().getDependentContentComputers(file);
			for (DependentContentComputer computer : computers) {
				if (monitor.isCanceled()) {
					return;
				}
				toSynchronize.addAll(computer.computeDependentContentToSynchronize(file, false, monitor));
				toRemove.addAll(computer.computeDependentContentToRemove(file, false, monitor));
			}
			for (IFile f : toSynchronize) {
				markChanged(f);
			}
			for (IFile f : toRemove) {
				markToDelete(f);
			}
		}
	}

	private void markToDelete(IFile file) {
		changeManager.markToRemove(file);
		if (getRegistry().dependentContentComputerExist(file)) {
			// Cancellation is checked once before computing here, not between computers as in
			// markChanged.
			if (monitor.isCanceled()) {
				return;
			}
			Collection<IFile> toSynchronize = Sets.newHashSet();
			Collection<IFile> toRemove = Sets.newHashSet();
			Collection<DependentContentComputer> computers = getRegistry().getDependentContentComputers(file);
			for (DependentContentComputer computer : computers) {
				toSynchronize.addAll(computer.computeDependentContentToSynchronize(file, true, monitor));
				toRemove.addAll(computer.computeDependentContentToRemove(file, true, monitor));
			}
			for (IFile f : toSynchronize) {
				markChanged(f);
			}
			for (IFile f : toRemove) {
				markToDelete(f);
			}
		}
	}
	// Special case, because we do not have an injector here
	protected SynchronizerRegistry getRegistry() {
		// Members are injected lazily on first use, because the visitor is created with new rather
		// than by the injector.
		if (registry == null) {
			SyncPlugin.getDefault().getInjector().injectMembers(this);
		}
		return registry;
	}
}
