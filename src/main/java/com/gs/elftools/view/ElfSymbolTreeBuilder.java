/*
 * Turns a live-mode DWARF type index into a list of root ElfSymbolItem nodes for the tree view:
 * global variables first, sorted by name, then one node per function owner. Struct and union
 * fields become child nodes, each addressed at the parent's address plus the field offset. Arrays
 * get dimension data on the node itself instead of children. typeName, sizeOf and classify turn
 * each DebugType into the display string, byte size and structure category stored on a node, and
 * each build call creates a fresh tree.
 */
package com.gs.elftools.view;

import com.gs.elftools.view.model.ElfSymbolItem;
import com.gs.elftools.view.model.StructureType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.cdt.utils.debug.DebugArrayType;
import org.eclipse.cdt.utils.debug.DebugBaseType;
import org.eclipse.cdt.utils.debug.DebugEnumType;
import org.eclipse.cdt.utils.debug.DebugField;
import org.eclipse.cdt.utils.debug.DebugPointerType;
import org.eclipse.cdt.utils.debug.DebugStructType;
import org.eclipse.cdt.utils.debug.DebugType;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveDwarfTypeBuilder;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveTypeIndex;

/**
 * 把 {@link LiveTypeIndex}（即時模式下的 DWARF 索引）轉成 TreeView 用的
 * {@link ElfSymbolItem} 樹。
 *
 * <p>Bit field 的 offset/size 直接取自欄位資訊；本類別不重算。</p>
 */
public class ElfSymbolTreeBuilder {

    private final LiveTypeIndex index;

    public ElfSymbolTreeBuilder(LiveTypeIndex index) {
        this.index = index;
    }

    public List<ElfSymbolItem> build() {
        List<ElfSymbolItem> roots = new ArrayList<>();

        // Pass 1：global variables（依名稱排序）
        for (String name : new TreeSet<>(index.getGlobalVariableNames())) {
            // The TreeSet copy orders names by String.compareTo, so uppercase names come before
            // lowercase ones, and it collapses duplicate names; a name whose type the index can't
            // resolve is left out.
            DebugType type = index.getVariableType(name);
            if (type == null) {
                continue;
            }
            long addr = index.getVariableAddress(name);
            ElfSymbolItem item = buildVariable(name, type, addr);
            if (item != null) {
                roots.add(item);
            }
        }

        // Pass 2：functions.
        //   Keyed on the subprogram's ownerOffset; only the first subprogram seen for a given
        //   owner becomes a tree entry. Subprograms without a low PC are skipped.
        Map<Long, ElfSymbolItem> byOwner = new LinkedHashMap<>();
        for (LiveDwarfTypeBuilder.SubprogramInfo f : index.getSubprograms().values()) {
            if (f.lowPc == 0) {
                continue;
            }
            Long owner = f.ownerOffset;
            if (byOwner.containsKey(owner)) {
                continue;
            }
            // A zero highPc is replaced by lowPc plus the function size from the index, e.g. lowPc
            // 0x08000100 and size 0x40 give an end of 0x08000140.
            long highPc = (f.highPc != 0) ? f.highPc
                                          : f.lowPc + index.getFunctionSize(f.name);
            ElfSymbolItem item = buildFunction(f, qualifiedName(f), f.lowPc, highPc);
            if (item != null) {
                byOwner.put(owner, item);
            }
        }
        // Function nodes follow every variable node, in the order getSubprograms() yields them,
        // which the LinkedHashMap keeps.
        roots.addAll(byOwner.values());

        return roots;
    }

    /**
     * The qualifier is prepended with no separator added, so any separator must already be part of
     * it; a null qualifier yields the bare name.
     */
    private static String qualifiedName(LiveDwarfTypeBuilder.SubprogramInfo f) {
        return (f.qualifier != null ? f.qualifier : "") + f.name;
    }

    // ------------------------------------------------------------------
    // building
    // ------------------------------------------------------------------

