package com.landarel.awt;

import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * A generic or abstract "Printer" class that allows to mimic built-in printer utilities.
 * 
 * @implNote This object essentially allows for setting a new printer dynamically to existing services that may be in use, or may
 *           be desired, without the necessity of re-constructing the service each time it is desired to use it in a new instance.
 * 
 */
public class Printer extends PrintServiceDelegate {

    /**
     * Instantiates a new {@linkplain Printer} utilizing the default printer, as determined by the current operating system at the
     * time of construction.
     * 
     * @see PrintServiceLookup
     * 
     */
    public Printer() {
        super();
    }

    /**
     * Instantiates a new {@linkplain Printer} with the specified {@linkplain PrintService}, as specified by {@code name}.
     * 
     * @param name
     *            The name of the print service to get.
     * 
     * @see PrintServiceLookup
     * 
     */
    public Printer(String name) {
        super(name);
    }

    /**
     * Instantiates a new {@linkplain Printer} with the specified {@linkplain PrintService}, as specified by {@code attrs}.
     * 
     * @param attrs
     *            The attributes to search for.
     * 
     * @see PrintServiceLookup
     * 
     */
    public Printer(AttributeSet attrs) {
        super(attrs);
    }

    /**
     * Instantiates a new {@linkplain Printer} with the specified {@linkplain PrintService}.
     * 
     * @param service
     *            The {@linkplain PrintService} to print with.
     * 
     * @see PrintServiceLookup
     * 
     */
    public Printer(PrintService service) {
        super(service);
    }

    /**
     * Gets the name of the current printer.
     * 
     * @return The name of the current printer | {@code null} if no print service is assigned.
     * 
     */
    public String name() {

        PrintService service = device();
        if (service == null) {
            return null;
        }

        return service.getName();

    }

    /**
     * Print the specified Printable {@code printable} without user interaction.
     * 
     * @param printable
     *            An object that allows to print multiple image objects per page.
     * 
     * @see PrinterJob
     * 
     */
    public boolean print(Printable printable) {
        return print(printable, false);
    }

    /**
     * Print the specified Printable {@code printable}, optionally with user interaction.
     * 
     * @param printable
     *            An object that allows to print multiple image objects per page.
     * 
     * @param ui
     *            {@code true} to launch with user interaction | {@code false} to launch without user interaction.
     * 
     * @see PrinterJob
     * 
     */
    public boolean print(Printable printable, boolean ui) {

        if (printable == null) {
            return false;
        }

        // Get the device associated with the current print-job
        PrintService service = device();
        if (service == null) {
            return false;
        }

        // Create a new print-job
        PrinterJob job = PrinterJob.getPrinterJob();
        if (job == null) {
            return false;
        }

        // Assign the current device to the print-job
        try {
            job.setPrintService(service);
        } catch (PrinterException ie) {
            return false;
        }
        job.setPrintable(printable);

        // Attempt to append the print-job to the queue
        try {
            if (ui && !job.printDialog()) {
                return false;
            }
            job.print();
            return true;
        } catch (PrinterException ie) {
            return false;
        }

    }

    /**
     * Print the specified Pageable (book) {@code book} without user interaction.
     * 
     * @param pageable
     *            A collection of pages to print.
     * 
     * @see PrinterJob
     * 
     */
    public boolean print(Pageable pageable) {
        return print(pageable, false);
    }

    /**
     * Print the specified Pageable (book) {@code book}, optionally with user interaction.
     * 
     * @param pageable
     *            A collection of pages to print.
     * 
     * @param monitored
     *            {@code true} to show a print dialog first | {@code false} to print without user interaction.
     * 
     * @see PrinterJob
     * 
     */
    public boolean print(Pageable pageable, boolean monitored) {

        if (pageable == null) {
            return false;
        }

        PrintService service = device();
        if (service == null) {
            return false;
        }

        // Create a new print-job
        PrinterJob job = PrinterJob.getPrinterJob();
        if (job == null) {
            return false;
        }

        // Assign the current device to the print-job
        try {
            job.setPrintService(service);
        } catch (PrinterException ie) {
            return false;
        }
        job.setPageable(pageable);

        // Attempt to append the print-job to the queue
        try {
            if (monitored && !job.printDialog()) {
                return false;
            }
            job.print();
            return true;
        } catch (PrinterException ie) {
            return false;
        }

    }

    /**
     * Print the specified PrintJobConfiguration {@code configuration} without user interaction.
     * 
     * @param configuration
     *            The configuration for the job.
     * 
     * @see PrinterJob
     * 
     */
    public boolean print(PrinterJobConfiguration configuration) {
        return print(configuration, false);
    }

    /**
     * Print the specified PrintJobConfiguration {@code configuration}, optionally with user interaction.
     * 
     * @param configuration
     *            The configuration for the job.
     * 
     * @param monitored
     *            {@code true} to show a print dialog first | {@code false} to print without user interaction.
     * 
     * @see PrinterJob
     * 
     */
    public boolean print(PrinterJobConfiguration configuration, boolean monitored) {

        if (configuration == null) {
            return false;
        }

        PrintService service = device();
        if (service == null) {
            return false;
        }

        // Create a new print-job
        PrinterJob job = PrinterJob.getPrinterJob();
        if (job == null) {
            return false;
        }

        // Assign the current device to the print-job
        try {
            job.setPrintService(service);
        } catch (PrinterException ie) {
            return false;
        }
        configuration.configure(job);

        // Attempt to append the print-job to the queue
        try {
            if (monitored && !job.printDialog()) {
                return false;
            }
            job.print();
            return true;
        } catch (PrinterException ie) {
            return false;
        }

    }

