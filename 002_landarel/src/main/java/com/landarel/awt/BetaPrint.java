/*
 * Draws a one-page printed slip for a BetaCheck payout. The slip holds a logo scaled to the
 * printable width, the centered store address and phone, date, time, cashier and optional
 * recipient, then a dashed table row with the course, session heading and amount, a total, a Code
 * 128 barcode of the check id and a two-line notice. print moves down the page with a running y
 * offset. After each line it adds a gap plus half the font's line height, so every element's
 * position depends on everything drawn above it.
 */
package com.landarel.awt;

import com.landarel.db.BetaCheck;
import com.landarel.db.Terminal;
import com.landarel.db.User;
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
import java.util.Date;

import javax.imageio.ImageIO;

public class BetaPrint implements Printable {
  private static int type;
  
  private Terminal terminal;
  private User cashier;
  private User user;
  private Date date;
  private BetaCheck betaCheck;
  
  /**
   * The recipient comes from the check and the store from the terminal. The date is captured once
   * here, so every call to print shows the time this object was made.
   */
  public BetaPrint(BetaCheck betaCheck, Terminal terminal, User cashier) {
    user = betaCheck.getRecipient();
    
    this.terminal = terminal;
    this.cashier = cashier;
    this.betaCheck = betaCheck;
    
    date = new Date();
  }
  
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
    // Only page 0 exists. The print system may call print more than once for that page, so drawing
    // relies only on fields set in the constructor.
    if (pageIndex > 0) return Printable.NO_SUCH_PAGE;
    Graphics2D g2d = (Graphics2D) graphics;
    
    int imageableWidth = (int) pageFormat.getPaper().getImageableWidth();
    // Drawing is relative to the paper's imageable origin. It is shifted one more unit right and
    // down below.
    g2d.translate(pageFormat.getPaper().getImageableX(), pageFormat.getPaper().getImageableY());
    
    Image logo = null;
    try (InputStream logoStream = ClassLoader.getSystemResourceAsStream("logo.jpg")) {
      logo = ImageIO.read(logoStream);
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    g2d.setPaint(Color.black);
    Font font = new Font("Monospaced", Font.BOLD, 10);
    AffineTransform affinetransform = new AffineTransform();
    // This context has an identity transform, antialiasing and fractional metrics. It is used only
    // to measure string widths for centering and right alignment, independent of the printer's own
    // transform.
    FontRenderContext frc = new FontRenderContext(affinetransform, true, true);
    g2d.setFont(font);
    g2d.translate(1.0, 1.0);
    
    // Half the font's line height is the line step. Most advances add a 5-unit gap on top of it.
    int fontHeight = g2d.getFontMetrics().getHeight() / 2;
    int yEndPoint = 0;
    
    int newLogoWidth = imageableWidth;
    // Keeps the logo's aspect ratio at full width. For example, a 400x100 logo at width 200 gives
    // 100 / (400 / 200.0) = 50.
    int newLogoHeight = (int) Math.round(logo.getHeight(null) / ((double) logo.getWidth(null) / newLogoWidth));
    g2d.drawImage(logo, 0, yEndPoint, newLogoWidth, newLogoHeight, null);
    
    yEndPoint += newLogoHeight + 15;
    
    g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
    
    yEndPoint += 5 + fontHeight;
    
    String Address1 = terminal.getStore().getAddress().getFieldOne();
    // Centered text uses x = (width - measured text width) / 2.
    g2d.drawString(Address1, (imageableWidth - (int) font.getStringBounds(Address1, frc).getWidth()) / 2, yEndPoint);
    
    yEndPoint += 5 + fontHeight;
    
    String Address2 = terminal.getStore().getAddress().getCity() + ", " + terminal.getStore().getAddress().getState().getPrefix();
    g2d.drawString(Address2, (imageableWidth - (int) font.getStringBounds(Address2, frc).getWidth()) / 2, yEndPoint);
    
    yEndPoint += 5 + fontHeight;
    
    String rawPhone = terminal.getStore().getPhoneNumber();
    // The phone number needs at least ten characters. For example, 0123456789 prints as (012)
    // 345-6789.
    String phone = String.format("(%s) %s-%s", rawPhone.substring(0, 3), rawPhone.substring(3, 6), rawPhone.substring(6, 10));
    g2d.drawString(phone, (imageableWidth - (int) font.getStringBounds(phone, frc).getWidth()) / 2, yEndPoint);
    
    yEndPoint += 5 + fontHeight;
    
    // Two-digit year and 12-hour time with an AM/PM marker, in the default locale.
    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
    DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
    
    g2d.drawString("Date: " + dateFormat.format(date), 0, yEndPoint);
    
    yEndPoint += 5 + fontHeight;

    g2d.drawString("Time: " + timeFormat.format(date), 0, yEndPoint);

    yEndPoint += 5 + fontHeight;
    
    g2d.drawString("Cashier: " + cashier.getFirstName(), 0, yEndPoint);
    
    // Only the line step is added here. The gap is added inside the recipient branch, so a check
    // without a recipient leaves no blank line.
    yEndPoint += fontHeight;
    
    if(user != null) {
    	yEndPoint += 5;
    	g2d.drawString("User: " + user.getFirstName() + " " + user.getLastName(), 0, yEndPoint);
        yEndPoint += fontHeight;
    }
    
    
    g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
    
    yEndPoint += 15 + fontHeight;

    // Every line drawn from here on is dashed, with 5-unit dashes and gaps. The two rules above
    // were drawn solid.
    Stroke dashed = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{5}, 0);
    g2d.setStroke(dashed);
    
