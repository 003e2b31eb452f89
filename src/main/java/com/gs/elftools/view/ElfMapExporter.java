/*
 * Writes a plain-text report of the symbols in a LiveTypeIndex to a file. export builds the root
 * list once through ElfSymbolTreeBuilder and then walks it three times: a table of non-function
 * roots, a table of function roots, and a detail block for each non-function root. Detail blocks
 * list array elements as a tree of at most five entries per dimension, or list child members
 * recursively, with box-drawing prefixes from treeIndicatorEx and treeIndicator. Every cell is
 * padded by cell to a fixed width measured by displayWidth, and the whole text is built in memory
 * and written in one step.
 */
package com.gs.elftools.view;

import com.gs.elftools.view.model.ElfSymbolItem;
import com.gs.elftools.view.model.StructureType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveTypeIndex;

public class ElfMapExporter {

    /**
     * Column widths are in display columns as counted by displayWidth; cell pads to these widths
     * but never truncates, so longer text pushes the rest of its row to the right.
     */
    private static final int NAME_WIDTH    = 40;
    private static final int OFFSET_WIDTH  = 8;
    private static final int ADDR_WIDTH    = 12;
    private static final int TYPE_WIDTH    = 25;
    private static final int SIZE_WIDTH    = 8;
    private static final String SEP        = "=".repeat(100);
    private static final String SUB_SEP    = "-".repeat(100);

    /**
     * Kept only to build a new ElfSymbolTreeBuilder on every export call.
     */
    private final LiveTypeIndex index;

    public ElfMapExporter(LiveTypeIndex index) {
        this.index = index;
    }

    public void export(File file) throws IOException {
        ElfSymbolTreeBuilder builder = new ElfSymbolTreeBuilder(index);
        // Each section below walks this list in order and splits on StructureType.FUNCTION, so
        // every root lands either in the globals table and the details, or in the function table,
        // never both.
        List<ElfSymbolItem> roots = builder.build();

        StringBuilder sb = new StringBuilder();

        // ── Global Variables (non-function) ─────────────────────────────────
        sb.append(SEP).append('\n');
        sb.append("Global Variables List\n");
        sb.append(SEP).append("\n\n");

        sb.append(cell("Address", ADDR_WIDTH)).append(" | ");
        sb.append(cell("Name", NAME_WIDTH)).append(" | ");
        sb.append(cell("Type", TYPE_WIDTH)).append(" | ");
        sb.append(cell("Size(bytes)", SIZE_WIDTH)).append('\n');
        sb.append(sepRow(ADDR_WIDTH)).append(" | ");
        sb.append(sepRow(NAME_WIDTH)).append(" | ");
        sb.append(sepRow(TYPE_WIDTH)).append(" | ");
        sb.append(sepRow(SIZE_WIDTH)).append('\n');

        for (ElfSymbolItem item : roots) {
            if (item.getStructureType() == StructureType.FUNCTION) continue;
            // addrCell keeps "--" for symbols without an address and otherwise normalizes to 0x
            // plus at least eight hex digits.
            sb.append(cell(addrCell(item.getAddress()), ADDR_WIDTH)).append(" | ");
            sb.append(cell(item.getName(), NAME_WIDTH)).append(" | ");
            sb.append(cell(item.getType(), TYPE_WIDTH)).append(" | ");
            sb.append(cell(item.getSize() != null ? item.getSize() : "", SIZE_WIDTH, 'R')).append('\n');
        }

        // ── Function Information List ────────────────────────────────────────
        sb.append('\n').append(SEP).append('\n');
        sb.append("Function Information List\n");
        sb.append(SEP).append("\n\n");

        sb.append(cell("Start Address", ADDR_WIDTH)).append(" | ");
        sb.append(cell("End Address", ADDR_WIDTH)).append(" | ");
        sb.append(cell("Function Name", NAME_WIDTH)).append(" | ");
        sb.append(cell("Return Type", TYPE_WIDTH)).append(" | ");
        sb.append(cell("Params Count", SIZE_WIDTH)).append('\n');
        sb.append(sepRow(ADDR_WIDTH)).append(" | ");
        sb.append(sepRow(ADDR_WIDTH)).append(" | ");
        sb.append(sepRow(NAME_WIDTH)).append(" | ");
        sb.append(sepRow(TYPE_WIDTH)).append(" | ");
        sb.append(sepRow(SIZE_WIDTH)).append('\n');

        for (ElfSymbolItem item : roots) {
            if (item.getStructureType() != StructureType.FUNCTION) continue;
            // hexAddr is used directly here, so a missing or non-"0x" start or end address prints
            // as 0x00000000 rather than the "--" of the globals table.
            long addr    = hexAddr(item.getAddress());
            long endAddr = hexAddr(item.getEndAddress());
            sb.append(cell(String.format("0x%08x", addr), ADDR_WIDTH)).append(" | ");
            sb.append(cell(String.format("0x%08x", endAddr), ADDR_WIDTH)).append(" | ");
            sb.append(cell(item.getName(), NAME_WIDTH)).append(" | ");
            sb.append(cell(item.getType(), TYPE_WIDTH)).append(" | ");
            sb.append(cell(String.valueOf(item.getParamCount()), SIZE_WIDTH, 'R')).append('\n');
        }

        // ── Variable Details (flat, no function nesting) ─────────────────────
        sb.append('\n').append(SEP).append('\n');
        sb.append("Variable Details\n");
        sb.append(SEP).append("\n\n");

        for (ElfSymbolItem item : roots) {
            if (item.getStructureType() == StructureType.FUNCTION) continue;
            printVariableDetails(sb, item);
        }

        // Files.write creates the file or truncates an existing one; characters GBK cannot encode
        // are written as the encoder's replacement, and write failures propagate as IOException.
        Files.write(file.toPath(), sb.toString().getBytes(Charset.forName("GBK")));
    }

