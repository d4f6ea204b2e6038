package com.e1c.langtool.internal.sync;

import org.eclipse.osgi.util.NLS;

/**
 * Each public static String field is filled at class load by NLS.initializeMessages from the
 * properties bundle entry whose key equals the field name.
 */
final class Messages extends NLS {
    /**
     * Base name of the properties files; NLS resolves locale-specific variants from it.
     */
    private static final String BUNDLE_NAME= "com.e1c.langtool.internal.sync.messages"; //$NON-NLS-1$

    public static String ProjectSynchronization_Creating_project;
    public static String ProjectSynchronization_Finishing_project_synchronization;
    public static String ProjectSynchronization_Opening_existing_project;
    public static String ProjectSynchronization_Prepare_project_before_synchronizing;
    public static String ProjectSynchronization_Remaining_resources_N_of_M;
    public static String ProjectSynchronization_Synchronization_canceled_by_user;
    public static String ProjectSynchronization_Synchronization_completed_with_warnings;
    public static String ProjectSynchronization_Synchronization_operation_has_error;
    public static String ProjectSynchronization_Synchronization_operation_has_several_errors;
    public static String ProjectSynchronization_Synchronization_successful;
    public static String ProjectSynchronization_Synchronizing_project;
    public static String ProjectSynchronizationService_Synchronizing_project;
    public static String SynchronizerRegistryImpl_Cannot_load_ResourceSynchronizer_extension_configuration_because_synchronizer_id_not_found;

    static {
        // инициализация файла локализации
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor prevents instances; the texts are read only through the static
     * fields.
     */
    private Messages() {
    }
}
