/*
 * Kinds of admission, shown in tables by passing each constant name through Strings.toCamelCase.
 */
package com.landarel.util.db;

import com.landarel.util.Strings;
import com.landarel.util.layout.TableItem;

/** Represents the type of admission. */
public enum AdmissionType implements TableItem {
    
    NORMAL, EMPLOYEE, FREE;
    
    public String toTableString() {
        return Strings.toCamelCase(name());
    }
    
}
