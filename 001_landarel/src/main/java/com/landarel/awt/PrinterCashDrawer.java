package com.landarel.awt;

import javax.print.PrintService;
import javax.print.attribute.AttributeSet;

/**
 * Represents a cash drawer that is opened by sending a raw command to a printer.
 * 
 */
public class PrinterCashDrawer extends PrintServiceDelegate implements CashDrawer {

    /**
     * Instantiates a new {@linkplain PrinterCashDrawer} utilizing the default printer, as determined by the current operating
     * system at the time of construction.
     * 
     * @see PrintServiceLookup
     * 
     */
    public PrinterCashDrawer() {
        super();
    }

    /**
     * Instantiates a new {@linkplain PrinterCashDrawer} utilizing the {@linkplain PrintService} assigned to the specified
     * {@linkplain Printer} {@code printer}.
     * 
     * @param printer
     *            The {@code Printer} with an assigned {@linkplain PrintService} that can be used to drive a cash drawer.
     * 
     */
    public PrinterCashDrawer(Printer printer) {
        this(printer.device());
    }

    /**
     * Instantiates a new {@linkplain PrinterCashDrawer} with the specified {@linkplain PrintService}, as specified by
     * {@code name}.
     * 
     * @param name
     *            The name of the print service to get.
     * 
     * @see PrintServiceLookup
     * 
     */
    public PrinterCashDrawer(String name) {
        super(name);
    }

    /**
     * Instantiates a new {@linkplain PrinterCashDrawer} with the specified {@linkplain PrintService}, as specified by
     * {@code attrs}.
     * 
     * @param attrs
     *            The attributes to search for.
     * 
     * @see PrintServiceLookup
     * 
     */
    public PrinterCashDrawer(AttributeSet attrs) {
        super(attrs);
    }

    /**
     * Instantiates a new {@linkplain PrinterCashDrawer} with the specified {@linkplain PrintService}.
     * 
     * @param service
     *            The {@linkplain PrintService} to print with.
     * 
     * @see PrintServiceLookup
     * 
     */
    public PrinterCashDrawer(PrintService service) {
        super(service);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean open() {

        // Get the device assigned to the current cash drawer instance
        PrintService service = device();
        if (service == null) {
            return false;
        }

        // The drawer can only open if there is a mapping of the printer to a cash drawer command
        byte[] chars = PrinterCommands.lookup(service.getName(), PrinterCommands.OPEN_DRAWER);
        if (chars == null) {
            return false;
        }

        // Send the ESC/POS command to have the drawer open
        return send(chars);

    }

}
