/*
 * Keeps a registry of raw byte command sequences per printer name, keyed by command names such as
 * opening a drawer or cutting paper. Printer and command names are lowercased when stored and when
 * looked up, so lookups ignore case. The static block registers one printer's entries when the
 * class loads.
 */
package com.landarel.awt;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrinterCommands {
	
	public static final String OPEN_DRAWER = "OpenDrawer";
	public static final String OPEN_DRAWER_2 = "OpenDrawer2";
	public static final String FULL_CUT = "FullCut";
	public static final String PARTIAL_CUT = "PartialCut";
	
	/**
	 * Both the outer and inner maps are concurrent, so stores and lookups may run from several
	 * threads without outside locking.
	 */
	private static Map<String, Map<String, byte[]>> printerCommands = new ConcurrentHashMap<>();
	
	static {
		store("EPSON TM-T20II Receipt", OPEN_DRAWER, new byte[]{ 0x1B, 0x70, 0x30, 0x37, 0x79 });
		store("EPSON TM-T20II Receipt", FULL_CUT, new byte[]{ 0x1B, 0x6D });
	}
	
	/**
	 * Returns null for a null argument, an unknown printer or an unknown command.
	 */
	public static byte[] lookup(String printer, String key) {
		if(printer == null || key == null) return null;
		Map<String, byte[]> printerMapping = printerCommands.get(printer.toLowerCase());
		if(printerMapping == null) return null;
		
		return printerMapping.get(key.toLowerCase());
	}

	public static Map<String, byte[]> lookup(String printer) {
		if(printer == null) return null;
		Map<String, byte[]> printerMapping = printerCommands.get(printer.toLowerCase());
		if(printerMapping == null) return null;
		
		// Returns a copy, so changes to the result don't reach the registry.
		return new HashMap<>(printerMapping);
	}
	
	/**
	 * An existing printer's mapping is merged with putAll, and new entries replace old ones with
	 * the same key. An unknown printer gets a concurrent copy of the given map.
	 */
	public static void store(String printer, Map<String, byte[]> commands) {
		if(printer == null || commands == null) return;
		
		printer = printer.toLowerCase();
		
		Map<String, byte[]> lowered = new HashMap<>();
		for(Map.Entry<String, byte[]> entry : commands.entrySet()) {
			lowered.put(entry.getKey().toLowerCase(), entry.getValue());
		}
		
		Map<String, byte[]> printerMapping = printerCommands.get(printer);
		if(printerMapping != null) {
			printerMapping.putAll(lowered);
			return;
		}
		
		printerCommands.put(printer.toLowerCase(), new ConcurrentHashMap<>(lowered));
	}
	
	/**
	 * Creates the printer's mapping on first use. Otherwise it adds to the existing mapping,
	 * replacing any command already stored under the same key.
	 */
	public static void store(String printer, String key, byte[] command) {
		if(printer == null || key == null) return;
		
		printer = printer.toLowerCase();
		key = key.toLowerCase();
		
		Map<String, byte[]> printerMapping = printerCommands.get(printer);
		if(printerMapping != null) {
			printerMapping.put(key.toLowerCase(), command);
			return;
		}
		
		printerMapping = new ConcurrentHashMap<>();
		printerMapping.put(key.toLowerCase(), command);
		
		Map<String, byte[]> existing = printerCommands.putIfAbsent(printer.toLowerCase(), printerMapping);
		if(existing != null) existing.put(key.toLowerCase(), command);
	}
}
