package com.landarel.awt;

/**
 * Represents any device capable of opening a cash register drawer. Most commonly a peripheral of a POS (Point of Sale) computer or
 * a partner for an all-in-one receipt printer (which does both: receipts, and cash drawer), which allows for having a separate
 * "ignition" from opening the drawer other than turning on the receipt printer.
 * 
 * @implNote Most common functionality is found through {@link PrinterCashDrawer}, which sends the mapped printer command for
 *           opening the drawer.
 * 
 */
public interface CashDrawer {

    /**
     * Opens the cash drawer. Typically this is associated with an open and anytime this method is called this should result in a
     * "simulated" open of the drawer.
     * 
     * @return {@code true} if successful | {@code false} if failure or unable to open the cash drawer.
     * 
     */
    boolean open();

}