    private ElfSymbolItem buildVariable(String name, DebugType type, long addr) {
        ElfSymbolItem item = new ElfSymbolItem();
        item.setName(name);
        // The optimized flag hides the address, shown as "--", and buildMember copies it down to
        // every member node.
        boolean optimized = index.isOptimized(name);
        item.setOptimized(optimized);

        // 可讀型別名稱（索引有提供時優先使用）
        String display = index.getVariableDisplayName(name);
        item.setType(display != null ? display : typeName(type));

        // 陣列時 innerType 取元件型別，否則為型別本身
        if (type instanceof DebugArrayType) {
            // For a two-dimensional int[2][3] the component is the inner int[3], so innerType
            // names one row rather than the base element; the base element is recorded by
            // setElementBaseType in appendChildren.
            item.setInnerType(typeName(((DebugArrayType) type).getComponentType()));
        } else {
            item.setInnerType(typeName(type));
        }

        item.setSize(String.valueOf(sizeOf(type)));
        // %08x pads to at least eight hex digits without truncating wider values, e.g. 0x1234
        // becomes 0x00001234.
        item.setAddress(optimized ? "--" : String.format("0x%08x", addr));

        item.setStructureType(classify(type));

        // 遞迴填充子節點（struct 與陣列）
        appendChildren(item, type, addr, true);

        return item;
    }

    /**
     * Structs and unions add one child per field through buildMember, which calls back here for
     * each child, so nested aggregates expand to any depth. Arrays get only dimension metadata on
     * the parent. Pointers are never followed, so a struct that points to itself does not recurse.
     */
    private void appendChildren(ElfSymbolItem parent, DebugType type, long baseAddr, boolean isRoot) {
        if (type instanceof DebugStructType) {
            DebugStructType st = (DebugStructType) type;
            for (DebugField f : st.getDebugFields()) {
                buildMember(parent, f, baseAddr);
            }
            return;
        }

        if (type instanceof DebugArrayType) {
            DebugArrayType at = (DebugArrayType) type;
            // For int[2][3] this records arraySize "2" (outer count only), arrayDimensions 2,
            // arrayDims {2, 3} ordered outermost first, and the element base type of the innermost
            // int.
            parent.setArraySize(String.valueOf(at.getSize()));
            parent.setArrayDimensions(arrayDimensions(at));

            // 從最外層到最內層逐層收集各維度大小
            List<Integer> dims = new ArrayList<>();
            DebugType comp = at;
            while (comp instanceof DebugArrayType) {
                dims.add(((DebugArrayType) comp).getSize());
                comp = ((DebugArrayType) comp).getComponentType();
            }
            int[] dimArr = new int[dims.size()];
            for (int i = 0; i < dims.size(); i++) {
                dimArr[i] = dims.get(i);
            }
            parent.setArrayDims(dimArr);

            // 元素基礎型別：剝除所有陣列層後的型別
            parent.setElementBaseType(typeName(comp));
        }
        // 其他型別（基礎型別、列舉、指標）沒有子節點
    }

    private void buildMember(ElfSymbolItem parent, DebugField f, long baseAddr) {
        // 去除繼承成員名稱的 @inherit: 前綴
        String name = f.getName();
        if (name != null && name.startsWith("@inherit:")) {
            name = name.substring("@inherit:".length());
        }

        DebugType ft = f.getDebugType();
        // Offsets accumulate through the recursion: a field at offset 8 of a variable at
        // 0x20000000 lands at 0x20000008, and a field at offset 4 inside that lands at 0x2000000C.
        long memberAddr = baseAddr + f.getOffset();

        ElfSymbolItem child = new ElfSymbolItem(parent);
        child.setName(name != null ? name : "");
        child.setOptimized(parent.isOptimized());

        // The field's own type display name wins over one derived from its DebugType; with
        // neither, the type is left empty.
        String ftName = (f.getTypeDisplayName() != null) ? f.getTypeDisplayName()
                                                         : (ft != null ? typeName(ft) : "");
        child.setType(ftName);
        child.setInnerType(ftName);
        child.setSize(String.valueOf(sizeOf(ft)));
        child.setAddress(parent.isOptimized() ? "--" : String.format("0x%08x", memberAddr));
        child.setOffset(String.valueOf(f.getOffset()));

        // Bit data is set only for bit fields (bits > 0); other members keep whatever defaults
        // ElfSymbolItem has.
        if (f.getBits() > 0) {
            child.setBitOffset(f.getBitOffset());
            child.setBitSize(f.getBits());
        }

        child.setStructureType(classify(ft));

        // The child is attached before recursing, so its own fields end up under it rather than
        // under parent.
        parent.addChild(child);
        appendChildren(child, ft, memberAddr, false);
    }

