package com.gs.elftools.view;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the tests' ELF file from src/test/resources/sample.c with the host's gcc, and reads its
 * symbols with nm.
 */
final class TestElf {
    static final File SOURCE = new File("src/test/resources/sample.c");
    private static File sample;
    private static File high;

    /** The sample built with gcc -g -O1. */
    static synchronized File sample() throws Exception {
        if (sample == null) {
            sample = compile("sample.elf", "-g", "-O1");
        }
        return sample;
    }

    /**
     * The sample linked without libc, its code and data at 0x90000000 and its .bss at
     * 0x8000000000000000, above the largest signed 64-bit value.
     */
    static synchronized File high() throws Exception {
        if (high == null) {
            high = compile("high.elf", "-g", "-O1", "-mcmodel=large", "-fno-pie", "-no-pie", "-nostdlib", "-static",
                    "-Wl,-e,main", "-Wl,-Ttext-segment=0x90000000", "-Wl,--section-start=.bss=0x8000000000000000");
        }
        return high;
    }

    static File compile(String name, String... flags) throws Exception {
        File out = new File("target/test-elf/" + name);
        out.getParentFile().mkdirs();
        String[] cmd = new String[flags.length + 4];
        cmd[0] = "gcc";
        System.arraycopy(flags, 0, cmd, 1, flags.length);
        cmd[flags.length + 1] = "-o";
        cmd[flags.length + 2] = out.getPath();
        cmd[flags.length + 3] = SOURCE.getPath();
        run(cmd);
        return out;
    }

    /** Symbol name to {address, size}, as nm -S prints them. */
    static Map<String, long[]> nm(File elf) throws Exception {
        Map<String, long[]> symbols = new HashMap<>();
        for (String line : run("nm", "-S", elf.getPath()).split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4) {
                symbols.put(f[3], new long[] { Long.parseUnsignedLong(f[0], 16), Long.parseLong(f[1], 16) });
            }
        }
        return symbols;
    }

    static String run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", cmd) + " failed: " + out);
        }
        return out;
    }

    private TestElf() {
    }
}
