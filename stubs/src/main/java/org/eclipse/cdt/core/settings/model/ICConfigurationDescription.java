/*
 * Stand-in for CDT's ICConfigurationDescription (CDT is served by no registry): one build
 * configuration of a C/C++ project.
 */
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {
    String getName();

    ICProjectDescription getProjectDescription();
}
