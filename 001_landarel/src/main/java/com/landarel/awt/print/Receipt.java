/*
 * Draws a one-page receipt for a single transaction onto the print Graphics. From top to bottom it
 * draws the logo scaled to the printable width, the centred store address and phone number, then
 * the date, time and cashier. It adds the customer account lines when there is a user, an itemized
 * price table, the subtotal and total, one line per payment, and a Code 128 barcode of the
 * transaction id. A single running coordinate, yEndPoint, is moved down by each section after it
 * draws. Sale and payment rows are read through ctx.db.utility at print time.
 */
package com.landarel.awt.print;

import com.landarel.db.account.User;
import com.landarel.db.location.Store;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.Sale;
import com.landarel.db.transaction.Transaction;
import com.landarel.io.AppContext;
import com.landarel.util.db.PaymentType;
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

import javax.imageio.ImageIO;

/**
 * Encapsulates all of the data needed to print a receipt.
 */
public class Receipt implements Printable {
    
    private final Transaction transaction;
    private final User cashier;
    /**
     * Printed as plain text only when it is non-null and non-empty and the transaction has a user.
     */
    private final String rawPassword;
    private final AppContext ctx;
    
    /**
     * Creates a receipt object to print
     * @param ctx the app context.
     * @param transaction the transaction to print a receipt of.
     * @param cashier the user who processed the transaction.
     * @param rawPassword the unhashed password of the user, <var>null</var>
     * or empty if no password should be printed.
     */
    public Receipt(AppContext ctx, Transaction transaction, User cashier, String rawPassword) {
        this.ctx = ctx;
        this.transaction = transaction;
        this.cashier = cashier;
        this.rawPassword = rawPassword;
    }
    
