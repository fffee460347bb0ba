/*
 * Renders one transaction as a single receipt page for the Java printing API. It draws from top to
 * bottom with a running baseline, yEndPoint, that each section advances after drawing. The order
 * is: logo, store address and phone, date and time, cashier and optional customer, item lines with
 * prices, subtotal and total, each payment, and finally a Code 128 barcode built from the
 * transaction id. Centered and right-aligned text is placed by measuring strings in the same bold
 * 10-point monospaced font through a FontRenderContext. The constructor only stores its arguments,
 * so the transaction's terminal, store, sales and payments are read at print time.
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
 * A class that can print off a transaction like a receipt.
 *
 */
public class Receipt implements Printable {

    // The transaction being printed
    private Transaction transaction;

    // The cashier
    private User cashier;
    
    // The user's pass for printing
    private String rawPassword;

    /**
     * Builds a receipt instance around a transasction.
     * @param transaction the transaction used to build the receipt.
     */
    public Receipt(Transaction transaction, User cashier, String rawPassword) {
        // The cashier must be non-null by the time print runs, since print calls
        // cashier.getFirstName() without a check.
        this.transaction = transaction;
        this.cashier = cashier;
        // rawPassword is drawn only when the transaction has a user and the string is non-empty,
        // so both null and "" leave the password line off.
        this.rawPassword = rawPassword;
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
            throws PrinterException {

        // Only page 0 exists; any later index returns NO_SUCH_PAGE, which tells the print system
        // to stop asking for pages.
        if (pageIndex > 0) {
            return (NO_SUCH_PAGE);
        } else {
            Graphics2D g2d = (Graphics2D) graphics;
            // Width and origin come from the Paper's imageable area, which ReceiptConfiguration
            // sets to the paper minus 1 point on each side. After this translate, all x values
            // below are relative to that area's left edge.
            int imageableWidth = (int) pageFormat.getPaper().getImageableWidth();
            
            g2d.translate(pageFormat.getPaper().getImageableX(), pageFormat.getPaper().getImageableY());

            Image logo = null;

            // logo.jpg is read from the system class path on every call; on IOException the trace
            // is printed and logo stays null.
            try (InputStream logoStream = ClassLoader.getSystemResourceAsStream("logo.jpg")) {
                logo = ImageIO.read(logoStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            g2d.setPaint(Color.black);

            Font font = new Font("Monospaced", Font.BOLD, 10);
            AffineTransform affinetransform = new AffineTransform();
            // This context, with antialiasing and fractional metrics, is used only to measure
            // string widths for centering and right alignment; drawing uses g2d's own context.
            FontRenderContext frc = new FontRenderContext(affinetransform, true, true);
            g2d.setFont(font);
            
            // Shifts all later drawing one more point right and down, on top of the imageable-area
            // offset.
            g2d.translate(1, 1);

            // Half the font's line height, truncated by integer division. Most lines advance by 5
            // + fontHeight, so a metric height of 13 gives fontHeight 6 and a line step of 11.
            int fontHeight = g2d.getFontMetrics().getHeight() / 2;
            
            int yEndPoint = 0;
            
            // Draw the landarel logo
            {
                int newLogoWidth = imageableWidth;
                // Scales the logo to the full imageable width while keeping its aspect ratio,
                // computed as height / (width / newWidth). For example, a 400×100 image drawn 200
                // points wide gets height 100 / 2.0 = 50.
                int newLogoHeight = (int) Math.round(logo.getHeight(null) / ((double) logo.getWidth(null) / newLogoWidth));
                g2d.drawImage(logo, 0, yEndPoint, newLogoWidth, newLogoHeight, null);
                // Leaves a 15-point gap below the logo before the rule.
                yEndPoint += newLogoHeight + 15;
            }
            
            // Draw line
            g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
            
            // A first advance puts the address baseline below the rule, since drawString positions
            // text by its baseline.
            yEndPoint += 5 + fontHeight;
            // Draw address
            {
                Store store = transaction.getTerminal().getStore();

                String Address1 = store.getAddress().getFieldOne();
                // Centered at (width − string width) / 2, with both the width cast and the
                // division truncating.
                g2d.drawString(Address1, (imageableWidth - (int) font.getStringBounds(Address1, frc).getWidth()) / 2, yEndPoint);
                yEndPoint += 5 + fontHeight;

                String Address2 = store.getAddress().getCity() + ", " + store.getAddress().getState().getPrefix();
                g2d.drawString(Address2, (imageableWidth - (int) font.getStringBounds(Address2, frc).getWidth()) / 2, yEndPoint);
                yEndPoint += 5 + fontHeight;

                String rawPhone = store.getPhoneNumber();
                // The stored phone must have at least 10 characters, or substring throws
                // StringIndexOutOfBoundsException; characters past the tenth are dropped. For
                // example, "1234567890" prints as "(123) 456-7890".
                String phone = String.format("(%s) %s-%s", rawPhone.substring(0, 3), rawPhone.substring(3, 6), rawPhone.substring(6, 10));
                g2d.drawString(phone, (imageableWidth - (int) font.getStringBounds(phone, frc).getWidth()) / 2, yEndPoint);
                yEndPoint += 5 + fontHeight;
            }

            // Draw date
            {
                // Both formats read the same transaction date; the time line uses a 12-hour clock
                // with an AM/PM marker.
                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
                DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
                
                g2d.drawString("Date: " + dateFormat.format(transaction.getDate()), 0, yEndPoint);
                yEndPoint += 5 + fontHeight;
                
                g2d.drawString("Time: " + timeFormat.format(transaction.getDate()), 0, yEndPoint);
                yEndPoint += 5 + fontHeight;
            }
            
            // Draw cashier
            {
                g2d.drawString("Cashier: " + cashier.getFirstName(), 0, yEndPoint);
                // This advance is only fontHeight. The user branch adds the missing 5 before its
                // own line, and the trailing fontHeight below spaces the rule. Without a user, the
                // rule lands fontHeight below the cashier line.
                yEndPoint += fontHeight;
                
                User user = transaction.getUser();
                
                if (user != null) {
                    yEndPoint += 5;
                    g2d.drawString("User: " + user.getFirstName() + " " + user.getLastName(), 0, yEndPoint);
                    
                    // The password line can appear only inside the user branch, directly under the
                    // user's name.
                    if ((rawPassword != null) && (!"".equals(rawPassword))) {
                        yEndPoint += 5 + fontHeight;
                        g2d.drawString("Password: " + rawPassword, 0, yEndPoint);
                    }
                    
                    yEndPoint += fontHeight;
                }
            }

            // Draw line
            g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);

            // Uses a larger 15-point gap before the column headers.
            yEndPoint += 15 + fontHeight;

            // Draw headers
            {
                // Set stroke
                Stroke dashed = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0.0f, new float[]{5.0f}, 0.0f);
                // The 5-on/5-off dash pattern stays set on g2d, so the header underline and every
                // later rule are drawn dashed.
                g2d.setStroke(dashed);

                g2d.drawString("Item", 0, yEndPoint);
                // Right-aligned at x = width − string width, so the text ends at the right edge of
                // the imageable area.
                g2d.drawString("Price", imageableWidth - (int) font.getStringBounds("Price", frc).getWidth(), yEndPoint);
                yEndPoint += 5;

                // Draw line
                g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);

                yEndPoint += 5 + fontHeight;
            }


            // Draw each sale
            for (Sale s : transaction.getSales()) {
               String product = s.getProduct().getSalesName();
               // Prices are formatted with two decimals after a dollar sign (3.5 becomes "$3.50"),
               // using the default locale's decimal separator.
               String price = String.format("$%.2f", s.getPrice());
               
               g2d.drawString(product, 0, yEndPoint);
               g2d.drawString(price, imageableWidth - (int) font.getStringBounds(price, frc).getWidth(), yEndPoint);
               
               yEndPoint += 5 + fontHeight;
            }

            // Backs off half a line so the rule sits closer to the last item. With no sales, the
            // rule ends up 5 points below the header underline.
            yEndPoint -= fontHeight;

            // Draw line
            g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);

            yEndPoint += 5 + fontHeight;

            // Draw payment parts
            {
                // The subtotal line shows getPrice() and the total line shows
                // getPriceAfterRebate(); both are right-aligned.
                String subTotalString = "Subtotal: " + String.format("$%.2f", transaction.getPrice());
                g2d.drawString(subTotalString, imageableWidth - (int) font.getStringBounds(subTotalString, frc).getWidth(), yEndPoint);
                yEndPoint += 5 + fontHeight;
                
                String total = "Total: " + String.format("$%.2f", transaction.getPriceAfterRebate());
                g2d.drawString(total, imageableWidth - (int) font.getStringBounds(total, frc).getWidth(), yEndPoint);
                
                yEndPoint += 5 + fontHeight;
                // The second advance leaves a blank line before the payment list.
                yEndPoint += 5 + fontHeight;
                
                String paymentTitle = "Payment Method:";
                g2d.drawString(paymentTitle, imageableWidth - (int) font.getStringBounds(paymentTitle, frc).getWidth(), yEndPoint);
                
                yEndPoint += 5 + fontHeight;
                
                // Draws one right-aligned line per payment, in the order getPayments returns them.
                for (Payment p : transaction.getPayments()) {
                    
                    PaymentType method = p.getType();
                    String amountString = String.format("$%.2f", p.getAmount());
                    
                    String methodString;
                    
                    // Maps each PaymentType to a label; any other value, including a null type,
                    // falls through to "Unknown".
                    if (method == PaymentType.CASH) {
                        methodString = "Cash: " + amountString;
                    } else if (method == PaymentType.CREDIT_DEBIT) {
                        methodString = "Card: " + amountString;
                    } else if (method == PaymentType.LANDAREL_CREDIT) {
                        methodString = "four.0 Credit: " + amountString;
                    } else if (method == PaymentType.VOUCHER) {
                        methodString = "Voucher: " + amountString;
                    } else {
                        methodString = "Unknown: " + amountString;
                    }
                    
                    g2d.drawString(methodString, imageableWidth - (int) font.getStringBounds(methodString, frc).getWidth(), yEndPoint);
                    
                    yEndPoint += 5 + fontHeight;
                }
            }

            // Adds an extra line gap before the barcode.
            yEndPoint += 5 + fontHeight;

            // Print barcode
            {
                Code128Writer code128Writer = new Code128Writer();
                
                BitMatrix bitMatrix = null;

                // Generate string
                String barString = "rid" + String.format("%010d", transaction.getId());

                // Encode as Code 128
                try {
                    // The encoded text is "rid" followed by the id zero-padded to ten digits, so
                    // id 42 gives "rid0000000042". A WriterException only prints its trace and
                    // leaves bitMatrix null.
                    bitMatrix = code128Writer.encode(barString, BarcodeFormat.CODE_128, 1, 40, null);
                } catch (WriterException e) {
                    e.printStackTrace();
                }

                // Draw barcode image
                BufferedImage code = MatrixToImageWriter.toBufferedImage(bitMatrix);
                
                int dx = 5;
                // dx and dx2 only feed the x position: width/2 − dx − (dx2 − dx)/2, where the last
                // division is integer. A 150-pixel matrix on a 200-point width gives 100 − 5 − 58
                // = 37. The image is always drawn scaled to 120×40.
                int dx2 = code.getWidth() - 28;
                
                g2d.drawImage(code, (int) Math.round((imageableWidth / 2.0) - dx - ((dx2 - dx) / 2)), yEndPoint, 120, 40, null);
            }
        }

        // This return is reached only for page 0.
        return (PAGE_EXISTS);
    }
}
