package com.garteza.database;

import com.garteza.entity.Rom;

/**
 * Reads rom.xml as DataHelper.createRomXML writes it: one rom element per ROM with id, file_path,
 * name, title and checksum.
 */
public class RomXmlHelper extends XmlListHandler<Rom> {

	public RomXmlHelper() {
		super("rom");
	}

	@Override
	Rom create() {
		return new Rom();
	}

	@Override
	void set(String element, String value) {
		if (element.equals("id"))
			current.setId(Integer.parseInt(value));
		else if (element.equals("file_path"))
			current.setFilePath(value);
		else if (element.equals("name"))
			current.setName(value);
		else if (element.equals("title"))
			current.setTitle(value);
		else if (element.equals("checksum"))
			current.setChecksum(value);
	}
}
