/*
 * Stand-in for Embedded CDT's live-mode type index (Embedded CDT is served by no registry). It
 * reads an ELF file (ELF32 or ELF64, either byte order, through jelf) and its DWARF 2 to 5
 * debugging information: global variables, their types and addresses, and the subprograms.
 */
package org.eclipse.embedcdt.debug.gdbjtag.core.live;

import static org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveDwarfTypeBuilder.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.utils.debug.DebugType;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveDwarfTypeBuilder.Cursor;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveDwarfTypeBuilder.Die;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveDwarfTypeBuilder.SubprogramInfo;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveDwarfTypeBuilder.Unit;

import net.fornwall.jelf.ElfException;
import net.fornwall.jelf.ElfFile;
import net.fornwall.jelf.ElfSection;
import net.fornwall.jelf.ElfSymbol;
import net.fornwall.jelf.ElfSymbolTableSection;

public class LiveTypeIndex {

    private static final int AT_STR_OFFSETS_BASE = 0x72, AT_ADDR_BASE = 0x73;
    private static final int TAG_COMPILE_UNIT = 0x11, TAG_PARTIAL_UNIT = 0x3c;

    private final Map<Long, Die> dies = new HashMap<>();
    private final List<Die> units = new ArrayList<>();
    /** Type unit signature (DW_FORM_ref_sig8) to the offset of its type entry. */
    private final Map<Long, Long> typeSignatures = new HashMap<>();
    private final Map<String, Die> variables = new LinkedHashMap<>();
    private final Map<Long, SubprogramInfo> subprograms = new LinkedHashMap<>();
    private final Map<String, Long> functionSizes = new HashMap<>();
    private final LiveDwarfTypeBuilder builder;
    private final boolean littleEndian;
    private final byte[] info, abbrev, str, lineStr, strOffsets, addr;

    private LiveTypeIndex(ElfFile elf) throws IOException {
        littleEndian = elf.ei_data == ElfFile.DATA_LSB;
        info = section(elf, ".debug_info");
        abbrev = section(elf, ".debug_abbrev");
        str = section(elf, ".debug_str");
        lineStr = section(elf, ".debug_line_str");
        strOffsets = section(elf, ".debug_str_offsets");
        addr = section(elf, ".debug_addr");
        if (info == null || abbrev == null) {
            throw new IOException("no DWARF debug information (.debug_info)");
        }
        ElfSymbolTableSection symtab = elf.getSymbolTableSection();
        if (symtab != null) {
            for (ElfSymbol s : symtab.symbols) {
                if (s.getType() == ElfSymbol.STT_FUNC && s.getName() != null) {
                    functionSizes.putIfAbsent(s.getName(), s.st_size);
                }
            }
        }
        builder = new LiveDwarfTypeBuilder(dies, littleEndian);
        readUnits();
        for (Die u : units) {
            collect(u);
        }
    }

    /**
     * Reads the file's DWARF. Throws with a readable message for a file that isn't ELF or has no
     * DWARF.
     */
    public static LiveTypeIndex fromElf(String path) throws IOException {
        ElfFile elf;
        try {
            elf = ElfFile.from(new File(path));
        } catch (ElfException | IllegalArgumentException e) {
            throw new IOException(path + " is not an ELF file (" + e.getMessage() + ")");
        }
        try {
            return new LiveTypeIndex(elf);
        } catch (IOException | RuntimeException e) {
            throw new IOException(path + ": " + e.getMessage(), e);
        }
    }

    private static byte[] section(ElfFile elf, String name) {
        ElfSection s = elf.firstSectionByName(name);
        return s == null ? null : s.getData();
    }

    // ------------------------------------------------------------------
    // the index
    // ------------------------------------------------------------------

    /** Variables at compile-unit and namespace level, file statics included, one per name. */
    public List<String> getGlobalVariableNames() {
        return new ArrayList<>(variables.keySet());
    }

    public DebugType getVariableType(String name) {
        return builder.type(builder.typeOf(variables.get(name)));
    }

    /** The variable's declared type as written, or null where it has none. */
    public String getVariableDisplayName(String name) {
        Die t = builder.typeOf(variables.get(name));
        return t == null ? null : builder.written(t);
    }

