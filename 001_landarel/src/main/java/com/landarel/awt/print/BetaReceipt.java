/*
 * Draws a single-page 'We Pay You!' slip for a BetaCheck on a print service. The constructor
 * stores the check, terminal and cashier and takes the recipient from the check. print stacks rows
 * from top to bottom by advancing one running baseline, yEndPoint. The rows are the logo, store
 * address and phone, date and time, cashier and optional user, the amount with the product's
 * sales-name lines, a Code 128 barcode of the check id and a small-font notice. When barcode
 * encoding fails, that block is dropped and the notice follows the total.
 */
package com.landarel.awt.print;

import com.landarel.db.account.User;
import com.landarel.db.location.Terminal;
import com.landarel.db.transaction.BetaCheck;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * @apiNote Will print a 'We Pay You!' receipt on attached {@link javax.print.PrintService}
 * Depends on a {@link BetaCheck} to be considered ready for printing.
 */
public class BetaReceipt implements Printable {
    
    // Cons members
    private final Terminal terminal; private final User cashier;
    /**
     * Recipient of the check, fixed at construction; a null value suppresses the User row.
     */
    private final User user; private final BetaCheck betaCheck;

    /**
     * getRecipient is called at once, so betaCheck cannot be null; terminal and cashier are not
     * touched until print runs.
     */
    public BetaReceipt(BetaCheck betaCheck, Terminal terminal, User cashier){
        user = betaCheck.getRecipient();
        this.terminal = terminal; this.cashier = cashier;
        this.betaCheck = betaCheck;
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {

        // Reports a single page. No state changes between calls, so repeated calls for page 0
        // render identically.
        if(pageIndex > 0) { return(NO_SUCH_PAGE); }
        final Graphics2D g2d = (Graphics2D) graphics;
        final int imageableWidth = (int) pageFormat.getPaper().getImageableWidth();
        // Moves the origin to the Paper's imageable corner; the later translate by one unit nudges
        // everything slightly inside it.
        g2d.translate(pageFormat.getPaper().getImageableX(), pageFormat.getPaper().getImageableY());
        Image logo = null; try (InputStream logoStream = ClassLoader.getSystemResourceAsStream("logo.jpg")) {
            // Read the company image
            logo = ImageIO.read(logoStream);
        } catch(IOException e){ e.printStackTrace(); }
        // Setup printing paint object
        g2d.setPaint(Color.black); Font font = new Font("Monospaced", Font.BOLD, 10);
        final AffineTransform affinetransform = new AffineTransform();
        // Strings are measured with this fixed context rather than the printer's metrics, so
        // alignment stays stable across devices.
        final FontRenderContext frc = new FontRenderContext(affinetransform, true, true); g2d.setFont(font);
        // Manual page translation
        g2d.translate(1.0, 1.0); int yEndPoint;
        // Compute the font metrics
        final int fontHeight = g2d.getFontMetrics().getHeight() / 2;
        // Compute image information and draw the logo
        yEndPoint = 0;
        // ImageIO.read yields null for an undecodable stream, which skips the header image and its
        // separator.
        if(logo != null) {
            // Width ratio scaling: a logo 400 wide and 100 tall on a 200-unit width gives 100 /
            // 2.0 = 50 units of height.
            final int newLogoHeight = (int) Math.round(logo.getHeight(null) / ((double) logo.getWidth(null) / imageableWidth));
            g2d.drawImage(logo, 0, yEndPoint, imageableWidth, newLogoHeight, null  /* pixel observer */ );
            yEndPoint = (yEndPoint + newLogoHeight) + 15;
            g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
            // The row step used throughout is 5 plus half the font metrics height; if getHeight()
            // were 13, each row would advance 11.
            yEndPoint = yEndPoint + (5 + fontHeight);
        }
        final String Address1 = terminal.getStore().getAddress().getFieldOne(); int textWidth;
        textWidth = (int) font.getStringBounds(Address1, frc).getWidth();
        // The three store lines are centered using (imageableWidth - textWidth) / 2.
        g2d.drawString(Address1, (imageableWidth - textWidth) / 2, yEndPoint);
        yEndPoint = yEndPoint + (5 + fontHeight);
        final String Address2 = terminal.getStore().getAddress().getCity()+ ", " + terminal.getStore().getAddress().getState().getPrefix();
        textWidth = (int) font.getStringBounds(Address2, frc).getWidth();
        g2d.drawString(Address2, (imageableWidth - textWidth) / 2, yEndPoint);
        yEndPoint = yEndPoint + (5 + fontHeight);
        final String rawPhone = terminal.getStore().getPhoneNumber();
        // Slices the first ten characters of the stored number into area code, prefix and line
        // parts; a shorter string makes substring throw StringIndexOutOfBoundsException.
        String phone = String.format("(%s) %s-%s", rawPhone.substring(0, 3), rawPhone.substring(3, 6), rawPhone.substring(6, 10));
        textWidth = (int) font.getStringBounds(phone, frc).getWidth();
        g2d.drawString(phone, (imageableWidth - textWidth) / 2, yEndPoint);
        // Draw the date and time
        yEndPoint = yEndPoint + (5 + fontHeight); final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        // Twelve-hour time with an AM/PM marker; the date above uses a two-digit year.
        final DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
        final Date date = betaCheck.getDate();
        g2d.drawString("Date: " + dateFormat.format(date), 0, yEndPoint);
        yEndPoint = yEndPoint + (5 + fontHeight); g2d.drawString("Time: " + timeFormat.format(date), 0, yEndPoint);
        // Assess cashier and optionally user details
        yEndPoint = yEndPoint + (5 + fontHeight); g2d.drawString("Cashier: " + cashier.getFirstName(), 0, yEndPoint);
        // Only half a row is added after the cashier; the optional User row adds its own 5-unit
        // gap before drawing.
        yEndPoint = yEndPoint + fontHeight;
        if (user != null) {
            yEndPoint = yEndPoint + 5; g2d.drawString("User: " +
                    user.getFirstName() + " " + user.getLastName(), 0, yEndPoint);
            yEndPoint = yEndPoint + fontHeight;
        }
        g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
        // The dashed stroke set here applies to every later drawLine; the header separators were
        // already drawn solid.
        yEndPoint = yEndPoint + (15 + fontHeight); final Stroke dashed = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{5}, 0);
        g2d.setStroke(dashed); final String label = "'We Pay You!'"; g2d.drawString(label, 0, yEndPoint);
        textWidth = (int) font.getStringBounds("Value", frc).getWidth(); g2d.drawString("Value", imageableWidth - textWidth, yEndPoint);
        yEndPoint = yEndPoint + 5; g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
        // Right-aligns the two-decimal dollar value, for example $7.00, beside the first
        // sales-name line on the same baseline.
        yEndPoint = yEndPoint + (5 + fontHeight); final String value = String.format("$%.2f", betaCheck.getAmount());
        textWidth = (int) font.getStringBounds(value, frc).getWidth(); g2d.drawString(value, imageableWidth - textWidth, yEndPoint);
        final String[] split = betaCheck.getSession().getProduct().getSalesName().split("\n");
        // Each newline-separated part of the sales name gets its own row; parts after the first
        // are indented by 15.
        for(int i = 0; i < split.length; i++){
            g2d.drawString(split[i], ((i == 0) ? 0 : 15), yEndPoint); yEndPoint = yEndPoint + (5 + fontHeight);
        }
        // Subtracting half a row places the next separator 5 units under the last sales-name
        // baseline.
        yEndPoint = yEndPoint - fontHeight; g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
        yEndPoint = yEndPoint + (5 + fontHeight); final String total = "Total: " + value;
        textWidth = (int) font.getStringBounds(total, frc).getWidth();
        g2d.drawString(total, imageableWidth - textWidth, yEndPoint);
        // The barcode payload is bid followed by the id zero-padded to ten digits, for example
        // bid0000000042 for id 42.
        yEndPoint = yEndPoint + (5 + fontHeight); final String barString = "bid" + String.format("%010d", betaCheck.getId());
        final Writer code128Writer = new Code128Writer(); BitMatrix bitMatrix = null;
        try {
            // 1 and 40 are minimum width and height hints; the encoder may return a wider matrix,
            // which is scaled into a 120x40 box when drawn.
            bitMatrix = code128Writer.encode(barString, BarcodeFormat.CODE_128, 1, 40, null);
        } catch (WriterException e) { e.printStackTrace(); }
        // When encoding throws, bitMatrix stays null and both the barcode and its vertical spacing
        // are skipped.
        if(bitMatrix != null) {
            final BufferedImage code = MatrixToImageWriter.toBufferedImage(bitMatrix);
            final int dx = 5;
            final int dx2 = code.getWidth() - 28;
            // Horizontal placement derives from the image width: a 150-pixel image gives dx2 122,
            // (122-5)/2 = 58, and on a 200-unit width x = 100-5-58 = 37.
            g2d.drawImage(code, (int) Math.round(imageableWidth / 2.0 - dx - (dx2 - dx) / 2), yEndPoint, 120, 40,
                    null  /* pixel observer */
            );
            // Advances by the matrix image's pixel height, not the drawn 40, plus a row gap.
            yEndPoint = yEndPoint + (code.getHeight() + fontHeight + 5);
        }
        // Draw final notice message
        final Font newFont = new Font("Monospaced", Font.BOLD, 6); g2d.setFont(newFont);
        final String warning = "NOTICE: This 'We Pay You!' is non-replaceable...";
        textWidth = (int) newFont.getStringBounds(warning, frc).getWidth();
        g2d.drawString(warning, (imageableWidth - textWidth) / 2, yEndPoint);
        // After setFont, getFontMetrics reflects the 6-point font, so this step is smaller than
        // the rows above.
        yEndPoint = yEndPoint + g2d.getFontMetrics().getHeight() / 2 + 5; final String warning2 = "and non-refundable.";
        textWidth = (int) newFont.getStringBounds(warning2, frc).getWidth();
        g2d.drawString(warning2, (imageableWidth - textWidth) / 2, yEndPoint);
        return PAGE_EXISTS;
    }
}
