/*
 * Stand-in for CDT's CoreModel (CDT is served by no registry). A project with CDT's C or C++
 * nature gets a description whose active configuration is "Debug", the name of CDT's default
 * configuration; any other project gets none.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class CoreModel {
    private static final String C_NATURE = "org.eclipse.cdt.core.cnature";
    private static final String CC_NATURE = "org.eclipse.cdt.core.ccnature";
    private static final CoreModel DEFAULT = new CoreModel();

    public static CoreModel getDefault() {
        return DEFAULT;
    }

    public ICProjectDescription getProjectDescription(IProject project) {
        try {
            if (project == null || !project.isOpen()
                    || !(project.hasNature(C_NATURE) || project.hasNature(CC_NATURE))) {
                return null;
            }
        } catch (CoreException e) {
            return null;
        }
        return new ICProjectDescription() {
            private final ICProjectDescription self = this;

            public IProject getProject() {
                return project;
            }

            public ICConfigurationDescription getActiveConfiguration() {
                return new ICConfigurationDescription() {
                    public String getName() {
                        return "Debug";
                    }

                    public ICProjectDescription getProjectDescription() {
                        return self;
                    }
                };
            }
        };
    }
}
