/*
 * Renders a single-page receipt for a BetaCheck payout. It shows a logo at full printable width,
 * the centered store address and phone, date, time, cashier and optional recipient, a dashed table
 * row with course, session heading and amount, a total, a Code 128 barcode of the check id and a
 * two-line notice. A single y offset runs top to bottom through print. After each drawn line it
 * grows by a gap plus half the font's line height, so moving or removing one element shifts
 * everything below it.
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

public class BetaReceipt implements Printable {
  private static int type;
  
  private Terminal terminal;
  private User cashier;
  private User user;
  private Date date;
  private BetaCheck betaCheck;
  
  /**
   * Only the references and the current time are stored here. The store comes from the terminal
   * and the recipient from the check. The date is fixed at construction time, not print time.
   */
  public BetaReceipt(BetaCheck betaCheck, Terminal terminal, User cashier) {
    user = betaCheck.getRecipient();
    
    this.terminal = terminal;
    this.cashier = cashier;
    this.betaCheck = betaCheck;
    
    date = new Date();
  }
  
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
    // The receipt is one page. Repeated calls for page 0, which the print system may make, draw
    // the same output because all inputs are fields.
    if (pageIndex > 0) return Printable.NO_SUCH_PAGE;
    Graphics2D g2d = (Graphics2D) graphics;
    
    int imageableWidth = (int) pageFormat.getPaper().getImageableWidth();
    // Coordinates are relative to the imageable area's origin, plus a further one-unit shift
    // applied below.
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
    // Identity transform with antialiasing and fractional metrics. It only measures string bounds
    // for centering and right alignment.
    FontRenderContext frc = new FontRenderContext(affinetransform, true, true);
    g2d.setFont(font);
    g2d.translate(1.0, 1.0);
    
    // Half the line height of the 10-point font serves as the vertical step between lines.
    int fontHeight = g2d.getFontMetrics().getHeight() / 2;
    int yEndPoint = 0;
    
    int newLogoWidth = imageableWidth;
    // Height is scaled so the logo keeps its proportions at the full printable width. For example,
    // a 300x150 logo at width 150 gives 150 / (300 / 150.0) = 75.
    int newLogoHeight = (int) Math.round(logo.getHeight(null) / ((double) logo.getWidth(null) / newLogoWidth));
    g2d.drawImage(logo, 0, yEndPoint, newLogoWidth, newLogoHeight, null);
    
    yEndPoint += newLogoHeight + 15;
    
    g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
    
    yEndPoint += 5 + fontHeight;
    
    String Address1 = terminal.getStore().getAddress().getFieldOne();
    // Centered by taking half of the space left after the text's measured width.
    g2d.drawString(Address1, (imageableWidth - (int) font.getStringBounds(Address1, frc).getWidth()) / 2, yEndPoint);
    
    yEndPoint += 5 + fontHeight;
    
    String Address2 = terminal.getStore().getAddress().getCity() + ", " + terminal.getStore().getAddress().getState().getPrefix();
    g2d.drawString(Address2, (imageableWidth - (int) font.getStringBounds(Address2, frc).getWidth()) / 2, yEndPoint);
    
    yEndPoint += 5 + fontHeight;
    
    String rawPhone = terminal.getStore().getPhoneNumber();
    // Requires at least ten characters. For example, 0123456789 is shown as (012) 345-6789.
    String phone = String.format("(%s) %s-%s", rawPhone.substring(0, 3), rawPhone.substring(3, 6), rawPhone.substring(6, 10));
    g2d.drawString(phone, (imageableWidth - (int) font.getStringBounds(phone, frc).getWidth()) / 2, yEndPoint);
    
    yEndPoint += 5 + fontHeight;
    
    // Month/day/two-digit year, and 12-hour time with seconds and an AM/PM marker.
    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
    DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
    
    g2d.drawString("Date: " + dateFormat.format(date), 0, yEndPoint);
    
    yEndPoint += 5 + fontHeight;

    g2d.drawString("Time: " + timeFormat.format(date), 0, yEndPoint);

    yEndPoint += 5 + fontHeight;
    
    g2d.drawString("Cashier: " + cashier.getFirstName(), 0, yEndPoint);
    
    // Only the line step is added after the cashier. The 5-unit gap belongs to the recipient line,
    // so no blank line appears when the check has no recipient.
    yEndPoint += fontHeight;
    
    if(user != null) {
    	yEndPoint += 5;
    	g2d.drawString("User: " + user.getFirstName() + " " + user.getLastName(), 0, yEndPoint);
        yEndPoint += fontHeight;
    }
    
    
    g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
    
    // A larger 15-unit gap separates the header from the item table.
    yEndPoint += 15 + fontHeight;

    
    Stroke dashed = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{5}, 0);
    // From here on every line is dashed, in 5-unit dashes and gaps, while the two rules above stay
    // solid.
    g2d.setStroke(dashed);
    
    String label = "'We Pay You!'";
    g2d.drawString(label, 0, yEndPoint);
    
    // Right-aligned by starting at the width minus the measured text width.
    g2d.drawString("Value", imageableWidth - (int) font.getStringBounds("Value", frc).getWidth(), yEndPoint);
    
    yEndPoint += 5;
    
    g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
    
    yEndPoint += 5 + fontHeight;
    
    String product = betaCheck.getSession().getCourse().getName() + " " + betaCheck.getSession().getHeading();
    g2d.drawString(product, 0, yEndPoint);
    
    // The amount is formatted with a dollar sign and two decimals, so 7 becomes $7.00. The total
    // line reuses this string.
    String value = String.format("$%.2f", betaCheck.getAmount());
    g2d.drawString(value, imageableWidth - (int) font.getStringBounds(value, frc).getWidth(), yEndPoint);
    
    yEndPoint += 5;

    g2d.drawLine(0, yEndPoint, imageableWidth, yEndPoint);
    
    yEndPoint += 5 + fontHeight;
    
    String total = "Total: " + value;
    g2d.drawString(total, imageableWidth - (int) font.getStringBounds(total, frc).getWidth(), yEndPoint);

    // Only 5 units plus half a line separate the total from the barcode.
    yEndPoint += 5 + fontHeight;

    // The check id is zero-padded to ten digits after the prefix, so id 7 gives bid0000000007.
    String barString = "bid" + String.format("%010d", betaCheck.getId());
    Code128Writer code128Writer = new Code128Writer();
    BitMatrix bitMatrix = null;
    try {
      // The width hint of 1 is below any real Code 128 width, so the matrix takes the code's
      // minimum width. Its height is 40.
      bitMatrix = code128Writer.encode(barString, BarcodeFormat.CODE_128, 1, 40, null);
    } catch (WriterException e) {
      e.printStackTrace();
    }
    BufferedImage code = MatrixToImageWriter.toBufferedImage(bitMatrix);
    int dx = 5;
    int dx2 = code.getWidth() - 28;
    // x = round(W/2 - 5 - (dx2 - 5) / 2), with integer halving. For example, W = 180 and a
    // 130-wide matrix give dx2 = 102, (102 - 5) / 2 = 48 and x = 37. The barcode is drawn scaled
    // to 120x40.
    g2d.drawImage(code, (int) Math.round((((double) imageableWidth / 2) - dx) - ((dx2 - dx) / 2)), yEndPoint, 120, 40, null);
    yEndPoint += code.getHeight() + fontHeight + 5;
    
    Font newFont = new Font("Monospaced", Font.BOLD, 6);
    g2d.setFont(newFont);
    
    String warning = "NOTICE: This 'We Pay You!' is non-replaceable...";
    g2d.drawString(warning, (imageableWidth - (int) newFont.getStringBounds(warning, frc).getWidth()) / 2, yEndPoint);
    
    // The next line step comes from the 6-point font now in use.
    yEndPoint += g2d.getFontMetrics().getHeight() / 2 + 5;

    String warning2 = "and non-refundable.";
    g2d.drawString(warning2, (imageableWidth - (int) newFont.getStringBounds(warning2, frc).getWidth()) / 2, yEndPoint);
    
    return Printable.PAGE_EXISTS;
  }
}