    /** The address from DW_AT_location's DW_OP_addr (or DW_OP_addrx), 0 where there is none. */
    public long getVariableAddress(String name) {
        Die v = builder.holder(variables.get(name), AT_LOCATION);
        Object loc = v == null ? null : v.attrs.get(AT_LOCATION);
        if (!(loc instanceof byte[]) || ((byte[]) loc).length == 0) {
            return 0;
        }
        Cursor c = new Cursor((byte[]) loc, 1, littleEndian);
        int op = ((byte[]) loc)[0] & 0xff;
        if (op == 0x03) { // DW_OP_addr
            return c.unsigned(v.unit.addrSize);
        }
        if (op == 0xa1 || op == 0xfb) { // DW_OP_addrx, DW_OP_GNU_addr_index
            return address(v.unit, c.uleb());
        }
        return 0;
    }

    /** True for a variable without a location: the compiler removed it. */
    public boolean isOptimized(String name) {
        return builder.holder(variables.get(name), AT_LOCATION) == null;
    }

    /** Subprograms by the .debug_info offset of their entry, in the order of the file. */
    public Map<Long, SubprogramInfo> getSubprograms() {
        return subprograms;
    }

    /** The size of the function's symbol in the symbol table, 0 where there is none. */
    public long getFunctionSize(String name) {
        return functionSizes.getOrDefault(name, 0L);
    }

    public DebugType getTypeByRef(long dieOffset) {
        return builder.getTypeByRef(dieOffset);
    }

    private void collect(Die d) {
        for (Die c : d.children) {
            if (c.tag == TAG_VARIABLE) {
                String name = builder.name(c);
                if (name == null) {
                    continue;
                }
                String q = builder.qualifier(c);
                name = (q != null ? q : "") + name;
                // An extern declaration and its definition give one entry: the one with a location.
                Die known = variables.get(name);
                if (known == null || (builder.holder(known, AT_LOCATION) == null
                        && builder.holder(c, AT_LOCATION) != null)) {
                    variables.put(name, c);
                }
            } else if (c.tag == TAG_SUBPROGRAM) {
                subprograms.put(c.offset, builder.subprogram(c));
            }
            if (c.tag == TAG_NAMESPACE || c.tag == TAG_STRUCT || c.tag == TAG_CLASS) {
                collect(c);
            }
        }
    }

    // ------------------------------------------------------------------
    // reading .debug_info
    // ------------------------------------------------------------------

    private static String cstring(byte[] section, long offset) {
        if (section == null || offset < 0 || offset >= section.length) {
            return null;
        }
        int end = (int) offset;
        while (end < section.length && section[end] != 0) {
            end++;
        }
        return new String(section, (int) offset, end - (int) offset, StandardCharsets.UTF_8);
    }

    /** A string or address index (DWARF 5) read before its unit's base was known. */
    private static final class Index {
        final boolean string;
        final long index;

        Index(boolean string, long index) {
            this.string = string;
            this.index = index;
        }
    }

    private static final class Abbrev {
        int tag;
        boolean children;
        int[] attrs, forms;
        long[] consts;
    }

    private Map<Long, Abbrev> abbrevs(long offset) {
        Map<Long, Abbrev> table = new HashMap<>();
        Cursor c = new Cursor(abbrev, (int) offset, littleEndian);
        for (long code = c.uleb(); code != 0; code = c.uleb()) {
            Abbrev a = new Abbrev();
            a.tag = (int) c.uleb();
            a.children = c.unsigned(1) != 0;
            List<long[]> specs = new ArrayList<>();
            for (long at = c.uleb(), form = c.uleb(); at != 0 || form != 0; at = c.uleb(), form = c.uleb()) {
                specs.add(new long[] { at, form, form == 0x21 ? c.sleb() : 0 }); // DW_FORM_implicit_const
            }
            a.attrs = new int[specs.size()];
            a.forms = new int[specs.size()];
            a.consts = new long[specs.size()];
            for (int i = 0; i < specs.size(); i++) {
                a.attrs[i] = (int) specs.get(i)[0];
                a.forms[i] = (int) specs.get(i)[1];
                a.consts[i] = specs.get(i)[2];
            }
            table.put(code, a);
        }
        return table;
    }

