/*
 * Chooses a sync session factory for a source project by matching the project's nature IDs against
 * factories contributed through an extension point. The nature-to-factory map is built once, on
 * the first lookup, and shared by later calls. createSyncSession checks the project pair, then
 * asks the first matching factory for a session, returning null if none matches or the description
 * cannot be read.
 */
package com.e1c.langtool.internal.sync;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.sync.SyncSession;
import com.e1c.langtool.sync.SyncSessionFactory;
import com.e1c.langtool.sync.SynchronizableProject;
import com.google.common.collect.Maps;
import com.google.inject.Singleton;

import java.text.MessageFormat;
import java.util.Map;

import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

@Singleton
public class SyncSessionFactoryRegistry {

	private static final String EXTENSION_POINT_ID = "com.e1c.langtool.sync.syncSessionFactory";
	private static final String ATT_CLASS = "class";
	private static final String ELEMENT_NATRURE_NAME = "nature";
	private static final String ELEMENT_NATURE_ID = "id";

	/**
	 * Maps each nature ID to its factory; a factory listed under several natures appears once per
	 * ID.
	 */
	private volatile Map<String, SyncSessionFactory> factories;
	private volatile boolean initialized;
	private Object lock = new Object();

	public SyncSession createSyncSession(SynchronizableProject sourceProject, ITranslatedProject targetProject) {
		Assert.isNotNull(sourceProject);
		Assert.isNotNull(targetProject);

		Assert.isLegal(targetProject.getSourceProject().equals(sourceProject),
			MessageFormat.format("This translated project {0} cannot be syncronized with source project: {1}",
					targetProject, sourceProject));
		Assert.isLegal(sourceProject.getProject().isAccessible(),
			MessageFormat.format("Source project {0} is not accessible", sourceProject));

		IProjectDescription description;
		try {
			description = sourceProject.getProject().getDescription();
		} catch (CoreException e) {
			SyncPlugin.logError(e);
			return null;
		}

		// Natures are tried in description order and the first with a factory wins, so a project
		// with two mapped natures uses whichever is listed first.
		for (String nature : description.getNatureIds()) {
			// skip TranslatingNature
			if (nature == null || nature.equals("com.e1c.langtool.TranslatingNature")) {
				continue;
			}
			SyncSessionFactory factory = getFactories().get(nature);
			if (factory != null) {
				return factory.createSynSession(targetProject);
			}
		}

		return null;
	}

	private Map<String, SyncSessionFactory> getFactories() {
		if (!initialized) {
			synchronized (lock) {
				if (!initialized) {
					Map<String, SyncSessionFactory> allFactories = Maps.newHashMap();
					IConfigurationElement[] configElements = Platform.getExtensionRegistry()
						.getConfigurationElementsFor(EXTENSION_POINT_ID);
					for (IConfigurationElement configElement : configElements) {
						try {
							// One instance per contributed element, shared by all its nature IDs;
							// a failing element is logged and skipped without stopping the others.
							SyncSessionFactory factory = (SyncSessionFactory) configElement.
								createExecutableExtension(ATT_CLASS);
							IConfigurationElement[] natureElements = configElement.getChildren(ELEMENT_NATRURE_NAME);
							for (int i = 0; i < natureElements.length; i++) {
								IConfigurationElement nature = natureElements[i];
								String natureId = nature.getAttribute(ELEMENT_NATURE_ID);
								if (StringUtils.isNotEmpty(natureId)) {
									// A nature ID contributed by two elements keeps whichever
									// element is processed last.
									allFactories.put(natureId, factory);
								}
							}

						} catch (CoreException e) {
							SyncPlugin.logError(e);
						}
					}
					// Setting factories before initialized means a thread that sees the flag true
					// outside the lock also sees the finished map.
					this.factories = allFactories;
					initialized = true;
				}
			}
		}
		return factories;
	}

}
