package com.landarel.awt;

import java.awt.print.PrinterJob;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.AttributeSet;

/**
 * A generic or abstract class that allows for mimicking built-in {@linkplain PrintService} utilities.
 * 
 * @implNote This object essentially allows for setting a new {@linkplain PrintService} dynamically to existing services that may be
 *           in use, or may be desired, without the necessity of re-constructing the service each time it is desired to use it in a
 *           new instance.
 * 
 */
public class PrintServiceDelegate {

    /**
     * The current {@linkplain PrintService} to utilize.
     */
    private PrintService service;

    /**
     * Instantiates a new {@linkplain PrintServiceDelegate} utilizing the default printer, as determined by the current operating
     * system at the time of construction.
     * 
     * @see PrintServiceLookup
     * 
     */
    public PrintServiceDelegate() {
        this(PrintServiceLookup.lookupDefaultPrintService());
    }

    /**
     * Instantiates a new printer with the specified {@linkplain PrintService}, as specified by {@code name}.
     * 
     * @param name
     *            The name of the print service to get.
     * 
     * @see PrintServiceLookup
     * 
     */
    public PrintServiceDelegate(String name) {
        this(lookupPrintService(name));
    }

    /**
     * Instantiates a new printer with the specified {@linkplain PrintService}, as specified by {@code attrs}.
     * 
     * @param attrs
     *            The attributes to search for.
     * 
     * @see PrintServiceLookup
     * 
     */
    public PrintServiceDelegate(AttributeSet attrs) {
        this(lookupPrintService(attrs));
    }

    /**
     * Instantiates a new printer with the specified {@link PrintService}.
     * 
     * @param service
     *            A {@link PrintService} to use for printing.
     * 
     * @see PrintServiceLookup
     * 
     */
    public PrintServiceDelegate(PrintService service) {
        this.service = service;
    }

    /**
     * Get all of the {@linkplain PrintService}s that are available on the current system.
     * 
     * @return A fully populated {@linkplain PrintService} array | An empty {@linkplain PrintService} array if there are no
     *         {@linkplain PrintService}s to return.
     * 
     * @see PrintServiceLookup
     * 
     */
    public static PrintService[] lookupPrintServices() {
        return PrintServiceLookup.lookupPrintServices(null, null);
    }

    /**
     * Get the default {@linkplain PrintService} from the current instance.
     * 
     * @return A {@linkplain PrintService} | {@code null} if no {@linkplain PrintService}s are available.
     * 
     * @see PrintServiceLookup
     * 
     */
    public static PrintService lookupDefaultPrintService() {
        return PrintServiceLookup.lookupDefaultPrintService();
    }

    /**
     * Looks for {@linkplain PrintService}s that match the specified attributes.
     * 
     * @param attr
     *            The {@linkplain AttributeSet} to search {@link PrintService}s for.
     * 
     * @return A fully populated {@linkplain PrintService} array of {@linkplain PrintService}s that match the specified
     *         attributes | An empty {@linkplain PrintService} array if there are no {@linkplain PrintService}s that match the
     *         specified attributes or if the attributes are {@code null}.
     * 
     * @see PrintServiceLookup
     * 
     */
    public static PrintService[] lookupPrintServices(AttributeSet attr) {

        if (attr == null) {
            return new PrintService[0];
        }

        // Obtain all print services matching the attribute set.
        PrintService[] in = PrintServiceLookup.lookupPrintServices(null, attr);
        if (in == null) {
            return new PrintService[0];
        }

        return in;

    }

    /**
     * Looks for a {@linkplain PrintService}s that matches the specified attributes.
     * 
     * @param attr
     *            The {@linkplain AttributeSet} to search {@link PrintService}s for.
     * 
     * @return First {@linkplain PrintService} that matches the specified attributes | {@code null} if there are no
     *         {@linkplain PrintService}s that match the specified attributes.
     * 
     * @see PrintServiceLookup
     * 
     */
    public static PrintService lookupPrintService(AttributeSet attr) {

        if (attr == null) {
            return null;
        }

        // Obtain all print services matching the attribute set.
        PrintService[] in = PrintServiceLookup.lookupPrintServices(null, attr);
        if ((in == null) || (in.length == 0)) {
            return null;
        }

        // Return the first match found
        return in[0];

    }

    /**
     * Looks for a {@linkplain PrintService}s that matches the specified name.
     * 
     * @param name
     *            The name to search for.
     * 
     * @return First {@linkplain PrintService} that matches the specified name | {@code null} if there are no
     *         {@linkplain PrintService}s that match the specified name | {@code null} if the name parameter is {@code null} (i.e.
     *         empty).
     * 
     * @see PrinterJob
     * 
     */
    public static PrintService lookupPrintService(String name) {

        if (name == null) {
            return null;
        }

        // Obtain all available print services.
        PrintService[] in = PrinterJob.lookupPrintServices();
        if (in == null) {
            return null;
        }

        // Return the first match found, ignoring case
        for (PrintService service : in) {
            if (name.equalsIgnoreCase(service.getName())) {
                return service;
            }
        }

        return null;

    }

    /**
     * Gets the current print service associated with the current instance.
     * 
     * @return The assigned print service | {@code null} if the current print service is {@code null}.
     * 
     */
    public PrintService device() {
        return this.service;
    }

    /**
     * Sets the current print service associated with the current instance dynamically.
     * 
     * @param name
     *            The name of the print service to get.
     * 
     * @see PrintServiceLookup
     * 
     */
    public void device(String name) {
        device(lookupPrintService(name));
    }

    /**
     * Sets the current print service associated with the current instance dynamically.
     * 
     * @param service
     *            A {@link PrintService} to use for printing.
     * 
     */
    public void device(PrintService service) {
        this.service = service;
    }

    /**
     * Send the raw printer command mapped to the specified key to the printer.
     * 
     * @param commands
     *            The key of the raw command to execute on the current print service.
     * 
     * @return {@code true} if successful | {@code false} if no command is mapped or the command could not be sent.
     * 
     * @see PrinterCommands
     * 
     */
    public boolean send(String commands) {

        if (commands == null) {
            return false;
        }

        // A print service is required to send anything
        PrintService service = device();
        if (service == null) {
            return false;
        }

        // Attempt to get the raw byte-stream for commands
        byte[] byteCommands = PrinterCommands.lookup(service.getName(), commands);
        if (byteCommands == null) {
            return false;
        }

        return send(byteCommands);

    }

    /**
     * Sends a raw byte array specified by {@code decimals} to the current print device.
     * 
     * @param decimals
     *            Decimal representation of the character(s).
     * 
     * @return {@code true} if successful | {@code false} if failure or unable to send the characters to the printer specified.
     * 
     */
    protected boolean send(byte... decimals) {

        if ((decimals == null) || (decimals.length == 0)) {
            return false;
        }

        // Build the full command to be sent to the printer
        DocPrintJob job = this.service.createPrintJob();
        DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
        Doc doc = new SimpleDoc(decimals, flavor, null);

        // Send to the printer, ensure it printed
        try {

            job.print(doc, null);

            return true;

        }

        catch (PrintException ig) {
            return false;
        }

    }

}