    private void readUnits() throws IOException {
        Map<Long, Map<Long, Abbrev>> tables = new HashMap<>();
        Cursor c = new Cursor(info, 0, littleEndian);
        while (c.pos + 11 <= info.length) {
            long unitOffset = c.pos;
            long length = c.unsigned(4);
            int offsetSize = 4;
            if (length == 0xffffffffL) {
                length = c.unsigned(8);
                offsetSize = 8;
            }
            long end = c.pos + length;
            int version = (int) c.unsigned(2);
            if (version < 2 || version > 5) {
                throw new IOException("unsupported DWARF version " + version);
            }
            long abbrevOffset;
            int addrSize;
            if (version >= 5) {
                int unitType = (int) c.unsigned(1);
                addrSize = (int) c.unsigned(1);
                abbrevOffset = c.unsigned(offsetSize);
                if (unitType == 2 || unitType == 6) { // DW_UT_type, DW_UT_split_type
                    long signature = c.unsigned(8);
                    typeSignatures.put(signature, unitOffset + c.unsigned(offsetSize));
                } else if (unitType == 4 || unitType == 5) { // DW_UT_skeleton, DW_UT_split_compile
                    c.unsigned(8);
                }
            } else {
                abbrevOffset = c.unsigned(offsetSize);
                addrSize = (int) c.unsigned(1);
            }
            Map<Long, Abbrev> table = tables.get(abbrevOffset);
            if (table == null) {
                table = abbrevs(abbrevOffset);
                tables.put(abbrevOffset, table);
            }
            Unit unit = new Unit(version, addrSize);
            Die parent = null;
            Die root = null;
            while (c.pos < end) {
                long dieOffset = c.pos;
                long code = c.uleb();
                if (code == 0) {
                    if (parent != null) {
                        parent = parent.parent;
                    }
                    continue;
                }
                Abbrev a = table.get(code);
                if (a == null) {
                    throw new IOException("bad abbreviation code " + code + " at 0x" + Long.toHexString(dieOffset));
                }
                Die d = new Die(dieOffset, a.tag, parent, unit);
                for (int i = 0; i < a.attrs.length; i++) {
                    int form = a.forms[i];
                    Object v = form == 0x21 ? (Long) a.consts[i] : value(c, form, unit, unitOffset, offsetSize);
                    if (v != null) {
                        d.attrs.put(a.attrs[i], v);
                    }
                    if (a.attrs[i] == AT_HIGH_PC) {
                        d.highPcIsAddress = form == 0x01 || form == 0x1b || (form >= 0x29 && form <= 0x2c)
                                || form == 0x1f01;
                    }
                }
                dies.put(dieOffset, d);
                if (root == null) {
                    root = d;
                    unit.strOffsetsBase = root.num(AT_STR_OFFSETS_BASE, 8);
                    unit.addrBase = root.num(AT_ADDR_BASE, 8);
                    for (Map.Entry<Integer, Object> e : root.attrs.entrySet()) {
                        if (e.getValue() instanceof Index) {
                            Index x = (Index) e.getValue();
                            e.setValue(x.string ? string(unit, x.index) : (Object) address(unit, x.index));
                        }
                    }
                    root.attrs.values().removeIf(v -> v == null);
                } else if (parent != null) {
                    parent.children.add(d);
                }
                if (a.children) {
                    parent = d;
                }
            }
            if (root != null && (root.tag == TAG_COMPILE_UNIT || root.tag == TAG_PARTIAL_UNIT)) {
                units.add(root);
            }
            c.pos = (int) end;
        }
        if (!typeSignatures.isEmpty()) {
            for (Die d : dies.values()) {
                for (Map.Entry<Integer, Object> e : d.attrs.entrySet()) {
                    if (e.getValue() instanceof long[]) {
                        e.setValue(typeSignatures.getOrDefault(((long[]) e.getValue())[0], -1L));
                    }
                }
            }
        }
    }

    private String string(Unit unit, long index) {
        if (strOffsets == null) {
            return null;
        }
        int offsetSize = 4;
        Cursor c = new Cursor(strOffsets, (int) (unit.strOffsetsBase + index * offsetSize), littleEndian);
        return cstring(str, c.unsigned(offsetSize));
    }

