/*
 * Builds the symbol tree of the sample ELF once for the class and walks it through
 * ElfSymbolContentProvider, checking the names, debugger expressions and addresses of array
 * groups, elements and members. Arrays with 100 or more elements in a dimension split into groups
 * of at most 100 and then into elements. Group expressions take GDB's *(start)@count form and
 * element expressions plain indexing, each level wrapping its parent in parentheses.
 */
package com.gs.elftools.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gs.elftools.view.model.ElfSymbolItem;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveTypeIndex;
import org.junit.BeforeClass;
import org.junit.Test;

/** Arrays expanding into groups and elements, and the debugger expressions of the lines. */
public class ElfSymbolContentProviderTest {
    /**
     * Shared by every test; built once in build() and only read afterwards.
     */
    private static List<ElfSymbolItem> roots;
    private final ElfSymbolContentProvider provider = new ElfSymbolContentProvider();

    @BeforeClass
    public static void build() throws Exception {
        roots = new ElfSymbolTreeBuilder(LiveTypeIndex.fromElf(TestElf.sample().getPath())).build();
    }

    /**
     * Throws NoSuchElementException when no root has the name, which fails the calling test.
     */
    private static ElfSymbolItem root(String name) {
        return roots.stream().filter(i -> name.equals(i.getName())).findFirst().get();
    }

    private ElfSymbolItem[] children(ElfSymbolItem item) {
        // getChildren returns Object[], so each child is cast back to ElfSymbolItem.
        return Arrays.stream(provider.getChildren(item)).map(o -> (ElfSymbolItem) o).toArray(ElfSymbolItem[]::new);
    }

    private static String[] names(ElfSymbolItem[] items) {
        return Arrays.stream(items).map(ElfSymbolItem::getName).toArray(String[]::new);
    }

    @Test
    public void largeOneDimensionalArrayExpandsIntoGroupsThenElements() {
        ElfSymbolItem samples = root("samples");
        ElfSymbolItem[] groups = children(samples);
        // 250 elements in steps of 100 give 0..99, 100..199 and the rest, 200..249, which holds
        // 50.
        assertArrayEquals(new String[] { "samples[0..99]", "samples[100..199]", "samples[200..249]" }, names(groups));
        assertEquals("*((samples)+200)@50", groups[2].getFullExpression());
        ElfSymbolItem[] elements = children(groups[2]);
        assertEquals(50, elements.length);
        assertEquals("samples[249]", elements[49].getName());
        assertEquals("(samples)[249]", elements[49].getFullExpression());
        long base = Long.decode(samples.getAddress());
        // uint16_t elements take 2 bytes, so element 249 lies 498 bytes past the array's base.
        assertEquals(String.format("0x%08x", base + 249 * 2), elements[49].getAddress());
        assertFalse(provider.hasChildren(elements[49]));
    }

    @Test
    public void innerDimensionOfHundredOrMoreExpandsIntoGroupsThenElements() {
        ElfSymbolItem[] rows = children(root("matrix"));
        assertArrayEquals(new String[] { "matrix[0]", "matrix[1]", "matrix[2]", "matrix[3]" }, names(rows));
        ElfSymbolItem[] groups = children(rows[1]);
        assertArrayEquals(new String[] { "matrix[1][0..99]", "matrix[1][100..127]" }, names(groups));
        // Row 1 has 128 elements, so its groups are 0..99 and 100..127, the second holding 128 -
        // 100 = 28.
        assertEquals("*(((matrix)[1])+100)@28", groups[1].getFullExpression());
        ElfSymbolItem[] elements = children(groups[0]);
        assertEquals(100, elements.length);
        assertEquals("matrix[1][2]", elements[2].getName());
        assertEquals("((matrix)[1])[2]", elements[2].getFullExpression());
        long base = Long.decode(root("matrix").getAddress());
        // Rows of 128 one-byte elements put row 1 at base + 128 and its element 2 at base + 130.
        assertEquals(String.format("0x%08x", base + 128 + 2), elements[2].getAddress());
        assertFalse(provider.hasChildren(elements[2]));
    }

    @Test
    public void elementAddressesAboveTheSignedMaximum() throws Exception {
        File elf = TestElf.high();
        // The base comes from nm, parsed unsigned, because Long.decode throws
        // NumberFormatException on an address above Long.MAX_VALUE.
        long base = TestElf.nm(elf).get("samples")[0];
        ElfSymbolItem samples = new ElfSymbolTreeBuilder(LiveTypeIndex.fromElf(elf.getPath())).build().stream()
                .filter(i -> "samples".equals(i.getName())).findFirst().get();
        ElfSymbolItem group = children(samples)[2];
        // Group 2 starts at element 200, 400 bytes in; %08x prints the wrapped long as its
        // unsigned hex digits.
        assertEquals(String.format("0x%08x", base + 400), group.getAddress());
        assertEquals(String.format("0x%08x", base + 249 * 2), children(group)[49].getAddress());
    }

    @Test
    public void membersGiveNestedExpressions() {
        ElfSymbolItem origin = children(root("config"))[3];
        // Each level wraps its parent's expression in parentheses before adding .member or
        // [index].
        assertEquals("(config).origin", origin.getFullExpression());
        assertEquals("((config).origin).y", children(origin)[1].getFullExpression());
        ElfSymbolItem bytes = children(root("word"))[1];
        assertEquals("((word).bytes)[3]", children(bytes)[3].getFullExpression());
    }
}
