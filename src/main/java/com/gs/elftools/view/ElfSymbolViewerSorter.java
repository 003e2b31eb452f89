/*
 * Orders tree items by one selectable column, with the direction flipped each time the same column
 * is selected again. compare dispatches on the column index to a per-column comparison that reads
 * each value as a name, plain string, decimal number, hexadecimal address or int. It then negates
 * the result for descending order. Null values sort before non-null ones when ascending, and
 * values that fail to parse fall back to plain string comparison.
 */
package com.gs.elftools.view;

import com.gs.elftools.view.model.ElfSymbolItem;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * ElfSymbolViewerSorter - 樹狀檢視排序器
 * 支援多欄排序與位址感知排序
 */
public class ElfSymbolViewerSorter extends ViewerComparator {
    
    // 排序欄位索引常數
    public static final int COLUMN_ADDRESS = 3;
    
    /**
     * Starts as ascending by address until setSortColumn is called.
     */
    private int sortColumn = COLUMN_ADDRESS;  // 預設按位址排序
    private boolean ascending = true;          // 預設升序
    /**
     * Used only for the Name column; every other text column uses String.compareTo.
     */
    private AlphanumComparator alphanumComparator;
    
    public ElfSymbolViewerSorter() {
        this.alphanumComparator = new AlphanumComparator();
    }
    
    /**
     * 設定排序欄位
     */
    public void setSortColumn(int column) {
        // E.g. from the default, selecting column 3 gives descending address, selecting it again
        // gives ascending, and selecting column 0 then gives ascending name.
        if (sortColumn == column) {
            // 同一欄位再次點擊，切換升序/降序
            ascending = !ascending;
        } else {
            sortColumn = column;
            ascending = true;
        }
    }
    
    /**
     * 取得排序欄位
     */
    public int getSortColumn() {
        return sortColumn;
    }
    
    /**
     * 是否為升序
     */
    public boolean isAscending() {
        return ascending;
    }
    
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        // Elements of any other type compare equal to everything, leaving their relative order to
        // the sort.
        if (!(e1 instanceof ElfSymbolItem) || !(e2 instanceof ElfSymbolItem)) {
            return 0;
        }
        
        ElfSymbolItem item1 = (ElfSymbolItem) e1;
        ElfSymbolItem item2 = (ElfSymbolItem) e2;
        
        // Negating for descending also moves null values from first to last.
        int result = compareItems(item1, item2);
        
