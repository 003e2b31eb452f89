package com.gs.elftools.view.model;

import java.util.ArrayList;
import java.util.List;

/** This class represents an item in the ELF symbol tree.
 * It contains information about a symbol, including its type, size, address, offset, and other details.
 * It represents variables, functions, and members.*/
public class ElfSymbolItem {
    private String name;
    private String type;
    private String size;
    private String address;
    private StructureType structureType;
    
    
    private String offset;
    
    
    private String endAddress;
    private int paramCount;
    private String[] paramTypes;
    
    
    private String arraySize;
    /**
     * Defaults to 1 even for items that are not arrays. Nothing in this class keeps it in step
     * with arrayDims.
     */
    private int arrayDimensions = 1;
    private int[] arrayDims; 
    private String elementBaseType; 
    
        
    /**
     * -1 means not a bitfield. isBitfield and getBitfieldText test only bitSize > 0, so a bitSize
     * of 0 also counts as none.
     */
    private int bitOffset = -1;
    private int bitSize   = -1;
    
    // Inner type / addition type for display
    private String innerType;
    
    
    private boolean optimized;
    
    
    private ElfSymbolItem parent;
    private List<ElfSymbolItem> children = new ArrayList<>();
    /**
     * Can be true before any child exists, from a STRUCT or ARRAY type, so the tree can offer
     * expansion and load children later. childrenLoaded tracks that load separately.
     */
    private boolean hasChildren = false;
    private boolean childrenLoaded = false;
    private boolean expanded = false;
    
