/*
 * Exports the symbol map of an ELF built from the test source, reads the file back as GBK text,
 * and checks it against the addresses and sizes nm reports for the same ELF. Each test builds its
 * own index with LiveTypeIndex.fromElf and writes to a fixed path under target/test-elf, so a
 * later run overwrites the earlier map.
 */
package com.gs.elftools.view;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveTypeIndex;
import org.junit.Test;

/** Export ALL: the text map of the sample ELF, in GBK. */
public class ElfMapExporterTest {

    @Test
    public void writesTheThreeSectionsInGbk() throws Exception {
        File elf = TestElf.sample();
        Map<String, long[]> nm = TestElf.nm(elf);
        File map = new File("target/test-elf/sample.map");
        new ElfMapExporter(LiveTypeIndex.fromElf(elf.getPath())).export(map);
        String text = new String(Files.readAllBytes(map.toPath()), Charset.forName("GBK"));

        // indexOf gives -1 for a missing heading, which fails the chained comparisons below, so
        // all three must exist and in this order.
        int variables = text.indexOf("Global Variables List");
        int functions = text.indexOf("Function Information List");
        int details = text.indexOf("Variable Details");
        assertTrue(text, variables >= 0 && functions > variables && details > functions);
        // A function row holds the nm start and start plus nm size: for example add at 0x1000 with
        // size 0x20 reads 0x00001000 | 0x00001020 | add; matrix's 4x128 dimensions give the 512
        // total elements.
        String[] lines = {
                String.format("0x%08x   | config", nm.get("config")[0]),
                "--           | scale",
                String.format("0x%08x   | 0x%08x   | add", nm.get("add")[0], nm.get("add")[0] + nm.get("add")[1]),
                "Variable: matrix | Base Address: " + String.format("0x%08x", nm.get("matrix")[0]),
                "Array Info: Dimensions=[4x128] | Base Element Type=uint8_t | Total Elements=512",
                "├─ origin", "│   └─ y", "└─ label" };
        for (String line : lines) {
            assertTrue(line, text.contains(line));
        }
        // The box-drawing glyphs are GBK's two-byte codes, not UTF-8's three.
        assertTrue(new String(Files.readAllBytes(map.toPath()), "UTF-8").contains("\uFFFD"));
    }

    @Test
    public void addressesAboveTheSignedMaximum() throws Exception {
        File elf = TestElf.high();
        File map = new File("target/test-elf/high.map");
        new ElfMapExporter(LiveTypeIndex.fromElf(elf.getPath())).export(map);
        String text = new String(Files.readAllBytes(map.toPath()), Charset.forName("GBK"));
        // nm's address is parsed unsigned, and %08x prints a negative long as its 16 unsigned hex
        // digits, so an address at or above 0x8000000000000000 is still the text the map must
        // contain.
        String samples = String.format("0x%08x", TestElf.nm(elf).get("samples")[0]);
        assertTrue(text, text.contains("Variable: samples | Base Address: " + samples));
    }
}
