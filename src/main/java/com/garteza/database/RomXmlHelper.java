package com.garteza.database;

import com.garteza.entity.Rom;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for rom.xml as DataHelper.createRomXML writes it: one rom element per ROM with
 * id, file_path, name, title and checksum.
 */
public class RomXmlHelper extends DefaultHandler {

	private List<Rom> empList = new ArrayList<Rom>();
	private Rom rom;
	private StringBuilder text = new StringBuilder();

	public List<Rom> getEmpList() {
		return empList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		if (qName.equals("rom"))
			rom = new Rom();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString();
		if (qName.equals("rom"))
			empList.add(rom);
		else if (qName.equals("id"))
			rom.setId(Integer.parseInt(value));
		else if (qName.equals("file_path"))
			rom.setFilePath(value);
		else if (qName.equals("name"))
			rom.setName(value);
		else if (qName.equals("title"))
			rom.setTitle(value);
		else if (qName.equals("checksum"))
			rom.setChecksum(value);
	}
}
