/*
 * Sorts arrays of variable items through ElfSymbolViewerSorter.compare, with no viewer passed. A
 * new sorter orders by address, parsed as unsigned hex with optimized-out items first;
 * setSortColumn picks a column, and calling it twice with the same column reverses the order.
 */
package com.gs.elftools.view;

import static org.junit.Assert.assertArrayEquals;

import com.gs.elftools.view.model.ElfSymbolItem;

import java.util.Arrays;

import org.junit.Test;

/** Sort: by address at first, by a clicked column, reversed by a second click. */
public class ElfSymbolViewerSorterTest {
    /**
     * A new instance per test, since JUnit makes a fresh object for each, so sort state never
     * leaks between tests.
     */
    private final ElfSymbolViewerSorter sorter = new ElfSymbolViewerSorter();

    private static ElfSymbolItem item(String name, String address) {
        return ElfSymbolItem.createVariable(name, "int", "4", address, null);
    }

    private String[] sorted(ElfSymbolItem... items) {
        // compare is given a null viewer, so the order depends on the items alone.
        Arrays.sort(items, (a, b) -> sorter.compare(null, a, b));
        return Arrays.stream(items).map(ElfSymbolItem::getName).toArray(String[]::new);
    }

    @Test
    public void addressOrderPutsOptimizedFirstAndComparesHexAsNumbers() {
        // "--" sorts before any address, and 0x0000ff00 before 0x2000000a before 0x20000100 as
        // numbers.
        assertArrayEquals(new String[] { "opt", "low", "mid", "high" }, sorted(item("high", "0x20000100"),
                item("low", "0x0000ff00"), item("opt", "--"), item("mid", "0x2000000a")));
        // Addresses are unsigned 64-bit values, also above the largest signed one.
        assertArrayEquals(new String[] { "data", "bss" }, sorted(item("bss", "0x8000000000000000"), item("data", "0x90003000")));
    }

    @Test
    public void nameOrderIsNaturalAndASecondClickReverses() {
        sorter.setSortColumn(0);
        ElfSymbolItem[] items = { item("var10", "0x1"), item("var2", "0x2"), item(null, "0x3"),
                item("buf", "0x4"), item("var2a", "0x5") };
        // Natural order: var2 before var2a before var10, since 2 < 10 as numbers; the null name
        // sorts first.
        assertArrayEquals(new String[] { null, "buf", "var2", "var2a", "var10" }, sorted(items.clone()));
        sorter.setSortColumn(0);
        assertArrayEquals(new String[] { "var10", "var2a", "var2", "buf", null }, sorted(items.clone()));
        // Another column starts ascending again.
        sorter.setSortColumn(3);
        // The expected order follows the addresses 0x1 to 0x5 given to the items.
        assertArrayEquals(new String[] { "var10", "var2", null, "buf", "var2a" }, sorted(items.clone()));
    }
}
