package com.garteza.database;

import com.garteza.entity.Saved;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for saved.xml as DataHelper.createSavedXML writes it: one state element per state
 * with id, created, rom_id, file_path and name.
 */
public class StateXmlHelper extends DefaultHandler {

	private List<Saved> empList = new ArrayList<Saved>();
	private Saved state;
	private StringBuilder text = new StringBuilder();

	public List<Saved> getEmpList() {
		return empList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		if (qName.equals("state"))
			state = new Saved();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString();
		if (qName.equals("state"))
			empList.add(state);
		else if (qName.equals("id"))
			state.setId(Integer.parseInt(value));
		else if (qName.equals("created"))
			state.setCreated(value);
		else if (qName.equals("rom_id"))
			state.setRomId(Integer.parseInt(value));
		else if (qName.equals("file_path"))
			state.setPath(value);
		else if (qName.equals("name"))
			state.setName(value);
	}
}
