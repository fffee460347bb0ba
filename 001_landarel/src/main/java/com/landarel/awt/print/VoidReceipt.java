/*
 * Renders a one-page void receipt for a transaction. It shows an optional logo scaled to the page
 * width, the store address and phone centered, then date, time, cashier and optional customer.
 * After that come each sold product marked VOIDED, the voided total, one line per returned
 * payment, and a Code 128 barcode of the transaction id. Drawing runs top-down on one running y
 * coordinate, yEndPoint, which each step advances by half a font height plus a small gap. Sales
 * and payments are fetched from the database during printing.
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

public class VoidReceipt implements Printable {
    private final AppContext ctx;
    private final Transaction transaction;
    private final User cashier;
    
    /**
     * Stores the arguments as given; the transaction, the cashier and the store reached through
     * the transaction's terminal are all dereferenced while printing.
     */
    public VoidReceipt(AppContext ctx, Transaction transaction, User cashier) {
        this.ctx = ctx;
        this.transaction = transaction;
        this.cashier = cashier;
    }
    
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        if( pageIndex > 0 ) return NO_SUCH_PAGE;
        int yEndPoint; //an updated Y position
        
        //forcible casting from Graphics to Graphics2D
        Graphics2D g2d = (Graphics2D)graphics;
        
        int imageableWidth = (int)pageFormat.getPaper().getImageableWidth();
        
        //setting imageable area of the page as the printable area
        g2d.translate(pageFormat.getPaper().getImageableX(), pageFormat.getPaper().getImageableY());
        
        Image logo = null;
        try (InputStream logoStream = ClassLoader.getSystemResourceAsStream("logo.jpg")) {
            // If reading throws IOException, the trace is printed and logo stays null. That skips
            // the logo band and its separator, so the address starts at y = 0.
            logo = ImageIO.read(logoStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        g2d.setPaint(Color.black);
        Font font = new Font("Monospaced", Font.BOLD, 10);
        AffineTransform affinetransform = new AffineTransform();
        FontRenderContext frc = new FontRenderContext(affinetransform,true,true);
        g2d.setFont(font);
        
        // Shifts every later drawing one unit right and down, on top of the imageable-area
        // translation.
        g2d.translate(1.0, 1.0);
        // Half the font's line height, truncated; each text step below adds this plus a few units
        // rather than a full line.
        int fontHeight = g2d.getFontMetrics().getHeight()/2; //approximate value
        //Printing section number 1 - Logo
        yEndPoint = 0;
        if (logo != null) {
            // Scales the logo to the full width while keeping its proportions: a 600 by 200 image
            // on a 200-unit area gets 200 / 3 = 66.67, rounded to 67.
            int newLogoHeight = (int)Math.round(logo.getHeight(null) / ((double)logo.getWidth(null) / (double)imageableWidth)) ;
            g2d.drawImage(logo, 0, yEndPoint,  imageableWidth, newLogoHeight, null);
            yEndPoint+=newLogoHeight;
            
            yEndPoint += 15;
            g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
            
            //Printing section number 2 - Header
            
            yEndPoint+=5+fontHeight;
        }
        //Line 1, Address 1
        Store store = transaction.getTerminal().getStore();
        String Address1 = store.getAddress().getFieldOne();
        g2d.drawString(Address1, (imageableWidth - (int)font.getStringBounds(Address1, frc).getWidth()) / 2,yEndPoint);
        yEndPoint+=5+fontHeight;
        //Line 2, City, State
        String Address2 = store.getAddress().getCity()+", "+store.getAddress().getState().getPrefix();
        g2d.drawString(Address2, (imageableWidth - (int)font.getStringBounds(Address2, frc).getWidth()) / 2, yEndPoint);
        yEndPoint+=5+fontHeight;
        //Line 3, Phone Number
        String rawPhone = store.getPhoneNumber();
        // Expects at least ten characters and uses only the first ten; a shorter string makes
        // substring throw, and 1234567890 prints as (123) 456-7890.
        String phone = String.format("(%s) %s-%s", rawPhone.substring(0, 3), rawPhone.substring(3, 6), rawPhone.substring(6, 10));
        g2d.drawString(phone, (imageableWidth - (int)font.getStringBounds(phone, frc).getWidth()) / 2, yEndPoint);
        
        //Printing section number 3 - Customer
        yEndPoint+=5+fontHeight; 

        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        // hh is the 12-hour clock, so the a marker with AM or PM is what tells morning from
        // afternoon.
        DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
        
        //Line 1, Date
        g2d.drawString("Date: " + dateFormat.format(transaction.getDate()), 0, yEndPoint);
        yEndPoint+=5+fontHeight;
        
        //Line 2, Time
        g2d.drawString("Time: " + timeFormat.format(transaction.getDate()), 0, yEndPoint);
        yEndPoint+=5+fontHeight;
        
        //Line 3, Cashier and user
        g2d.drawString("Cashier: " + cashier.getFirstName(), 0, yEndPoint);
        // Only half a line is added here; the optional customer line adds its own extra 5. Either
        // way, the separator below sits the same distance under whichever line is last.
        yEndPoint+=fontHeight;

        User user = transaction.getUser();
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
        // The stroke stays set for the rest of this call, so every separator drawn after this
        // point is dashed, including the one under the sales list.
        g2d.setStroke(dashed);
        g2d.drawString("Item", 0, yEndPoint);
        //Line 2, Long Separation Line
        yEndPoint += 5;
        g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint); //add an horizontal (maximum width) separation line
        
        //Line 3-(?), Productlist
        yEndPoint += 5+fontHeight;
        // One row per sale, with the product's sales name on the left and VOIDED right-aligned; no
        // per-item price is printed.
        for (Sale s : ctx.db.utility.sales(transaction)) {
            String product = s.getProduct().getSalesName();
            String voided = "VOIDED";
            g2d.drawString(product, 0, yEndPoint);
            g2d.drawString(voided, imageableWidth - (int)font.getStringBounds(voided, frc).getWidth(), yEndPoint);
            yEndPoint += 5+fontHeight;
        }
        
        //Printing section number 4 - Grand Total
        yEndPoint -= fontHeight;
        g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
        yEndPoint += 5+fontHeight; //increase y from previous line
        //Line N+1, Grand Total
        String total = "Total Voided: " + String.format("$%.2f", transaction.getPriceAfterRebate());
        g2d.drawString(total, imageableWidth - (int)font.getStringBounds(total, frc).getWidth(), yEndPoint);
        yEndPoint += 5+fontHeight;
        
        //Printing section number 5 - Payment Methods Summary
        yEndPoint += 5+fontHeight;
        String paymentTitle = "Payment Returns:";
        g2d.drawString(paymentTitle, imageableWidth - (int)font.getStringBounds(paymentTitle, frc).getWidth(), yEndPoint);
        yEndPoint += 5+fontHeight;
        for (Payment p : ctx.db.utility.payments(transaction)) {
            PaymentType method = p.getType();
            String methodString;
            String amountString = String.format("$%.2f", p.getAmount());
            // Types are matched by identity against the enum constants, and any other value,
            // including a null type, falls to the Unknown line. Every type except cash and
            // credit/debit is marked RETURNED.
            if( method == PaymentType.CASH ) {
                methodString = "Cash: "+amountString;
            }else if( method == PaymentType.CREDIT_DEBIT ) {
                methodString = "Credit/Debit: "+amountString;
            }else if( method == PaymentType.LANDAREL_CREDIT ) {
                methodString = "four.o Credit: "+amountString+" RETURNED.";
            }else if( method == PaymentType.VOUCHER ) {
                methodString = "Voucher: "+amountString+" RETURNED.";
            }else if( method == PaymentType.CHECK ) {
                methodString = "Check: "+amountString+" RETURNED.";
            }else {
                methodString = "Unknown: "+amountString+" RETURNED.";
            }
            g2d.drawString(methodString, imageableWidth - (int)font.getStringBounds(methodString, frc).getWidth(), yEndPoint);
            yEndPoint += 5+fontHeight;
        }
        
        //Printing section number N - Bottom Barcode
        yEndPoint+=5+fontHeight; //increase y
        
        //code 128 barcode
        Writer code128Writer = new Code128Writer();
        BitMatrix bitMatrix = null;
        // Prefixes the zero-padded ten-digit id, so id 7 encodes as rid0000000007.
        String barString = "rid"+String.format("%010d",transaction.getId());
        try{
            bitMatrix = code128Writer.encode(barString ,BarcodeFormat.CODE_128, 1, 40, null);
        }catch(WriterException e){
            e.printStackTrace();
        }
        BufferedImage code = MatrixToImageWriter.toBufferedImage(bitMatrix);
            int dx=5;//expressed in pixels
            int dx2=code.getWidth()-28; //28 is a magic number
            // Same placement as the card barcode: drawn at 120 by 40 and shifted left of center by
            // 5 plus (natural width - 33) / 2 truncated. The top edge is at the current y.
            g2d.drawImage(code, (int)Math.round(imageableWidth / 2.0 - dx - (dx2-dx)/2), yEndPoint, 120, 40, null);
        return Printable.PAGE_EXISTS;
    }
}
