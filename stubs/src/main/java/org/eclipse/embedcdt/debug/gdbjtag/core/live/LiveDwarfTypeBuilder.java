/*
 * Stand-in for Embedded CDT's live-mode DWARF type builder (Embedded CDT is served by no
 * registry). It turns the type entries that LiveTypeIndex reads from .debug_info into the
 * org.eclipse.cdt.utils.debug types, and describes subprograms.
 */
package org.eclipse.embedcdt.debug.gdbjtag.core.live;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.utils.debug.DebugArrayType;
import org.eclipse.cdt.utils.debug.DebugBaseType;
import org.eclipse.cdt.utils.debug.DebugEnumType;
import org.eclipse.cdt.utils.debug.DebugField;
import org.eclipse.cdt.utils.debug.DebugPointerType;
import org.eclipse.cdt.utils.debug.DebugStructType;
import org.eclipse.cdt.utils.debug.DebugType;

public class LiveDwarfTypeBuilder {

    // DWARF tags
    static final int TAG_ARRAY = 0x01, TAG_CLASS = 0x02, TAG_ENUM = 0x04, TAG_PARAMETER = 0x05,
            TAG_MEMBER = 0x0d, TAG_POINTER = 0x0f, TAG_REFERENCE = 0x10, TAG_STRUCT = 0x13,
            TAG_SUBROUTINE = 0x15, TAG_TYPEDEF = 0x16, TAG_UNION = 0x17, TAG_INHERITANCE = 0x1c,
            TAG_PTR_TO_MEMBER = 0x1f, TAG_SUBRANGE = 0x21, TAG_BASE = 0x24, TAG_CONST = 0x26,
            TAG_SUBPROGRAM = 0x2e, TAG_VARIABLE = 0x34, TAG_VOLATILE = 0x35, TAG_RESTRICT = 0x37,
            TAG_NAMESPACE = 0x39, TAG_RVALUE_REFERENCE = 0x42, TAG_ATOMIC = 0x47;

    // DWARF attributes
    static final int AT_LOCATION = 0x02, AT_NAME = 0x03, AT_BYTE_SIZE = 0x0b, AT_BIT_OFFSET = 0x0c,
            AT_BIT_SIZE = 0x0d, AT_LOW_PC = 0x11, AT_HIGH_PC = 0x12, AT_LOWER_BOUND = 0x22,
            AT_UPPER_BOUND = 0x2f, AT_ABSTRACT_ORIGIN = 0x31, AT_ARTIFICIAL = 0x34, AT_COUNT = 0x37,
            AT_DATA_MEMBER_LOCATION = 0x38, AT_DECLARATION = 0x3c, AT_SPECIFICATION = 0x47,
            AT_TYPE = 0x49, AT_DATA_BIT_OFFSET = 0x6b, AT_ENUM_CLASS = 0x6d;

    /** Where a debugging information entry stands: its unit's address size and .debug_addr base. */
    static final class Unit {
        final int version;
        final int addrSize;
        long addrBase = -1;
        long strOffsetsBase = -1;

        Unit(int version, int addrSize) {
            this.version = version;
            this.addrSize = addrSize;
        }
    }

    /** A read position in a section or an expression, in the file's byte order. */
    static final class Cursor {
        final byte[] b;
        int pos;
        private final boolean littleEndian;

        Cursor(byte[] b, int pos, boolean littleEndian) {
            this.b = b;
            this.pos = pos;
            this.littleEndian = littleEndian;
        }

        long unsigned(int n) {
            long v = 0;
            for (int i = 0; i < n; i++) {
                long x = b[pos + i] & 0xffL;
                v |= littleEndian ? x << (8 * i) : x << (8 * (n - 1 - i));
            }
            pos += n;
            return v;
        }

        long uleb() {
            return leb128(false);
        }

        long sleb() {
            return leb128(true);
        }

        private long leb128(boolean signed) {
            long v = 0;
            int shift = 0;
            byte x;
            do {
                x = b[pos++];
                v |= (long) (x & 0x7f) << shift;
                shift += 7;
            } while ((x & 0x80) != 0);
            return signed && shift < 64 && (x & 0x40) != 0 ? v | (-1L << shift) : v;
        }