        // 根據升降序調整結果
        return ascending ? result : -result;
    }
    
    /**
     * 比較兩個項目
     */
    private int compareItems(ElfSymbolItem item1, ElfSymbolItem item2) {
        // The case numbers must match the viewer's column order; an unknown index makes all items
        // equal.
        switch (sortColumn) {
            case 0:  // Name
                return compareName(item1, item2);
                
            case 1:  // Type
                return compareType(item1, item2);
                
            case 2:  // Size
                return compareSize(item1, item2);
                
            case COLUMN_ADDRESS:  // Address (預設)
                return compareAddress(item1, item2);
                
            case 4:  // Offset
                return compareOffset(item1, item2);
                
            case 5:  // Structure Type
                return compareStructureType(item1, item2);
                
            case 6:  // Parameters
                return compareParameters(item1, item2);
                
            case 7:  // Param Count
                return compareParamCount(item1, item2);
                
            case 8:  // End Address
                return compareEndAddress(item1, item2);
                
            default:
                return 0;
        }
    }
    
    /**
     * 比較名稱（自然序列）
     */
    private int compareName(ElfSymbolItem item1, ElfSymbolItem item2) {
        String name1 = item1.getName();
        String name2 = item2.getName();
        return alphanumComparator.compare(name1, name2);
    }
    
    /**
     * 比較類型
     */
    private int compareType(ElfSymbolItem item1, ElfSymbolItem item2) {
        String type1 = item1.getType();
        String type2 = item2.getType();
        return compareStrings(type1, type2);
    }
    
    /**
     * 比較大小
     */
    private int compareSize(ElfSymbolItem item1, ElfSymbolItem item2) {
        String size1 = item1.getSize();
        String size2 = item2.getSize();
        return compareNumericStrings(size1, size2);
    }
    
    /**
     * 比較位址
     */
    private int compareAddress(ElfSymbolItem item1, ElfSymbolItem item2) {
        // Optimized-out items hold "--", which fails the hex parse. The string fallback then
        // compares it with e.g. "0x20000000" by first characters, '-' before '0', and puts it
        // first when ascending.
        String addr1 = item1.getAddress();
        String addr2 = item2.getAddress();
        return compareHexStrings(addr1, addr2);
    }
    
    /**
     * 比較偏移量
     */
    private int compareOffset(ElfSymbolItem item1, ElfSymbolItem item2) {
        String offset1 = item1.getOffset();
        String offset2 = item2.getOffset();
        return compareNumericStrings(offset1, offset2);
    }
    
    /**
     * 比較結構類型
     */
    private int compareStructureType(ElfSymbolItem item1, ElfSymbolItem item2) {
        // An item with no structure type maps to null and sorts first when ascending.
        String st1 = item1.getStructureType() != null ? item1.getStructureType().getDisplayName() : null;
        String st2 = item2.getStructureType() != null ? item2.getStructureType().getDisplayName() : null;
        return compareStrings(st1, st2);
    }
    
    /**
     * 比較參數
     */
    private int compareParameters(ElfSymbolItem item1, ElfSymbolItem item2) {
        // Parameter lists compare as whole strings, not parameter by parameter.
        String params1 = item1.getParamTypesAsString();
        String params2 = item2.getParamTypesAsString();
        return compareStrings(params1, params2);
    }
    
    /**
     * 比較參數數量
     */
    private int compareParamCount(ElfSymbolItem item1, ElfSymbolItem item2) {
        int count1 = item1.getParamCount();
        int count2 = item2.getParamCount();
        return Integer.compare(count1, count2);
    }
    
    /**
     * 比較結束位址
     */
    private int compareEndAddress(ElfSymbolItem item1, ElfSymbolItem item2) {
        String addr1 = item1.getEndAddress();
        String addr2 = item2.getEndAddress();
        return compareHexStrings(addr1, addr2);
    }
    
    /**
     * 字串比較（處理 null）
     */
    private int compareStrings(String s1, String s2) {
        // String.compareTo orders by UTF-16 code unit, so it is case-sensitive: "Zeta" sorts
        // before "alpha".
        if (s1 == null && s2 == null) return 0;
        if (s1 == null) return -1;
        if (s2 == null) return 1;
        return s1.compareTo(s2);
    }
    
    /**
     * 數字字串比較
     */
    private int compareNumericStrings(String s1, String s2) {
        if (s1 == null && s2 == null) return 0;
        if (s1 == null) return -1;
        if (s2 == null) return 1;
        
        // Both must parse or neither is compared numerically: "10" vs "9" gives 10 > 9, but "10"
        // vs "n/a" falls back to text order.
        try {
            long num1 = Long.parseLong(s1.trim());
            long num2 = Long.parseLong(s2.trim());
            return Long.compare(num1, num2);
        } catch (NumberFormatException e) {
            // 如果不是數字，則字串比較
            return s1.compareTo(s2);
        }
    }
    
    /**
     * 十六進位字串比較
     */
    private int compareHexStrings(String s1, String s2) {
        if (s1 == null && s2 == null) return 0;
        if (s1 == null) return -1;
        if (s2 == null) return 1;
        
        // Leading and trailing whitespace is trimmed and one 0x or 0X prefix removed before
        // parsing.
        try {
            // 移除 0x 前綴（如果有）
            String hex1 = s1.trim();
            String hex2 = s2.trim();
            
            if (hex1.startsWith("0x") || hex1.startsWith("0X")) {
                hex1 = hex1.substring(2);
            }
            if (hex2.startsWith("0x") || hex2.startsWith("0X")) {
                hex2 = hex2.substring(2);
            }
            
            // Parsing uses base 16 after the prefix is removed, so "0x00000010" and "10" compare
            // equal. Addresses are unsigned 64-bit values.
            long num1 = Long.parseUnsignedLong(hex1, 16);
            long num2 = Long.parseUnsignedLong(hex2, 16);
            // Unsigned comparison keeps a value such as 0x8000000000000000, negative as a signed
            // long, above 0x10.
            return Long.compareUnsigned(num1, num2);
        } catch (NumberFormatException e) {
            // 如果不是數字，則字串比較
            return s1.compareTo(s2);
        }
    }
}