    String label = "'We Pay You!'";
    g2d.drawString(label, 0, yEndPoint);
    
    // Right-aligned text uses x = width - measured text width.
    g2d.drawString("Value", imageableWidth - (int) font.getStringBounds("Value", frc).getWidth(), yEndPoint);
    
    yEndPoint += 5;
    
    g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
    
    yEndPoint += 5 + fontHeight;
    
    String product = betaCheck.getSession().getCourse().getName() + " " + betaCheck.getSession().getHeading();
    g2d.drawString(product, 0, yEndPoint);
    
    // The amount is shown with a dollar sign and two decimals, so 12.5 becomes $12.50. The same
    // string is reused for the total.
    String value = String.format("$%.2f", betaCheck.getAmount());
    g2d.drawString(value, imageableWidth - (int) font.getStringBounds(value, frc).getWidth(), yEndPoint);
    
    yEndPoint += 5;

    g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
    
    yEndPoint += 5 + fontHeight;
    
    String total = "Total: " + value;
    g2d.drawString(total, imageableWidth - (int) font.getStringBounds(total, frc).getWidth(), yEndPoint);

    // Leaves 10 units plus a full line height above the barcode.
    yEndPoint += 10 + (2 * fontHeight);

    // The id is zero-padded to ten digits after the prefix, so id 42 gives bid0000000042.
    String barString = "bid" + String.format("%010d", betaCheck.getId());
    Code128Writer code128Writer = new Code128Writer();
    BitMatrix bitMatrix = null;
    try {
      // A width hint of 1 lets the writer use the code's own minimum width. The matrix is 40 high.
      bitMatrix = code128Writer.encode(barString, BarcodeFormat.CODE_128, 1, 40, null);
    } catch (WriterException e) {
      e.printStackTrace();
    }
    BufferedImage code = MatrixToImageWriter.toBufferedImage(bitMatrix);
    int dx = 5;
    int dx2 = code.getWidth() - 28;
    // x = round(W/2 - 5 - (dx2 - 5) / 2), where the halving is integer. For example, W = 200 and a
    // 150-wide matrix give dx2 = 122, (122 - 5) / 2 = 58 and x = 37. The image is then scaled to
    // 120x40.
    g2d.drawImage(code, (int) Math.round((((double) imageableWidth / 2) - dx) - ((dx2 - dx) / 2)), yEndPoint, 120, 40, null);
    yEndPoint += code.getHeight() + fontHeight + 5;
    
    Font newFont = new Font("Monospaced", Font.BOLD, 6);
    g2d.setFont(newFont);
    
    String warning = "NOTICE: This 'We Pay You!' is non-replaceable...";
    g2d.drawString(warning, (imageableWidth - (int) newFont.getStringBounds(warning, frc).getWidth()) / 2, yEndPoint);
    
    // The line step is recomputed from the smaller 6-point font.
    yEndPoint += g2d.getFontMetrics().getHeight() / 2 + 5;

    String warning2 = "and non-refundable.";
    g2d.drawString(warning2, (imageableWidth - (int) newFont.getStringBounds(warning2, frc).getWidth()) / 2, yEndPoint);
    
    return Printable.PAGE_EXISTS;
  }
}