    // ── Per-variable detail block ────────────────────────────────────────────

    private void printVariableDetails(StringBuilder sb, ElfSymbolItem item) {
        // Variable header line
        sb.append(SEP).append('\n');
        sb.append("Variable: ").append(item.getName());
        sb.append(" | Base Address: ").append(addrCell(item.getAddress()));
        sb.append(" | Type: ").append(item.getType());
        // A null size is appended as the text "null" in this header, while the tables leave it
        // blank.
        sb.append(" | Size(bytes): ").append(item.getSize());
        sb.append('\n');
        sb.append(SUB_SEP).append('\n');

        // Array variables
        if (item.getStructureType() == StructureType.ARRAY
                && item.getArraySize() != null) {
            // Rows fall back to the array's own type when no base element type is known.
            String baseType = item.getElementBaseType() != null
                    ? item.getElementBaseType() : item.getType();

            // Build dimension display and total element count
            String dimStr;
            int totalElements;
            int[] dims = item.getArrayDims();
            // Known dimensions give their product, e.g. [3,4] shows "3x4" and 12 elements; without
            // them the raw array size is shown, and a size that is not a plain decimal counts as
            // one element.
            if (dims != null && dims.length > 0) {
                StringBuilder db = new StringBuilder();
                int prod = 1;
                for (int i = 0; i < dims.length; i++) {
                    if (i > 0) db.append('x');
                    db.append(dims[i]);
                    prod *= dims[i];
                }
                dimStr        = db.toString();
                totalElements = prod;
            } else {
                dimStr = item.getArraySize();
                try { totalElements = Integer.parseInt(item.getArraySize()); }
                catch (NumberFormatException e) { totalElements = 1; }
            }

            sb.append("Array Info: Dimensions=[").append(dimStr).append("]");
            sb.append(" | Base Element Type=").append(baseType);
            sb.append(" | Total Elements=").append(totalElements).append('\n');

            // Optimized-out arrays end after the info line, with no element table, just the blank
            // line that closes the block.
            if (item.isOptimized()) {
                sb.append('\n');
                return;
            }

            sb.append(cell("Element", NAME_WIDTH)).append(" | ");
            sb.append(cell("Offset", OFFSET_WIDTH)).append(" | ");
            sb.append(cell("Address", ADDR_WIDTH)).append(" | ");
            sb.append(cell("Type", TYPE_WIDTH)).append(" | ");
            sb.append(cell("Size(bytes)", SIZE_WIDTH)).append('\n');
            sb.append(sepRow(NAME_WIDTH)).append(" | ");
            sb.append(sepRow(OFFSET_WIDTH)).append(" | ");
            sb.append(sepRow(ADDR_WIDTH)).append(" | ");
            sb.append(sepRow(TYPE_WIDTH)).append(" | ");
            sb.append(sepRow(SIZE_WIDTH)).append('\n');
            // printArrayElements adds the block's closing blank line itself, except when its flat
            // path returns early on a bad or non-positive size.
            printArrayElements(sb, item, baseType);
        } else if (!item.getChildren().isEmpty()) {
            // Variables with members
            sb.append(cell("Member", NAME_WIDTH)).append(" | ");
            sb.append(cell("Offset", OFFSET_WIDTH)).append(" | ");
            sb.append(cell("Address", ADDR_WIDTH)).append(" | ");
            sb.append(cell("Type", TYPE_WIDTH)).append(" | ");
            sb.append(cell("Size(bytes)", SIZE_WIDTH)).append('\n');
            sb.append(sepRow(NAME_WIDTH)).append(" | ");
            sb.append(sepRow(OFFSET_WIDTH)).append(" | ");
            sb.append(sepRow(ADDR_WIDTH)).append(" | ");
            sb.append(sepRow(TYPE_WIDTH)).append(" | ");
            sb.append(sepRow(SIZE_WIDTH)).append('\n');
            // Members start at level 1. As in printArrayElements, entry 0 of the ancestor stack is
            // never read, so direct members get a bare branch glyph and nested ones an indent.
            List<Boolean> rootStack = new ArrayList<>();
            rootStack.add(true);
            // Members print depth-first, each row followed at once by its own children.
            printMembers(sb, item, 1, rootStack);
        } else {
            // Simple variable — just an extra blank line
            sb.append('\n');
        }
    }

