package com.garteza.database;

import com.garteza.entity.Saved;

/**
 * Reads saved.xml as DataHelper.createSavedXML writes it: one state element per state with id,
 * created, rom_id, file_path and name.
 */
public class StateXmlHelper extends XmlListHandler<Saved> {

	public StateXmlHelper() {
		super("state");
	}

	@Override
	Saved create() {
		return new Saved();
	}

	@Override
	void set(String element, String value) {
		if (element.equals("id"))
			current.setId(Integer.parseInt(value));
		else if (element.equals("created"))
			current.setCreated(value);
		else if (element.equals("rom_id"))
			current.setRomId(Integer.parseInt(value));
		else if (element.equals("file_path"))
			current.setPath(value);
		else if (element.equals("name"))
			current.setName(value);
	}
}
