/*
 * Stand-in for CDT's DebugPointerType (CDT is served by no registry).
 */
package org.eclipse.cdt.utils.debug;

public class DebugPointerType extends DebugType {
    private DebugType component;

    public DebugType getComponentType() {
        return component;
    }

    public void setComponentType(DebugType component) {
        this.component = component;
    }
}
