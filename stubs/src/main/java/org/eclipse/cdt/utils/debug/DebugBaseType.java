/*
 * Stand-in for CDT's DebugBaseType (CDT is served by no registry): a named scalar type.
 */
package org.eclipse.cdt.utils.debug;

public class DebugBaseType extends DebugType {
    private final String name;
    private final int size;

    public DebugBaseType(String name, int size) {
        this.name = name;
        this.size = size;
    }

    public int sizeof() {
        return size;
    }

    @Override
    public String toString() {
        return name;
    }
}
