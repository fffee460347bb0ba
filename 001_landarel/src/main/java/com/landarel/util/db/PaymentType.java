/*
 * Lists the ways a sale can be paid. Each constant appears in tables as its name passed through
 * Strings.toCamelCase.
 */
package com.landarel.util.db;

import com.landarel.util.Strings;
import com.landarel.util.layout.TableItem;

public enum PaymentType implements TableItem {
    CASH,
    CHECK,
    CREDIT_DEBIT,
    LANDAREL_CREDIT,
    PAYPAL,
    VOUCHER;

    @Override
    public String toTableString() { return Strings.toCamelCase(name()); }
}
