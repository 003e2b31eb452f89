/*
 * Stand-in for CDT's DebugEnumType (CDT is served by no registry).
 */
package org.eclipse.cdt.utils.debug;

public class DebugEnumType extends DebugType {
    private final String name;
    private final int byteSize;
    private final boolean scoped;

    public DebugEnumType(String name, int byteSize, boolean scoped) {
        this.name = name;
        this.byteSize = byteSize;
        this.scoped = scoped;
    }

    public String getName() {
        return name;
    }

    /** True for a C++ enum class. */
    public boolean isScoped() {
        return scoped;
    }

    public int getByteSize() {
        return byteSize;
    }
}
