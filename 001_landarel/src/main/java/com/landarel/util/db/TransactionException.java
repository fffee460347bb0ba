/*
 * Checked exception reporting a paid amount that differs from a transaction's cost.
 */
package com.landarel.util.db;

public class TransactionException extends Exception {

    /**
     * The first argument is the cost and the second is the paid amount.
     */
    public TransactionException(float amount, float paidAmount) {
        super("Transaction must be paid for exactly before closing it out. (paid)" + paidAmount + " != (cost)" + amount);
    }

}
