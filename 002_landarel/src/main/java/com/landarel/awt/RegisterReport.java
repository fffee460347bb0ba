/*
 * Prints a register closing report on one page. At the top are a centered logo scaled to half the
 * imageable width and the store's name, address and phone; two columns follow below a rule. The
 * left half lists fixed sections (sales, payments, expenses, counted cash by denomination, closing
 * balances) from the constructor's values, with amounts right-aligned against the page midline.
 * The right half walks a JavaFX TreeItem hierarchy recursively, indenting each level and splitting
 * "label: value" entries into two aligned parts. Both columns start at the same y and advance by
 * each string's measured height.
 */
package com.landarel.awt;

import com.landarel.db.Address;
import com.landarel.db.Store;
import com.landarel.db.Terminal;
import com.landarel.util.Images;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TreeItem;

import javax.imageio.ImageIO;

public class RegisterReport implements Printable {
    private final Terminal terminal;
    private final float total;
    private final float discounts;
    private final float net;
    private final float cash;
    private final float credit;
    private final float landarel;
    private final float voucher;
    private final float food;
    private final float office;
    private final float misc;
    private final int hundreds;
    private final int fifties;
    private final int twenties;
    private final int tens;
    private final int fives;
    private final int ones;
    private final int quarters;
    private final int dimes;
    private final int nickels;
    private final int pennies;
    private final float card;
    private final float remainder;
    /**
     * root may be null, in which case the right column stays empty.
     */
    private final TreeItem<String> root;
    
