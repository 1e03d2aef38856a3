/*
 * A SAX handler base in which subclasses name the item element and map child element names to
 * fields; each closing item tag appends the entity being built to the list that getList returns.
 */
package com.garteza.database;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects one entity for each item element, from the text of its child
 * elements.
 */
abstract class XmlListHandler<T> extends DefaultHandler {

	private final String item;
	private List<T> list = new ArrayList<T>();
	/**
	 * Replaced by create on every opening item tag and filled by the subclass in set.
	 */
	protected T current;
	private StringBuilder text = new StringBuilder();

	XmlListHandler(String item) {
		this.item = item;
	}

	abstract T create();

	abstract void set(String element, String value);

	public List<T> getList() {
		return list;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Cleared at each start tag and only appended to in characters, because SAX may split one
		// text node over several calls.
		text.setLength(0);
		if (qName.equals(item))
			current = create();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Every other closing tag, the root's included, reaches set, and the subclasses ignore
		// names they don't match.
		if (qName.equals(item))
			list.add(current);
		else
			set(qName, text.toString());
	}
}
