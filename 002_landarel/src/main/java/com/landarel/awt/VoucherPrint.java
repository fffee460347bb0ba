/*
 * Prints a voucher slip through the AWT printing API, using the same top-to-bottom layout as the
 * receipts. It shows a full-width logo, the terminal's store address and phone, and the issue date
 * and time. It also shows the providing user as cashier, an optional customer line, one row naming
 * the session's course and heading with the voucher amount, and the total. When the voucher
 * belongs to a user, that user's balance is looked up at print time and printed. Otherwise a
 * two-line notice in a 6-point font follows the barcode of the voucher id.
 */
package com.landarel.awt;

import com.landarel.db.Terminal;
import com.landarel.db.User;
import com.landarel.db.Voucher;
import com.landarel.io.AppContext;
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
 * Holds its context, terminal and voucher unchanged; all reading happens inside print.
 */
public class VoucherPrint implements Printable {

    /**
     * Used only for the balance lookup, which happens only when the voucher has a user.
     */
    private final AppContext ctx;

    /**
     * Supplies the store whose address and phone head the slip.
     */
    private final Terminal terminal;

    private final Voucher voucher;

    /**
     * Arguments are stored as given without checks.
     */
    public VoucherPrint(AppContext ctx, Terminal terminal, Voucher voucher) {
        this.ctx = ctx;
        this.terminal = terminal;
        this.voucher = voucher;
    }

