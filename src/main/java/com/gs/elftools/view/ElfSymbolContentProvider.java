/*
 * Feeds a JFace TreeViewer with symbol items and expands arrays on demand. hasChildren and
 * getChildren first test for plain array nodes and for range group nodes; getChildren synthesizes
 * new element or group items for those and returns an item's stored children otherwise. Arrays
 * under 100 elements expand straight into elements, while larger ones expand into groups of up to
 * 100 named like "buf[0..99]". Expanding a group reads that range back from its name and builds
 * the elements from the group's parent array. Element sizes and addresses are derived from the
 * array's byte size, its array size and its "0x" base address.
 */
package com.gs.elftools.view;

import com.gs.elftools.view.model.ElfSymbolItem;
import com.gs.elftools.view.model.StructureType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class ElfSymbolContentProvider implements ITreeContentProvider {

    /**
     * Holds the list passed in by reference, not a copy, so dispose and clear empty it for its
     * owner too.
     */
    private List<ElfSymbolItem> rootItems = new ArrayList<>();
    /**
     * Set only in inputChanged; until then setRootItems and clear skip the refresh.
     */
    private TreeViewer treeViewer;

    // 数组合并节点标记（名称中包含 ".." 且包含 "["）
    private static final String ARRAY_GROUP_MARKER = "..";

    @Override
    @SuppressWarnings("unchecked")
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // The cast throws ClassCastException for a viewer that is not a TreeViewer; input that is
        // not a List, including null, becomes an empty list, and element types are not checked.
        this.treeViewer = (TreeViewer) viewer;  // 保存树查看器引用
        if (newInput instanceof List) {
            this.rootItems = (List<ElfSymbolItem>) newInput;
        } else {
            this.rootItems = new ArrayList<>();
        }
    }

    @Override
    public Object[] getElements(Object inputElement) {
        // Reads rootItems, which inputChanged and setRootItems keep.
        return rootItems.toArray();
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof ElfSymbolItem) {
            ElfSymbolItem item = (ElfSymbolItem) parentElement;

            // 数组基础节点：按需展开
            if (isArrayItem(item)) {
                // For array and group nodes, children are built afresh on every call, so the
                // viewer gets new element objects each time it asks.
                return getArrayChildren(item);
            }

            // 数组合并节点：展开为普通子元素
            if (isArrayGroupNode(item)) {
                return getArrayGroupChildren(item);
            }

            // 其他情况：返回原有子节点
            return item.getChildren().toArray();
        }
        return new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof ElfSymbolItem) {
            return ((ElfSymbolItem) element).getParent();
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof ElfSymbolItem) {
            ElfSymbolItem item = (ElfSymbolItem) element;

            // 数组基础节点：只要数组大小大于0就显示展开箭头
            if (isArrayItem(item)) {
                // Decided from the size alone, without building any children.
                return hasArrayChildren(item);
            }

            // 数组合并节点：索引范围有效时可展开
            if (isArrayGroupNode(item)) {
                return hasArrayGroupChildren(item);
            }

            // 其他情况：根据原有子节点判断
            return !item.getChildren().isEmpty();
        }
        return false;
    }

    @Override
    public void dispose() {
        rootItems.clear();
    }

    // ========== 私有辅助方法 ==========

    /**
     * 判断是否为数组基础节点（非合并节点）
     */
    private boolean isArrayItem(ElfSymbolItem item) {
        // Group nodes also carry type ARRAY and an array size, so excluding them here is what
        // routes them to getArrayGroupChildren instead of being split again as a plain array.
        return item.getStructureType() == StructureType.ARRAY
                && item.getArraySize() != null
                && !isArrayGroupNode(item);
    }

    /**
     * 判断是否为数组合并节点（名称中 "[" 与 "]" 之间包含 ".."）
     */
    private boolean isArrayGroupNode(ElfSymbolItem item) {
        // Only the last '[' and last ']' are considered: "a[0..9]" and "m[2][0..9]" match, while
        // "m[2][3]" does not.
        String name = item.getName();
        if (name == null)
            return false;

        // 正确的模式：ArrayName[0..99]
        // 需要检查中括号和省略号
        int startBracket = name.lastIndexOf('[');
        int endBracket = name.lastIndexOf(']');
        int doubleDotIndex = name.indexOf(ARRAY_GROUP_MARKER);

        // 名称必须包含 [ 和 ]，并且 .. 在它们之间
        if (startBracket != -1 && endBracket != -1 &&
                doubleDotIndex != -1 &&
                doubleDotIndex > startBracket &&
                doubleDotIndex < endBracket) {
            return true;
        }

        return false;
    }

    /**
     * 判断数组基础节点是否有子节点（数组大小 > 0）
     */
    private boolean hasArrayChildren(ElfSymbolItem arrayItem) {
        String arraySizeStr = arrayItem.getArraySize();
        if (arraySizeStr == null)
            return false;

        try {
            // Hex sizes such as "0x10" count as 16; a negative or non-numeric size shows no expand
            // arrow.
            int arraySize = parseArraySize(arraySizeStr);
            return arraySize > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 获取数组基础节点的子节点（按需展开）
     */
    private Object[] getArrayChildren(ElfSymbolItem arrayItem) {
        String arraySizeStr = arrayItem.getArraySize();
        if (arraySizeStr == null)
            return new Object[0];

        try {
            // Example: size 99 gives 99 element nodes, 100 gives one group "name[0..99]", and 250
            // gives three groups.
            int arraySize = parseArraySize(arraySizeStr);
            if (arraySize <= 0)
                return new Object[0];

            // 根据数组大小动态决定展开策略
            if (arraySize < 100) {
                // 小于100个元素：直接展开，无合并节点
                return expandArrayDirectly(arrayItem, arraySize, 0);
            } else {
                // 100个或以上元素：创建合并节点
                return expandArrayByGroups(arrayItem, arraySize);
            }
        } catch (NumberFormatException e) {
            System.err.println("Failed to parse array size: " + arraySizeStr);
            return new Object[0];
        }
    }

    /**
     * 判断数组合并节点是否有子节点（包含的元素数量 > 0）
     */
    private boolean hasArrayGroupChildren(ElfSymbolItem groupNode) {
        int[] range = parseGroupRange(groupNode);
        // An inverted range such as [5..3] counts as empty.
        return range != null && range[1] >= range[0];
    }

    /**
     * 获取数组合并节点的子节点（展开为普通子元素）
     */
    private Object[] getArrayGroupChildren(ElfSymbolItem groupNode) {
        int[] range = parseGroupRange(groupNode);
        if (range == null)
            return new Object[0];

        int startIndex = range[0];
        int endIndex = range[1];
        // Example: "buf[200..249]" gives start 200 and 50 elements, named and addressed from index
        // 200 onward.
        int groupSize = endIndex - startIndex + 1;

        // 获取原始数组对象（通过父节点）
        ElfSymbolItem originalArray = groupNode.getParent();
        // Names, sizes and addresses come from the group's parent rather than from the group, so a
        // group without a parent expands to nothing.
        if (originalArray == null)
            return new Object[0];

        // 直接展开该范围内的数组元素
        return expandArrayDirectly(originalArray, groupSize, startIndex);
    }

    /**
     * 直接展开数组（每个元素作为独立节点）- 不创建合并节点
     *
     * @param arrayItem  数组对象
     * @param count      要展开的元素数量
     * @param startIndex 起始索引
     */
    private Object[] expandArrayDirectly(ElfSymbolItem arrayItem, int count, int startIndex) {
        List<ElfSymbolItem> children = new ArrayList<>();
        // Every element gets this same size, whole bytes over array size, including the sub-array
        // elements of a multi-dimensional array.
        int elementSize = calculateElementSize(arrayItem);
        String baseAddress = arrayItem.getAddress();
        String parentName = getArrayName(arrayItem);
        int[] dims = arrayItem.getArrayDims();

        for (int i = 0; i < count; i++) {
            // Indices continue from startIndex, so group members keep absolute positions: index
            // 150 with 4-byte elements sits 600 bytes past the array base.
            int globalIndex = startIndex + i;
            ElfSymbolItem element = new ElfSymbolItem(arrayItem);
            element.setName(parentName + "[" + globalIndex + "]");
            element.setType(arrayItem.getType());
            element.setSize(String.valueOf(elementSize));

            // 多维数组：每个元素是低一维的子数组
            if (dims != null && dims.length > 1) {
                // Each element becomes an array of the remaining dimensions, which the viewer
                // expands again through isArrayItem; e.g. 80 bytes with array size 4 and dims
                // [4,5] give 20-byte rows "m[0]" to "m[3]", whose children are 4-byte "m[0][0]"
                // and so on.
                element.setStructureType(StructureType.ARRAY);
                int[] restDims = new int[dims.length - 1];
                System.arraycopy(dims, 1, restDims, 0, dims.length - 1);
                element.setArrayDims(restDims);
                element.setArraySize(String.valueOf(restDims[0]));
                element.setArrayDimensions(restDims.length);
                element.setInnerType(arrayItem.getElementBaseType());
            } else {
                element.setStructureType(StructureType.GENERAL);
                element.setInnerType(arrayItem.getElementBaseType());
            }

            // Only a lowercase "0x" base gets computed addresses, each end address being the next
            // element's start; any other base is copied as-is and no end address is set.
            if (baseAddress != null && baseAddress.startsWith("0x")) {
                String elementAddr = calculateElementAddress(baseAddress, globalIndex, elementSize);
                element.setAddress(elementAddr);
                String endAddr = calculateElementAddress(baseAddress, globalIndex + 1, elementSize);
                element.setEndAddress(endAddr);
            } else {
                element.setAddress(baseAddress);
            }
            children.add(element);
        }

        return children.toArray();
    }

    /**
     * 按组展开数组（100个或以上元素时使用）
     */
    private Object[] expandArrayByGroups(ElfSymbolItem arrayItem, int arraySize) {
        List<ElfSymbolItem> groups = new ArrayList<>();
        // Ceiling division: 250 elements give 3 groups, the last being [200..249] with 50
        // elements.
        int groupCount = (arraySize + 99) / 100; // 向上取整
        int elementSize = calculateElementSize(arrayItem);
        String baseAddress = arrayItem.getAddress();
        String parentName = getArrayName(arrayItem);  // 获取数组名（不含索引）

        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            int startIndex = groupIndex * 100;
            int endIndex = Math.min(startIndex + 99, arraySize - 1);
            int groupSize = endIndex - startIndex + 1;

            ElfSymbolItem group = new ElfSymbolItem(arrayItem);

            // 名称格式：ArrayName[start..end]
            group.setName(parentName + "[" + startIndex + ARRAY_GROUP_MARKER + endIndex + "]");
            group.setType(arrayItem.getType());
            group.setStructureType(StructureType.ARRAY);
            group.setArraySize(String.valueOf(groupSize));

            // 计算这个组的总大小
            int groupTotalSize = elementSize * groupSize;
            group.setSize(String.valueOf(groupTotalSize));

            if (baseAddress != null && baseAddress.startsWith("0x")) {
                // 组的起始和结束地址
                String groupStartAddr = calculateElementAddress(baseAddress, startIndex, elementSize);
                group.setAddress(groupStartAddr);

                // The end address is one past the group's last element: with 4-byte elements and
                // base 0x20000000, group [200..249] spans 0x20000320 to 0x200003e8.
                String groupEndAddr = calculateElementAddress(baseAddress, endIndex + 1, elementSize);
                group.setEndAddress(groupEndAddr);
            } else {
                group.setAddress(baseAddress);
            }

            groups.add(group);
        }

        return groups.toArray();
    }

    /**
     * 计算单个元素大小（元素总大小 / 数组大小）
     */
    private int calculateElementSize(ElfSymbolItem arrayItem) {
        String totalSizeStr = arrayItem.getSize();
        String arraySizeStr = arrayItem.getArraySize();

        if (totalSizeStr == null || arraySizeStr == null) {
            return 1; // 默认值
        }

        try {
            int totalSize = Integer.parseInt(totalSizeStr.trim());
            int arraySize = parseArraySize(arraySizeStr);
            if (arraySize <= 0)
                return 1;

            // Floored and at least 1: total "10" over array size 4 gives 2, while null, unparsable
            // or non-positive inputs give 1.
            int elementSize = totalSize / arraySize;
            return elementSize > 0 ? elementSize : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * 从数组项中提取数组名（不含索引）
     */
    private String getArrayName(ElfSymbolItem arrayItem) {
        String name = arrayItem.getName();
        if (name != null) {
            // The full name is used, so sub-array "m[2]" yields children "m[2][0]", "m[2][1]" and
            // so on.
            return name; // 数组基础节点的名称即数组名
        }
        return "";
    }

    /**
     * 计算元素的绝对地址
     */
    private String calculateElementAddress(String baseAddress, int index, int elementSize) {
        try {
            // Callers pass only bases starting with "0x"; an unparsable base is returned
            // unchanged.
            String addrStr = baseAddress.substring(2); // 移除 "0x" 前缀
            long baseAddr = Long.parseUnsignedLong(addrStr, 16);
            // The product is taken in long so a large index times size does not overflow int.
            long elementAddr = baseAddr + (long) index * elementSize;
            // %08x pads to at least eight digits and never truncates longer addresses.
            return "0x" + String.format("%08x", elementAddr);
        } catch (NumberFormatException e) {
            return baseAddress;
        }
    }

    /**
     * 解析数组大小字符串（支持十进制和十六进制）
     */
    private int parseArraySize(String arraySizeStr) {
        // Lowercasing makes both "0X1F" and "0x1f" give 31; a negative value is returned as-is,
        // and callers treat it as empty.
        String str = arraySizeStr.trim().toLowerCase();
        if (str.startsWith("0x")) {
            return Integer.parseInt(str.substring(2), 16);
        }
        return Integer.parseInt(str);
    }

    /**
     * 从合并节点的名称中解析索引范围（如 "buffer[0..99]" -> [0, 99]）
     */
    private int[] parseGroupRange(ElfSymbolItem groupNode) {
        String name = groupNode.getName();
        if (name == null || !isArrayGroupNode(groupNode)) {
            return null;
        }

        try {
            // 查找中括号
            int startBracket = name.lastIndexOf('[');
            int endBracket = name.lastIndexOf(']');

            if (startBracket == -1 || endBracket == -1) {
                return null;
            }

            // 提取方括号内的内容
            String rangeStr = name.substring(startBracket + 1, endBracket);
            // 格式应该是 "start..end"
            String[] parts = rangeStr.split("\\.\\.");
            // The separator is the literal "..": "0..99" splits into ["0","99"], while "5..", ".."
            // or "1..2..3" fail this two-part check and give null.
            if (parts.length != 2) {
                return null;
            }

            int start = Integer.parseInt(parts[0].trim());
            int end = Integer.parseInt(parts[1].trim());
            return new int[] { start, end };
        } catch (Exception e) {
            // Any failure, such as a non-numeric bound, is logged to stderr and treated as no
            // range.
            System.err.println("Failed to parse group range from name: " + name);
            return null;
        }
    }

    /**
     * 设置根项并刷新显示
     */
    public void setRootItems(List<ElfSymbolItem> items) {
        // Keeps the list by reference; null would make getElements and clear throw
        // NullPointerException.
        this.rootItems = items;
        if (treeViewer != null) {
            treeViewer.refresh();  // 内置刷新
        }
    }


    /**
     * 清空数据并刷新视图
     */
    public void clear() {
        // Empties the list in place, so an unmodifiable list makes this throw
        // UnsupportedOperationException.
        rootItems.clear();
        if (treeViewer != null) {
            treeViewer.refresh();
        }
    }
}
