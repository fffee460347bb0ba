/*
 * Classifies products. create gives session tickets, season passes and credit their own handling,
 * and each name shows in tables through Strings.toCamelCase.
 */
package com.landarel.util.db;

import com.landarel.util.Strings;
import com.landarel.util.layout.TableItem;

public enum ProductType implements TableItem {
    SESSION_TICKET,
    SEASON_PASS,
    FOOD_AND_DRINK,
    CARD_REPLACEMENT,
    LANDAREL_CREDIT,
    MISCELLANEOUS;

    @Override
    public String toTableString() { return Strings.toCamelCase(name()); }
}