    /**
     * Print method for voucher.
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
            // Only page zero exists, so the printing system stops after one page.
            return (NO_SUCH_PAGE);
        } else {

            //
            // CREATE GRAPHICS OBJECTS AND UTILITY VARIABLES.
            //

            Graphics2D g2d = (Graphics2D) graphics;

            // width of page
            int imageableWidth = (int) pageFormat.getPaper().getImageableWidth();
            g2d.translate(pageFormat.getPaper().getImageableX(), pageFormat.getPaper().getImageableY());

            // load the logo
            Image logo = null;
            try (InputStream logoStream = ClassLoader.getSystemResourceAsStream("logo.jpg")) {
                // The logo comes from the root of the classpath through the system class loader on
                // every render.
                logo = ImageIO.read(logoStream);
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
            // Shifts all content one unit right and one unit down inside the printable area.
            g2d.translate(1.0, 1.0);

            // where we start printing
            int fontHeight = g2d.getFontMetrics().getHeight() / 2;
            // fontHeight is half the line height. Rows advance by 5 plus this value, and
            // drawString y values are baselines.
            int yEndPoint = 0;

            //
            // PRINT LOGO.
            //

            // set with respect to full width
            int newLogoWidth = imageableWidth;
            // The logo is scaled to the full printable width with its aspect ratio kept; a 400 by
            // 100 logo on a 200-unit width becomes 200 by 50.
            int newLogoHeight = (int) Math.round(logo.getHeight(null) / ((double) logo.getWidth(null) / newLogoWidth));
            g2d.drawImage(logo, 0, yEndPoint, newLogoWidth, newLogoHeight, null);
            yEndPoint += newLogoHeight + 15; // extra space before the line

            //
            // PRINT LINE.
            //

            g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
            yEndPoint += 5 + fontHeight;

            //
            // PRINT STORE DATA.
            //

            // line 1
            String Address1 = terminal.getStore().getAddress().getFieldOne();
            g2d.drawString(Address1, (imageableWidth - (int) (font.getStringBounds(Address1, frc)).getWidth()) / 2, yEndPoint);

            yEndPoint += 5 + fontHeight;

            // line 2
            String Address2 = terminal.getStore().getAddress().getCity() + ", " + terminal.getStore().getAddress().getState().getPrefix();
            g2d.drawString(Address2, (imageableWidth - (int) (font.getStringBounds(Address2, frc)).getWidth()) / 2, yEndPoint);

            yEndPoint += 5 + fontHeight;

            // line 3
            String rawPhone = terminal.getStore().getPhoneNumber();
            // The phone must hold at least ten characters, or substring throws. Only the first ten
            // are shown, grouped 3, 3 and 4.
            String phone = String.format("(%s) %s-%s", rawPhone.substring(0, 3), rawPhone.substring(3, 6), rawPhone.substring(6, 10)); // format as phone number
            g2d.drawString(phone, (imageableWidth - (int) (font.getStringBounds(phone, frc)).getWidth()) / 2, yEndPoint);
            yEndPoint += 5 + fontHeight;

            //
            // PRINT DATE AND TIME.
            //

            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
            // The time uses a 12-hour clock with an AM/PM marker. Both formats read the voucher's
            // own date.
            DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

            // line 1
            g2d.drawString("Date: " + dateFormat.format(voucher.getDate()), 0, yEndPoint);
            yEndPoint += 5 + fontHeight;

            // line 2
            g2d.drawString("Time: " + timeFormat.format(voucher.getDate()), 0, yEndPoint);
            yEndPoint += 5 + fontHeight;

            // line 3
            g2d.drawString("Cashier: " + voucher.getProvider().getFirstName(), 0, yEndPoint);
            // The cashier printed is the voucher's provider. Only fontHeight follows, because the
            // 5-unit gap is added by the user branch.
            yEndPoint += fontHeight;


            // the user line is only printed when the voucher has a user
            User user =  voucher.getUser();
            // The user read here also decides later whether a new balance or the non-replaceable
            // notice is printed.
            if (user != null) {
                yEndPoint += 5;
                g2d.drawString("User: " + user.getFirstName() + " " + user.getLastName() , 0, yEndPoint);
                yEndPoint += fontHeight;
            }

            // line below header text
            g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
            yEndPoint += 15 + fontHeight; // have a little buffer space above text block to make up for line break below text block


            //
            // PRINT ITEM DATA.
            //

            Stroke dashed = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[]{5}, 0f);
            // This dashed stroke, five on and five off, applies to every rule drawn from here on.
            g2d.setStroke(dashed);

            String headerNameString = "Voucher";
            String headerAmountString = "Amount";

            g2d.drawString(headerNameString, 0, yEndPoint);
            // The amount heading is right-aligned, so its right edge lines up with the value
            // printed below it.
            g2d.drawString(headerAmountString, imageableWidth - (int) (font.getStringBounds(headerAmountString, frc)).getWidth(), yEndPoint);

            yEndPoint += 5;
            g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
            yEndPoint += 5 + fontHeight;

            // The single item row names the voucher's session by its course name followed by the
            // session heading.
            String product = voucher.getSession().getCourse().getName() + " " + voucher.getSession().getHeading(); // product name
            // Formatted once and reused in the total, so the row and the total always show the
            // same figure.
            String value = String.format("$%.2f", voucher.getAmount()); // money string value of amount

            g2d.drawString(product, 0, yEndPoint);
            g2d.drawString(value, imageableWidth - (int) (font.getStringBounds(value, frc)).getWidth(), yEndPoint);
            yEndPoint += 5;

            g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
            yEndPoint += 5 + fontHeight;

            //
            // PRINT TOTAL
            //

            String total = "Total: " + value;
            g2d.drawString(total, imageableWidth - (int) (font.getStringBounds(total, frc)).getWidth(), yEndPoint);
            // Adding 10 plus twice fontHeight leaves about one blank line before the next block.
            yEndPoint += 10 + 2 * fontHeight;

            if (user != null) {

                String paymentTitle = "New Account Balance:";
                g2d.drawString(paymentTitle, imageableWidth - (int) (font.getStringBounds(paymentTitle, frc)).getWidth(), yEndPoint);
                yEndPoint += 5 + fontHeight;

                // The balance is queried at print time, so it shows what the database holds when
                // the page is rendered. Each repeated render of the page queries it again.
                String newBalance = String.format("$%.2f", ctx.db.utility.balance(user));
                g2d.drawString(newBalance, imageableWidth - (int) (font.getStringBounds(newBalance, frc)).getWidth(), yEndPoint);
                yEndPoint += 10 + 2 * fontHeight;

            }

            //
            // PAINT THE BARCODE.
            //

            // encode barcode value
            Code128Writer code128Writer = new Code128Writer();
            BitMatrix bitMatrix = null;
            // Zero-padding gives ten digits, so id 42 encodes as vid0000000042.
            String barString = "vid" + String.format("%010d", voucher.getId());

            // bitmatrix encoding
            try {
                // A requested width of 1 lets the matrix take the symbol's own width, 40 rows
                // high.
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
            // 100 - 5 - 58 = 37, and the image is drawn scaled to 120 by 40.
            int dx2 = bufferedImage.getWidth() - 28; // start of end whitespace region, minus 28 pixels

            // draw the barcode to the graphics object
            g2d.drawImage(bufferedImage, (int) Math.round((double) imageableWidth / 2.0 - dx - ((dx2 - dx) / 2)), yEndPoint, 120, 40, null);
            // The matrix is 40 rows high, which matches the drawn height of 40. Half a line plus 5
            // is then added before any notice.
            yEndPoint += bufferedImage.getHeight() + fontHeight + 5;

            // Only vouchers without a user carry the notice; those with a user show the new
            // balance instead.
            if (user == null) {

                // configs
                Font newFont = new Font("Monospaced", Font.BOLD, 6);
                g2d.setFont(newFont);

                String warning = "NOTICE: This voucher is non-replaceable...";
                g2d.drawString(warning, (imageableWidth - (int) (newFont.getStringBounds(warning, frc)).getWidth()) / 2, yEndPoint);
                // getFontMetrics now reflects the 6-point font, so the two notice lines sit closer
                // together than the 10-point rows above.
                yEndPoint += g2d.getFontMetrics().getHeight() / 2 + 5;

                String warning2 = "and non-refundable.";
                g2d.drawString(warning2, (imageableWidth - (int) (newFont.getStringBounds(warning2, frc)).getWidth()) / 2, yEndPoint);

            }

        }
        // Reached only for page zero, once the slip is fully drawn.
        return PAGE_EXISTS;
    }

}