    /**
     * Without dims it lists the first five elements flat, sized as total bytes over the decimal
     * array size; with dims it starts the recursive printArrayDim at level 0, with a one-entry
     * ancestor stack and the element size from baseElementSize.
     */
    private void printArrayElements(StringBuilder sb, ElfSymbolItem item, String baseType) {
        int[] dims = item.getArrayDims();
        if (dims == null || dims.length == 0) {
            // Fallback: 1D display limited to 5
            int totalElements;
            try { totalElements = Integer.parseInt(item.getArraySize()); }
            catch (NumberFormatException e) { return; }
            if (totalElements <= 0) return;
            // Example: size "40" and array size "10" give elemSize 4, rows [0] to [4] at +0 to
            // +16, then "... 5 more elements".
            int displayLimit = Math.min(totalElements, 5);
            int elemSize;
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so either one ends the listing with no rows.
            try { elemSize = Integer.parseInt(item.getSize()) / totalElements; }
            catch (NumberFormatException e) { return; }
            long base = hexAddr(item.getAddress());
            for (int i = 0; i < displayLimit; i++) {
                sb.append(cell("[" + i + "]", NAME_WIDTH)).append(" | ");
                sb.append(cell("+" + (i * elemSize), OFFSET_WIDTH)).append(" | ");
                sb.append(cell(String.format("0x%08x", base + (long) i * elemSize), ADDR_WIDTH)).append(" | ");
                sb.append(cell(baseType, TYPE_WIDTH)).append(" | ");
                sb.append(cell(String.valueOf(elemSize), SIZE_WIDTH, 'R')).append('\n');
            }
            if (totalElements > displayLimit) {
                sb.append("... ").append(totalElements - displayLimit).append(" more elements\n");
            }
            sb.append('\n');
            return;
        }

        long baseAddr = hexAddr(item.getAddress());
        int elemSize  = baseElementSize(item, dims);
        List<Boolean> rootStack = new ArrayList<>();
        // Entry 0 stands for a 'last' parent, so the final shown top-level row gets └─; later
        // entries hold the last-flag of each enclosing row.
        rootStack.add(true);
        printArrayDim(sb, item, baseType, dims, 0, baseAddr, 0, elemSize, rootStack);
        sb.append('\n');
    }

