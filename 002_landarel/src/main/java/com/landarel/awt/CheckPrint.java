/*
 * Prints one to three checks stacked on one page. For each check it draws the check background
 * image, then places the check number, date, payee, amount, amount in words and memo at fixed
 * offsets from that check's top edge. It switches between a text font and a second font used for
 * the check number. The constructor limits the count, and print moves the top edge down after each
 * check.
 */
package com.landarel.awt;

import com.landarel.db.Check;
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

public class CheckPrint implements Printable {

	private List<Check> checks;

	public CheckPrint(List<Check> checks) {
		// Null, empty, or more than three checks throw IllegalArgumentException. print lays the
		// accepted checks out one below another on a single page.
		if (checks == null || checks.size() < 1 || checks.size() > 3)
			throw new IllegalArgumentException();

		this.checks = checks;
	}

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
			throws PrinterException {
		if (pageIndex > 0)
			return Printable.NO_SUCH_PAGE;
		Graphics2D g2d = (Graphics2D) graphics;

		int imageableWidth = (int) pageFormat.getPaper().getImageableWidth();
		g2d.translate(pageFormat.getPaper().getImageableX(), pageFormat
				.getPaper().getImageableY());

		Image logo = null;
		try (InputStream logoStream = ClassLoader
				.getSystemResourceAsStream("check_bg.png")) {
			logo = ImageIO.read(logoStream);
		} catch (IOException e) {
			e.printStackTrace();
		}

		g2d.setPaint(Color.black);
		// These monospaced fonts stay in use only if loading the bundled TrueType files below
		// throws before the reassignment.
		Font font = new Font("Monospaced", Font.BOLD, 20);
		Font checkFont = new Font("Monospaced", Font.BOLD, 20);
		AffineTransform affinetransform = new AffineTransform();
		FontRenderContext frc = new FontRenderContext(affinetransform, true,
				true);
		g2d.setFont(font);
		g2d.translate(1.0, 1.0);
		try (InputStream fontStream = ClassLoader
				.getSystemResourceAsStream("Helvetica.ttf");
				InputStream checkFontStream = ClassLoader
						.getSystemResourceAsStream("micrenc.ttf")) {
			font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
			checkFont = Font.createFont(Font.TRUETYPE_FONT, checkFontStream);
			// Font.createFont yields 1-point fonts, so usable sizes are derived here.
			font = font.deriveFont(15f);
			checkFont = checkFont.deriveFont(20f);
		} catch (FontFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		int newLogoWidth = imageableWidth - 8;
		int newLogoHeight = (int) Math.round(250.0);
		int bg_height = (int) Math.round(6.0);
		// bg_height is the current check's top edge. After each check it grows by 250 plus
		// counter, so the tops fall at 6, 256 and 507.
		int counter = 0;
		for (Check c : checks) {

			int yEndPoint = bg_height;

			g2d.drawImage(logo, 0, yEndPoint, newLogoWidth, newLogoHeight, null);

			String checkNumber = String.valueOf(c.getNumber());
			System.out.println(checkNumber);
			g2d.setFont(checkFont);
			// Right-aligned 20 units in from the printable width, 18 units below the check's top.
			g2d.drawString(checkNumber, imageableWidth - 20
					- (int) checkFont.getStringBounds(checkNumber, frc)
							.getWidth(), yEndPoint + 18);

			yEndPoint = bg_height + 41;

			DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			String dateString = dateFormat.format(c.getDate());

			g2d.setFont(font);
			g2d.drawString(dateString, imageableWidth - 155, yEndPoint);

			yEndPoint = bg_height + 81;

			String payee = c.getRecipient();
			g2d.drawString(payee, 65, yEndPoint);
			// The amount is printed as a plain two-decimal number with no currency sign, so 12.5
			// becomes 12.50.
			String amount = String.format("%.2f", c.getAmount());
			g2d.drawString(amount, imageableWidth - 115, yEndPoint);

			yEndPoint = bg_height + 109;
			String amountWritten = Strings.toCapitalized(Strings.checkString(c
					.getAmount()));
			g2d.drawString(amountWritten, 25, yEndPoint);

			// The memo and the bottom number are placed from the check's bottom edge: 53 and 17
			// units above it.
			yEndPoint = bg_height + newLogoHeight - 53;

			String memo = c.getMemo();
			g2d.drawString(memo, 35, yEndPoint);

			yEndPoint = bg_height + newLogoHeight - 17;

			g2d.setFont(checkFont);
			// Here the number's width is added to x = 249, so a longer number starts further
			// right. The top number, by contrast, is right-aligned.
			g2d.drawString(checkNumber, 249
					+ (int) checkFont.getStringBounds(checkNumber, frc)
							.getWidth(), yEndPoint);

			bg_height += newLogoHeight + counter;
			counter++;
		}

		return Printable.PAGE_EXISTS;
	}

}
