/*
 * Finds the other files to resynchronize or remove when a source file changes, or is deleted when
 * sourceRemoved is true; removal defaults to a new empty list.
 */
package com.e1c.langtool.sync;

import com.google.common.collect.Lists;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

public interface DependentContentComputer {

	Collection<IFile> computeDependentContentToSynchronize(IFile source, boolean sourceRemoved, IProgressMonitor monitor);

	default Collection<IFile> computeDependentContentToRemove(IFile source, boolean sourceRemoved,
			IProgressMonitor monitor) {
		return Lists.newArrayList();
	}
}
