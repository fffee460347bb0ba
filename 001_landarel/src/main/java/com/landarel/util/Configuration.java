/*
 * Keeps local settings in an XML file and an in-memory map, and registers this machine as a
 * Terminal in the database. The constructor makes sure a complete file exists in the directory
 * from Directory.home, copying the bundled default otherwise. It parses the file into a DOM and
 * copies non-empty properties into the map through load. It then fills in the system id and config
 * name, saves if either changed, and finds or creates the Terminal whose address is the system id,
 * linking it to the Store whose nickname matches the store property. store edits both the map and
 * the DOM, but only save writes the file.
 */
package com.landarel.util;

import com.landarel.db.location.Store;
import com.landarel.db.location.Terminal;
import com.landarel.io.AppContext;
import com.landarel.io.EntryQueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A class which represents all local configuration settings for 40andGo.
 */
public class Configuration {

	/**
	 * Property names; updated treats the file as complete only when a property element carries
	 * each of these eight names.
	 */
	public static final String SYSTEM_ID = "system-id";
	public static final String STORE = "store";
	public static final String CONFIG = "config";
	public static final String CASH_DRAWER = "cashdrawer";
	public static final String WEB_CAMERA = "camera";
	public static final String RECEIPT_PRINTER = "printer.receipt";
	public static final String CARD_PRINTER = "printer.card";
	public static final String DOCUMENT_PRINTER = "printer.document";
	
	/**
	 * Current values, filled by load, store and the second constructor; it is a ConcurrentHashMap,
	 * so lookup with a null key throws NullPointerException.
	 */
	private final Map<String, String> mapping;
	private final File file;
	/**
	 * DOM parsed once in the constructor; store edits it in place and save writes it back to the
	 * file.
	 */
	private final Document document;

	public Configuration(AppContext ctx) throws URISyntaxException, ParserConfigurationException, IOException, SAXException {
		
		this.mapping = new ConcurrentHashMap<>();
		
		if (ctx == null) {
      throw new IllegalArgumentException();
    }
		
		Directory directory = Directory.home("40andgo");
		File file = directory.file("40andgo.xml");
		
		// Replace the file with the bundled default when it is missing, empty or lacks a property
		if (!updated(file)) {
			InputStream stream = ClassLoader.getSystemResourceAsStream("40andgo.xml");
			if (stream == null) {
				throw new IllegalStateException("Configuration file missing on this filesystem.");
			}
			boolean success = directory.save(stream, "40andgo.xml", true);
			if (!success) {
				throw new IllegalStateException("Unable to create configuration file on filesystem.");
			}
		}
		
		this.file = file;
		// External entities and external DTD loading are switched off, so parsing does not fetch
		// anything beyond the file itself.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder;
		builder = factory.newDocumentBuilder();
		this.document = builder.parse(file);
		
		// load must run first because the lookups below read only the map, never the DOM.
		load();
		boolean saveRequired = false;
		
		// A missing or empty system id is replaced with Hardware.getMacAddress, and the file is
		// saved only if that returned an address.
		if (lookup(SYSTEM_ID) == null) {
			String address = Hardware.getMacAddress();
			if (address != null) {
				store(SYSTEM_ID, address);
			}
			saveRequired = (address != null);
		}
		
		String config = lookup(CONFIG);
		// The config property follows the running context: if the file names one config and
		// ctx.config() another, the context's name is stored and the file saved.
		if ((config == null) || !Objects.equals(ctx.config().name(), config)) {
			store(CONFIG, ctx.config().name());
			saveRequired = true;
		}
		
		if (saveRequired) {
			save();
		}
		
		String id = lookup(SYSTEM_ID);
		// Without a system id no terminal can be matched, so database registration is skipped.
		if (id == null) {
			return;
		}
		
		String nickname = lookup(STORE);
		
		// Terminals are keyed by their address field; only the first match is used.
		List<Terminal> terminals = ctx.db.select(Terminal.class).equals("address", id).find();
		
		if (!terminals.isEmpty()) {
			Terminal terminal = terminals.get(0);
			Store store = terminal.getStore();
			// The store link is refreshed when it is absent or its nickname differs from the file;
			// every store with the matching nickname is assigned and saved in turn, so with
			// several matches the last one wins.
			if ((store == null) || !store.getNickname().equals(nickname)) {
				ctx.db.select(Store.class).find().each(matchingStore -> {
					if (matchingStore.getNickname().equals(nickname)) {
						terminal.setStore(matchingStore);
						ctx.db.saveOrUpdate(terminal, matchingStore);
					}
				});
			}
			// The terminal reaches the context even when no store matched.
			ctx.terminal(terminal);
		} else {
			// A new terminal goes through saveOrUpdate only when some store matches the nickname;
			// otherwise it is handed to the context without being saved here.
			Terminal terminal = new Terminal(id);
			ctx.db.select(Store.class).find().each(matchingStore -> {
				if (matchingStore.getNickname().equals(nickname)) {
					terminal.setStore(matchingStore);
					ctx.db.saveOrUpdate(terminal, matchingStore);
				}
			});
			ctx.terminal(terminal);
		}
	}
	
