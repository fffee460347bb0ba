/*
 * Categorises rebates; MockTransaction creates only AUTHORIZED ones. Table text is the name
 * through Strings.toCamelCase.
 */
package com.landarel.util.db;

import com.landarel.util.Strings;
import com.landarel.util.layout.TableItem;

public enum RebateType implements TableItem {
    AUTHORIZED,
    CANCELLATION,
    DELETION,
    REFUND,
    VOUCHER;

    @Override
    public String toTableString() { return Strings.toCamelCase(name()); }
}