    /**
     * Prints up to five rows of dimension level and recurses into each shown row before the next
     * one, so sub-rows sit beneath their parent. elemOffset is this sub-array's byte offset from
     * baseAddr, and remaining is the product of the deeper dimensions, so one row spans remaining
     * times baseSize bytes.
     */
    private void printArrayDim(StringBuilder sb, ElfSymbolItem item, String baseType,
            int[] dims, int level, long baseAddr, long elemOffset,
            int baseSize, List<Boolean> parentLastStack) {
        if (level >= dims.length) return;

        int dimSize   = dims[level];
        int remaining = 1;
        for (int d = level + 1; d < dims.length; d++) remaining *= dims[d];

        int displayLimit = Math.min(dimSize, 5);
        // A row is drawn with └─ only if it is the last shown row of its level and every enclosing
        // row was last as well, since each level inherits its flag from the row above it.
        boolean isLevelLast = !parentLastStack.isEmpty()
                && parentLastStack.get(parentLastStack.size() - 1);

        String elemDesc = (level < dims.length - 1)
                ? "array[" + dims[level + 1] + "] of " + baseType
                : baseType;
        int elemDisplaySize = remaining * baseSize;

        for (int i = 0; i < displayLimit; i++) {
            // Example: dims [2,3] and baseSize 4 give level-0 rows 12 bytes apart, typed "array[3]
            // of" the base type; row 1 recurses with elemOffset 12, so its rows sit at +12, +16
            // and +20.
            long curAddr = baseAddr + elemOffset + i * (long) remaining * baseSize;
            boolean isLastElem = (i == displayLimit - 1) && isLevelLast;
            // Depth is shifted by two, so level-0 rows get a bare branch glyph and each deeper
            // level adds one more four-column segment.
            String indent = treeIndicatorEx(level + 2, isLastElem, parentLastStack);

            sb.append(cell(indent + "[" + i + "]", NAME_WIDTH)).append(" | ");
            sb.append(cell("+" + (curAddr - hexAddr(item.getAddress())), OFFSET_WIDTH)).append(" | ");
            sb.append(cell(String.format("0x%08x", curAddr), ADDR_WIDTH)).append(" | ");
            sb.append(cell(elemDesc, TYPE_WIDTH)).append(" | ");
            sb.append(cell(String.valueOf(elemDisplaySize), SIZE_WIDTH, 'R')).append('\n');

            if (level + 1 < dims.length) {
                // Each row gets its own copy, so sibling rows never see each other's flags.
                List<Boolean> nextStack = new ArrayList<>(parentLastStack);
                nextStack.add(isLastElem);
                printArrayDim(sb, item, baseType, dims, level + 1,
                        baseAddr, curAddr - baseAddr, baseSize, nextStack);
            }
        }

        // The summary line uses one level less than the rows, so at level 0 it carries no glyph,
        // and it is written without cell padding.
        if (dimSize > displayLimit) {
            String indent = treeIndicatorEx(level + 1, isLevelLast, parentLastStack);
            sb.append(indent).append("... ").append(dimSize - displayLimit).append(" more elements\n");
        }
    }

    /**
     * Total bytes over the product of all dimensions, floored and at least 1; e.g. size "24" with
     * dims [2,3] gives 4. A non-positive product or an unparsable size gives 1.
     */
    private int baseElementSize(ElfSymbolItem item, int[] dims) {
        int total = 1;
        for (int d : dims) total *= d;
        if (total <= 0) return 1;
        try { return Math.max(1, Integer.parseInt(item.getSize()) / total); }
        catch (NumberFormatException e) { return 1; }
    }

    /**
     * Returns nothing at level 1 and a bare branch at 2; beyond that it adds one four-column
     * segment per ancestor, blank when stack entry i+1 marks that ancestor as last and a vertical
     * bar otherwise, with blank segments past the end of the stack. Example: level 3 with stack
     * [true,false] gives "│   ├─ ".
     */
    private String treeIndicatorEx(int level, boolean isLast, List<Boolean> stack) {
        if (level <= 1) return "";
        if (level == 2) return isLast ? "└─ " : "├─ ";
        StringBuilder ind = new StringBuilder();
        for (int i = 0; i < level - 2; i++) {
            if (i < stack.size() - 1) ind.append(stack.get(i + 1) ? "    " : "│   ");
            else ind.append("    ");
        }
        ind.append(isLast ? "└─ " : "├─ ");
        return ind.toString();
    }

