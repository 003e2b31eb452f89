/*
 * Stand-in for CDT's DebugArrayType (CDT is served by no registry): one array dimension.
 */
package org.eclipse.cdt.utils.debug;

public class DebugArrayType extends DebugType {
    private DebugType component;
    private int size;

    public DebugType getComponentType() {
        return component;
    }

    public void setComponentType(DebugType component) {
        this.component = component;
    }

    /** The element count of this dimension. */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
