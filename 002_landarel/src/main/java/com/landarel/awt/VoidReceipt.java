/*
 * Prints a slip recording that a whole transaction was voided, through the AWT printing API. print
 * draws everything top to bottom on one running y coordinate. In order it draws the classpath logo
 * at full width, the terminal's store address and phone, and the transaction date and time. Then
 * come the cashier and any customer, one VOIDED row per sale, the rebated total, one row per
 * returned payment, and a Code 128 barcode of the transaction id. The transaction and cashier are
 * read only at print time, so their store, address, sales and payments must be reachable then.
 */
package com.landarel.awt;

import com.landarel.db.Payment;
import com.landarel.db.Sale;
import com.landarel.db.Store;
import com.landarel.db.Transaction;
import com.landarel.db.User;
import com.landarel.util.PaymentType;
import com.google.zxing.BarcodeFormat;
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
 * This class prints voids of receipts on the AWT printable class.
 *
 * @see java.awt.print.Printable
 */
public class VoidReceipt implements Printable {
    /** Transaction that void should be printed for. */
    private Transaction transaction;
    /** Cashier printed on the receipt. */
    private User cashier;

    /**
     * Constructor for instance of void receipt.
     *
     * @param transaction Transaction
     * @param cashier User
     */
    public VoidReceipt(Transaction transaction, User cashier) {
        // Arguments are stored as given without checks; both objects are first read inside print.
        this.transaction = transaction;
        this.cashier = cashier;
    }

