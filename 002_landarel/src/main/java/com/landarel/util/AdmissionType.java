/*
 * Kinds of admission, shown in tables as Strings.toCamelCase of the constant name.
 */
package com.landarel.util;

public enum AdmissionType implements TableItem {
	
	NORMAL, EMPLOYEE, FREE;
	
	@Override
	public String toTableString() {
		return Strings.toCamelCase(name());
	}

}
