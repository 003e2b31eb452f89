/*
 * Supplies the text, foreground color, icon and tooltip for one column of a tree of ElfSymbolItem
 * rows; one instance is created per column, and the index fixed at construction selects which cell
 * text the item returns. Optimized-out items are drawn in the system gray. Elements of any other
 * type get empty text and null results, which leaves the viewer's defaults in place.
 */
package com.gs.elftools.view;

import com.gs.elftools.view.model.ElfSymbolItem;
import com.gs.elftools.view.model.StructureType;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * JFace 標籤提供者
 * 為 TreeView 中的每個儲存格提供文字與圖示
 */
public class ElfSymbolLabelProvider extends ColumnLabelProvider {
    
    /**
     * Fixed for each instance; it also limits the icon lookup to the first column.
     */
    private int columnIndex;
    
    public ElfSymbolLabelProvider(int columnIndex) {
        this.columnIndex = columnIndex;
    }
    
    @Override
    public String getText(Object element) {
        if (element instanceof ElfSymbolItem) {
            ElfSymbolItem item = (ElfSymbolItem) element;
            return item.getColumnText(columnIndex);
        }
        return "";
    }
    
    @Override
    public Color getForeground(Object element) {
        if (element instanceof ElfSymbolItem) {
            ElfSymbolItem item = (ElfSymbolItem) element;
            if (item.isOptimized()) {
                // 被優化的項目顯示為灰色文字
                return Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
            }
        }
        return null;
    }
    
    @Override
    public Image getImage(Object element) {
        // Every branch returns null, so no cell gets an icon whatever its structure type.
        if (element instanceof ElfSymbolItem && columnIndex == 0) {
            ElfSymbolItem item = (ElfSymbolItem) element;
            StructureType type = item.getStructureType();
            
            if (type != null) {
                // 可以返回不同的圖示，目前返回 null 表示沒有圖示
                return null;
            }
        }
        return null;
    }
    
    @Override
    public String getToolTipText(Object element) {
        if (element instanceof ElfSymbolItem) {
            ElfSymbolItem item = (ElfSymbolItem) element;
            return item.getTooltip();
        }
        return null;
    }
}
