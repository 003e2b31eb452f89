/*
 * Stand-in for CDT's DebugField (CDT is served by no registry): a member of a struct, union or class.
 */
package org.eclipse.cdt.utils.debug;

public class DebugField {
    private final String name;
    private final DebugType type;
    private final String typeDisplayName;
    private final int offset;
    private final int bits;
    private final int bitOffset;

    /**
     * @param offset    byte offset in the enclosing type
     * @param bits      width of a bit field, 0 for a plain member
     * @param bitOffset first bit of a bit field, counted from offset
     */
    public DebugField(String name, DebugType type, String typeDisplayName, int offset, int bits, int bitOffset) {
        this.name = name;
        this.type = type;
        this.typeDisplayName = typeDisplayName;
        this.offset = offset;
        this.bits = bits;
        this.bitOffset = bitOffset;
    }

    public String getName() {
        return name;
    }

    public DebugType getDebugType() {
        return type;
    }

    public String getTypeDisplayName() {
        return typeDisplayName;
    }

    public int getOffset() {
        return offset;
    }

    public int getBits() {
        return bits;
    }

    public int getBitOffset() {
        return bitOffset;
    }
}
