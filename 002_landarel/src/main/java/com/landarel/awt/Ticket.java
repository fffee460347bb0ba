/*
 * Prints one purchased tutoring-session ticket on a single page. The page holds a full-width logo,
 * then the course name with the session heading and the word "Ticket" centered in 15-point bold
 * monospaced text. Below those come a Code 128 barcode of the ticket id and a two-line notice in
 * 6-point text. Layout follows the same running-baseline scheme as Receipt, with rawYEndPoint
 * advancing after each element.
 */
package com.landarel.awt;

import com.landarel.db.PurchasedTicket;
import com.landarel.db.TutoringSession;
import com.google.zxing.BarcodeFormat;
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

public class Ticket implements Printable {

    private PurchasedTicket ticket;

    public Ticket(PurchasedTicket ticket) {
        // print reads the session and id from this ticket, so it must be non-null by the time
        // print runs.
        this.ticket = ticket;
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
            throws PrinterException {

        // Only page 0 is drawn; later indexes return NO_SUCH_PAGE.
        if (pageIndex > 0) {
            return (NO_SUCH_PAGE);
        } else {
            Graphics2D g2d = (Graphics2D) graphics;
            int imageableWidth = (int) pageFormat.getPaper().getImageableWidth();
            g2d.translate(pageFormat.getPaper().getImageableX(), pageFormat.getPaper().getImageableY());

            Image logo = null;

            try (InputStream logoStream = ClassLoader.getSystemResourceAsStream("logo.jpg")) {
                logo = ImageIO.read(logoStream);
            } catch (IOException e) {
                e.printStackTrace();
            }

            g2d.setPaint(Color.black);

            // The 15-point font makes fontHeight, and therefore every line step, larger than on
            // the receipt.
            Font font = new Font("Monospaced", Font.BOLD, 15);
            AffineTransform affineTransform = new AffineTransform();
            FontRenderContext frc = new FontRenderContext(affineTransform, true, true);
            g2d.setFont(font);

            g2d.translate(1, 1);

            int fontHeight = g2d.getFontMetrics().getHeight() / 2;

            // Draw the logo.
            int rawYEndPoint = 0;

            {
                int newLogoWidth = imageableWidth;
                // Uses the same aspect-preserving scale as the receipt logo: height / (width /
                // newWidth). A 20-point gap follows.
                int newLogoHeight = (int) Math.round(logo.getHeight(null) / ((double) logo.getWidth(null) / newLogoWidth));
                g2d.drawImage(logo, 0, rawYEndPoint, newLogoWidth, newLogoHeight, null);
                rawYEndPoint += newLogoHeight + 20;
            }

            // Draw session
            {
                TutoringSession ts = ticket.getSession();
                
                // Course name and session heading are joined by a space and centered on the first
                // text line.
                String session = ts.getCourse().getName() + " " + ts.getHeading();
                g2d.drawString(session, (imageableWidth - (int) font.getStringBounds(session, frc).getWidth()) / 2, rawYEndPoint);
                
                String ticketString = "Ticket";
                // Lines step by half the font height plus 5.
                rawYEndPoint += fontHeight + 5; 
                g2d.drawString(ticketString, (imageableWidth - (int) font.getStringBounds(ticketString, frc).getWidth()) / 2, rawYEndPoint);
                rawYEndPoint += fontHeight + 5; 
            }

            // Print barcode
            {
                Code128Writer code128Writer = new Code128Writer();
                
                BitMatrix bitMatrix = null;

                // Generate string
                String barString = "tid" + String.format("%010d", ticket.getId());

                // Encode as Code 128
                try {
                    // The encoded text is "tid" plus the id zero-padded to ten digits, so id 7
                    // gives "tid0000000007". A WriterException only prints its trace.
                    bitMatrix = code128Writer.encode(barString, BarcodeFormat.CODE_128, 1, 40, null);
                } catch (WriterException e) {
                    e.printStackTrace();
                }

                // Draw barcode image
                BufferedImage code = MatrixToImageWriter.toBufferedImage(bitMatrix);
                
                int dx = 5;
                int dx2 = code.getWidth() - 28;
                
                // Uses the same x formula as the receipt barcode, and the image is drawn scaled to
                // 120×40.
                g2d.drawImage(code, (int) Math.round((imageableWidth / 2.0) - dx - ((dx2 - dx) / 2)), rawYEndPoint, 120, 40, null);
                
                // Advances by the matrix's own pixel height rather than the 40 points drawn, plus
                // one line gap.
                rawYEndPoint += code.getHeight() + fontHeight + 5;
            }

            Font newFont = new Font("Monospaced", Font.BOLD, 6);
            // The notice is measured with newFont as well, so its centering matches the smaller
            // text actually drawn.
            g2d.setFont(newFont);

            String warning = "NOTICE: This ticket is non-replaceable...";
            g2d.drawString(warning, (imageableWidth - (int) newFont.getStringBounds(warning, frc).getWidth()) / 2, rawYEndPoint);
            // The step uses the 6-point font's metrics, which are now set on g2d.
            rawYEndPoint += (g2d.getFontMetrics().getHeight() / 2) + 5;

            String warning2 = "and non-refundable.";
            g2d.drawString(warning2, (imageableWidth - (int) newFont.getStringBounds(warning2, frc).getWidth()) / 2, rawYEndPoint);
        }

        // 0 is the value of Printable.PAGE_EXISTS, returned only for page 0.
        return (0);
    }
}