    /**
     * Print the specified Printable {@code printable} without user interaction, using the specified print attributes.
     * 
     * @param printable
     *            An object that allows to print multiple image objects per page.
     * 
     * @param attrs
     *            The print attributes to use to configure the print-job.
     * 
     * @see PrinterJob
     * 
     */
    public boolean print(Printable printable, PrintRequestAttributeSet attrs) {
        return print(printable, attrs, false);
    }

    /**
     * Print the specified Printable {@code printable}, optionally with user interaction, using the specified print attributes.
     * 
     * @param printable
     *            An object that allows to print multiple image objects per page.
     * 
     * @param attrs
     *            The print attributes to use to configure the print-job.
     * 
     * @param monitored
     *            {@code true} to show a print dialog first | {@code false} to print without user interaction.
     * 
     * @see PrinterJob
     * 
     */
    public boolean print(Printable printable, PrintRequestAttributeSet attrs, boolean monitored) {

        if (printable == null) {
            return false;
        }

        // Get the device associated with the current print-job
        PrintService service = device();
        if (service == null) {
            return false;
        }

        // Create a new print-job
        PrinterJob job = PrinterJob.getPrinterJob();
        if (job == null) {
            return false;
        }

        // Assign the current device to the print-job
        try {
            job.setPrintService(service);
        } catch (PrinterException ie) {
            return false;
        }
        job.setPrintable(printable);

        // Attempt to append the print-job to the queue
        try {
            if (monitored && !job.printDialog(attrs)) {
                return false;
            }
            job.print(attrs);
            return true;
        } catch (PrinterException ie) {
            return false;
        }

    }

    /**
     * Print the specified Pageable (book) {@code book} without user interaction, using the specified print attributes.
     * 
     * @param pageable
     *            A collection of pages to print.
     * 
     * @param attrs
     *            The print attributes to use to configure the print-job.
     * 
     * @see PrinterJob
     * 
     */
    public boolean print(Pageable pageable, PrintRequestAttributeSet attrs) {
        return print(pageable, attrs, false);
    }

    /**
     * Print the specified Pageable (book) {@code book}, optionally with user interaction, using the specified print attributes.
     * 
     * @param pageable
     *            A collection of pages to print.
     * 
     * @param attrs
     *            The print attributes to use to configure the print-job.
     * 
     * @param monitored
     *            {@code true} to show a print dialog first | {@code false} to print without user interaction.
     * 
     * @see PrinterJob
     * 
     */
    public boolean print(Pageable pageable, PrintRequestAttributeSet attrs, boolean monitored) {

        if (pageable == null) {
            return false;
        }

        PrintService service = device();
        if (service == null) {
            return false;
        }

        // Create a new print-job
        PrinterJob job = PrinterJob.getPrinterJob();
        if (job == null) {
            return false;
        }

        // Assign the current device to the print-job
        try {
            job.setPrintService(service);
        } catch (PrinterException ie) {
            return false;
        }
        job.setPageable(pageable);

        // Attempt to append the print-job to the queue
        try {
            if (monitored && !job.printDialog(attrs)) {
                return false;
            }
            job.print(attrs);
            return true;
        } catch (PrinterException ie) {
            return false;
        }

    }

    /**
     * Print the specified PrintJobConfiguration {@code configuration} without user interaction, using the specified print
     * attributes.
     * 
     * @param configuration
     *            The configuration for the job.
     * 
     * @param attrs
     *            The print attributes to use to configure the print-job.
     * 
     * @see PrinterJob
     * 
     */
    public boolean print(PrinterJobConfiguration configuration, PrintRequestAttributeSet attrs) {
        return print(configuration, attrs, false);
    }

    /**
     * Print the specified PrintJobConfiguration {@code configuration}, optionally with user interaction, using the specified print
     * attributes.
     * 
     * @param configuration
     *            The configuration for the job.
     * 
     * @param attrs
     *            The print attributes to use to configure the print-job.
     * 
     * @param monitored
     *            {@code true} to show a print dialog first | {@code false} to print without user interaction.
     * 
     * @see PrinterJob
     * 
     */
    public boolean print(PrinterJobConfiguration configuration, PrintRequestAttributeSet attrs, boolean monitored) {

        if (configuration == null) {
            return false;
        }

        PrintService service = device();
        if (service == null) {
            return false;
        }

        // Create a new print-job
        PrinterJob job = PrinterJob.getPrinterJob();
        if (job == null) {
            return false;
        }

        // Assign the current device to the print-job
        try {
            job.setPrintService(service);
        } catch (PrinterException ie) {
            return false;
        }
        configuration.configure(job);

        // Attempt to append the print-job to the queue
        try {
            if (monitored && !job.printDialog(attrs)) {
                return false;
            }
            job.print(attrs);
            return true;
        } catch (PrinterException ie) {
            return false;
        }

    }

}
