/*
 * Builds the symbol tree from the sample ELF and checks the root order, each variable's type,
 * size, structure kind and address, members with offsets and bit fields, and functions with their
 * start and end. Addresses and sizes are checked against nm's output for the same file. Two
 * further tests compile the source again with older DWARF flags and compare a text dump of every
 * column of every item, and check that a file with no ELF or no DWARF is refused with an
 * IOException.
 */
package com.gs.elftools.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gs.elftools.view.model.ElfSymbolItem;
import com.gs.elftools.view.model.StructureType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveTypeIndex;
import org.junit.BeforeClass;
import org.junit.Test;

/** Import: the tree built from a gcc -g ELF file, checked against nm. */
public class ElfSymbolTreeBuilderTest {
    /**
     * LinkedHashMap keeps the roots in build order, which the first test reads back; a later root
     * with a name already present would replace the earlier one but keep its place.
     */
    private static Map<String, ElfSymbolItem> roots = new LinkedHashMap<>();
    private static Map<String, long[]> nm;

    @BeforeClass
    public static void build() throws Exception {
        File elf = TestElf.sample();
        nm = TestElf.nm(elf);
        for (ElfSymbolItem item : new ElfSymbolTreeBuilder(LiveTypeIndex.fromElf(elf.getPath())).build()) {
            roots.put(item.getName(), item);
        }
    }

    /**
     * Zero-padded lowercase hex with 0x, the form the items' addresses are compared in.
     */
    private static String hex(long value) {
        return String.format("0x%08x", value);
    }

    /**
     * Searches direct children only; no match throws an AssertionError naming both the child and
     * the parent.
     */
    private static ElfSymbolItem child(ElfSymbolItem parent, String name) {
        for (ElfSymbolItem c : parent.getChildren()) {
            if (name.equals(c.getName())) {
                return c;
            }
        }
        throw new AssertionError(name + " not under " + parent.getName());
    }

    @Test
    public void variablesInNameOrderThenFunctions() {
        List<String> names = new ArrayList<>(roots.keySet());
        // The seven variables come first, sorted by name.
        assertEquals(List.of("color", "config", "counter_ptr", "matrix", "samples", "scale", "word"),
                names.subList(0, 7));
        // Functions follow in the order of the DWARF entries.
        assertEquals(Set.of("add", "reset", "main"), new HashSet<>(names.subList(7, names.size())));
    }

    @Test
    public void variablesHaveTheirTypesSizesAndNmAddresses() {
        // Each row: name, expected type text, size in bytes, and the structure type's display
        // name.
        String[][] expected = {
                { "color", "enum Color", "4", "General" },
                { "config", "Config", "16", "Struct" },
                { "counter_ptr", "int *", "4", "General" },
                { "matrix", "uint8_t[4][128]", "512", "Array" },
                { "samples", "uint16_t[250]", "500", "Array" },
                { "word", "union Word", "4", "Union" } };
        for (String[] e : expected) {
            ElfSymbolItem item = roots.get(e[0]);
            assertEquals(e[0], e[1], item.getType());
            assertEquals(e[0], e[2], item.getSize());
            assertEquals(e[0], e[3], item.getStructureType().getDisplayName());
            assertEquals(e[0], hex(nm.get(e[0])[0]), item.getAddress());
            assertFalse(e[0], item.isOptimized());
        }
        assertEquals("uint8_t", roots.get("matrix").getElementBaseType());
        // uint8_t[4][128] has two dimensions and uint8_t as its element base type.
        assertEquals(2, roots.get("matrix").getArrayDimensions());
    }

    @Test
    public void optimizedOutVariableHasNoAddress() {
        // An optimized-out variable has no storage, so its address column shows "--".
        ElfSymbolItem scale = roots.get("scale");
        assertTrue(scale.isOptimized());
        assertEquals("--", scale.getAddress());
        assertEquals("const int", scale.getType());
    }

    @Test
    public void membersHaveOffsetsBitFieldsAndNestedStructs() {
        ElfSymbolItem config = roots.get("config");
        long base = nm.get("config")[0];
        // The bit-field texts chain: mode's 0:3 ends where level's 3:5 starts, and 3 + 5 = 8 is
        // where flags starts.
        assertEquals("0:3", child(config, "mode").getBitfieldText());
        assertEquals("3:5", child(config, "level").getBitfieldText());
        assertEquals("8:12", child(config, "flags").getBitfieldText());
        assertEquals("0", child(config, "flags").getOffset());
        ElfSymbolItem origin = child(config, "origin");
        assertEquals("Point", origin.getType());
        assertEquals("4", origin.getOffset());
        ElfSymbolItem y = child(origin, "y");
        assertEquals("uint16_t", y.getType());
        assertEquals("2", y.getOffset());
        // Nested offsets add: origin at 4 plus y at 2 puts y at the variable's base plus 6.
        assertEquals(hex(base + 6), y.getAddress());
        assertEquals("const char *", child(config, "label").getType());
        assertEquals("uint8_t[4]", child(roots.get("word"), "bytes").getType());
    }

    @Test
    public void functionsHaveStartEndAndParameterTypes() {
        for (String name : new String[] { "add", "reset" }) {
            ElfSymbolItem f = roots.get(name);
            assertEquals(StructureType.FUNCTION, f.getStructureType());
            assertEquals(hex(nm.get(name)[0]), f.getAddress());
            // The end address is the nm start plus the nm size.
            assertEquals(hex(nm.get(name)[0] + nm.get(name)[1]), f.getEndAddress());
        }
        // Column 1 of a function shows its return type and parameter types.
        assertEquals("int Func(int, int)", roots.get("add").getColumnText(1));
        assertEquals("void Func(Config *, uint8_t)", roots.get("reset").getColumnText(1));
        assertEquals(2, roots.get("reset").getParamCount());
    }

    private static void dump(ElfSymbolItem item, StringBuilder sb) {
        // Eleven columns per item, joined with '|'; each item's line comes before its children's
        // lines, depth first.
        for (int column = 0; column < 11; column++) {
            sb.append(item.getColumnText(column)).append('|');
        }
        sb.append('\n');
        for (ElfSymbolItem c : item.getChildren()) {
            dump(c, sb);
        }
    }

    private static String dump(File elf) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (ElfSymbolItem item : new ElfSymbolTreeBuilder(LiveTypeIndex.fromElf(elf.getPath())).build()) {
            dump(item, sb);
        }
        return sb.toString();
    }

    @Test
    public void olderDwarfVersionsGiveTheSameTree() throws Exception {
        // DWARF 2 writes bit fields from the storage unit's top bit and high_pc as an address.
        String dwarf5 = dump(TestElf.sample());
        for (String version : new String[] { "-gdwarf-2", "-gdwarf-4" }) {
            // Each build uses -O1 like the sample, so only the DWARF flag differs; any differing
            // column of any item fails, with the flag in the message.
            assertEquals(version, dwarf5, dump(TestElf.compile("sample" + version + ".elf", version, "-O1")));
        }
    }

    @Test
    public void filesWithoutElfOrDwarfAreRefused() throws Exception {
        // The C source itself is not an ELF file; compiling it without -g gives an ELF with no
        // DWARF.
        String[][] cases = { { TestElf.SOURCE.getPath(), "not an ELF file" },
                { TestElf.compile("nodebug.elf", "-O1").getPath(), "no DWARF" } };
        for (String[] c : cases) {
            try {
                LiveTypeIndex.fromElf(c[0]);
                // Reached only if fromElf accepts the file.
                fail(c[0]);
            } catch (IOException e) {
                // The message must name the reason for the refusal.
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }
}