    /**
     * Print method for receipt.
     *
     * @param graphics Graphics
     * @param pageFormat PageFormat
     * @param pageIndex int
     * @return PAGE_EXISTS or NO_SUCH_PAGE
     * @throws PrinterException could not print
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {

        // number of pages defaults to one
        if (pageIndex > 0) {
            // The printing system asks for pages until NO_SUCH_PAGE comes back, so answering only
            // index zero makes the slip a single page.
            return (NO_SUCH_PAGE);
        } else {

            //
            // CREATE GRAPHICS OBJECTS AND UTILITY VARIABLES.
            //

            Graphics2D g2d = (Graphics2D) graphics;

            // width of page
            int imageableWidth = (int) pageFormat.getPaper().getImageableWidth();
            // Moving the origin to the imageable corner makes all later coordinates relative to
            // the printable area.
            g2d.translate(pageFormat.getPaper().getImageableX(), pageFormat.getPaper().getImageableY());

            // load the logo
            Image logo = null;
            try {
                // The logo is read from the root of the classpath through the system class loader
                // every time the page is rendered.
                try (InputStream logoStream = ClassLoader.getSystemResourceAsStream("logo.jpg")) {
                    logo = ImageIO.read(logoStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // configs
            g2d.setPaint(Color.black);

            // fonts
            Font font = new Font("Monospaced", Font.BOLD, 10);
            AffineTransform affineTransform = new AffineTransform();
            FontRenderContext frc =
                    new FontRenderContext(affineTransform, true, true);
            g2d.setFont(font);
            // This extra shift moves all content one unit right and one unit down inside the
            // printable area.
            g2d.translate(1.0, 1.0);

            // where we start printing
            int fontHeight = g2d.getFontMetrics().getHeight() / 2;
            // fontHeight is half the font's line height. Most rows advance by 5 plus this value,
            // and the y passed to drawString is a text baseline.
            int yEndPoint = 0;

            //
            // PRINT LOGO.
            //

            // set with respect to full width
            int newLogoWidth = imageableWidth;
            // Dividing the height by the width's shrink factor scales the logo to the full
            // printable width with its aspect ratio kept. A 400 by 100 logo on a 200-unit width is
            // drawn at 200 by 50.
            int newLogoHeight = (logo == null) ? 0 : (int) Math.round(logo.getHeight(null) / ((double) logo.getWidth(null) / newLogoWidth));
            if (logo != null) {
                g2d.drawImage(logo, 0, yEndPoint, newLogoWidth, newLogoHeight, null);
            }
            // The logo is drawn from its top edge, so advancing by its height plus 15 places the
            // rule below it.
            yEndPoint += newLogoHeight + 15; // extra space before the line

            //
            // PRINT LINE.
            //

            g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
            yEndPoint += 5 + fontHeight;

            //
            // PRINT STORE DATA.
            //

            Store store = transaction.getTerminal().getStore();

            // line 1
            String Address1 = store.getAddress().getFieldOne();
            // Store lines are centred by halving the printable width left after the measured
            // string width.
            g2d.drawString(Address1, (imageableWidth - (int) (font.getStringBounds(Address1, frc)).getWidth()) / 2, yEndPoint);

            yEndPoint += 5 + fontHeight;

            // line 2
            String Address2 = store.getAddress().getCity() + ", " + store.getAddress().getState().getPrefix();
            g2d.drawString(Address2, (imageableWidth - (int) (font.getStringBounds(Address2, frc)).getWidth()) / 2, yEndPoint);

            yEndPoint += 5 + fontHeight;

            // line 3
            String rawPhone = store.getPhoneNumber();
            // The stored number must hold at least ten characters, or substring throws. Only the
            // first ten are shown, split 3, 3 and 4 into a bracketed group, a block and a
            // hyphenated block.
            String phone = String.format("(%s) %s-%s", rawPhone.substring(0, 3), rawPhone.substring(3, 6), rawPhone.substring(6, 10)); // format as phone number
            g2d.drawString(phone, (imageableWidth - (int) (font.getStringBounds(phone, frc)).getWidth()) / 2, yEndPoint);
            yEndPoint += 5 + fontHeight;

            //
            // PRINT DATE AND TIME.
            //

            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
            // The time uses a 12-hour clock with an AM/PM marker. Both formats read the same
            // transaction date.
            DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

            // line 1
            g2d.drawString("Date: " + dateFormat.format(transaction.getDate()), 0, yEndPoint);
            yEndPoint += 5 + fontHeight;

            // line 2
            g2d.drawString("Time: " + timeFormat.format(transaction.getDate()), 0, yEndPoint);
            yEndPoint += 5 + fontHeight;

            // line 3
            g2d.drawString("Cashier: " + cashier.getFirstName(), 0, yEndPoint);
            // Only fontHeight follows the cashier line. The 5-unit gap is added inside the user
            // branch, so without a user the rule below sits closer to the cashier line.
            yEndPoint += fontHeight;


            // the user line is only printed when the transaction has a user
            User user = transaction.getUser();
            // Transactions without a user skip this line entirely, and the rule follows the
            // cashier line directly.
            if (user != null) {
                yEndPoint += 5;
                g2d.drawString("User: " + user.getFirstName() + " " + user.getLastName() , 0, yEndPoint);
                yEndPoint += fontHeight;
            }

            // line below header text
            g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
            yEndPoint += 15 + fontHeight; // have a little buffer space above text block to make up for line break below text block


            //
            // PRINT HEADINGS OF ITEM COLUMN.
            //

            // dashed stroke for the lines below
            Stroke dashed = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[]{5}, 0f);

            // line 1
            g2d.setStroke(dashed);
            // The dashed stroke set just before, five units on and five off, stays in force for
            // every rule drawn from here to the end of the slip.
            g2d.drawString("Item", 0, yEndPoint);
            yEndPoint += 5;

            // line below headings
            g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
            // The heading rule sits 5 below the heading baseline, and the first item baseline is 5
            // plus fontHeight below the rule.
            yEndPoint += 5 + fontHeight;


            //
            // PRINT ITEMS.
            //

            // loop through items and print out
            for (Sale s : transaction.getSales()) {
                // Every sale is printed as voided whatever its own state. The product's sales name
                // goes on the left.
                String product = s.getProduct().getSalesName(); // product name
                String voided = "VOIDED";
                g2d.drawString(product, 0, yEndPoint);
                // Right alignment subtracts the measured width from the printable width, so the
                // marker ends at the right edge.
                g2d.drawString(voided, imageableWidth - (int) (font.getStringBounds(voided, frc)).getWidth(), yEndPoint);
                yEndPoint += 5 + fontHeight;
            }

            // line below item values
            yEndPoint -= fontHeight; // don't want item buffer before line
            // With no sales the loop adds nothing, and after the subtraction above this rule lands
            // 5 units below the heading rule.
            g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
            yEndPoint += 5 + fontHeight;

            //
            // PRINT TOTAL.
            //

            String total = "Total Voided: " + String.format("$%.2f", transaction.getPriceAfterRebate()); // product data of final amount
            // The total is the transaction's price after rebate, not a sum of the rows, formatted
            // to two decimals in the default locale.
            g2d.drawString(total, imageableWidth - (int) (font.getStringBounds(total, frc)).getWidth(), yEndPoint);
            yEndPoint += 5 + fontHeight;

            //
            // PRINT PAYMENT METHOD(S).
            //

            // loop through payments and print each method
            yEndPoint += 5 + fontHeight;
            // The advance just before leaves one empty line between the total and this title.
            String paymentTitle = "Payment Returns:";
            g2d.drawString(paymentTitle, imageableWidth - (int) (font.getStringBounds(paymentTitle, frc)).getWidth(), yEndPoint);
            yEndPoint += 5 + fontHeight;

            // Each payment gets its own right-aligned row; a transaction without payments prints
            // only the title.
            for (Payment p : transaction.getPayments()) {

                // get payment
                PaymentType method = p.getType();
                String amountString = String.format("$%.2f", p.getAmount());
                String methodString;

                // determine type of payment
                if (method == PaymentType.CASH) {
                    // Cash and card rows show only the amount, while LANDAREL_CREDIT, VOUCHER and any
                    // other type add a RETURNED suffix.
                    methodString = "Cash: " + amountString;
                } else if (method == PaymentType.CREDIT_DEBIT) {
                    methodString = "Card: " + amountString;
                } else if (method == PaymentType.LANDAREL_CREDIT) {
                    methodString = "acme Credit: " + amountString + " RETURNED.";
                } else if (method == PaymentType.VOUCHER) {
                    methodString = "Voucher: " + amountString + " RETURNED.";
                } else {
                    // Any type not matched above falls here, including a null type, since the
                    // comparisons are by reference.
                    methodString = "Unknown: " + amountString + " RETURNED.";
                }

                // print the string
                g2d.drawString(methodString, imageableWidth - (int) (font.getStringBounds(methodString, frc)).getWidth(), yEndPoint);
                yEndPoint += 5 + fontHeight; // add in buffer for height

            }

            //
            // PAINT THE BARCODE.
            //

            yEndPoint += 5 + fontHeight; // end currently on new line with no spacing
            // encode barcode value
            Code128Writer code128Writer = new Code128Writer();
            BitMatrix bitMatrix = null;
            // The id is zero-padded to ten digits, so id 7 encodes as rid0000000007. The prefix
            // separates these codes from the uid and vid codes built in the other print classes.
            String barString = "rid" + String.format("%010d", transaction.getId());

            // bitmatrix encoding
            try {
                // A requested width of 1 lets the matrix take the symbol's own width, with a
                // height of 40 rows.
                bitMatrix = code128Writer.encode(barString, BarcodeFormat.CODE_128, 1, 40, null);
            } catch (WriterException e) {
                e.printStackTrace();
            }

            // convert to image for drawing
            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix);

            // constants to compensate for whitespace
            int dx = 5; // length in pixel of beginning whitespace region
            // The x position is the page centre less the leading whitespace and half the span
            // between the whitespace edges. With a 200-unit width and a 150-pixel image that is
            // 100 - 5 - 58 = 37. The image is drawn with its top at the current y and scaled to
            // 120 by 40.
            int dx2 = bufferedImage.getWidth() - 28; // start of end whitespace region, minus 28 pixels

            // draw the barcode to the graphics object
            g2d.drawImage(bufferedImage, (int) Math.round((double) imageableWidth / 2.0 - dx - ((dx2 - dx) / 2)), yEndPoint, 120, 40, null);
        }
        // Reached only for page zero, after the whole slip is drawn.
        return PAGE_EXISTS;
    }

}
