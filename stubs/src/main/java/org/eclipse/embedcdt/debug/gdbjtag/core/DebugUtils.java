/*
 * Stand-in for Embedded CDT's DebugUtils (served by no registry): resolves the build variables
 * that the ELF tools view uses to find a project's build artifact.
 */
package org.eclipse.embedcdt.debug.gdbjtag.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IProject;

public class DebugUtils {

    /**
     * Replaces ${ProjDirPath} (the project's location), ${ConfigName} and
     * ${BuildArtifactFileBaseName} (CDT's default: the project's name). Other text is kept.
     */
    public static String resolveAll(String str, ICConfigurationDescription cfg) {
        IProject project = cfg.getProjectDescription().getProject();
        return str.replace("${ProjDirPath}", project.getLocation().toOSString())
                .replace("${ConfigName}", cfg.getName())
                .replace("${BuildArtifactFileBaseName}", project.getName());
    }
}
