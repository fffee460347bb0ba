/*
 * Draws a one-page end-of-batch register report: the logo and a centred store and batch header,
 * then two columns. The left column lists sales, payment, expense, cash-count and closing figures.
 * The right column is drawn from a TreeItem tree by a recursive print overload that returns the
 * height each subtree used. All figures come in through the constructor except the closing
 * section, which works out counted cash from the denomination counts and compares it with the
 * recorded totals. Row values are looked up by their display label, so labels and map keys must
 * match exactly.
 */
package com.landarel.awt.print;

import com.landarel.db.location.Address;
import com.landarel.db.location.Store;
import com.landarel.db.reports.Batch;
import com.landarel.util.layout.Images;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TreeItem;

import javax.imageio.ImageIO;

/**
 * Prints all of the information from the batch to a physical printer.
 */
public class RegisterReport implements Printable {

    /**
     * Format for the batch start and end dates.
     */
    private final static DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("E MMMM d, yyyy h:mm a");
    
    private final Batch batch;
    /**
     * Dollar amounts, printed with two decimals.
     */
    private final float total, discounts, net, cash, credit, landarel, voucher, food, office, misc;
    /**
     * Counts of each bill and coin. They are printed as whole numbers and multiplied out into the
     * counted cash total.
     */
    private final int hundreds, fifties, twenties, tens, fives, ones, quarters, dimes, nickels, pennies;
    /**
     * card is compared against credit in the closing section, and remainder is printed negated as
     * Total (+/-).
     */
    private final float card, remainder;
    /**
     * Only the root's descendants are printed, never its own value. A null root leaves the right
     * column empty.
     */
    private final TreeItem<String> root;
    
    /**
     * Creates a report object that may be printed to the virtual or physical
     * printer.
     * @param batch the batch.
     * @param total the total amount of sales.
     * @param discounts the total discount value.
     * @param net the total sales minus the total discounts.
     * @param cash the total cash received.
     * @param credit the total credit/debit received.
     * @param landarel the total four.o credit received.
     * @param voucher the total voucher value received.
     * @param food the total food expenses.
     * @param office the total office supplies expenses.
     * @param misc the total miscellaneous expenses.
     * @param hundreds the number of hundreds.
     * @param fifties the number of fifties.
     * @param twenties the number of twenties.
     * @param tens the number of tens.
     * @param fives the number of fives.
     * @param ones the number of ones.
     * @param quarters the number of quarters.
     * @param dimes the number of dimes.
     * @param nickels the number of nickels.
     * @param pennies the number of pennies.
     * @param card the card total.
     * @param remainder the remainder.
     * @param root the root data.
     */
    public RegisterReport(Batch batch,
            float total, float discounts, float net, 
            float cash, float credit, float landarel, float voucher, 
            float food, float office, float misc, 
            int hundreds, int fifties, int twenties, 
            int tens, int fives, int ones, 
            int quarters, int dimes, int nickels, int pennies, 
            float card, float remainder, 
            TreeItem<String> root) {
        // Only batch is checked, because the header reads its terminal, store, id and dates.
        if (batch == null) {
            throw new IllegalArgumentException();
        }
        this.batch = batch;
        this.total = total;
        this.discounts = discounts;
        this.net = net;
        this.cash = cash;
        this.credit = credit;
        this.landarel = landarel;
        this.voucher = voucher;
        this.food = food;
        this.office = office;
        this.misc = misc;
        this.hundreds = hundreds;
        this.fifties = fifties;
        this.twenties = twenties;
        this.tens = tens;
        this.fives = fives;
        this.ones = ones;
        this.quarters = quarters;
        this.dimes = dimes;
        this.nickels = nickels;
        this.pennies = pennies;
        this.card = card;
        this.remainder = remainder;
        this.root = root;
    }
    
