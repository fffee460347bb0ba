/*
 * Renders a one-page receipt for a single voucher, using the terminal's store for the header and
 * the voucher for date, provider, optional user, session and amount. It follows the same top-down
 * running y coordinate as the void receipt: optional logo, centered address and phone, then date,
 * time and cashier lines. Next come one voucher row with its amount, a total equal to that amount,
 * the account balance when the voucher has a user, and a Code 128 barcode of the voucher id.
 * Vouchers without a user get a two-line notice in a smaller font under the barcode.
 */
package com.landarel.awt.print;

import com.landarel.db.account.User;
import com.landarel.db.location.Terminal;
import com.landarel.db.transaction.Voucher;
import com.landarel.io.AppContext;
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

public class VoucherPrint implements Printable {
    private final Voucher voucher;
    private final Terminal terminal;
    private final AppContext ctx;
    
    /**
     * Keeps the references as given; the terminal, the voucher and the voucher's provider and
     * session are dereferenced while printing.
     */
    public VoucherPrint(AppContext ctx, Terminal terminal, Voucher voucher) {
        this.ctx = ctx;
        this.terminal = terminal;
        this.voucher = voucher;
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // Single page: any index above 0 returns NO_SUCH_PAGE, so the job stops after one page.
        if( pageIndex > 0 ) return NO_SUCH_PAGE;
        int yEndPoint; //an updated Y position
        
        //forcible casting from Graphics to Graphics2D
        Graphics2D g2d = (Graphics2D)graphics;
        
        int imageableWidth = (int)pageFormat.getPaper().getImageableWidth();
        
        //setting imageable area of the page as the printable area
        g2d.translate(pageFormat.getPaper().getImageableX(), pageFormat.getPaper().getImageableY());
        
        Image logo = null;
        try (InputStream logoStream = ClassLoader.getSystemResourceAsStream("logo.jpg")) {
            // A failed read leaves logo null, and the logo band and its separator are then
            // skipped.
            logo = ImageIO.read(logoStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        g2d.setPaint(Color.black);
        Font font = new Font("Monospaced", Font.BOLD, 10);
        AffineTransform affinetransform = new AffineTransform();
        FontRenderContext frc = new FontRenderContext(affinetransform,true,true);
        g2d.setFont(font);
        
        g2d.translate(1.0, 1.0);
        int fontHeight = g2d.getFontMetrics().getHeight()/2; //approximate value
        //Printing section number 1 - Logo
        yEndPoint = 0;
        if (logo != null) {
            // Image height times area width over image width, so the logo fills the width with
            // unchanged proportions; a 400 by 100 logo on a 200-unit area gets height 50.
            int newLogoHeight = (int)Math.round(logo.getHeight(null) / ((double)logo.getWidth(null) / (double)imageableWidth)) ;
            g2d.drawImage(logo, 0, yEndPoint,  imageableWidth, newLogoHeight, null);
            yEndPoint+=newLogoHeight;
            
            yEndPoint += 15;
            g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
            
            yEndPoint += 5 + fontHeight;
        }

        //Printing section number 2 - Header
        
        //Line 1, Address 1
        String Address1 = terminal.getStore().getAddress().getFieldOne();
        g2d.drawString(Address1, (imageableWidth - (int)font.getStringBounds(Address1, frc).getWidth()) / 2,yEndPoint);
        yEndPoint+=5+fontHeight;
        //Line 2, City, State
        String Address2 = terminal.getStore().getAddress().getCity() + ", " + terminal.getStore().getAddress().getState().getPrefix();
        g2d.drawString(Address2, (imageableWidth - (int)font.getStringBounds(Address2, frc).getWidth()) / 2, yEndPoint);
        yEndPoint+=5+fontHeight;
        //Line 3, Phone Number
        String rawPhone = terminal.getStore().getPhoneNumber();
        // Needs at least ten characters; only the first ten are shown, grouped three, three and
        // four.
        String phone = String.format("(%s) %s-%s", rawPhone.substring(0, 3), rawPhone.substring(3, 6), rawPhone.substring(6, 10));
        g2d.drawString(phone, (imageableWidth - (int)font.getStringBounds(phone, frc).getWidth()) / 2, yEndPoint);
        
        //Printing section number 3 - Customer
        yEndPoint+=5+fontHeight; 

        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
        
        //Line 1, Date
        g2d.drawString("Date: " + dateFormat.format(voucher.getDate()), 0, yEndPoint);
        yEndPoint+=5+fontHeight;
        
        //Line 2, Time
        g2d.drawString("Time: " + timeFormat.format(voucher.getDate()), 0, yEndPoint);
        yEndPoint+=5+fontHeight;
        
        //Line 3, Cashier and user
        g2d.drawString("Cashier: " + voucher.getProvider().getFirstName(), 0, yEndPoint);
        // Half a line only; the user line adds its own 5, so the separator below keeps the same
        // distance from the last text line.
        yEndPoint+=fontHeight;

        User user = voucher.getUser();
        if (user != null) {
            yEndPoint += 5;
            g2d.drawString("User: " + user.getFirstName()+" "+user.getLastName(), 0, yEndPoint);
            yEndPoint+=fontHeight;
        }

        //Printing section number 3 - List of products

        g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint); //add an horizontal (maximum width) separation line
        yEndPoint += 15+fontHeight;//add (increase) the value of y for the next string printing.
        
        //Line 1, List of products Header
        Stroke dashed = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{5}, 0); //added dashed line format
        // This dashed stroke remains in force for every separator that follows in this call.
        g2d.setStroke(dashed);
        g2d.drawString("Voucher", 0, yEndPoint);
        g2d.drawString("Amount", imageableWidth - (int)font.getStringBounds("Amount", frc).getWidth(), yEndPoint);
        //Line 2, Long Separation Line
        yEndPoint += 5;
        g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint); //add an horizontal (maximum width) separation line
        