    private long address(Unit unit, long index) {
        if (addr == null) {
            return 0;
        }
        return new Cursor(addr, (int) (unit.addrBase + index * unit.addrSize), littleEndian).unsigned(unit.addrSize);
    }

    private Object stringIndex(Unit unit, long index) {
        return unit.strOffsetsBase < 0 ? new Index(true, index) : string(unit, index);
    }

    private Object addressIndex(Unit unit, long index) {
        return unit.addrBase < 0 ? new Index(false, index) : (Object) address(unit, index);
    }

    /** Reads one attribute value: references become absolute .debug_info offsets. */
    private Object value(Cursor c, int form, Unit unit, long unitOffset, int offsetSize) throws IOException {
        switch (form) {
        case 0x01: return c.unsigned(unit.addrSize);                 // addr
        case 0x03: return c.bytes(c.unsigned(2));                    // block2
        case 0x04: return c.bytes(c.unsigned(4));                    // block4
        case 0x05: return c.unsigned(2);                             // data2
        case 0x06: return c.unsigned(4);                             // data4
        case 0x07: return c.unsigned(8);                             // data8
        case 0x08: {                                                 // string
            String s = cstring(c.b, c.pos);
            c.pos += s.getBytes(StandardCharsets.UTF_8).length + 1;
            return s;
        }
        case 0x09: case 0x18: return c.bytes(c.uleb());              // block, exprloc
        case 0x0a: return c.bytes(c.unsigned(1));                    // block1
        case 0x0b: case 0x0c: return c.unsigned(1);                  // data1, flag
        case 0x0d: return c.sleb();                                  // sdata
        case 0x0e: return cstring(str, c.unsigned(offsetSize));      // strp
        case 0x0f: case 0x22: case 0x23: return c.uleb();            // udata, loclistx, rnglistx
        case 0x10: return c.unsigned(unit.version == 2 ? unit.addrSize : offsetSize); // ref_addr
        case 0x11: return unitOffset + c.unsigned(1);                // ref1
        case 0x12: return unitOffset + c.unsigned(2);                // ref2
        case 0x13: return unitOffset + c.unsigned(4);                // ref4
        case 0x14: return unitOffset + c.unsigned(8);                // ref8
        case 0x15: return unitOffset + c.uleb();                     // ref_udata
        case 0x16: return value(c, (int) c.uleb(), unit, unitOffset, offsetSize); // indirect
        case 0x17: return c.unsigned(offsetSize);                    // sec_offset
        case 0x19: return 1L;                                        // flag_present
        case 0x1a: case 0x1f02: return stringIndex(unit, c.uleb());  // strx, GNU_str_index
        case 0x25: return stringIndex(unit, c.unsigned(1));          // strx1
        case 0x26: return stringIndex(unit, c.unsigned(2));          // strx2
        case 0x27: return stringIndex(unit, c.unsigned(3));          // strx3
        case 0x28: return stringIndex(unit, c.unsigned(4));          // strx4
        case 0x1b: case 0x1f01: return addressIndex(unit, c.uleb()); // addrx, GNU_addr_index
        case 0x29: return addressIndex(unit, c.unsigned(1));         // addrx1
        case 0x2a: return addressIndex(unit, c.unsigned(2));         // addrx2
        case 0x2b: return addressIndex(unit, c.unsigned(3));         // addrx3
        case 0x2c: return addressIndex(unit, c.unsigned(4));         // addrx4
        case 0x1c: c.pos += 4; return null;                          // ref_sup4
        case 0x24: c.pos += 8; return null;                          // ref_sup8
        case 0x1d: case 0x1f20: case 0x1f21: c.pos += offsetSize; return null; // strp_sup, GNU_ref_alt, GNU_strp_alt
        case 0x1e: return c.bytes(16);                               // data16
        case 0x1f: return cstring(lineStr, c.unsigned(offsetSize));  // line_strp
        case 0x20: return new long[] { c.unsigned(8) };              // ref_sig8, resolved once all units are read
        default:
            throw new IOException("unsupported DWARF form 0x" + Integer.toHexString(form));
        }
    }
}
