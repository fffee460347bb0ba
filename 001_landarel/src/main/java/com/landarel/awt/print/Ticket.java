/*
 * Draws a one-page admission ticket for a purchased ticket. It shows the logo scaled to the
 * printable width, then the product's sales name with "Ticket" added as centred lines. Below these
 * come a Code 128 barcode of the ticket id and a two-line notice in small type. As on the receipt,
 * the origin moves to the imageable area and one running yEndPoint is moved down after each
 * element.
 */
package com.landarel.awt.print;

import com.landarel.db.transaction.PurchasedTicket;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Encapsulates all of the data needed to print a ticket.
 */
public class Ticket implements Printable {
    
    private final PurchasedTicket ticket;
    
    /**
     * Creates a ticket object to print.
     * @param ticket the ticket to print.
     */
    public Ticket(PurchasedTicket ticket) {
        this.ticket = ticket;
    }
    
    /**
     * Prints the ticket to the virtual printer.
     * @param graphics the graphics.
     * @param pageFormat the page format.
     * @param pageIndex the page index.
     * @return the result.
     * @throws PrinterException possible problems.
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // A ticket always fits on one page, so later indexes end the job.
        if (pageIndex > 0) {
            return Printable.NO_SUCH_PAGE;
        }
        
        Graphics2D g2d = (Graphics2D) graphics;
        int imageableWidth = (int) pageFormat.getPaper().getImageableWidth();
        g2d.translate(pageFormat.getPaper().getImageableX(), pageFormat.getPaper().getImageableY());
        
        //load the logo
        Image logo = null;
        try (InputStream logoStream = ClassLoader.getSystemResourceAsStream("logo.jpg")) {
            logo = ImageIO.read(logoStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        g2d.setPaint(Color.black);

        // The 15-point font makes rows taller here than on the receipt, because fontHeight comes
        // from this font.
        Font font = new Font("Monospaced", Font.BOLD, 15);
        AffineTransform affineTransform = new AffineTransform();
        FontRenderContext frc = new FontRenderContext(affineTransform, true, true);
        g2d.setFont(font);
        g2d.translate(1.0, 1.0);
        int fontHeight = g2d.getFontMetrics().getHeight() / 2; //divide by 2 to take out blank space
        int yEndPoint = 0;

        //dimensions of the logo on the paper
        int newLogoHeight = logo == null ? 0 : (int) Math.round(logo.getHeight(null) / ((double) logo.getWidth(null) / imageableWidth));
        if (logo != null) {
            g2d.drawImage(logo, 0, yEndPoint, imageableWidth, newLogoHeight, null);
        }
        yEndPoint += newLogoHeight + 20;
        
        // "Ticket" becomes the last line, and each newline in the name starts a new centred line.
        // For example, "Concert\nFloor" prints three lines.
        String[] split = (ticket.getProduct().getSalesName() + "\nTicket").split("\n");
        for (int i = 0; i < split.length; ++i) {
            g2d.drawString(split[i], (imageableWidth - (int) font.getStringBounds(split[i], frc).getWidth()) / 2, yEndPoint);
            yEndPoint += 5 + fontHeight;
        }

        //barcode
        Writer code128Writer = new Code128Writer();
        BitMatrix bitMatrix = null;
        // The payload is "tid" plus the id zero-padded to ten digits, so 7 gives "tid0000000007".
        // The prefix differs from the receipt barcode's prefix.
        String barString = "tid" + String.format("%010d", ticket.getId());
        
        try {
            bitMatrix = code128Writer.encode(barString, BarcodeFormat.CODE_128, 1, 40, null);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        
        BufferedImage code = MatrixToImageWriter.toBufferedImage(bitMatrix);

        // centre the barcode, drawn at 120x40
        int offset = 5;
        int codeWidth = (code.getWidth() - 28); //28 px of whitespace around codeWidth
        // Uses the same centring as the receipt. The image is drawn at a fixed 120x40.
        g2d.drawImage(code, (int) Math.round(imageableWidth / 2.0 - offset - ((codeWidth - offset) / 2)), yEndPoint, 120, 40, null);
        // Moves down by the generated image's natural height, not the drawn 40, plus a row gap.
        yEndPoint += code.getHeight() + (fontHeight) + 5;
        
        //footer warning
        Font newFont = new Font("Monospaced", Font.BOLD, 6);
        // The 6-point notice font is measured with the same render context as the larger text.
        g2d.setFont(newFont);
        String warning = "NOTICE: This ticket is non-replaceable...";
        g2d.drawString(warning, (imageableWidth - (int) newFont.getStringBounds(warning, frc).getWidth()) / 2, yEndPoint);
        // Moves down by half the small font's line height plus 5 before the second notice line.
        yEndPoint += g2d.getFontMetrics().getHeight() / 2 + 5;
        String warning2 = "and non-refundable.";
        g2d.drawString(warning2, (imageableWidth - (int) newFont.getStringBounds(warning2, frc).getWidth()) / 2, yEndPoint);

        return Printable.PAGE_EXISTS; // Must return 0 for Printable object to work
    }
}
