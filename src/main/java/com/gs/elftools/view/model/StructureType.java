package com.gs.elftools.view.model;

/** This class represents the different structure types of the ELF Symbol Tree.
 * The structure type can be a general type, struct, class, union, array or function.*/
public enum StructureType {
    /** This enum represents a general structure type.*/
    GENERAL("General"),
    /** This enum represents a struct type.*/
    STRUCT("Struct"),
    /** This enum represents a class type.*/
    CLASS("Class"),
    /** This enum represents a union type.*/
    UNION("Union"),
    /** This enum represents an array type.*/
    ARRAY("Array"),
    /** This enum represents a function type.*/
    FUNCTION("Function"),
    /** This enum represents an unknown structure type if the type is not recognized.*/
    UNKNOWN("Unknown");
    
    /**
     * Shown in the structure type column and tooltip, and returned by toString.
     */
    private final String displayName;
    /** Constructor for the StructureType enum.
     * This constructor is used to create a new StructureType enum with the specified display name.
     * @param displayName The display name of the structure type.*/
    StructureType(String displayName) {
        this.displayName = displayName;
    }
    /** This method returns the display name of the structure type.
     * This method is used to get the display name of the structure type.
     * @return The display name of the structure type.*/
    public String getDisplayName() {
        return displayName;
    }
    
    /** This method returns the structure type from the st attribute value.
     * This method is used to get the structure type from the st attribute value.
     * @param stValue The st attribute value.
     * @return The structure type from the st attribute value.*/
    public static StructureType fromStAttribute(String stValue) {
        // Null maps to UNKNOWN, so callers always get a non-null constant.
        if (stValue == null) return UNKNOWN;
        
        // Matching ignores case. Any value not listed, including an empty string, maps to UNKNOWN
        // rather than throwing.
        switch (stValue.toLowerCase()) {
            case "struct": return STRUCT;
            case "class": return CLASS;
            case "union": return UNION;
            case "array": return ARRAY;
            case "function": return FUNCTION;
            case "general": return GENERAL;
            default: return UNKNOWN;
        }
    }
    /** This method returns true if the structure type has children.
     * This method is used to determine if the structure type has children.
     * @return True if the structure type has children, false otherwise.*/
    public boolean hasChildren() {
        // Only STRUCT and ARRAY start expandable. CLASS and UNION items show children only after
        // addChild or setHasChildren.
        return this == STRUCT || this == ARRAY ;
    }
    /** This method returns the display name of the structure type.
     * This method is used to get the display name of the structure type.
     * @return The display name of the structure type.*/
    @Override
    public String toString() {
        // Gives the display name, not the constant name. Use name() or valueOf for the constant.
        return displayName;
    }
}
