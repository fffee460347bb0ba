/*
 * Prepares a PrinterJob to print one Receipt. It takes the job's default page, leaves a 1-point
 * margin on every side, and sets a Book holding the receipt as its only page as the job's
 * pageable.
 */
package com.landarel.awt;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;

public class ReceiptConfiguration implements PrinterJobConfiguration {
    private final Receipt receipt;
    
    public ReceiptConfiguration(final Receipt receipt) {
        // Rejecting null here means configure never appends a null printable.
        if (receipt == null) {
            throw new IllegalArgumentException();
        }
        
        this.receipt = receipt;
    }
    
    public Receipt receipt() {
        return this.receipt;
    }
    
    @Override
    public void configure(PrinterJob job) {
        PageFormat format = job.defaultPage();
        Paper paper = format.getPaper();
        // getPaper returns a copy, so the resized paper has to be set back on the format.
        paper.setImageableArea(1, 1, paper.getWidth() - 2, paper.getHeight() - 2);
        format.setPaper(paper);
        Book book = new Book();
        book.append(receipt, format);
        job.setPageable(book);
    }
}
