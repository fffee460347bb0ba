/*
 * Prints one to three checks stacked down a single page. Each check is a 250-unit band starting
 * with a background image. The check number, date, payee, numeric and written amounts, memo and a
 * bottom check number are drawn at fixed offsets from the top of the band. Text uses a Helvetica
 * font and number fields use a second loaded font, both read from classpath resources inside
 * print.
 */
package com.landarel.awt.print;

import com.landarel.db.transaction.Check;
import com.landarel.util.Strings;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * @apiNote Will print checks on attached {@link javax.print.PrintService}
 * Depends on a {@link Check} to be considered ready for printing.
 * Supports printing multiple checks, up to 3
 */
public class CheckPrint implements Printable {
    
    // Cons members
    private final List<Check> checks;

    public CheckPrint(List<Check> checks){
        // Rejects null, empty or more-than-three lists with IllegalArgumentException, since every
        // check is drawn onto the one page.
        if(checks == null || checks.size() < 1 || checks.size() > 3) throw new IllegalArgumentException();
        this.checks = checks;
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        if(pageIndex > 0) { return(NO_SUCH_PAGE); }
        final Graphics2D g2d = (Graphics2D) graphics;
        final int imageableWidth = (int) pageFormat.getPaper().getImageableWidth();
        g2d.translate(pageFormat.getPaper().getImageableX(), pageFormat.getPaper().getImageableY());
        Image logo = null; try (InputStream logoStream = ClassLoader.getSystemResourceAsStream("check_bg.png")) {
            // Read the check background image
            logo = ImageIO.read(logoStream);
        } catch (IOException e) { e.printStackTrace(); }
        // Setup printing paint object
        g2d.setPaint(Color.black); Font font = new Font("Monospaced", Font.BOLD, 20);
        Font checkFont = new Font("Monospaced", Font.BOLD, 20);
        final AffineTransform affinetransform = new AffineTransform();
        final FontRenderContext frc = new FontRenderContext(affinetransform, true, true); g2d.setFont(font);
        // Manual page translation
        g2d.translate(1.0, 1.0);

        try (InputStream fontStream = ClassLoader.getSystemResourceAsStream("Helvetica.ttf");
             InputStream checkFontStream = ClassLoader.getSystemResourceAsStream("micrenc.ttf")) {
            // createFont produces a 1-point font, so deriveFont sets the working 15 and 20 point
            // sizes; if the first createFont throws, both Monospaced 20-point defaults stay in
            // use.
            font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
            checkFont = Font.createFont(Font.TRUETYPE_FONT, checkFontStream);
            font = font.deriveFont(15f);
            checkFont = checkFont.deriveFont(20f);
        } catch (FontFormatException | IOException e) { e.printStackTrace(); }

        final int newLogoWidth = imageableWidth-8;
        final int newLogoHeight = (int) Math.round(250);
        int bg_height = (int) Math.round(6);
        int counter = 0; int yEndPoint;
        for(Check c : checks) {
            // bg_height is the top of the current check's band; every field below is placed
            // relative to it.
            yEndPoint = bg_height;
            g2d.drawImage(logo, 0, yEndPoint, newLogoWidth, newLogoHeight, null  /* pixel observer */ );
            final String checkNumber = String.valueOf(c.getNumber());
            System.out.println(checkNumber); g2d.setFont(checkFont);
            g2d.drawString(checkNumber, imageableWidth - 20 - (int)
                    checkFont.getStringBounds(checkNumber, frc).getWidth(), yEndPoint + 18);
            // Four-digit-year date, drawn 155 units left of the imageable width.
            yEndPoint = bg_height + 41; final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            final String dateString = dateFormat.format(c.getDate());
            g2d.setFont(font);
            g2d.drawString(dateString, imageableWidth - 155, yEndPoint);
            // Payee and the two-decimal numeric amount share one baseline, 81 units below the band
            // top.
            yEndPoint = bg_height + 81; String payee = c.getRecipient();
            g2d.drawString(payee, 65, yEndPoint);
            final String amount = String.format("%.2f", c.getAmount());
            g2d.drawString(amount, imageableWidth - 115, yEndPoint);
            // The written amount comes from Strings.checkString and is passed through
            // Strings.toCapitalized before drawing.
            yEndPoint = bg_height + 109; String amountWritten = Strings.toCapitalized(Strings.checkString(c.getAmount()));
            g2d.drawString(amountWritten, 25, yEndPoint);
            // Memo and the bottom number are offset up from the band's bottom edge (53 and 17
            // units), so they follow any change to newLogoHeight.
            yEndPoint = bg_height + newLogoHeight - 53; final String memo = c.getMemo();
            g2d.drawString(memo, 35, yEndPoint);
            yEndPoint = bg_height + newLogoHeight - 17;
            g2d.setFont(checkFont);
            g2d.drawString(checkNumber, 249 +
                    (int) checkFont.getStringBounds(checkNumber, frc).getWidth(), yEndPoint);
            // The next band starts one background height plus the check's index lower, so three
            // checks begin at 6, 256 and 507.
            bg_height = bg_height + newLogoHeight + counter; counter++;
        }

        return PAGE_EXISTS;
    }
}
