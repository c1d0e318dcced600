// Stand-in for the engine, written from the project's callers: only the members they call.
package org.xmeta;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Thing files: element tag = type name, XML attributes = thing attributes, child elements = child
 * things. Text between elements is ignored.
 */
class ThingXml {
	static Element parseRoot(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new ByteArrayInputStream(xml));
		return doc.getDocumentElement();
	}

	static Thing read(byte[] xml) throws Exception {
		Thing thing = new Thing();
		fill(thing, parseRoot(xml));
		return thing;
	}

	/** Sets the type name, puts the attributes and appends the children of the element. */
	static void fill(Thing thing, Element element) {
		thing.thingName = element.getTagName();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			String name = attr.getNodeName();
			if (!name.equals("xmlns") && !name.startsWith("xmlns:")) {
				thing.attributes.put(name, attr.getNodeValue());
			}
		}
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				Thing child = new Thing();
				fill(child, (Element) nodes.item(i));
				child.parent = thing;
				thing.children.add(child);
			}
		}
	}

	static String toXml(Thing thing) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		write(thing, sb, "");
		return sb.toString();
	}

	static void write(Thing thing, StringBuilder sb, String indent) {
		String tag = validName(thing.getThingName()) ? thing.getThingName() : "thing";
		sb.append(indent).append('<').append(tag);
		Map<String, Object> attrs;
		synchronized (thing.attributes) {
			attrs = new LinkedHashMap<String, Object>(thing.attributes);
		}
		for (Map.Entry<String, Object> entry : attrs.entrySet()) {
			Object value = entry.getValue();
			if (value == null || !validName(entry.getKey())) {
				continue;
			}
			String text = value instanceof Thing ? ((Thing) value).getMetadata().getPath() : String.valueOf(value);
			sb.append(' ').append(entry.getKey()).append("=\"").append(escape(text)).append('"');
		}
		List<Thing> childs = new ArrayList<Thing>(thing.children);
		if (childs.isEmpty()) {
			sb.append("/>\n");
			return;
		}
		sb.append(">\n");
		for (Thing child : childs) {
			write(child, sb, indent + "    ");
		}
		sb.append(indent).append("</").append(tag).append(">\n");
	}

	static boolean validName(String name) {
		if (name == null || name.isEmpty() || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_')) {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':')) {
				return false;
			}
		}
		return true;
	}

	static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\n': sb.append("&#10;"); break;
			case '\r': sb.append("&#13;"); break;
			case '\t': sb.append("&#9;"); break;
			default:
				// characters XML 1.0 cannot hold are dropped
				if (c >= 0x20 || c == '\n') {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
