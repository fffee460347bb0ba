/*
 * Draws a one-page identification card for a user through the AWT printing API. The card shows a
 * centred two-line heading, the stored profile picture, the full name, the name of the user type,
 * and a Code 128 barcode of the user id. The constructor reloads the user from the database by id.
 * print then lays everything out on a running y coordinate that restarts at fixed fractions of the
 * printable height: one quarter for the heading and picture, three quarters for the barcode.
 */
package com.landarel.awt;

import com.landarel.db.ImageData;
import com.landarel.db.User;
import com.landarel.io.AppContext;
import com.google.zxing.BarcodeFormat;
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

/**
 * This class prints user's ID cards using the JAVA AWT printable class.
 *
 * @see java.awt.print.Printable
 */
public class UserCard implements Printable {

    /** User the card is for. */
    private User user;

    /** POS context. */
    private final AppContext ctx;

    /**
     * Constructor for ID card print job.
     *
     * @param ctx AppContext
     * @param user User
     * @throws IllegalArgumentException one of the parameters is null
     */
    public UserCard(AppContext ctx, User user) {

        // validate the parameters
        if (ctx == null || user == null) {
            // Both arguments are required because the database lookup below dereferences ctx and
            // user at once.
            throw new IllegalArgumentException();
        }

        // set the variables
        this.ctx = ctx;
        // Only the id of the passed user is used. Every field printed later comes from the row
        // loaded here.
        this.user = ctx.db.select(User.class)
                .id(user.getId())
                .first();

    }

