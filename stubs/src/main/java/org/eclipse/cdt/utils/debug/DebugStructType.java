/*
 * Stand-in for CDT's DebugStructType (CDT is served by no registry): a struct, union or class.
 */
package org.eclipse.cdt.utils.debug;

import java.util.ArrayList;
import java.util.List;

public class DebugStructType extends DebugType {
    private final String name;
    private final int size;
    private final boolean union;
    private final boolean clazz;
    private final List<DebugField> fields = new ArrayList<>();

    public DebugStructType(String name, int size, boolean union, boolean clazz) {
        this.name = name;
        this.size = size;
        this.union = union;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public boolean isUnion() {
        return union;
    }

    public boolean isClass() {
        return clazz;
    }

    public DebugField[] getDebugFields() {
        return fields.toArray(new DebugField[0]);
    }

    public void addField(DebugField field) {
        fields.add(field);
    }
}