    /**
     * Prints the report to the virtual printer.
     * @param graphics the graphics.
     * @param pageFormat the page format.
     * @param pageIndex the page index.
     * @return the result.
     * @throws PrinterException possible problems.
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        
        // The report is always one page, so any later index ends the print job.
        if (pageIndex > 0) {
            return Printable.NO_SUCH_PAGE;
        }
        
        Font font = new Font("Monospaced", Font.BOLD, 10);
        graphics.setFont(font);
        graphics.setColor(Color.BLACK);
        
        // These are PageFormat imageable values, which account for orientation. The origin is not
        // translated, so every draw call adds x and y itself.
        int x = (int) Math.round(pageFormat.getImageableX());
        int y = (int) Math.round(pageFormat.getImageableY());
        int width = (int) Math.round(pageFormat.getImageableWidth());
        int height = (int) Math.round(pageFormat.getImageableHeight());
        
        // Half the imageable width is the target logo width, and the two columns also split at
        // this midpoint.
        int halfWidth = (int) Math.round(pageFormat.getImageableWidth() / 2);
        int paddingLeft = 10, paddingRight = 10;
        int hgap = 3;
        
        //load the logo
        try (InputStream in = ClassLoader.getSystemResourceAsStream("logo.jpg")) {
            Image image = ImageIO.read(in);
            // Images.resize is given half the width and -1 for the height.
            Image resized = Images.resize(image, halfWidth, -1);
            graphics.drawImage(resized, (int) Math.round(x + (width - resized.getWidth(null)) / 2.0), y, null);
            // If the read throws IOException, y is not advanced, so the header starts at the top
            // of the imageable area.
            y += resized.getHeight(null) + hgap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        //draw a line underneath the logo
        graphics.drawLine(x, y, x + width, y);

        //store details and batch header
        Store store = batch.getTerminal().getStore();
        Address address = store.getAddress();
        
        List<String> strings = new ArrayList<>();
        strings.add(store.getNickname());
        strings.add(address.getFieldOne());
        String fieldTwo = address.getFieldTwo();
        // The second address line is optional. A null value leaves out that line entirely instead
        // of printing a blank one.
        if (fieldTwo != null) {
            strings.add(fieldTwo);
        }
        strings.add(address.getCity() + ", " + address.getState().getPrefix());
        String rawPhone = store.getPhoneNumber();
        // The phone needs at least 10 characters, as on the receipt. For example, "5551234567"
        // becomes "(555) 123-4567".
        strings.add(String.format("(%s) %s-%s", rawPhone.substring(0, 3), rawPhone.substring(3, 6), rawPhone.substring(6, 10)));
        strings.add("Batch Report " + batch.getId());
        // Prints both ends of the batch with a short weekday, the full month name and a 12-hour
        // time.
        strings.add(DATE_TIME_FORMAT.format(batch.getStartDate()) + " - " + DATE_TIME_FORMAT.format(batch.getEndDate()));
        
        for (int i = 0; i < strings.size(); i++) {
            String string = strings.get(i);
            Rectangle2D bounds = graphics.getFontMetrics().getStringBounds(string, graphics);
            
            if (strings.indexOf(string) == 0) {
                // drawString puts the baseline at y, so y moves down one line first. Without this
                // the first line would rise into the rule above it.
                y += (int) Math.round(bounds.getHeight());
            }
            
            graphics.drawString(string, (int) Math.round(x + (width - bounds.getWidth()) / 2.0), y);
            if (i != strings.size() - 1) {
                y += (int) Math.round(bounds.getHeight());
            } else {
                // After the last line only the descent is added, so the rule drawn next sits just
                // below the text.
                y += graphics.getFontMetrics().getLineMetrics(string, graphics).getDescent();
            }
        }
        
        y += hgap;
        graphics.drawLine(x, y, x + width, y);

        // y2 records the top of the body, so the right column starts level with the left one.
        int y2 = y;
        
        // A LinkedHashMap keeps insertion order, so the sections print in the order they are put
        // here.
        Map<String, String[]> titles = new LinkedHashMap<>();
        titles.put("Sales", new String[] { "Total Sales", "Total Discounts", "Net Sales" });
        titles.put("Payments", new String[] { "Cash", "Credit/Debit", "four.o Credit", "Voucher" });
        titles.put("Expenses", new String[] { "Food", "Office Supplies", "Miscellaneous" });
        titles.put("Cash", new String[] { "$100", "$50", "$20", "$10", "$5", "$1", "25¢", "10¢", "5¢", "1¢" });
        titles.put("Closing", new String[] { "Total Cash", "Total Credit", "Cash (+/-)", "Credit (+/-)", "Total (+/-)", "Total" });
        
        // Labels found in valueMapping print as money. All other labels are looked up in
        // intMapping and print as counts.
        Map<String, Float> valueMapping = new HashMap<>();
        Map<String, Integer> intMapping = new HashMap<>();
        valueMapping.put("Total Sales", total);
        valueMapping.put("Total Discounts", discounts);
        valueMapping.put("Net Sales", net);
        valueMapping.put("Cash", cash);
        valueMapping.put("Credit/Debit", credit);
        valueMapping.put("four.o Credit", landarel);
        valueMapping.put("Voucher", voucher);
        valueMapping.put("Food", food);
        valueMapping.put("Office Supplies", office);
        valueMapping.put("Miscellaneous", misc);
        // Counted cash, worked out in double and then cast to float. For example, 2 hundreds, 3
        // quarters and 4 pennies give 200 + 0.75 + 0.04 = 200.79.
        float c = (float) (hundreds * 100 + fifties * 50 + twenties * 20 + tens * 10 + fives * 5 + ones + quarters * .25 + dimes * .10 + nickels * .05 + pennies * .01);
        valueMapping.put("Total Cash", c);
        valueMapping.put("Total Credit", card);
        // A positive value means more cash was counted than was recorded, and a negative value
        // means less.
        valueMapping.put("Cash (+/-)", c - cash);
        valueMapping.put("Credit (+/-)", card - credit);
        valueMapping.put("Total (+/-)", -remainder);
        // The final total is counted cash plus the card total. Vouchers and four.o credit are not
        // included.
        valueMapping.put("Total", c + card);
        
        intMapping.put("$100", hundreds);
        intMapping.put("$50", fifties);
        intMapping.put("$20", twenties);
        intMapping.put("$10", tens);
        intMapping.put("$5", fives);
        intMapping.put("$1", ones);
        intMapping.put("25¢", quarters);
        intMapping.put("10¢", dimes);
        intMapping.put("5¢", nickels);
        intMapping.put("1¢", pennies);
        
        boolean first = true;
        // Each heading is drawn at the left padding and its rows at double the padding. Values are
        // right-aligned against the page midline.
        for (Map.Entry<String, String[]> entry : titles.entrySet()) {
            String string = entry.getKey();
            Rectangle2D bounds = graphics.getFontMetrics().getStringBounds(string, graphics);
            if (first) {
                y += (int) Math.round(bounds.getHeight());
            }
            first = false; //only the first heading gets the extra top spacing
            graphics.drawString(string, x + paddingLeft, y);
            y += (int) Math.round(bounds.getHeight());
            for (String s : entry.getValue()) {
                bounds = graphics.getFontMetrics().getStringBounds(s, graphics);
                graphics.drawString(s, x + paddingLeft * 2, y);
                // "Cash" is both a section heading and a row label. Only row labels are looked up,
                // so the row gets the recorded cash amount.
                String value = valueMapping.containsKey(s) ? String.format("$%.2f", valueMapping.get(s)) : String.format("%d", intMapping.get(s));
                // The value's right edge is at x + width/2 - paddingRight. For example, width 500
                // and a 40-wide value place it at x + 200.
                graphics.drawString(value, x + (int) Math.round(width / 2.0) - paddingRight - graphics.getFontMetrics().stringWidth(value), y);
                y += (int) Math.round(bounds.getHeight());
            }
        }
        // The tree starts at the midline and at y2, with no indent. first is true so it gets the
        // same top spacing as the left column.
        print(root, graphics, x + (int) Math.round(width / 2.0), y2, width, 0, paddingLeft, paddingRight, true);
        
        return Printable.PAGE_EXISTS;
    }
    
    /**
     * Walks the tree depth-first. It draws each child and then that child's subtree, indented by
     * one more paddingLeft. It returns the total height it used so the caller can move its own y
     * past the subtree; a leaf returns 0.
     */
    private int print(TreeItem<String> node, Graphics graphics, int x, int y, int width, int dx, int paddingLeft, int paddingRight, boolean first) {
        if (node == null) {
            return 0;
        }
        
        int startY = y;
        
        for (TreeItem<String> item : node.getChildren()) {
            String string = item.getValue();
            Rectangle2D bounds = graphics.getFontMetrics().getStringBounds(string, graphics);
            if (first) {
                // Only the first child of the top-level call gets this extra line. Recursive calls
                // pass first as false.
                y += (int) Math.round(bounds.getHeight());
            }
            first = false;
            String[] parts = string.split(":");
            // "Label: value" strings with exactly one colon split into a label and a right-aligned
            // value. Strings with no colon or several colons are drawn whole.
            if (parts.length == 2) {
                if ("Total".equals(parts[0].trim())) {
                    // A child labelled "Total" is skipped entirely. It is not drawn, takes no
                    // height, and its children are never visited, because continue comes before
                    // the recursive call.
                    continue;
                }
                graphics.drawString(parts[0].trim(), x + dx + paddingLeft, y);
                // Here x is already at the midline, so the right edge is at the page's right side
                // minus paddingRight. For example, width 500 puts it at imageableX + 490.
                graphics.drawString(parts[1].trim(), x + (int) Math.round(width / 2.0) - paddingRight - graphics.getFontMetrics().stringWidth(parts[1].trim()), y);
            } else {
                graphics.drawString(string, x + dx + paddingLeft, y);
            }
            y += (int) Math.round(bounds.getHeight());
            // The child's subtree is drawn below it, and y moves down by the height the subtree
            // used.
            y += print(item, graphics, x, y, width, dx + paddingLeft, paddingLeft, paddingRight, false);
        }
        
        return y - startY;
    }
}