    /**
     * The prefix is written ahead of the name cell and the name width is reduced by its display
     * width, so names that fit still end the column at NAME_WIDTH; each box glyph counts two
     * columns, so "├─ " takes five.
     */
    private void printMembers(StringBuilder sb, ElfSymbolItem parent, int level,
            List<Boolean> parentIsLastStack) {
        List<ElfSymbolItem> children = parent.getChildren();
        for (int i = 0; i < children.size(); i++) {
            ElfSymbolItem c = children.get(i);
            boolean isLast = (i == children.size() - 1);

            String indicator = treeIndicator(level + 1, isLast, parentIsLastStack, level == 1);
            int indicatorWidth = displayWidth(indicator);
            int namePad = Math.max(1, NAME_WIDTH - indicatorWidth);

            sb.append(indicator).append(cell(c.getName(), namePad)).append(" | ");
            sb.append(cell("+" + (c.getOffset() != null ? c.getOffset() : "0"), OFFSET_WIDTH)).append(" | ");
            sb.append(cell(addrCell(c.getAddress()), ADDR_WIDTH)).append(" | ");
            sb.append(cell(c.getType(), TYPE_WIDTH)).append(" | ");
            sb.append(cell(c.getSize() != null ? c.getSize() : "", SIZE_WIDTH, 'R')).append('\n');

            if (!c.getChildren().isEmpty()) {
                List<Boolean> nextStack = new ArrayList<>(parentIsLastStack);
                nextStack.add(isLast);
                printMembers(sb, c, level + 1, nextStack);
            }
        }
    }

    /**
     * Uses the same prefix rules as treeIndicatorEx, except that positions past the stack add
     * nothing; printMembers passes a stack as long as its level, so every position is covered in
     * its calls.
     */
    private String treeIndicator(int level, boolean isLast, List<Boolean> parentIsLastStack,
            boolean firstLevel) {
        if (level <= 1) return "";
        if (level == 2) return isLast ? "└─ " : "├─ ";
        StringBuilder ind = new StringBuilder();
        for (int i = 0; i < level - 2; i++) {
            if (i < parentIsLastStack.size() - 1)
                ind.append(parentIsLastStack.get(i + 1) ? "    " : "│   ");
        }
        ind.append(isLast ? "└─ " : "├─ ");
        return ind.toString();
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private long hexAddr(String addr) {
        // Only a lowercase "0x" prefix is recognized. Other forms, and values over 64 bits, give 0.
        if (addr != null && addr.startsWith("0x")) {
            // parseUnsignedLong accepts the full 64-bit range; addresses with the top bit set come
            // back negative but still format as unsigned with %x.
            try { return Long.parseUnsignedLong(addr.substring(2), 16); }
            catch (NumberFormatException e) { return 0; }
        }
        return 0;
    }

    /**
     * Example: "0x2000" becomes "0x00002000"; null and "--" stay "--", and any other text that
     * hexAddr cannot parse becomes "0x00000000".
     */
    private String addrCell(String addr) {
        if (addr == null || "--".equals(addr)) return "--";
        return String.format("0x%08x", hexAddr(addr));
    }

    private String cell(String text, int width) { return cell(text, width, 'L'); }

    /**
     * Pads right-aligned for 'R' and left-aligned for any other flag; null counts as empty.
     */
    private String cell(String text, int width, char align) {
        if (text == null) text = "";
        int actual = displayWidth(text);
        int spaces = Math.max(0, width - actual);
        if (align == 'R') return " ".repeat(spaces) + text;
        return text + " ".repeat(spaces);
    }

    private String sepRow(int width) { return "-".repeat(width); }

    /**
     * Each UTF-16 char above 0x7F counts as two columns and every other char as one.
     */
    private int displayWidth(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            w += (ch > 0x7F) ? 2 : 1;
        }
        return w;
    }
}
