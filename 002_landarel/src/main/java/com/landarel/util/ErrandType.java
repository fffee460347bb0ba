/*
 * Kinds of errand, shown in tables as Strings.toCamelCase of the constant name.
 */
package com.landarel.util;

public enum ErrandType implements TableItem {
	
	FOOD_AND_DRINK, OFFICE_SUPPLIES, MISCELLANEOUS;
	
	@Override
	public String toTableString() {
		return Strings.toCamelCase(name());
	}

}