    /** Creates a new ElfSymbolItem with default values.*/
    public ElfSymbolItem() {
    	// Repeats the field default, so every constructor path starts with one dimension.
    	this.arrayDimensions = 1;
    }
    /** Creates a new ElfSymbolItem with the specified parent.
     *
     * @param parent The parent of this symbol item.*/
    public ElfSymbolItem(ElfSymbolItem parent) {
        this();
        // Only links upward; the parent's children list is not changed, unlike addChild.
        this.parent = parent;
    }
    /**This method returns the name of the symbol.
     *
     * @return The name of the symbol.*/
    public String getName() {
        return name;
    }
    /** This method sets the name of the symbol.
     * @param name The name of the symbol.*/
    public void setName(String name) {
        this.name = name;
    }
    /** This method returns the type of the symbol.
     * @return The type of the symbol.*/
    public String getType() {
        return type;
    }
    /** This method sets the type of the symbol.
     * @param type The type of the symbol.*/
    public void setType(String type) {
        this.type = type;
    }
    /** This method returns the size of the symbol in bytes.
     * @return The size of the symbol.*/
    public String getSize() {
        return size;
    }
    /** @param size The size of the symbol.*/
    public void setSize(String size) {
        this.size = size;
    }
    /** This method returns the address of the symbol.
     * @return The address of the symbol.*/
    public String getAddress() {
        return address;
    }
    /** This method sets the address of the symbol.
     * @param address The address of the symbol.*/
    public void setAddress(String address) {
        this.address = address;
    }
    /** This method returns the structure type of the symbol.
     * @return The structure type of the symbol.*/
    public StructureType getStructureType() {
        return structureType;
    }
    /** This method sets the structure type of the symbol.
     * @param structureType The structure type of the symbol.*/
    public void setStructureType(StructureType structureType) {
        this.structureType = structureType;
        // Overwrites any earlier hasChildren value from the type alone, so children added before
        // this call can be hidden again; call it before addChild or setHasChildren.
        this.hasChildren = (structureType != null && structureType.hasChildren());
    }
    /** This method returns the offset of the symbol in bytes.
     * @return The offset of the symbol.*/
    public String getOffset() {
        return offset;
    }
    /** This method sets the offset of the symbol.
     * @param offset The offset of the symbol.*/
    public void setOffset(String offset) {
        this.offset = offset;
    }
    /** This method returns the end address of the symbol.
     * @return The end address of the symbol.*/
    public String getEndAddress() {
        return endAddress;
    }
    /** This method sets the end address of the symbol.
     * @param endAddress The end address of the symbol.*/
    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }
    /** This method returns the number of parameters of the symbol.
     * @return The number of parameters of the symbol.*/
    public int getParamCount() {
        return paramCount;
    }
    /** This method sets the number of parameters of the symbol.
     * @param paramCount The number of parameters of the symbol.*/
    public void setParamCount(int paramCount) {
        this.paramCount = paramCount;
    }
    
    /**This gets parameter types */
    public String[] getParamTypes() {
        return paramTypes;
    }
    /** This method sets the parameter types of the symbol.
     * @param paramTypes The parameter types of the symbol.*/
    public void setParamTypes(String[] paramTypes) {
        // The array is stored as passed, so later changes by the caller show up here. paramCount
        // is not derived from it.
        this.paramTypes = paramTypes;
    }
    /** This method returns the parameter types of the symbol as a string.
    * @return The parameter types of the symbol as a string.*/
    public String getParamTypesAsString() {
        // Null and empty arrays both give "" so callers never see null.
        if (paramTypes == null || paramTypes.length == 0) return "";
        return String.join(", ", paramTypes);
    }
    /** This method returns the array size of the symbol as a string.
     * @return The array size of the symbol as a string.*/
    
    public String getArraySize() {
		return arraySize;
	}
    /** This method sets the array size of the symbol.
     * @param arraySize The array size of the symbol.*/
	public void setArraySize(String arraySize) {
		this.arraySize = arraySize;
	}
	/** This method returns the array dimensions of the symbol.
	 * @return The array dimensions of the symbol.*/
	public int getArrayDimensions() {
		return arrayDimensions;
	}
	/** This method sets the array dimensions of the symbol.
	* @param arrayDimensions The array dimensions of the symbol.*/
	public void setArrayDimensions(int arrayDimensions) {
		this.arrayDimensions = arrayDimensions;
	}
	/** This method returns the array dimensions of the symbol.
	* @return The array dimensions of the symbol.*/
	 public int[] getArrayDims() {
	        return arrayDims;
	    }
	 /** This method sets the array dimensions of the symbol to the specified value.
	 * @param arrayDims The array dimensions of the symbol.*/
	    public void setArrayDims(int[] arrayDims) {
	        this.arrayDims = arrayDims;
	    }
	    /** This method returns the element base type of the symbol.
	    * @return The element base type of the symbol.*/
	    public String getElementBaseType() {
	        return elementBaseType;
	    }
	    /** This method sets the element base type of the symbol to the specified value.
	     * @param elementBaseType The element base type of the symbol.*/
	    public void setElementBaseType(String elementBaseType) {
	        this.elementBaseType = elementBaseType;
	    }

	    //Bitfield
	    /** This method returns the bit offset of the symbol.
	     * @return The bit offset of the symbol.*/
 
	    public int getBitOffset() { 
	    	return bitOffset; 
	    	}
	    /** This method sets the bit offset of the symbol to the specified value.
	     * @param bitOffset The bit offset of the symbol.*/
	    public void setBitOffset(int bitOffset) { 
	    	this.bitOffset = bitOffset; 
	    	}

	    /** This method returns the bit size of the symbol.
	     * This method returns the bit size of the symbol, which is the number of bits used to represent the symbol.
	     * @return The bit size of the symbol.
	     * */
	    public int getBitSize() { 
	    	return bitSize; 
	    	}
	    /** This method sets the bit size of the symbol to the specified value.
	     * @param bitSize The bit size of the symbol.
	     * */
	    public void setBitSize(int bitSize) { 
	    	this.bitSize = bitSize; 
	    	}

	    /**This determines if the symbol is a bitfield.
	     * This method determines if the symbol is a bitfield, which is a structure in which multiple variables are packed into a single word.
	     * @return True if the symbol is a bitfield, false otherwise.*/
	    public boolean isBitfield() { 
	    	if(bitSize > 0) {
	    		return true;
	    		}
	    	return false; 
	    	}
	    /** This method returns the bitfield text of the symbol.
	     * This method returns the bitfield text of the symbol, which is a string representation of the bit offset and bit size of the symbol.
	     * @return The bitfield text of the symbol.*/
	    public String getBitfieldText() {
	        // Offset 3 and size 5 give "3:5". If only the size was set, the unset offset shows as
	        // "-1:5".
	        return bitSize > 0 ? (bitOffset + ":" + bitSize) : "";
	    }

	    //Inner Type 
	    /** This method returns the inner type of the symbol.
	     * @return The inner type of the symbol as a string.*/
	    public String getInnerType() { 
	    	return innerType; 
	    	}
	    /** This method sets the inner type of the symbol to the specified value.
	     * @param innerType The inner type of the symbol.*/
	    public void setInnerType(String innerType){
	    	
	    	this.innerType = innerType; 
	    	
	    	}

	    public boolean isOptimized() { return optimized; }
	    public void setOptimized(boolean optimized) { this.optimized = optimized; }
	    /** This method returns the parent of the symbol.
	     * This method returns the parent of the symbol, which is the structure that contains the symbol.
	     * @return The parent of the symbol.*/
	    public ElfSymbolItem getParent() { 
	    	return parent; 
	    	}
	    /** This method sets the parent of the symbol to the specified value.
	     * @param parent The parent of the symbol.*/
	    public void setParent(ElfSymbolItem parent) { 
	    	this.parent = parent; 
	    	}
	    /** This method returns the children of the symbol.
	     * This method returns the children of the symbol, which are the structures that are contained within the symbol.
	     * @return The children of the symbol.*/
	    public List<ElfSymbolItem> getChildren() { 
	    	// Returns the live list; changes made through it skip addChild and so neither set
	    	// parent nor hasChildren.
	    	return children; 
	    	}
	    /** This method sets the children of the symbol to the specified list.
	     * @param children The children of the symbol.*/
	    public void setChildren(List<ElfSymbolItem> children) { 
	    	// Neither reparents the new children nor updates hasChildren. Passing null makes a
	    	// later addChild throw.
	    	this.children = children; 
	    	}
	    /** This method adds a child to the symbol.
	     * @param child The child of the symbol.*/
	    public void addChild(ElfSymbolItem child) {
	        // Setting the parent first makes getFullExpression on the child resolve through this
	        // item. childrenLoaded is left unchanged.
	        child.setParent(this);
	        this.children.add(child);
	        this.hasChildren = true;
	    }
	    /** This method determines if the symbol has children.
	     * This method determines if the symbol has children, which are structures that are contained within the symbol.
	     * @return True if the symbol has children, false otherwise.*/
	    public boolean hasChildren() { 
	    	return hasChildren; 
	    	}
	    /**This sets whether the symbol has children.*/
	    public void setHasChildren(boolean hasChildren) { this.hasChildren = hasChildren; }
	    public boolean isChildrenLoaded() { return childrenLoaded; }
	    public void setChildrenLoaded(boolean childrenLoaded) { this.childrenLoaded = childrenLoaded; }
	    public boolean isExpanded() { return expanded; }
	    public void setExpanded(boolean expanded) { this.expanded = expanded; }
	    

	    /**This gets full expressions for the symbol.*/
	    public String getFullExpression() {
	    	    // Builds a debugger expression by walking up the parents. Any ancestor yielding
	    	    // null makes the whole result null. Under a parent of any other structure type, or
	    	    // none, only this item's name is returned and the parent path is dropped.
	    	    if (parent == null) {
	    	        return name;  
	    	    }

	    	    String parentExp = parent.getFullExpression();
	    	    if (parentExp == null) {
	    	        return null;
	    	    }

	    	    StructureType pst = parent.getStructureType();

	    	    
	    	    // CLASS is accepted here even though StructureType.hasChildren() is false for it.
	    	    // Parent "s" with child "a" gives "(s).a".
	    	    if (pst == StructureType.STRUCT
	    	            || pst == StructureType.UNION
	    	            || pst == StructureType.CLASS) {

	    	        return "(" + parentExp + ")." + name;
	    	    }

	    	    // Array children must carry their index in the name, such as "[3]". The parent
	    	    // name is not used.
	    	    if (pst == StructureType.ARRAY) {

	    	        
	    	        if (name == null) return null;

	    	        // The element's own index is its last bracket pair, so "m[2][3]" yields index 3.
	    	        int lb = name.lastIndexOf('[');
	    	        int rb = name.lastIndexOf(']');

	    	        if (lb == -1 || rb == -1 || rb < lb) {
	    	            return null;  
	    	        }

	    	        String inside = name.substring(lb + 1, rb).trim();  

	    	        if (inside.isEmpty()) return null;  

	    	       
	    	        // Index range "start..end" becomes a debugger slice expression
	    	        if (inside.contains("..")) {
	    	            // Uses GDB's @ operator. "[0..9]" under "arr" gives "*((arr)+0)@10". end
	    	            // is not checked against start, so "[5..2]" gives a count of -2.
	    	            String[] parts = inside.split("\\.\\.");
	    	            if (parts.length != 2) return null; 

	    	            try {
	    	                int start = Integer.parseInt(parts[0].trim());
	    	                int end   = Integer.parseInt(parts[1].trim());
	    	                int count = end - start + 1;

	    	                return "*((" + parentExp + ")+" + start + ")@" + count;
	    	            } catch (NumberFormatException nfe) {
	    	                return null; 
	    	            }
	    	        }

	    	    
	    	        try {
	    	            // A name of "[3]" under "arr" gives "(arr)[3]". A non-numeric index such
	    	            // as "[i]" yields null.
	    	            int idx = Integer.parseInt(inside);
	    	            return "(" + parentExp + ")[" + idx + "]";
	    	        } catch (NumberFormatException nfe) {
	    	            return null; 
	    	        }
	    	    }

	    	    
	    	    return name;
	    	}
	    /** This method returns the column text of the symbol.
	     * @param columnIndex The column index of the symbol.
	     * @return The column text of the symbol.*/
	    public String getColumnText(int columnIndex) {
	        // Column indices 0 to 10 are a fixed order that the table columns must follow. The
	        // result is never null; unknown indices give "".
	        switch (columnIndex) {
	            case 0: return name != null ? name : "";
	            case 1:
	                // In Function row, Type shows: return type Func(params)
	                if (structureType == StructureType.FUNCTION) {
	                    // Type "int" with params {"char*", "int"} gives "int Func(char*, int)".
	                    // The name column still shows the real function name.
	                    String ret = (type != null ? type : "");
	                    String params = getParamTypesAsString();
	                    return ret + " Func(" + params + ")";
	                }
	                return type != null ? type : "";
	            case 2: return size != null ? size : "";
	            case 3: return address != null ? address : "";
	            case 4: return offset != null ? offset : "";
	            case 5:
	                return structureType != null ? structureType.getDisplayName() : "";
	            case 6: return getParamTypesAsString();
	            // A count of 0 shows as blank, not "0".
	            case 7: return paramCount > 0 ? String.valueOf(paramCount) : "";
	            case 8: return endAddress != null ? endAddress : "";
	            case 9: return getBitfieldText();             // bitfield column
	            case 10: return innerType != null ? innerType : "";
	            default: return "";
	        }
	    	
	    }
	    /**Creates tool tips*/
	    public String getTooltip() {
	        // Only set fields are listed, each line ending in "\n", including the last. An item
	        // with nothing set gives "".
	        StringBuilder tooltip = new StringBuilder();
	        if (name != null) tooltip.append("Name: ").append(name).append("\n");
	        if (type != null) tooltip.append("Type: ").append(type).append("\n");
	        if (size != null) tooltip.append("Size: ").append(size).append(" bytes\n");
	        if (address != null) tooltip.append("Address: ").append(address).append("\n");
	        if (offset != null) tooltip.append("Offset: ").append(offset).append(" bytes\n");
	        if (structureType != null) tooltip.append("Structure Type: ").append(structureType.getDisplayName()).append("\n");
	        // Keyed on paramCount, not paramTypes, so types set with a count of 0 are not shown.
	        if (paramCount > 0) tooltip.append("Parameters: ").append(getParamTypesAsString()).append("\n");
	        if (endAddress != null) tooltip.append("End Address: ").append(endAddress).append("\n");
	        // Dimensions appear only when arraySize is set, because arrayDimensions always has a
	        // value of at least its default.
	        if (arraySize != null) {
	            tooltip.append("Array Size: ").append(arraySize).append(" elements\n");
	            tooltip.append("Dimensions: ").append(arrayDimensions).append("\n");
	        }
	        return tooltip.toString();
	    }
	    /** This method returns the string representation of the symbol.
	     * This method returns the string representation of the symbol, which contains its name, type and structure type.
	     * @return The string representation of the symbol.*/
	    @Override
	    public String toString() {
	        return "ElfSymbolItem [name=" + name + ", type=" + type + ", structureType=" + structureType + "]";
	    }
	    
	    
	    /**
	     * A null structureType is allowed and leaves hasChildren false.
	     */
	    public static ElfSymbolItem createVariable(String name, String type, String size, String address, StructureType structureType) {
	        ElfSymbolItem item = new ElfSymbolItem();
	        item.setName(name);
	        item.setType(type);
	        item.setSize(size);
	        item.setAddress(address);
	        item.setStructureType(structureType);
	        return item;
	    }
	    /** This method creates a new member item.
	     * @param name The name of the member.
	     * @param type The type of the member.
	     * @param size The size of the member.
	     * @param address The address of the member.
	     * @param offset The offset of the member.
	     * @param structureType The structure type of the member.
	     * @return The new member item.*/
	    public static ElfSymbolItem createMember(String name, String type, String size, String address, String offset, StructureType structureType) {
	        // Offset is the only field added beyond createVariable.
	        ElfSymbolItem item = createVariable(name, type, size, address, structureType);
	        item.setOffset(offset);
	        return item;
	    }
	    /** This method creates a new function item.
	     * @param name The name of the function.
	     * @param returnType The return type of the function.
	     * @param startAddress The start address of the function.
	     * @param endAddress The end address of the function.
	     * @param paramCount The number of parameters of the function.
	     * @param paramTypes The parameter types of the function.
	     * @return The new function item.*/
	    public static ElfSymbolItem createFunction(String name, String returnType, String startAddress, String endAddress, int paramCount, String[] paramTypes) {
	        // No size is set. FUNCTION gives hasChildren false unless children are added later.
	        ElfSymbolItem item = new ElfSymbolItem();
	        item.setName(name);
	        item.setType(returnType);
	        item.setAddress(startAddress);
	        item.setEndAddress(endAddress);
	        item.setParamCount(paramCount);
	        item.setParamTypes(paramTypes);
	        item.setStructureType(StructureType.FUNCTION);
	        return item;
	    }
	    /** This method creates a new array item.
	     * @param name The name of the array.
	     * @param elementType The element type of the array.
	     * @param size The size of the array.
	     * @param address The address of the array.
	     * @param arraySize The size of the array.
	     * @param dimensions The dimensions of the array.
	     * @return The new array item.*/
	    
	    public static ElfSymbolItem createArray(String name, String elementType, String size, String address, String arraySize, int dimensions) {
	        ElfSymbolItem item = new ElfSymbolItem();
	        item.setName(name);
	        item.setType(elementType);
	        item.setSize(size);
	        item.setAddress(address);
	        item.setArraySize(arraySize);
	        item.setArrayDimensions(dimensions);
	        // ARRAY marks the item expandable before any element child is added.
	        item.setStructureType(StructureType.ARRAY);
	        return item;
	    }
	}