        byte[] bytes(long n) {
            byte[] r = new byte[(int) n];
            System.arraycopy(b, pos, r, 0, r.length);
            pos += r.length;
            return r;
        }
    }

    /** One debugging information entry of .debug_info, keyed by its section offset. */
    static final class Die {
        final long offset;
        final int tag;
        final Die parent;
        final Unit unit;
        final List<Die> children = new ArrayList<>();
        /** Constants, addresses and references (absolute offsets) as Long, strings, blocks as byte[]. */
        final Map<Integer, Object> attrs = new HashMap<>(8);
        /** DW_AT_high_pc is an address (DWARF 2, 3) rather than an offset from DW_AT_low_pc. */
        boolean highPcIsAddress;

        Die(long offset, int tag, Die parent, Unit unit) {
            this.offset = offset;
            this.tag = tag;
            this.parent = parent;
            this.unit = unit;
        }

        long num(int at, long dflt) {
            Object v = attrs.get(at);
            return v instanceof Long ? (Long) v : dflt;
        }
    }

    /** A function of the program, as the DWARF describes it. */
    public static class SubprogramInfo {
        public long lowPc;
        /** Absolute end address, 0 when the entry gives none. */
        public long highPc;
        /** The entry that this one completes (specification or abstract origin), else its own offset. */
        public long ownerOffset;
        public String name;
        /** Enclosing namespaces and classes, each followed by "::", or null. */
        public String qualifier;
        /** DIE offset of the return type, 0 for void. */
        public long returnTypeRef;
        public List<Long> paramTypeRefs = new ArrayList<>();
    }

    private final Map<Long, Die> dies;
    private final boolean littleEndian;
    private final Map<Long, DebugType> types = new HashMap<>();

    LiveDwarfTypeBuilder(Map<Long, Die> dies, boolean littleEndian) {
        this.dies = dies;
        this.littleEndian = littleEndian;
    }

    Die ref(Die d, int at) {
        Object v = d == null ? null : d.attrs.get(at);
        return v instanceof Long ? dies.get(v) : null;
    }

    /** The entry that d completes: its specification or abstract origin. */
    Die origin(Die d) {
        Die o = ref(d, AT_SPECIFICATION);
        return o != null ? o : ref(d, AT_ABSTRACT_ORIGIN);
    }

    /** The entry of d's chain of origins that carries the attribute, or null. */
    Die holder(Die d, int at) {
        for (int depth = 0; d != null && depth < 8; d = origin(d), depth++) {
            if (d.attrs.containsKey(at)) {
                return d;
            }
        }
        return null;
    }

    String name(Die d) {
        Die h = holder(d, AT_NAME);
        return h == null ? null : (String) h.attrs.get(AT_NAME);
    }

    /** The type entry of d, following its origins. */
    Die typeOf(Die d) {
        return ref(holder(d, AT_TYPE), AT_TYPE);
    }

