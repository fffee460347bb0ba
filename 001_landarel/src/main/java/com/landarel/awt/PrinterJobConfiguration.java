package com.landarel.awt;

import java.awt.print.PrinterJob;

/**
 * Applies custom settings to a {@linkplain PrinterJob} before it is printed.
 * 
 */
public interface PrinterJobConfiguration {

    /**
     * Configure a specified {@linkplain PrinterJob}.
     * 
     * @param  job  The {@linkplain PrinterJob} to apply the configuration on.
     * 
     */
    public void configure(PrinterJob job);

}