	/**
	 * Entries from mapping override file values in the map only; they are not written into the
	 * DOM, so save does not persist them.
	 */
	public Configuration(AppContext ctx, Map<String, String> mapping) throws ParserConfigurationException, IOException, SAXException, URISyntaxException {
		this(ctx);
		this.mapping.putAll(mapping);
	}
	
	/**
	 * Checks whether the file exists, is non-empty and declares every known property.
	 */
	private boolean updated(File file) {
		
		boolean systemId = false;
    boolean store = false;
    boolean config = false;
		boolean cashdrawer = false;
		boolean camera = false;
		boolean printerReceipt = false;
		boolean printerCard = false;
		boolean printerDocument = false;
		
		try {
			// A missing or zero-length file counts as out of date, as does one that cannot be
			// opened or parsed.
			if (!file.exists()) {
				return false;
			}
			try (FileInputStream input = new FileInputStream(file)) {
				if (input.getChannel().size() == 0) {
					return false;
				}
			}
		} catch (IOException e) {
			return false;
		}
		
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = factory.newDocumentBuilder().parse(file);
			Element element = document.getDocumentElement();
			// getElementsByTagName matches property elements at any depth below the root, not only
			// direct children.
			NodeList properties = element.getElementsByTagName("property");
			for (int i = 0 ; i < properties.getLength(); i ++) {
				Node node = properties.item(i);
				if (node instanceof Element) {
					String name = ((Element) properties.item(i)).getAttribute("name");
					switch (name) {
  					case SYSTEM_ID:
  						systemId = true;
  						break;
  					case STORE:
  						store = true;
  						break;
  					case CONFIG:
  						config = true;
  						break;
  					case CASH_DRAWER:
  						cashdrawer = true;
  						break;
  					case WEB_CAMERA:
  						camera = true;
  						break;
  					case RECEIPT_PRINTER:
  						printerReceipt = true;
  						break;
  					case CARD_PRINTER:
  						printerCard = true;
  						break;
  					case DOCUMENT_PRINTER:
  						printerDocument = true;
  						break;
  					default:
  					  break;
					}
				}
			}
		} catch (SAXException | IOException | ParserConfigurationException e) {
			return false;
		}
		
		// Unknown property names are ignored; all eight known names must appear, with or without
		// text.
		return systemId && store && config && cashdrawer && camera && printerReceipt && printerCard && printerDocument;
	}
	
	/**
	 * Save the configuration set to the XML file.
	 */
	public void save() {
    try {
      // Serializes the whole DOM over the file; any failure is printed and swallowed, so callers
      // cannot tell whether the write succeeded.
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      Result output = new StreamResult(file);
      Source input = new DOMSource(document);
      transformer.transform(input, output);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
	
	/**
	 * Populate this object's configuration set by reading fields from the underlying XML file.
	 */
	public void load() {
		// Properties with empty text are skipped, so they stay absent from the map and lookup
		// returns null for them, which is what lets the constructor fill an empty system id.
		Element element = document.getDocumentElement();
		NodeList properties = element.getElementsByTagName("property");
		for (int i = 0 ; i < properties.getLength(); i ++) {
			Node node = properties.item(i);
			if (node instanceof Element) {
				String content = properties.item(i).getTextContent();
				if ((content != null) && !"".equals(content)) {
					String name = ((Element) properties.item(i)).getAttribute("name");
					store(name, content);
				}
			}
		}
	}
	
	/**
	 * Store a configuration value.
	 * @param key The key by which it can be retrieved.
	 * @param value The value to be stored.
	 */
	public void store(String key, String value) {
		if (key == null) {
	    return;
	  }
		// The map always takes the value, but only property elements already named key get new
		// text; a key with no element lives in memory only and is never saved.
		mapping.put(key, value);
		Element element = document.getDocumentElement();
		NodeList properties = element.getElementsByTagName("property");
		for (int i = 0 ; i < properties.getLength(); i ++) {
			Node node = properties.item(i);
			if (node instanceof Element) {
				String name = ((Element) node).getAttribute("name");
				if (name.equals(key)) {
				  node.setTextContent(value);
				}
			}
		}
	}
	
	/**
	 * Returns the value mapped to the specified key.
	 */
	public String lookup(String key) {
		// Reads only the map, so edits made to the file after load are not seen.
		return mapping.get(key);
	}
	
	/**
	 * Returns the keys that are used in this configuration set.
	 * @return A string array of the keys used in this configuration set.
	 */
	public String[] keys() {
		// Returns a snapshot array; later store calls do not change it.
		return mapping.keySet().toArray(new String[mapping.size()]);
	}
	
	/**
	 * Returns the values that are used in this configuration set.
	 * @return A string array of the values used in this configuration set.
	 */
	public String[] values() {
		// Order is the map's iteration order, not the file's.
		return mapping.values().toArray(new String[mapping.size()]);
	}
}