    /** Enclosing namespaces and classes of d's declaration, each followed by "::", or null. */
    String qualifier(Die d) {
        Die decl = d;
        for (Die o = origin(d); o != null && o != decl; o = origin(o)) {
            decl = o;
        }
        StringBuilder sb = new StringBuilder();
        for (Die p = decl.parent; p != null; p = p.parent) {
            if (p.tag == TAG_NAMESPACE || p.tag == TAG_STRUCT || p.tag == TAG_CLASS || p.tag == TAG_UNION) {
                String n = (String) p.attrs.get(AT_NAME);
                sb.insert(0, (n != null ? n : "(anonymous namespace)") + "::");
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** The type built from the entry at this .debug_info offset, or null. */
    public DebugType getTypeByRef(long dieOffset) {
        return type(dies.get(dieOffset));
    }

    DebugType type(Die d) {
        if (d == null) {
            return null;
        }
        DebugType t = types.get(d.offset);
        if (t != null) {
            return t;
        }
        // A typedef or cv-qualifier resolves to the type it names and keeps its written name.
        Die target = d;
        for (int depth = 0; target != null && isAlias(target.tag) && depth < 16; depth++) {
            target = ref(target, AT_TYPE);
        }
        int tag = target == null ? TAG_BASE : target.tag;
        String name = target == null ? "void" : (String) target.attrs.get(AT_NAME);
        int size = target == null ? 0 : (int) target.num(AT_BYTE_SIZE, 0);
        switch (tag) {
        case TAG_POINTER:
        case TAG_REFERENCE:
        case TAG_RVALUE_REFERENCE:
        case TAG_PTR_TO_MEMBER:
            t = new DebugPointerType();
            break;
        case TAG_STRUCT:
        case TAG_CLASS:
        case TAG_UNION:
            t = new DebugStructType(name, size, tag == TAG_UNION, tag == TAG_CLASS);
            break;
        case TAG_ENUM:
            t = new DebugEnumType(name, size, target.num(AT_ENUM_CLASS, 0) != 0);
            break;
        case TAG_ARRAY:
            t = new DebugArrayType();
            break;
        default:
            t = new DebugBaseType(target == null || tag != TAG_BASE ? written(target) : name, size);
        }
        t.setDisplayName(written(d));
        types.put(d.offset, t);

        if (t instanceof DebugPointerType) {
            ((DebugPointerType) t).setComponentType(type(ref(target, AT_TYPE)));
        } else if (t instanceof DebugStructType) {
            for (Die m : target.children) {
                if (m.tag == TAG_MEMBER || m.tag == TAG_INHERITANCE) {
                    ((DebugStructType) t).addField(field(m));
                }
            }
        } else if (t instanceof DebugArrayType) {
            // One DebugArrayType per dimension, outermost first.
            Die elem = ref(target, AT_TYPE);
            List<Integer> dims = dimensions(target);
            DebugArrayType at = (DebugArrayType) t;
            for (int i = 0; i < dims.size(); i++) {
                at.setSize(dims.get(i));
                if (i + 1 < dims.size()) {
                    DebugArrayType inner = new DebugArrayType();
                    inner.setDisplayName(written(elem) + suffix(dims.subList(i + 1, dims.size())));
                    at.setComponentType(inner);
                    at = inner;
                }
            }
            at.setComponentType(type(elem));
        }
        return t;
    }

    private static boolean isAlias(int tag) {
        return tag == TAG_TYPEDEF || tag == TAG_CONST || tag == TAG_VOLATILE || tag == TAG_RESTRICT
                || tag == TAG_ATOMIC;
    }

    private DebugField field(Die m) {
        Die ft = typeOf(m);
        String name = m.tag == TAG_INHERITANCE ? "@inherit:" + written(ft) : (String) m.attrs.get(AT_NAME);
        long offset = memberLocation(m);
        int bits = (int) m.num(AT_BIT_SIZE, 0);
        int bitOffset = 0;
        if (bits > 0) {
            // Bit position from the start of the enclosing type (DWARF 4's data_bit_offset); DWARF 2
            // and 3 count DW_AT_bit_offset from the most significant bit of the storage unit.
            long unit = byteSize(ft);
            long dbo;
            if (m.attrs.containsKey(AT_DATA_BIT_OFFSET)) {
                dbo = m.num(AT_DATA_BIT_OFFSET, 0);
            } else {
                long storage = m.num(AT_BYTE_SIZE, unit);
                long bo = m.num(AT_BIT_OFFSET, 0);
                dbo = offset * 8 + (littleEndian ? storage * 8 - bo - bits : bo);
            }
            // Reported as the offset of the storage unit holding the field, and the bit in it.
            unit = Math.max(1, unit);
            offset = dbo / (unit * 8) * unit;
            bitOffset = (int) (dbo - offset * 8);
        }
        return new DebugField(name, type(ft), written(ft), (int) offset, bits, bitOffset);
    }

    private long memberLocation(Die m) {
        Object v = m.attrs.get(AT_DATA_MEMBER_LOCATION);
        if (v instanceof Long) {
            return (Long) v;
        }
        byte[] expr = v instanceof byte[] ? (byte[]) v : new byte[0];
        // DW_OP_plus_uconst ULEB128
        return expr.length > 1 && (expr[0] & 0xff) == 0x23 ? new Cursor(expr, 1, littleEndian).uleb() : 0;
    }

    private long byteSize(Die d) {
        for (int depth = 0; d != null && depth < 16; d = ref(d, AT_TYPE), depth++) {
            if (d.attrs.containsKey(AT_BYTE_SIZE)) {
                return d.num(AT_BYTE_SIZE, 0);
            }
        }
        return 0;
    }

    private List<Integer> dimensions(Die array) {
        List<Integer> dims = new ArrayList<>();
        for (Die s : array.children) {
            if (s.tag != TAG_SUBRANGE) {
                continue;
            }
            long n = s.num(AT_COUNT, -1);
            if (n < 0 && s.attrs.get(AT_UPPER_BOUND) instanceof Long) {
                n = s.num(AT_UPPER_BOUND, 0) - s.num(AT_LOWER_BOUND, 0) + 1;
            }
            dims.add((int) Math.max(0, n));
        }
        if (dims.isEmpty()) {
            dims.add(0);
        }
        return dims;
    }

    private static String suffix(List<Integer> dims) {
        StringBuilder sb = new StringBuilder();
        for (int d : dims) {
            sb.append('[').append(d).append(']');
        }
        return sb.toString();
    }

    /** The type as the source writes it, e.g. "uint8_t", "const char *", "int[3][4]". */
    String written(Die d) {
        if (d == null) {
            return "void";
        }
        String name = (String) d.attrs.get(AT_NAME);
        switch (d.tag) {
        case TAG_STRUCT:
            return "struct " + (name != null ? name : "{...}");
        case TAG_CLASS:
            return "class " + (name != null ? name : "{...}");
        case TAG_UNION:
            return "union " + (name != null ? name : "{...}");
        case TAG_ENUM:
            return (d.num(AT_ENUM_CLASS, 0) != 0 ? "enum class " : "enum ") + (name != null ? name : "{...}");
        case TAG_CONST:
            return qualified("const", ref(d, AT_TYPE));
        case TAG_VOLATILE:
            return qualified("volatile", ref(d, AT_TYPE));
        case TAG_RESTRICT:
            return qualified("restrict", ref(d, AT_TYPE));
        case TAG_ATOMIC:
            return qualified("_Atomic", ref(d, AT_TYPE));
        case TAG_POINTER:
            return written(ref(d, AT_TYPE)) + " *";
        case TAG_REFERENCE:
            return written(ref(d, AT_TYPE)) + " &";
        case TAG_RVALUE_REFERENCE:
            return written(ref(d, AT_TYPE)) + " &&";
        case TAG_PTR_TO_MEMBER:
            return written(ref(d, AT_TYPE)) + " ::*";
        case TAG_ARRAY:
            return written(ref(d, AT_TYPE)) + suffix(dimensions(d));
        case TAG_SUBROUTINE:
            List<String> params = new ArrayList<>();
            for (Die p : d.children) {
                if (p.tag == TAG_PARAMETER) {
                    params.add(written(ref(p, AT_TYPE)));
                }
            }
            return written(ref(d, AT_TYPE)) + " (" + String.join(", ", params) + ")";
        default:
            return name != null ? name : "void";
        }
    }

    private String qualified(String qualifier, Die target) {
        if (target != null && (target.tag == TAG_POINTER || target.tag == TAG_REFERENCE)) {
            return written(target) + " " + qualifier;
        }
        return qualifier + " " + written(target);
    }

    SubprogramInfo subprogram(Die d) {
        SubprogramInfo f = new SubprogramInfo();
        f.lowPc = d.num(AT_LOW_PC, 0);
        long high = d.num(AT_HIGH_PC, 0);
        // DWARF 4 and later write DW_AT_high_pc as an offset from low_pc.
        f.highPc = high == 0 || d.highPcIsAddress ? high : f.lowPc + high;
        Die owner = origin(d);
        f.ownerOffset = owner != null ? owner.offset : d.offset;
        f.name = name(d);
        f.qualifier = qualifier(d);
        Die ret = typeOf(d);
        f.returnTypeRef = ret != null ? ret.offset : 0;
        // Parameters of the definition, or of the declaration it completes.
        for (Die x = d; x != null && f.paramTypeRefs.isEmpty(); x = origin(x)) {
            for (Die p : x.children) {
                if (p.tag == TAG_PARAMETER && holder(p, AT_ARTIFICIAL) == null) {
                    Die pt = typeOf(p);
                    f.paramTypeRefs.add(pt != null ? pt.offset : 0L);
                }
            }
        }
        return f;
    }
}
