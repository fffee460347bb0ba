/*
 * Errand categories, each shown in tables as its constant name passed through Strings.toCamelCase.
 */
package com.landarel.util.db;

import com.landarel.util.Strings;
import com.landarel.util.layout.TableItem;

/** Represents the type of errand. */
public enum ErrandType implements TableItem {
    
    FOOD_AND_DRINK, OFFICE_SUPPLIES, MISCELLANEOUS;
    
    public String toTableString() {
        return Strings.toCamelCase(name());
    }
    
}