        //Line 3, Voucher info
        yEndPoint += 5+fontHeight;
        // The row label is the session's course name followed by its heading.
        String product = voucher.getSession().getCourse().getName() + " " + voucher.getSession().getHeading();
        String value = String.format("$%.2f", voucher.getAmount());
        g2d.drawString(product, 0, yEndPoint);
        g2d.drawString(value, imageableWidth - (int)font.getStringBounds(value, frc).getWidth(), yEndPoint);
        
        //Line 4, small Separation Line
        yEndPoint += 5;
        g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
        
        //Printing section number 4 - Grand Total
        yEndPoint += 5+fontHeight; //increase y from previous line
        //Line N+1, Grand Total
        String total = "Total: " + value;
        g2d.drawString(total, imageableWidth - (int)font.getStringBounds(total, frc).getWidth(), yEndPoint);
        // Two half-line steps plus 10 leave a blank line before the next block.
        yEndPoint += 10+2*fontHeight;
        
        //Printing section number 5 - Account Balance
        
        if (user != null) {
            String paymentTitle = "New Account Balance:";
            g2d.drawString(paymentTitle, imageableWidth - (int)font.getStringBounds(paymentTitle, frc).getWidth(), yEndPoint);
            yEndPoint += 5+fontHeight;
            // The balance is read from the database at print time for the voucher's user.
            String newBalance = String.format("$%.2f", ctx.db.utility.balance(user));
            g2d.drawString(newBalance, imageableWidth - (int)font.getStringBounds(newBalance, frc).getWidth(), yEndPoint);
            yEndPoint += 10+2*fontHeight;
        }
        
        //code 128 barcode
        Writer code128Writer = new Code128Writer();
        BitMatrix bitMatrix = null;
        // Prefixes the zero-padded ten-digit id, so id 7 encodes as vid0000000007.
        String barString = "vid"+String.format("%010d",voucher.getId());
        try{
            bitMatrix = code128Writer.encode(barString ,BarcodeFormat.CODE_128, 1, 40, null);
        }catch(WriterException e){
            e.printStackTrace();
        }
        BufferedImage code = MatrixToImageWriter.toBufferedImage(bitMatrix);
            int dx=5;//expressed in pixels
            int dx2=code.getWidth()-28; //28 is a magic number
            // Drawn at 120 by 40 with its top at the current y. The offset left of center is 5
            // plus (natural width - 33) / 2 truncated, so a width of 150 gives 5 + 58 = 63.
            g2d.drawImage(code, (int)Math.round(imageableWidth / 2.0 - dx - (dx2-dx)/2), yEndPoint, 120, 40, null);
        
        if (user == null) {
            // Steps past the barcode using the image's own height, which is the 40 rows requested
            // from the encoder and matches the drawn height.
            yEndPoint += code.getHeight() + fontHeight + 5;

            Font newFont = new Font("Monospaced", Font.BOLD, 6);
            g2d.setFont(newFont);
            String warning = "NOTICE: This voucher is non-replaceable...";
            g2d.drawString(warning, (imageableWidth - (int) newFont.getStringBounds(warning, frc).getWidth()) / 2, yEndPoint);
            // getFontMetrics now reflects the 6-point font, so this gap is smaller than the
            // receipt's usual step.
            yEndPoint += g2d.getFontMetrics().getHeight()/2 + 5;
            String warning2 = "and non-refundable.";
            g2d.drawString(warning2, (imageableWidth - (int) newFont.getStringBounds(warning2, frc).getWidth()) / 2, yEndPoint);
        }

        return Printable.PAGE_EXISTS;
    }
}