    /**
     * Prints the receipt to the virtual printer.
     * @param graphics the graphics.
     * @param pageFormat the page format.
     * @param pageIndex the page index.
     * @return the result.
     * @throws PrinterException possible problems.
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        
        // The receipt always fits on one page, so any index past 0 tells the print system to stop
        // asking for pages.
        if (pageIndex > 0) {
            return Printable.NO_SUCH_PAGE;
        }
        
        Graphics2D g2d = (Graphics2D) graphics;
        // The width is truncated to whole units. It scales the logo and is the right edge for all
        // right-aligned text.
        int imageableWidth = (int) pageFormat.getPaper().getImageableWidth();
        // Moves the origin to the top-left of the imageable area, so later coordinates start at
        // 0,0 inside the printable region.
        g2d.translate(pageFormat.getPaper().getImageableX(), pageFormat.getPaper().getImageableY());
        
        //load the logo
        Image logo = null;
        try (InputStream logoStream = ClassLoader.getSystemResourceAsStream("logo.jpg")) {
            // The logo is read again from the classpath root on every call to print.
            logo = ImageIO.read(logoStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        g2d.setPaint(Color.black);
        Font font = new Font("Monospaced", Font.BOLD, 10);
        AffineTransform affineTransform = new AffineTransform();
        FontRenderContext frc = new FontRenderContext(affineTransform, true, true);
        g2d.setFont(font);
        // Moves the origin one more unit right and down, on top of the imageable offset.
        g2d.translate(1.0, 1.0);
        // Rows step down by this halved height plus a fixed 5-unit gap. For example, a metric
        // height of 13 gives fontHeight 6, so a normal row advances 11.
        int fontHeight = g2d.getFontMetrics().getHeight() / 2; //divide by 2 to take out blank space
        int yEndPoint = 0;

        //dimensions of the logo on the paper
        int newLogoHeight = logo == null ? 0 : (int) Math.round(logo.getHeight(null) / ((double) logo.getWidth(null) / imageableWidth));
        // newLogoHeight keeps the logo's aspect ratio at the full imageable width. For example, a
        // 400x100 logo on a 200-wide area gives 100 / (400 / 200) = 50.
        if (logo != null) {
            g2d.drawImage(logo, 0, yEndPoint, imageableWidth, newLogoHeight, null);
        }
        yEndPoint += newLogoHeight + 15;

        //draw a line underneath the logo
        g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
        yEndPoint += 5 + fontHeight;

        //store address and phone number
        Store store = transaction.getTerminal().getStore();
        String Address1 = store.getAddress().getFieldOne();
        // Centres the line as (width - stringWidth) / 2. For example, an 80-wide string on a
        // 200-wide area starts at x = 60.
        g2d.drawString(Address1, (imageableWidth - (int) font.getStringBounds(Address1, frc).getWidth()) / 2, yEndPoint);
        yEndPoint += 5 + fontHeight;
        String Address2 = store.getAddress().getCity() + ", " + store.getAddress().getState().getPrefix();
        g2d.drawString(Address2, (imageableWidth - (int) font.getStringBounds(Address2, frc).getWidth()) / 2, yEndPoint);
        yEndPoint += 5 + fontHeight;
        String phone = store.getPhoneNumber();
        // Needs a phone string of at least 10 characters, or substring throws. For example,
        // "5551234567" becomes "(555) 123-4567".
        phone = String.format("(%s) %s-%s", phone.substring(0, 3), phone.substring(3, 6), phone.substring(6, 10));
        g2d.drawString(phone,
                (imageableWidth - (int) font.getStringBounds(phone, frc).getWidth()) / 2, yEndPoint);
        yEndPoint += 5 + fontHeight;

        //metadata
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        // hh is the 12-hour clock, and the trailing "a" adds the AM/PM marker.
        DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
        
        g2d.drawString("Date: " + dateFormat.format(transaction.getDate()), 0, yEndPoint);
        yEndPoint += 5 + fontHeight;
        g2d.drawString("Time: " + timeFormat.format(transaction.getDate()), 0, yEndPoint);
        yEndPoint += 5 + fontHeight;
        g2d.drawString("Cashier: " + cashier.getFirstName(), 0, yEndPoint);
        // Only fontHeight is added here. The 5-unit gap comes before the user line when one
        // follows.
        yEndPoint += fontHeight;

        //new user data
        User user = transaction.getUser();
        // The customer section appears only when the transaction has a user linked to it.
        // Otherwise the partition line follows the cashier line directly.
        if (user != null) {
            yEndPoint += 5;
            g2d.drawString("User: " + user.getFirstName() + " " + user.getLastName(), 0, yEndPoint);
            if (rawPassword != null && (!"".equals(rawPassword))) {
                yEndPoint += 5 + fontHeight;
                g2d.drawString("Password: " + rawPassword, 0, yEndPoint);
            }
            yEndPoint += fontHeight;
        }

        //partition for the header
        g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);

        yEndPoint += 15 + fontHeight;
        
        //table headers
        Stroke dashed = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{5}, 0);
        // Dashes are 5 units on and 5 units off. The stroke stays in effect for every later line,
        // including the rule after the items, but not for the solid partition already drawn.
        g2d.setStroke(dashed);
        g2d.drawString("Item", 0, yEndPoint);
        // The Price header is right-aligned, so its right edge lines up with the price column
        // below.
        g2d.drawString("Price", imageableWidth - (int) font.getStringBounds("Price", frc).getWidth(), yEndPoint);
        
        yEndPoint += 5;
        g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
        yEndPoint += 5 + fontHeight;

        //draw in each item as a row
        for (Sale s : ctx.db.utility.sales(transaction)){
            // A sales name may hold newlines. Each part becomes its own row, and the price shares
            // the y of the first part only.
            String product = s.getProduct().getSalesName();
            String price = String.format("$%.2f", s.getPrice());
            g2d.drawString(price, imageableWidth - (int) font.getStringBounds(price, frc).getWidth(), yEndPoint);
            
            //split by \n and print exactly the way it is
            String[] split = product.split("\n");
            for (int i = 0; i < split.length; i++) {
                // Every part, including the last, moves y down one row. The next sale therefore
                // starts on a fresh line.
                g2d.drawString(split[i], (i == 0 ? 0 : 15), yEndPoint); //<-- indent for those that are not the first line
                yEndPoint += 5 + fontHeight;
            }
        }
        // Takes back part of the final row step, so the closing rule sits closer to the last item.
        yEndPoint -= fontHeight;
        g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
        
        //write the subtotal
        yEndPoint += 5 + fontHeight;
        // The subtotal comes from getPrice and the total from getPriceAfterRebate, so any rebate
        // shows as the gap between the two lines.
        String subTotalString = "Subtotal: " + String.format("$%.2f", transaction.getPrice());
        g2d.drawString(subTotalString, imageableWidth - (int) font.getStringBounds(subTotalString, frc).getWidth(), yEndPoint);
        
        //write the total
        yEndPoint += 5 + fontHeight;
        String total = "Total: " + String.format("$%.2f", transaction.getPriceAfterRebate());
        g2d.drawString(total, imageableWidth - (int) font.getStringBounds(total, frc).getWidth(), yEndPoint);
        
        //write the payment method or methods
        yEndPoint += 5 + fontHeight;
        // The second advance leaves a blank line before the payment heading.
        yEndPoint += 5 + fontHeight;
        
        String paymentTitle = "Payment Method:";
        g2d.drawString(paymentTitle, imageableWidth - (int) font.getStringBounds(paymentTitle, frc).getWidth(), yEndPoint);
        yEndPoint += 5 + fontHeight;
        
        // A split payment prints one right-aligned line per Payment, in the order the query
        // returns them.
        for (Payment p : ctx.db.utility.payments(transaction)) {
            PaymentType method = p.getType();
            String amountString = String.format("$%.2f", p.getAmount());
            String methodString;
            // Any type not matched below is printed as "Unknown", so a new PaymentType still
            // prints its amount.
            if (method == PaymentType.CASH) {
                methodString = "Cash: " + amountString;
            } else if (method == PaymentType.CREDIT_DEBIT) {
                methodString = "Credit/Debit: " + amountString;
            } else if (method == PaymentType.LANDAREL_CREDIT) {
                methodString = "four.o Credit: " + amountString;
            } else if (method == PaymentType.VOUCHER) {
                methodString = "Voucher: " + amountString;
            } else if (method == PaymentType.CHECK) {
                methodString = "Check: " + amountString;
            } else {
                methodString = "Unknown: " + amountString;
            }
            g2d.drawString(methodString, imageableWidth - (int) font.getStringBounds(methodString, frc).getWidth(), yEndPoint);
            yEndPoint += 5 + fontHeight;
        }
        
        //barcode
        yEndPoint += 5 + fontHeight;
        Writer code128Writer = new Code128Writer();
        BitMatrix bitMatrix = null;
        // The payload is "rid" plus the id zero-padded to ten digits. For example, id 42 gives
        // "rid0000000042".
        String barString = "rid" + String.format("%010d", transaction.getId());
        
        try {
            // Width 1 and height 40 are passed as the requested size. The resulting matrix is then
            // rendered to an image.
            bitMatrix = code128Writer.encode(barString, BarcodeFormat.CODE_128, 1, 40, null);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        
        BufferedImage code = MatrixToImageWriter.toBufferedImage(bitMatrix);

        // centre the barcode, drawn at 120x40
        int offset = 5;
        int codeWidth = (code.getWidth() - 28); //28 px of whitespace around codeWidth
        // The image is scaled to 120x40 whatever its natural size. For example, width 200 and a
        // 100-wide code give codeWidth 72, and (72 - 5) / 2 = 33 by integer division, so x =
        // round(100 - 5 - 33) = 62.
        g2d.drawImage(code, (int) Math.round(imageableWidth / 2.0 - offset - ((codeWidth - offset) / 2)), yEndPoint, 120, 40, null);
        
        return Printable.PAGE_EXISTS; // Must return 0 for Printable object to work
    }

}