    public RegisterReport(final Terminal terminal, final float total, final float discounts, final float net, final float cash, final float credit, final float landarel, final float voucher, final float food, final float office, final float misc, final int hundreds, final int fifties, final int twenties, final int tens, final int fives, final int ones, final int quarters, final int dimes, final int nickels, final int pennies, final float card, final float remainder, TreeItem<String> root) {
        // Only the terminal is checked, because it supplies the store header; every number is
        // printed as given.
        if (terminal == null) {
            throw new IllegalArgumentException();
        }
        
        this.terminal = terminal;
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
    
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // The report has exactly one page; later indexes return NO_SUCH_PAGE.
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        
        Font font = new Font("Monospaced", Font.BOLD, 10);
        graphics.setFont(font);
        graphics.setColor(Color.BLACK);
        
        // Positions come straight from PageFormat's imageable area and are added to each
        // coordinate, rather than translating the graphics.
        final int x           = (int) Math.round(pageFormat.getImageableX());
        int y                 = (int) Math.round(pageFormat.getImageableY());
        final int width       = (int) Math.round(pageFormat.getImageableWidth());
        final int height      = (int) Math.round(pageFormat.getImageableHeight());
        final int halfWidth   = (int) Math.round(pageFormat.getImageableWidth() / 2.0);
        final int paddingLeft = 10;
        final int paddingRight = 10;
        final int hgap = 3;
        
        {
            Image image;
            
            try (InputStream stream = ClassLoader.getSystemResourceAsStream("logo.jpg")) {
                // The logo is read on every print and resized by Images.resize to half the
                // imageable width. On IOException the trace is printed, the image is skipped and y
                // is not advanced.
                image = Images.resize(ImageIO.read(stream), halfWidth, -1);
                graphics.drawImage(image, (int) Math.round(x + ((width - image.getWidth(null)) / 2.0)), y, null);
                // y moves below the image plus the 3-point hgap.
                y += image.getHeight(null) + hgap;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Draw line
        graphics.drawLine(x, y, x + width, y);
        
        {
            final Store store = terminal.getStore();
            final Address address = store.getAddress();
            List<String> strings = new ArrayList<>();
            // Header lines are added in print order; the second address field is included only
            // when it is non-null.
            strings.add(store.getNickname());
            strings.add(address.getFieldOne());
            
            {
                String fieldTwo = address.getFieldTwo();
                
                if (fieldTwo != null) {
                    strings.add(fieldTwo);
                }
            }
            
            strings.add(address.getCity() + ", " + address.getState().getPrefix());
            
            {
                String rawPhone = store.getPhoneNumber();
                // The phone needs at least 10 characters, or substring throws; "1234567890" prints
                // as "(123) 456-7890".
                strings.add(String.format("(%s) %s-%s", rawPhone.substring(0, 3), rawPhone.substring(3, 6), rawPhone.substring(6, 10)));
            }
            
            for (int i = 0; i < strings.size(); i++) {
                final String  string = strings.get(i);
                Rectangle2D bounds = graphics.getFontMetrics().getStringBounds(string, graphics);

                // drawString places text by its baseline, so the first header line is pushed down
                // by its height before drawing; the other lines are advanced after drawing.
                if (strings.indexOf(string) == 0) {
                    y += (int) Math.round(bounds.getHeight());
                }

                graphics.drawString(string, (int) Math.round(x + ((width - bounds.getWidth()) / 2.0)), y);

                if (i != strings.size() - 1) {
                    y += (int) Math.round(bounds.getHeight());
                } else {
                    // After the last line only the descent is added, so the rule sits just under
                    // the text instead of a full line lower.
                    y += graphics.getFontMetrics().getLineMetrics(string, graphics).getDescent();
                }
            }
            
            y += hgap;
            
            graphics.drawLine(x, y, x + width, y);
        }
        
        // The tree column starts at the same height as the totals column
        final int y2 = y;
        
        // The LinkedHashMap keeps the sections in insertion order. Each item label is later looked
        // up in valueMapping, printed as dollars, or in intMapping, printed as a count.
        Map<String, String[]> titles = new LinkedHashMap<>();
        titles.put("Sales", new String[] {"Total Sales", "Total Discounts", "Net Sales"});
        titles.put("Payments", new String[] {"Cash", "Credit/Debit", "four.o Credit", "Voucher"});
        titles.put("Expenses", new String[] {"Food", "Office Supplies", "Miscellaneous"});
        titles.put("Cash", new String[] {"$100", "$50", "$20", "$10", "$5", "$1", "25\u00A2", "10\u00A2", "5\u00A2", "1\u00A2"});
        titles.put("Closing", new String[] {"Total Cash", "Total Credit", "Cash (+/-)", "Credit (+/-)", "Total (+/-)", "Total"});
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
        // Counted cash is summed from the denomination counts in double and narrowed to float. For
        // example, 2 twenties, 3 ones and 4 quarters give 40 + 3 + 1.0 = 44.0.
        float c = (float) ((hundreds * 100) + (fifties * 50) + (twenties * 20) + (tens * 10) + (fives * 5) + ones + (quarters * 0.25) + (dimes * 0.1) + (nickels * 0.05) + (pennies * 0.01));
        valueMapping.put("Total Cash", c);
        valueMapping.put("Total Credit", card);
        // Each difference is counted minus recorded: 44.0 counted against 45.0 recorded cash shows
        // -1.00. "Total (+/-)" shows the negated remainder, and "Total" shows counted cash plus
        // card.
        valueMapping.put("Cash (+/-)", c - cash);
        valueMapping.put("Credit (+/-)", card - credit);
        valueMapping.put("Total (+/-)", -remainder);
        valueMapping.put("Total", c + card);
        intMapping.put("$100", hundreds);
        intMapping.put("$50", fifties);
        intMapping.put("$20", twenties);
        intMapping.put("$10", tens);
        intMapping.put("$5", fives);
        intMapping.put("$1", ones);
        intMapping.put("25\u00A2", quarters);
        intMapping.put("10\u00A2", dimes);
        intMapping.put("5\u00A2", nickels);
        intMapping.put("1\u00A2", pennies);
        // t is true only until the first section title is drawn.
        boolean t = true;
        
        for (Map.Entry<String, String[]> entry : titles.entrySet()) {
            String string = entry.getKey();
            Rectangle2D bounds = graphics.getFontMetrics().getStringBounds(string, graphics);
            
            if (t) {
                // Only the first title gets an extra baseline drop, as with the header lines, so
                // text does not overlap the rule.
                y += (int) Math.round(bounds.getHeight());
            }
            
            t = false;
            graphics.drawString(string, x + paddingLeft, y);
            y += (int) Math.round(bounds.getHeight());
            
            for (String s : entry.getValue()) {
                bounds = graphics.getFontMetrics().getStringBounds(s, graphics);
                graphics.drawString(s, x + (paddingLeft * 2), y);
                // A label found in valueMapping prints as dollars; otherwise its count comes from
                // intMapping. "Cash" is both a section title and a payment item, but only items
                // are looked up, so it shows the recorded cash.
                String value = valueMapping.containsKey(s) ? String.format("$%.2f", valueMapping.get(s)) : String.format("%d", intMapping.get(s));
                // Values are right-aligned at the page midline minus paddingRight. Labels are
                // indented by two paddings and titles by one.
                graphics.drawString(value, x + (int) Math.round(width / 2.0) - paddingRight - graphics.getFontMetrics().stringWidth(value), y);
                y += (int) Math.round(bounds.getHeight());
            }
        }
        
        // The right column starts at y2 with x at the midline. The full width is passed, so the
        // callee's width/2 alignment ends paddingRight before the page's right edge.
        print(root, graphics, x + (int) Math.round(width / 2.0), y2, width, 0, paddingLeft, paddingRight, true);
        
        return PAGE_EXISTS;
    }
    
    /**
     * Draws every child of item (never item itself) below baseline y, and then each child's
     * descendants one paddingLeft further indented. It returns how far y moved so the caller can
     * continue below the subtree; a null item or a childless one returns 0. t adds one line height
     * before the first child, and is set only at the top level.
     */
    private int print(TreeItem<String> item, Graphics graphics, int x, int y, int width, int dx, int paddingLeft, int paddingRight, boolean t) {
        if (item == null) {
            return 0;
        }
        
        int a = y;
        
        for (TreeItem<String> i : item.getChildren()) {
            String string = i.getValue();
            Rectangle2D bounds = graphics.getFontMetrics().getStringBounds(string, graphics);
            
            if (t) {
                y += (int) Math.round(bounds.getHeight());
            }
            
            t=false;
            // The value is split on every colon. Exactly two parts print as a label and a
            // right-aligned value; any other count prints the whole string at the indent. For
            // example, "Cash: $12.00" splits, while "Time: 10:30" prints as is.
            String[] parts = string.split(":");
            
            if (parts.length == 2) {
                // An entry labeled "Total" is skipped entirely: y does not advance and its
                // children are never visited.
                if ("Total".equals(parts[0].trim())) {
                    continue;
                }
                
                graphics.drawString(parts[0].trim(), x + dx + paddingLeft, y);
                graphics.drawString(parts[1].trim(), x + (int) Math.round(width / 2.0) - paddingRight - graphics.getFontMetrics().stringWidth(parts[1].trim()), y);
            } else {
                graphics.drawString(string, x + dx + paddingLeft, y);
            }
            y += (int) Math.round(bounds.getHeight());
            // The subtree's height is added so the next sibling starts below all grandchildren. A
            // child with two 12-point leaf children moves y by 12 + 24 = 36.
            y += print(i, graphics, x, y, width, dx + paddingLeft, paddingLeft, paddingRight, false);
        }
        
        // The difference from the starting baseline is the vertical space this subtree used.
        return y - a;
    }
}
