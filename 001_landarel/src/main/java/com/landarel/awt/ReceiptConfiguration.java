package com.landarel.awt;

import com.landarel.awt.print.Receipt;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;

/**
 * Allows to dynamically append a receipt to a printer job's default page-format.
 * 
 */
public class ReceiptConfiguration implements PrinterJobConfiguration {

    /**
     * The printable object to append to the page-format.
     */
    private final Receipt receipt;

    /**
     * Instantiate the configurator with an existing receipt.
     * 
     * @param receipt
     *            The receipt to print.
     * 
     */
    public ReceiptConfiguration(Receipt receipt) {

        if (receipt == null) {
            throw new IllegalArgumentException();
        }
        this.receipt = receipt;

    }

    /**
     * Gets the current {@linkplain Receipt}.
     * 
     * @return A {@linkplain Receipt}.
     * 
     */
    public Receipt receipt() {
        return this.receipt;
    }

    /**
     * The default configuration for a receipt printer.
     * 
     */
    @Override
    public void configure(PrinterJob job) {

        // Get the job's default paper and keep a one-unit margin on each side
        PageFormat format = job.defaultPage();
        Paper paper = format.getPaper();
        paper.setImageableArea(1, 1, paper.getWidth() - 2, paper.getHeight() - 2);
        format.setPaper(paper);

        // Append the receipt to the pageable
        Book book = new Book();
        book.append(this.receipt, format);

        // Configure the job
        job.setPageable(book);

    }

}
