/*
 * Stand-in for CDT's ICProjectDescription (CDT is served by no registry): the build settings of a
 * C/C++ project, reduced to its active configuration.
 */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;

public interface ICProjectDescription {
    ICConfigurationDescription getActiveConfiguration();

    IProject getProject();
}