    private ElfSymbolItem buildFunction(LiveDwarfTypeBuilder.SubprogramInfo f,
                                        String displayName, long lowPc, long highPc) {
        ElfSymbolItem item = new ElfSymbolItem();
        // Use the namespace-qualified name so member functions show distinctly in the Name column.
        item.setName(displayName);
        DebugType ret = (f.returnTypeRef != 0) ? index.getTypeByRef(f.returnTypeRef) : null;
        item.setType(ret != null ? typeName(ret) : "void");
        item.setAddress(String.format("0x%08x", lowPc));
        item.setEndAddress(String.format("0x%08x", highPc));

        // The count is the size of paramTypeRefs. A parameter reference the index can't resolve is
        // listed as "void" but still counted, as is a zero or unresolvable return type.
        item.setParamCount(f.paramTypeRefs.size());
        String[] params = new String[f.paramTypeRefs.size()];
        for (int i = 0; i < f.paramTypeRefs.size(); i++) {
            DebugType pt = index.getTypeByRef(f.paramTypeRefs.get(i));
            params[i] = (pt != null) ? typeName(pt) : "void";
        }
        item.setParamTypes(params);
        item.setStructureType(StructureType.FUNCTION);
        return item;
    }

    // ------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------

    private String typeName(DebugType t) {
        if (t == null) {
            return "void";
        }
        // 優先使用 display name；沒有時依型別組出名稱。
        String dn = t.getDisplayName();
        // For structs, enums, pointers and arrays the display name wins; only when it is null is a
        // name built from the type's kind and name.
        if (t instanceof DebugStructType) {
            if (dn != null) {
                return dn;
            }
            DebugStructType st = (DebugStructType) t;
            if (st.isUnion()) {
                return "union " + st.getName();
            }
            if (st.isClass()) {
                return "class " + st.getName();
            }
            return "struct " + st.getName();
        }
        if (t instanceof DebugEnumType) {
            if (dn != null) {
                return dn;
            }
            DebugEnumType et = (DebugEnumType) t;
            if (et.isScoped()) {
                return "enum class " + et.getName();
            }
            return "enum " + et.getName();
        }
        if (t instanceof DebugPointerType) {
            if (dn != null) {
                return dn;
            }
            // Pointers nest recursively, so a pointer to a pointer to a base type named char
            // becomes "char * *".
            return typeName(((DebugPointerType) t).getComponentType()) + " *";
        }
        if (t instanceof DebugArrayType) {
            if (dn != null) {
                return dn;
            }
            // 走訪巢狀陣列，收集每個維度
            List<Integer> dims = new ArrayList<>();
            DebugType comp = t;
            while (comp instanceof DebugArrayType) {
                dims.add(((DebugArrayType) comp).getSize());
                comp = ((DebugArrayType) comp).getComponentType();
            }
            StringBuilder sb = new StringBuilder(typeName(comp));
            for (int d : dims) {
                sb.append('[').append(d).append(']');
            }
            return sb.toString();
        }
        return (dn != null) ? dn : t.toString();
    }

    private int sizeOf(DebugType t) {
        if (t == null) {
            return 0;
        }
        if (t instanceof DebugStructType) {
            return ((DebugStructType) t).getSize();
        }
        if (t instanceof DebugBaseType) {
            return ((DebugBaseType) t).sizeof();
        }
        if (t instanceof DebugPointerType) {
            return 4;  // 指標固定視為 32 位元
        }
        if (t instanceof DebugArrayType) {
            DebugArrayType at = (DebugArrayType) t;
            // Multiplies through each level, so int[2][3] with a 4-byte int is 4 × 3 × 2 = 24
            // bytes.
            return sizeOf(at.getComponentType()) * at.getSize();
        }
        if (t instanceof DebugEnumType) {
            return ((DebugEnumType) t).getByteSize();
        }
        return 0;
    }

    private int arrayDimensions(DebugArrayType at) {
        // Starts at 1 for the outer array and adds one per nested array component, so int[2][3]
        // gives 2.
        int dims = 1;
        DebugType comp = at.getComponentType();
        while (comp instanceof DebugArrayType) {
            dims++;
            comp = ((DebugArrayType) comp).getComponentType();
        }
        return dims;
    }

    /**
     * Only arrays, unions and other struct types get their own category; null, base, enum and
     * pointer types all fall into GENERAL.
     */
    private StructureType classify(DebugType t) {
        if (t == null) {
            return StructureType.GENERAL;
        }
        if (t instanceof DebugArrayType) {
            return StructureType.ARRAY;
        }
        if (t instanceof DebugStructType) {
            DebugStructType st = (DebugStructType) t;
            if (st.isUnion()) {
                return StructureType.UNION;
            }
            return StructureType.STRUCT;
        }
        return StructureType.GENERAL;
    }
}