    /**
     * Print the ID card.
     *
     * @param graphics Graphics
     * @param pageFormat PageFormat
     * @param pageIndex int
     * @return PAGE_EXISTS or NO_SUCH_PAGE
     * @throws PrinterException could not print
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // The printing system keeps calling print with increasing page indexes until NO_SUCH_PAGE
        // comes back, so refusing every index above zero makes the card exactly one page.
        if (pageIndex > 0) {
            return (NO_SUCH_PAGE);
        } else {

            //
            // CREATE GRAPHICS OBJECTS AND UTILITY VARIABLES.
            //

            Graphics2D g2d = (Graphics2D) graphics;

            // width and height of page
            int imageableWidth = (int) pageFormat.getPaper().getImageableWidth();
            int imageableHeight = (int) pageFormat.getPaper().getImageableHeight();
            // Moving the origin to the corner of the imageable area lets every coordinate below be
            // measured from the printable area rather than from the paper edge.
            g2d.translate(pageFormat.getPaper().getImageableX(), pageFormat.getPaper().getImageableY());

            // configs
            g2d.setPaint(Color.black);

            // fonts
            AffineTransform affineTransform = new AffineTransform();
            FontRenderContext frc =
                    new FontRenderContext(affineTransform, true, true);

            // The three fonts differ only in size. The title and subtitle line heights both feed
            // into the title baseline below.
            Font titleFont = new Font("Ubuntu Light", Font.PLAIN, 38);
            Font subtitleFont = new Font("Ubuntu Light", Font.PLAIN, 12);
            Font positionFont = new Font("Ubuntu Light", Font.PLAIN, 10);

            // where we start printing
            int yEndPoint = (int) Math.round(imageableHeight / 4.0);

            //
            // PRINT TITLE.
            //

            g2d.setFont(titleFont);

            // drawString
            String title = "acme";
            // The title baseline sits half a subtitle line plus half a title line above the
            // quarter-height mark, then 8 units lower, so it stays just above the subtitle drawn
            // on that mark. For a 400-unit area the mark is 100, and with line heights of 14 and
            // 44 the baseline is 100 - 7 - 22 + 8 = 79.
            int titleY = yEndPoint - g2d.getFontMetrics(subtitleFont).getHeight() / 2 - g2d.getFontMetrics(titleFont).getHeight() / 2
                    + 8; // vertical centered
            // Horizontal centring subtracts the measured string width from the printable width and
            // halves the rest. A 200-unit width and an 80-unit string start at x = 60.
            g2d.drawString(title, (imageableWidth - (int) (titleFont.getStringBounds(title, frc)).getWidth()) / 2, titleY);

            //
            // PRINT SUBTITLE.
            //

            g2d.setFont(subtitleFont);

            // drawString
            String subtitle = "Tutoring Service";
            g2d.drawString(subtitle, (imageableWidth - (int) (subtitleFont.getStringBounds(subtitle, frc)).getWidth()) / 2,
                    yEndPoint - g2d.getFontMetrics(subtitleFont).getHeight() / 2); // vertical centered

            //
            // PRINT PROFILE PICTURE.
            //

            // where we start printing
            yEndPoint = (int) Math.round(imageableHeight / 4.0) + 5;

            // set with respect to full width
            ImageData data = ctx.db.utility.image(user);
            // Passing -1 as the height makes the scaled picture keep its aspect ratio. A printable
            // width of 210 gives a picture 150 units wide.
            Image profPic = data.getImage().getScaledInstance((int) (Math.round((double) imageableWidth * 5 / 7)), -1, Image.SCALE_SMOOTH);
            g2d.drawImage(profPic, (int) Math.round((double) imageableWidth / 2 - (double) profPic.getWidth(null) / 2), yEndPoint, null);
            // The current font is still the subtitle font, so the gap below the picture is half a
            // subtitle line plus 12.
            yEndPoint += profPic.getHeight(null) + g2d.getFontMetrics().getHeight() / 2 + 12; // add buffer for height

            //
            // PRINT NAME OF USER CARD HOLDER.
            //

            g2d.setFont(subtitleFont);

            // drawString
            String name = user.getFirstName() + " " + user.getLastName();
            g2d.drawString(name, (imageableWidth - (int) (subtitleFont.getStringBounds(name, frc)).getWidth()) / 2,
                    yEndPoint);
            // The position font is only selected after this step, so the gap between name and
            // position uses the subtitle font's height.
            yEndPoint += g2d.getFontMetrics().getHeight() / 2 + 5; // add buffer for height

            //
            // PRINT POSITION OF USER CARD HOLDER.
            //

            g2d.setFont(positionFont);

            // drawString
            String position = user.getType().getName();
            g2d.drawString(position, (imageableWidth - (int) (positionFont.getStringBounds(position, frc)).getWidth()) / 2,
                    yEndPoint);

            //
            // PAINT THE BARCODE.
            //

            // where we start printing
            yEndPoint = (int) Math.round(imageableHeight / 4.0 * 3);

            // encode barcode value
            Code128Writer code128Writer = new Code128Writer();
            BitMatrix bitMatrix = null;
            // Zero-padding the id to ten digits gives a fixed-length payload; id 42 becomes
            // uid0000000042.
            String barString = "uid" + String.format("%010d", user.getId());

            // bitmatrix encoding
            try {
                // A requested width of 1 lets the matrix take the width the encoded symbol needs,
                // with 40 rows of height.
                bitMatrix = code128Writer.encode(barString, BarcodeFormat.CODE_128, 1, 40, null);
            } catch (WriterException e) {
                e.printStackTrace();
            }

            // convert to image for drawing
            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix);

            // constants to compensate for whitespace
            int dx = 5; // length in pixel of beginning whitespace region
            // The x position is the page centre less the leading whitespace and half the span
            // between the whitespace edges, based on the matrix's own width, while the image is
            // drawn at 120 by 40. With a 200-unit width and a 150-pixel image, dx2 is 122, the
            // half span is 58 by integer division, and x is 100 - 5 - 58 = 37. Vertically the
            // image is centred on the seven-eighths mark less 2; for height 400 that is 300 + 50 -
            // 20 - 2 = 328.
            int dx2 = bufferedImage.getWidth() - 28; // start of end whitespace region, minus 28 pixels

            // draw the barcode to the graphics object
            g2d.drawImage(bufferedImage, (int) Math.round((double) imageableWidth / 2.0 - dx - ((dx2 - dx) / 2)), (int) Math.round(yEndPoint + ((double) imageableHeight / 8.0 - (double) bufferedImage.getHeight() / 2.0 - 2)), 120, 40, null);

        }
        // Reached only for page zero, after the whole card has been drawn.
        return PAGE_EXISTS;
    }

}
