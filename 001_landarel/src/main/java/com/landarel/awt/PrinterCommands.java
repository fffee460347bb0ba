package com.landarel.awt;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Responsible for mapping model specific commands to control receipt printers and to interact with cash drawers configured to them.
 * This catalog allows the user to write raw ESC / POS commands to devices.
 * 
 */
public class PrinterCommands {

    /**
     * Open the cash drawer or cash drawer signal.
     */
    public static final String OPEN_DRAWER  = "OpenDrawer";
    /**
     * Open the cash drawer or cash drawer signal for a second device.
     */
    public static final String OPEN_DRAWER_2 = "OpenDrawer2";
    /**
     * Perform a full cut after a print job.
     */
    public static final String FULL_CUT = "FullCut";
    /**
     * Perform a partial cut after a print job.
     */
    public static final String PARTIAL_CUT = "PartialCut";

    /**
     * The default printer to use when no other printer can be found to match one.
     */
    public static final String DEFAULT_PRINTER = "EPSON TM-T20II Receipt";

    /**
     * Stores printer to printer-command mappings.
     */
    private static Map<String, Map<String, byte[]>> printerCommands = new ConcurrentHashMap<>();

    // Register the commands of the default printer.
    static {

        PrinterCommands.store(PrinterCommands.DEFAULT_PRINTER, PrinterCommands.OPEN_DRAWER, new byte[] { 27, 112, 48, 55, 121 });
        PrinterCommands.store(PrinterCommands.DEFAULT_PRINTER, PrinterCommands.FULL_CUT, new byte[] { 27, 109 });

    }

    /**
     * Attempts to look up a specific mapping a printer to a specific printer command configured.
     * 
     * @param printerName
     *            The name of the printer.
     * 
     * @param printerCommandMapping
     *            The command mapping to use, generally an enum or string name of a specific Escape / POS command.
     * 
     * @return Raw byte-command | {@code null} if a mapping does not exist or parameters were {@code null}.
     * 
     * @see PrinterCommands
     * 
     */
    public static byte[] lookup(String printerName, String printerCommandMapping) {

        // If either of the parameters are null then you have nothing.
        if ((printerName == null) || (printerCommandMapping == null)) {
            return null;
        }

        // Find the printer and the command associated to it, falling back to the default printer
        Map<String, byte[]> printerMapping = PrinterCommands.printerCommands.get(printerName.toLowerCase());
        if (printerMapping == null) {

            return DEFAULT_PRINTER.equals(printerName) ? null :
                                             PrinterCommands.lookup(PrinterCommands.DEFAULT_PRINTER, printerCommandMapping);

        }

        return printerMapping.get(printerCommandMapping.toLowerCase());

    }

    /**
     * Attempts to look up a specific mapping a printer to a collection of printer-commands.
     * 
     * @param printerName
     *            The name of the printer.
     * 
     * @return A copy of the mapping of printer-commands | {@code null} if a mapping does not exist or parameters were
     *         {@code null}.
     * 
     * @see PrinterCommands
     * 
     */
    public static Map<String, byte[]> lookup(String printerName) {

        if (printerName == null) {
            return null;
        }

        // Find the printer and the commands associated to it, falling back to the default printer
        Map<String, byte[]> printerMapping = PrinterCommands.printerCommands.get(printerName.toLowerCase());
        if (printerMapping == null) {
            return DEFAULT_PRINTER.equals(printerName) ? null : PrinterCommands.lookup(DEFAULT_PRINTER);
        }

        return new HashMap<>(printerMapping);

    }

    /**
     * Stores a collection of printer-commands for a specified printer.
     * 
     * @param printerName
     *            The name of the printer.
     * 
     * @param printerCommands
     *            A mapping of printer commands to use with the specified printer.
     * 
     * @see PrinterCommands
     * 
     */
    public static void store(String printerName, Map<String, byte[]> printerCommands) {

        if ((printerName == null) || (printerCommands == null)) {
            return;
        }
        printerName = printerName.toLowerCase();

        Map<String, byte[]> printerMapping = PrinterCommands.printerCommands.get(printerName);
        if (printerMapping != null) {

            for (Map.Entry<String, byte[]> entry : printerCommands.entrySet()) {
                printerMapping.put(entry.getKey().toLowerCase(), entry.getValue());
            }
            return;

        }

        printerMapping = new ConcurrentHashMap<>();
        for (Map.Entry<String, byte[]> entry : printerCommands.entrySet()) {
            printerMapping.put(entry.getKey().toLowerCase(), entry.getValue());
        }
        PrinterCommands.printerCommands.put(printerName.toLowerCase(), printerMapping);

    }

    /**
     * Stores a specified printer-command into the registry.
     * 
     * @param printerName
     *            The name of the printer.
     * 
     * @param printerCommandMapping
     *            The command mapping to use, generally an enum or string name of a specific Escape / POS command.
     * 
     * @param chars
     *            The raw bytes to store.
     * 
     * @see PrinterCommands
     * 
     */
    public static void store(String printerName, String printerCommandMapping, byte[] chars) {

        if ((printerName == null) || (printerCommandMapping == null)) {
            return;
        }

        printerName = printerName.toLowerCase();
        printerCommandMapping = printerCommandMapping.toLowerCase();

        // Find the printer and the command associated to it
        Map<String, byte[]> printerMapping = PrinterCommands.printerCommands.get(printerName);
        if (printerMapping != null) {

            printerMapping.put(printerCommandMapping.toLowerCase(), chars);
            return;

        }

        printerMapping = new ConcurrentHashMap<>();
        printerMapping.put(printerCommandMapping.toLowerCase(), chars);
        Map<String, byte[]> existing = PrinterCommands.printerCommands.putIfAbsent(printerName.toLowerCase(), printerMapping);
        if (existing != null) {
            existing.put(printerCommandMapping.toLowerCase(), chars);
        }

    }

}
