/*
 * Draws a one-page identification card for a user, split into bands of the imageable height. The
 * top quarter holds a centered title and subtitle. Below that come the profile image, the user's
 * name and the account type. A Code 128 barcode of the user id sits in the last quarter. The
 * constructor loads the user record once, and print reads it and its image each time the printing
 * system calls it.
 */
package com.landarel.awt.print;

import com.landarel.db.account.ImageData;
import com.landarel.db.account.User;
import com.landarel.io.AppContext;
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

public class UserCard implements Printable {
    private final AppContext ctx;
    private User user;
    
    /**
     * Rejects null arguments, then replaces the given user with the record fetched by its id, so
     * only the argument's id is used.
     */
    public UserCard(AppContext ctx, User user) {
        if( ctx == null || user == null ) throw new IllegalArgumentException();
        this.ctx = ctx;
        this.user = ctx.db.select(User.class).id(user.getId()).first();
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // Only page 0 exists; returning NO_SUCH_PAGE for later indexes tells the print job the
        // card is a single page.
        if( pageIndex > 0 ) return NO_SUCH_PAGE;
        int yEndPoint; //an updated Y position
        
        //forcible casting from Graphics to Graphics2D
        Graphics2D g2d = (Graphics2D)graphics;
        
        // These bounds come from the Paper, which is in portrait terms and ignores the PageFormat
        // orientation; the int cast truncates fractions.
        int imageableWidth = (int)pageFormat.getPaper().getImageableWidth();
        int imageableHeight = (int)pageFormat.getPaper().getImageableHeight();
        
        //setting imageable area of the page as the printable area
        g2d.translate(pageFormat.getPaper().getImageableX(), pageFormat.getPaper().getImageableY());
        g2d.setPaint(Color.black);
        
        AffineTransform affinetransform = new AffineTransform();
        // Identity transform with antialiasing and fractional metrics, used only to measure string
        // widths for centering, so the widths do not depend on the printer's scaling.
        FontRenderContext frc = new FontRenderContext(affinetransform,true,true);
        
        //card fonts
        Font titleFont = new Font("Ubuntu Light", Font.PLAIN, 38);
        Font subtitleFont = new Font("Ubuntu Light", Font.PLAIN, 12);
        Font positionFont = new Font("Ubuntu Light", Font.PLAIN, 10);
        
        //Printing section number 1 - Top
        yEndPoint = (int)Math.round(imageableHeight/4.0);
        
        //four.o key (title)
        g2d.setFont(titleFont);
        String title = "four.o";
        // The title baseline sits half a subtitle height plus half a title height above the
        // quarter mark, then 8 units lower; a mark at 100 with heights 14 and 44 gives 100 - 7 -
        // 22 + 8 = 79.
        int titleY = yEndPoint - g2d.getFontMetrics(subtitleFont).getHeight()/2;
            titleY -= g2d.getFontMetrics(titleFont).getHeight()/2;
            titleY += 8;
        // Centers by halving the leftover width: a 200-unit area and an 80-unit string start at x
        // = 60.
        g2d.drawString(title, (imageableWidth - (int) titleFont.getStringBounds(title, frc).getWidth()) / 2, titleY);
        
        //tutoring service (subtitle)
        g2d.setFont(subtitleFont);
        String subtitle = "Tutoring Service";
        g2d.drawString(subtitle, (imageableWidth - (int) subtitleFont.getStringBounds(subtitle, frc).getWidth()) / 2, yEndPoint - g2d.getFontMetrics(subtitleFont).getHeight()/2);
        
        //Printing section number 2 - Middle
        
        //fetch and resize profile picture
        yEndPoint = (int)Math.round(imageableHeight/4.0) + 5;
        ImageData data = ctx.db.utility.image(user);
        // The width is five sevenths of the area, and a height of -1 keeps the aspect ratio; a
        // 210-unit area gives a 150-unit picture drawn from x = 105 - 75 = 30.
        Image profPic = data.getImage().getScaledInstance((int) Math.round((imageableWidth * 5.0 / 7.0)), -1, Image.SCALE_SMOOTH);
        g2d.drawImage(profPic, (int) Math.round(imageableWidth / 2.0 - profPic.getWidth(null) / 2.0), yEndPoint, null);
        // The current font is still the subtitle font here, so the gap is half its height plus 12.
        yEndPoint += profPic.getHeight(null) + g2d.getFontMetrics().getHeight()/2 + 12;
        
        //first name, last name
         
        g2d.setFont(subtitleFont);
        String name = user.getFirstName() + " " + user.getLastName();
        g2d.drawString(name, (imageableWidth - (int) subtitleFont.getStringBounds(name, frc).getWidth()) / 2, yEndPoint);
         
        //position (account type)
        yEndPoint += g2d.getFontMetrics().getHeight()/2 + 5;
        g2d.setFont(positionFont);
        String position = user.getType().getName();
        g2d.drawString(position, (imageableWidth - (int) positionFont.getStringBounds(position, frc).getWidth()) / 2, yEndPoint);

        //Printing section number 3 - Bottom
         
        yEndPoint = (int)Math.round((imageableHeight/4.0)*3);
        
        //code 128 barcode
        Writer code128Writer = new Code128Writer();
        BitMatrix bitMatrix = null;
        // The id is zero-padded to ten digits, so id 42 encodes as uid0000000042.
        String barString = "uid" + String.format("%010d", user.getId());
        try{
            bitMatrix = code128Writer.encode(barString, BarcodeFormat.CODE_128, 1, 40, null);
        }catch(WriterException e){
            e.printStackTrace();
        }
        if(bitMatrix!=null){
            BufferedImage code = MatrixToImageWriter.toBufferedImage(bitMatrix);
            int dx=5;//expressed in pixels
            int dx2=code.getWidth()-28; //28 is a magic number
            // Always drawn at 120 by 40; with a natural width of 150, dx2 is 122, (122 - 5) / 2
            // truncates to 58 and x = width / 2 - 63. The top sits at the three-quarter mark plus
            // an eighth of the height, less half the image height and 2, e.g. 300 + 50 - 20 - 2 =
            // 328 on a 400-unit area.
            g2d.drawImage(code, (int)Math.round(imageableWidth / 2.0 - dx - (dx2-dx)/2), (int)Math.round(yEndPoint+(imageableHeight/8.0-code.getHeight()/2.0-2.0)), 120, 40, null);
        }

        return Printable.PAGE_EXISTS;
    }   
}
