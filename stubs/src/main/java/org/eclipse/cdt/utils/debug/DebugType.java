/*
 * Stand-in for CDT's org.eclipse.cdt.utils.debug types (CDT is served by no registry).
 * Only the members that the ELF tools plug-in calls; built by LiveDwarfTypeBuilder.
 */
package org.eclipse.cdt.utils.debug;

/** A type read from DWARF. The display name is the type as written in the source. */
public abstract class DebugType {
    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
