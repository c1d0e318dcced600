package telbedor.lang.util;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xmeta.Thing;
import org.xml.sax.SAXException;

public class ThingUtils {
	/**
	 * True when the thing is a thing of telbedor.lang.MetaDescriptor3 (through its descriptors or
	 * what they extend).
	 */
	public static boolean isDefinedByMetaDescriptor3(Thing thing) {
		return thing.isThingByName("telbedor.lang.MetaDescriptor3");
	}
	
	/**
	 * Adds every top element of the XML (one or several elements, an XML declaration allowed) as a
	 * child thing of the thing.
	 */
	public static void addChildren(Thing thing, String xml) throws IOException, ParserConfigurationException, SAXException {
		xml = xml.trim();
		if(xml.startsWith("<?xml")) {
			xml = xml.substring(xml.indexOf("?>") + 2);
		}
		
		Thing temp = new Thing();
		try {
			temp.parseXML("<thing>" + xml + "</thing>");
		}catch(IOException | ParserConfigurationException | SAXException | RuntimeException e) {
			throw e;
		}catch(Exception e) {
			throw new IOException(e);
		}
		
		for(Thing child : temp.getChilds()) {
			thing.addChild(child);
		}
	}
}
