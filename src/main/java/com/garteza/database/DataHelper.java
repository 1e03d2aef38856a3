/*
 * Keeps a catalogue of game images and their saved states in an SQLite file copied from the app's
 * assets, and mirrors both tables into two XML files in a folder on external storage. The
 * constructor deploys the database if it is absent and creates that folder. Each query method
 * opens the database at databasePath, works, and closes it before returning normally, holding the
 * handle in the shared field database, so a method that calls another must finish with one handle
 * before opening the next. The add and delete entry points rewrite the matching XML file, while
 * the load methods read XML back with that rewrite turned off.
 */
package com.garteza.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.garteza.entity.Rom;
import com.garteza.entity.Saved;
import com.garteza.utils.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataHelper {

	/**
	 * Folder name under the external storage root; it is static so the static getFilePath can read
	 * it without an instance.
	 */
	public static String fileDirectory = "obrarix";
	
	/**
	 * Supplies the package name for databasePath and the asset manager for deployDataBase.
	 */
	Context mContext = null;

	/**
	 * Filled by the constructor; every openDatabase call in this class uses it.
	 */
	public String databasePath = "";
	public String databaseName = "obrarix.sqlite";
	/**
	 * Replaced by each query method and closed before it returns normally, so after any such call
	 * it refers to a closed database.
	 */
	public SQLiteDatabase database = null;
	public File databaseFile;

	public DataHelper(Context context) {

		mContext = context;
		// Joins the package name and databaseName into the location inside the app's private data
		// folder.
		databasePath = "data/data/" + mContext.getPackageName() + "/"
				+ databaseName;
		databaseFile = new File(databasePath);
		// The bundled copy is deployed only when no file exists, so a database already holding
		// user rows is never replaced; a failed copy is only printed and construction carries on.
		if (!databaseFile.exists()) {
			try {
				deployDataBase(databaseName, databasePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Runs on every construction so the XML files and copied images have a folder to go into.
		createDirectory();
	}
	/*
	 * XML
	 */
	public void loadRomXML(){
		// RomXmlHelper collects Rom objects from rom.xml, and each goes to addRom with copy false,
		// so the file is not copied again and rom.xml is not rewritten while it is being read.
		// addRom skips entries whose file checksum is already stored. A parse or I/O failure,
		// including a missing file, is printed and ends the load, and entries after a failing one
		// are not added.
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		try {
			SAXParser saxParser = saxParserFactory.newSAXParser();
			RomXmlHelper romXmlHandler = new RomXmlHelper();

			saxParser.parse(new File(getFilePath() + "rom.xml"), romXmlHandler);
			List<Rom> romList = romXmlHandler.getList();
			
			// Now iterate through them
			for (Rom r : romList) {
				addRom(r, false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Same flow for saved.xml: each Saved goes to addState with xml false, which resolves its
	 * image id and inserts or updates it. Entries whose image cannot be resolved make addState
	 * return false and are silently skipped.
	 */
	public void loadStateXML(){

		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		try {
			SAXParser saxParser = saxParserFactory.newSAXParser();
			StateXmlHelper stateXmlHandler = new StateXmlHelper();

			saxParser.parse(new File(getFilePath() + "saved.xml"), stateXmlHandler);
			List<Saved> stateList = stateXmlHandler.getList();
			Log.d("STATE LOADED", "YES");
			// Now iterate through them
			Log.d("STATE LIST SIZE", String.valueOf(stateList.size()));
			for (Saved s : stateList) {
				Log.d("STATE LOAD ROM", String.valueOf(s.getRomId()));
				addState(s, false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Replaces rom.xml with the current images list. getRomCollection leaves out rows whose file
	 * no longer exists, so those rows drop out of the XML. The favorite and image columns are not
	 * written. Configuration errors propagate to the caller; a failed transform is only printed.
	 */
	public void createRomXML() throws ParserConfigurationException, TransformerConfigurationException {
		
		ArrayList<Rom> romlist = getRomCollection();

		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		// root elements
		Document doc = docBuilder.newDocument();
		Element rootElement = doc.createElement("roms");
		doc.appendChild(rootElement);


		// rom elements
		for (Rom r : romlist) {
			Log.d("STATE", "OI");
			Element romElement = doc.createElement("rom");
			rootElement.appendChild(romElement);

			// id element
			Element id = doc.createElement("id");
			// When the parsed id is above zero, addRom inserts it explicitly, so writing it here
			// lets a reload keep the same ids.
			id.appendChild(doc.createTextNode(String.valueOf(r.getId())));
			romElement.appendChild(id);

			// file_path element
			Element filePath = doc.createElement("file_path");
			filePath.appendChild(doc.createTextNode(r.getFilePath()));
			romElement.appendChild(filePath);

			// name element
			Element name = doc.createElement("name");
			name.appendChild(doc.createTextNode(r.getName()));
			romElement.appendChild(name);
			
			// title element
			Element title = doc.createElement("title");
			title.appendChild(doc.createTextNode(r.getTitle()));
			romElement.appendChild(title);

			// checksum element
			Element checksum = doc.createElement("checksum");
			checksum.appendChild(doc.createTextNode(r.getChecksum()));
			romElement.appendChild(checksum);

		}
				
		
		
		// write the content into xml file
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new File(getFilePath() + "rom.xml"));

		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Replaces saved.xml with the current states list. getStateCollection excludes autosave rows
	 * and rows whose file is gone, so neither reaches the XML; slot and the autosave flag are not
	 * written either.
	 */
	public void createSavedXML() throws ParserConfigurationException, TransformerConfigurationException {
		
		ArrayList<Saved> savedlist = getStateCollection();

		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		// root elements
		Document doc = docBuilder.newDocument();
		Element rootElement = doc.createElement("states");
		doc.appendChild(rootElement);


		// state elements
		for (Saved s : savedlist) {
			Log.d("STATE", "OI");
			Element stateElement = doc.createElement("state");
			rootElement.appendChild(stateElement);

			// id element
			Element id = doc.createElement("id");
			id.appendChild(doc.createTextNode(String.valueOf(s.getId())));
			stateElement.appendChild(id);

			// created element
			Element created = doc.createElement("created");
			// Written exactly as stored, in the format produced by getDateTime.
			created.appendChild(doc.createTextNode(s.getCreated()));
			stateElement.appendChild(created);

			// rom_id element
			Element romId = doc.createElement("rom_id");
			romId.appendChild(doc.createTextNode(String.valueOf(s.getRomId())));
			stateElement.appendChild(romId);
			
			// file_path element
			Element path = doc.createElement("file_path");
			path.appendChild(doc.createTextNode(s.getPath()));
			stateElement.appendChild(path);

			// name element
			Element name = doc.createElement("name");
			name.appendChild(doc.createTextNode(s.getName()));
			stateElement.appendChild(name);

		}
				
		
		
		// write the content into xml file
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new File(getFilePath() + "saved.xml"));

		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
		}

	}
	
	/*
	 * HELPERS
	 */
	
	public void createDirectory(){
		// mkdirs returns false when the folder already exists as well as when it cannot be made,
		// and neither case stops construction; any exception here is swallowed.
		try {
			String path = getFilePath();
			Log.d("PATH", path);
			File f = new File(path);
			// create the folder if it is not exist
			if (!f.mkdirs()) {
				f.isDirectory();
			}
			
			
		} catch(Exception e){
		}
	}
	
	/**
	 * The result ends with a slash so callers append a bare file name; a storage root of /sdcard
	 * gives /sdcard/obrarix/.
	 */
	public static String getFilePath(){
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileDirectory +"/";
	}

	/**
	 * The copy keeps the source file name, and FileUtils.copyFile overwrites an existing
	 * destination of that name. Any failure returns null, which addRom turns into a false result.
	 */
	public File copyRom(File file){
		String destinationPath = getFilePath() + file.getName();
		Log.d("COPY", destinationPath);
		
		File destination = new File(destinationPath);

		try {

			FileUtils.copyFile(file, destination);
			return destination;

		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Deploy and copy databse from application package to DEVICE 
	 * @param dbName
	 * @param targetPath
	 * @throws IOException
	 */
	private void deployDataBase(String dbName, String targetPath)
			throws IOException {
		// Streams the asset into the target path in 1024-byte chunks, stopping when read returns
		// -1 at end of stream.
		InputStream myInput = mContext.getAssets().open(dbName);

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(targetPath);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];

		int length;

		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/*
	 * STATE
	 */	
	public int getRomIdByPath(String path){
		// Matches the stored file_path string exactly and returns the first row's id, or -1 when
		// none matches. Because addRom stores the canonical path of the copy when copying, a
		// lookup must use that same form to succeed.
		Log.d("ROM PATH", path);
		database = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.OPEN_READWRITE);

		int rom_id = -1;

		String query = "SELECT * FROM roms WHERE file_path = ?;";

		Cursor cursor = database.rawQuery(query,
				new String[] { path });

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();

			rom_id = cursor.getInt(cursor.getColumnIndex("id"));

			cursor.close();
			database.close();
		} else {
			cursor.close();
			database.close();
		}

		return rom_id;

	}
	/**
	 * An autosave is keyed by image id alone and a named state by name plus image id. Since
	 * addState checks this before inserting, it keeps at most one autosave per image and replaces
	 * a named state of the same name instead of adding a duplicate.
	 */
	public boolean stateExists(Saved state) {
		database = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.OPEN_READWRITE);

		boolean flag = false;

		String query;
		Cursor cursor;
		
		if (state.isAutosave()){
			query = "SELECT * FROM states WHERE autosave = 1 AND rom_id = ?;";
			cursor = database.rawQuery(query,
				new String[] { String.valueOf(state.getRomId()) });
		} else {
			query = "SELECT * FROM states WHERE name = ? AND rom_id = ?;";
			cursor = database.rawQuery(query,
					new String[] { state.getName(), String.valueOf(state.getRomId()) });
		}
		
		
		
		int count = cursor.getCount();
		cursor.close();
		database.close();

		if (count > 0)
			flag = true;

		return flag;

	}
	
	/**
	 * Uses the same two keys as stateExists and returns the first matching id, or -1; addState
	 * calls it only after stateExists found a row.
	 */
	public int getStateId(Saved state){
		database = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.OPEN_READWRITE);

		int state_id = -1;

		Cursor cursor;
		String query;
		if (state.isAutosave()){
			query = "SELECT id FROM states WHERE autosave = 1 AND rom_id = ?;";
			cursor = database.rawQuery(query,
					new String[] { String.valueOf(state.getRomId()) });
		} else {
			query = "SELECT id FROM states WHERE name = ? AND rom_id = ?;";
			cursor = database.rawQuery(query,
				new String[] { state.getName(), String.valueOf(state.getRomId()) });
		}

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();

			state_id = cursor.getInt(cursor.getColumnIndex("id"));

			cursor.close();
			database.close();
		} else {
			cursor.close();
			database.close();
		}

		return state_id;

	}
	
	/**
	 * The argument is compared with rom_id, not with the state's own id. Ordering by id descending
	 * with limit 1 picks the newest row if an image has several autosaves; null is returned when
	 * there is none.
	 */
	public Saved getAutoSaveById(int id){
		database = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.OPEN_READWRITE);

		Saved state = null;

		String query = "SELECT * FROM states WHERE autosave = 1 AND rom_id = ? ORDER BY id DESC LIMIT 1;";

		Cursor cursor = database.rawQuery(query,
				new String[] { String.valueOf(id) });

		if (cursor != null && cursor.getCount() != 0) {
			Log.d("TEM", "PEDRO");
			cursor.moveToFirst();

			state = new Saved();

			state.setId(cursor.getInt(cursor.getColumnIndex("id")));
			state.setCreated(cursor.getString(cursor.getColumnIndex("created")));
			state.setSlot(cursor.getInt(cursor.getColumnIndex("slot")));
			state.setName(cursor.getString(cursor.getColumnIndex("name")));
			state.setPath(cursor.getString(cursor.getColumnIndex("file_path")));
			state.setRomId(cursor.getInt(cursor.getColumnIndex("rom_id")));

			cursor.close();
			database.close();
		} else {
			Log.d("NAO TEM", "PEDRO");
			cursor.close();
			database.close();
		}

		return state;
	}
	
	/**
	 * Passes xml true, so saved.xml is rewritten after the insert or update.
	 */
	public boolean addState(Saved state) {
		return addState(state, true);
	}
	/**
	 * Changes only the name of the row with this id and does not rewrite saved.xml, so the XML
	 * keeps the old name until another call regenerates it.
	 */
	public void renameState(String name, int stateId){
		String sql = "UPDATE states SET name = ? WHERE id = ?;";

		database = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.OPEN_READWRITE);

		database.execSQL(
				sql,
				new Object[] { name, 
						stateId });

		database.close();

	}
	
	/**
	 * A positive rom id on the state is used as given; otherwise an image whose file_path equals
	 * the state's path is looked up. A result of -1 means no image matched, nothing is written and
	 * false is returned. Otherwise the row is inserted or updated and true is returned.
	 */
	public boolean addState(Saved state, boolean xml) {
		
		boolean returnVal = false;
		
		// DISCOVER ROM ID
		int romId = state.getRomId();
		if (romId <= 0)
			romId = getRomIdByPath(state.getPath());
			

		if (romId != -1){
			
			// Writes the resolved id back into the caller's object so stateExists, getStateId and
			// the insert all see it.
			state.setRomId(romId);
			
			// CHECK IF STATE ALREADY EXISTS
			if (!stateExists(state)) {
	
				// A positive id, such as one read from saved.xml, is inserted explicitly;
				// otherwise the id column is left out of the insert. In both cases created is set
				// to the current time, not taken from the object.
				if (state.getId() > 0){
					String sql = "INSERT INTO states (id, created, name, file_path, slot, rom_id, autosave) VALUES (?, ?, ?, ?, ?, ?, ?);";
	
					database = SQLiteDatabase.openDatabase(databasePath, null,
							SQLiteDatabase.OPEN_READWRITE);
	
					database.execSQL(
							sql,
							new Object[] { state.getId(), getDateTime(), state.getName(),
									state.getPath(), state.getSlot(), state.getRomId(), state.getAutosave() });
				} else {
					String sql = "INSERT INTO states (created, name, file_path, slot, rom_id, autosave) VALUES (?, ?, ?, ?, ?, ?);";
	
					database = SQLiteDatabase.openDatabase(databasePath, null,
							SQLiteDatabase.OPEN_READWRITE);
	
					database.execSQL(
							sql,
							new Object[] { getDateTime(), state.getName(),
									state.getPath(), state.getSlot(), state.getRomId(), state.getAutosave() });
				}
	
	
			} else {
	
				// For an existing row only the timestamp and file path are refreshed; name, slot
				// and autosave keep their stored values.
				String sql = "UPDATE states SET created = ?, file_path = ? WHERE id = ?;";
				// getStateId opens and closes its own handle, so it runs before this one opens.
				int stateId = getStateId(state);
	
				database = SQLiteDatabase.openDatabase(databasePath, null,
						SQLiteDatabase.OPEN_READWRITE);
	
				database.execSQL(
						sql,
						new Object[] { getDateTime(), state.getPath(), stateId });
	
			}
	
			// Closes whichever handle the chosen branch opened.
			database.close();

			// Runs even for autosaves, although createSavedXML leaves them out of the file.
			if (xml){
				try {
					createSavedXML();
				} catch (TransformerConfigurationException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
			}
				
	
			returnVal = true;
		}
		
		return returnVal;
	}
	
	/**
	 * The int id is concatenated into the where clause in quotes; id 7 gives id = "7". saved.xml
	 * is rewritten whether or not a row was removed, and the state file on disk is not touched.
	 */
	public boolean deleteStateById(int id) {
		
		boolean delete = delete("states", "id = \"" + id + "\"");
		
		try {
			createSavedXML();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		return delete;
	}

	
	/*
	 * ROM
	 */
	public boolean romExists(Rom rom) {
		// Identity is the MD5 of the file content, not its path, so the same image under another
		// name or folder counts as already present.
		String checksum = MD5.getMd5OfFile(rom.getFilePath());
		
		database = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.OPEN_READWRITE);
		
		boolean flag = false;

		String query = "SELECT * FROM roms WHERE checksum = ?;";

		Cursor cursor = database.rawQuery(query, new String[] { checksum });

		int count = cursor.getCount();
		cursor.close();
		database.close();

		if (count > 0)
			flag = true;

		return flag;

	}

	/**
	 * Passes copy true, so the file is copied into the external folder and rom.xml is rewritten.
	 */
	public boolean addRom(Rom rom) {
		return addRom(rom, true);
	}
	
	/**
	 * When a row with the same checksum exists this returns true without changes, so callers
	 * cannot tell an add from an existing entry. With copy the canonical path of the copy is
	 * stored; without it the given path is stored as is. False comes only from a failed copy.
	 */
	public boolean addRom(Rom rom, boolean copy) {
		
		Log.d("COPIAR", "VAII");
		if (romExists(rom))  {
			Log.d("EXISTE", "SIM");
			return true;
		}
		String filePath = "";
		File romFile = new File(rom.getFilePath());
		if (copy){
			File destination = copyRom(romFile);
			// a failed copy (null destination) also ends up here
			try {
				filePath = destination.getCanonicalPath();
			} catch (Exception e) {
				Log.d("FIM", "FIM");
				return false;
				
			}
		}
		else {
			filePath = rom.getFilePath();
		}
		
		
		// Hashed from the original path, the same file romExists hashed, so the stored value
		// matches the existence key.
		String checksum = MD5.getMd5OfFile(rom.getFilePath());

		// As with states, a positive id is inserted explicitly; favorite starts at 0 in both
		// inserts.
		if (rom.getId() > 0){
			String sql = "INSERT INTO roms (id, title_name, rom_name, file_path, image_file, favorite, checksum) VALUES (?, ?, ?, ?, ?, ?, ?);";

			database = SQLiteDatabase.openDatabase(databasePath, null,
					SQLiteDatabase.OPEN_READWRITE);

			database.execSQL(
					sql,
					new Object[] { rom.getId(), rom.getTitle(), rom.getName(),
							filePath, rom.getImageData(), 0, checksum });
			
		} else {
			Log.d("EXECUTA", "EXECUTA");
			
			String sql = "INSERT INTO roms (title_name, rom_name, file_path, image_file, favorite, checksum) VALUES (?, ?, ?, ?, ?, ?);";

			database = SQLiteDatabase.openDatabase(databasePath, null,
					SQLiteDatabase.OPEN_READWRITE);

			database.execSQL(
					sql,
					new Object[] { rom.getTitle(), rom.getName(),
							filePath, rom.getImageData(), 0, checksum });				
		}
		
		database.close();

		// Only the copying path rewrites rom.xml; loadRomXML passes copy false and so never
		// rewrites the file it is reading.
		if (copy)
			try {
				createRomXML();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		
		return true;
	}
	
	/**
	 * Builds the same quoted where clause as deleteStateById and rewrites rom.xml afterwards.
	 * States carrying this rom id and the copied file are left in place.
	 */
	public boolean deleteRomById(int id) {
		boolean delete = delete("roms", "id = \"" + id + "\"");
		
		try {
			createRomXML();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		return delete;
	}

	/**
	 * Returns all rows sorted by title, skipping rows whose file no longer exists; those rows stay
	 * in the table and come back if the file reappears.
	 */
	public ArrayList<Rom> getRomCollection() {
		ArrayList<Rom> dataList = new ArrayList<Rom>();
		database = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.OPEN_READWRITE);

		String query = "SELECT * FROM roms ORDER BY title_name ASC;";

		Cursor cursor = database.rawQuery(query, null);

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();

			do {
				String filePath  = cursor.getString(cursor.getColumnIndex("file_path"));
				File f = new File(filePath);
				if (f.exists()){
					Rom rom = new Rom();
	
					rom.setId(cursor.getInt(cursor.getColumnIndex("id")));
					rom.setName(cursor.getString(cursor.getColumnIndex("rom_name")));
					rom.setTitle(cursor.getString(cursor.getColumnIndex("title_name")));
					rom.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
					rom.setFilePath(filePath);
					rom.setImageData(cursor
							.getBlob(cursor.getColumnIndex("image_file")));
				rom.setChecksum(cursor.getString(cursor
						.getColumnIndex("checksum")));
	
				dataList.add(rom);
			}
	
			} while (cursor.moveToNext());
	
			cursor.close();
			database.close();
		} else {
			cursor.close();
			database.close();
		}
	
		return dataList;
	}
	
	/**
	 * Unlike getRomCollection, the file's existence is not checked; null is returned when no row
	 * has this id.
	 */
	public Rom getRomById(int id) {
		Rom rom = null;

		database = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.OPEN_READWRITE);

		String query = "SELECT * FROM roms WHERE id = ?;";

		Cursor cursor = database.rawQuery(query,
				new String[] { String.valueOf(id) });

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();

			rom = new Rom();

			rom.setId(cursor.getInt(cursor.getColumnIndex("id")));
			rom.setName(cursor.getString(cursor.getColumnIndex("rom_name")));
			rom.setTitle(cursor.getString(cursor.getColumnIndex("title_name")));
			rom.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
			rom.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
			rom.setImageData(cursor.getBlob(cursor.getColumnIndex("image_file")));
			rom.setChecksum(cursor.getString(cursor.getColumnIndex("checksum")));
			
			cursor.close();
			database.close();
		} else {
			cursor.close();
			database.close();
		}

		return rom;
	}
	
	
	/**
	 * Uses the same keys as stateExists and returns the first row with no ordering, unlike
	 * getAutoSaveById, which picks the newest; null when nothing matches.
	 */
	public Saved getStateByData(Saved state) {

		Saved newstate = null;

		database = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.OPEN_READWRITE);

		Cursor cursor;
		String query;
		if (!state.isAutosave()){
			query = "SELECT * FROM states WHERE rom_id = ? AND name = ?;";
			cursor = database.rawQuery(query, new String[] {
					String.valueOf(state.getRomId()), state.getName() });
		} else {
			query = "SELECT * FROM states WHERE rom_id = ? AND autosave = 1;";
			cursor = database.rawQuery(query, new String[] {
					String.valueOf(state.getRomId()) });			
		}		

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();

			newstate = new Saved();

			newstate.setId(cursor.getInt(cursor.getColumnIndex("id")));
			newstate.setCreated(cursor.getString(cursor.getColumnIndex("created")));
			newstate.setSlot(cursor.getInt(cursor.getColumnIndex("slot")));
			newstate.setName(cursor.getString(cursor.getColumnIndex("name")));
			newstate.setPath(cursor.getString(cursor.getColumnIndex("file_path")));
			newstate.setRomId(cursor.getInt(cursor.getColumnIndex("rom_id")));

			cursor.close();
			database.close();
		} else {
			cursor.close();
			database.close();
		}

		return newstate;
	}

	
	
	/**
	 * Returns null when no row has this id; the state file's existence is not checked.
	 */
	public Saved getStateById(int id) {

		Saved state = null;

		database = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.OPEN_READWRITE);

		String query = "SELECT * FROM states WHERE id = ?;";

		Cursor cursor = database.rawQuery(query,
				new String[] { String.valueOf(id) });

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();

			state = new Saved();

			state.setId(cursor.getInt(cursor.getColumnIndex("id")));
			state.setCreated(cursor.getString(cursor.getColumnIndex("created")));
			state.setSlot(cursor.getInt(cursor.getColumnIndex("slot")));
			state.setName(cursor.getString(cursor.getColumnIndex("name")));
			state.setPath(cursor.getString(cursor.getColumnIndex("file_path")));
			state.setRomId(cursor.getInt(cursor.getColumnIndex("rom_id")));

			cursor.close();
			database.close();
		} else {
			cursor.close();
			database.close();
		}

		return state;
	}

	/**
	 * autosave != 1 also drops rows whose autosave is NULL, since a comparison with NULL is not
	 * true. Sorting the created text works as time order because getDateTime writes a zero-padded,
	 * year-first format. Rows whose file is missing are skipped.
	 */
	public ArrayList<Saved> getStateCollection() {
		ArrayList<Saved> dataList = new ArrayList<Saved>();
		database = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.OPEN_READWRITE);

		String query = "SELECT * FROM states WHERE autosave != 1 ORDER BY created DESC;";

		Cursor cursor = database.rawQuery(query, null);

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();

			do {
				String filePath  = cursor.getString(cursor.getColumnIndex("file_path"));
				File f = new File(filePath);
				if (f.exists()){				
					Saved state = new Saved();
	
					state.setId(cursor.getInt(cursor.getColumnIndex("id")));
					state.setCreated(cursor.getString(cursor.getColumnIndex("created")));
					state.setSlot(cursor.getInt(cursor.getColumnIndex("slot")));
					state.setName(cursor.getString(cursor.getColumnIndex("name")));
					state.setPath(filePath);
					state.setRomId(cursor.getInt(cursor.getColumnIndex("rom_id")));
	
					dataList.add(state);
				}
			} while (cursor.moveToNext());

			cursor.close();
			database.close();
		} else {
			cursor.close();
			database.close();
		}

		return dataList;
	}

	/**
	 * Same filtering and ordering as getStateCollection, limited to one image's rows.
	 */
	public ArrayList<Saved> getStateCollectionByRomID(int id) {
		ArrayList<Saved> dataList = new ArrayList<Saved>();
		database = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.OPEN_READWRITE);

		String query = "SELECT * FROM states WHERE rom_id = ? AND autosave != 1 ORDER BY created DESC;";

		Cursor cursor = database.rawQuery(query,
				new String[] { String.valueOf(id) });

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();

			do {
				String filePath  = cursor.getString(cursor.getColumnIndex("file_path"));
				File f = new File(filePath);
				if (f.exists()){	

					Saved state = new Saved();
	
					state.setId(cursor.getInt(cursor.getColumnIndex("id")));
					state.setCreated(cursor.getString(cursor.getColumnIndex("created")));
					state.setSlot(cursor.getInt(cursor.getColumnIndex("slot")));
					state.setName(cursor.getString(cursor.getColumnIndex("name")));
					state.setPath(filePath);
					state.setRomId(cursor.getInt(cursor.getColumnIndex("rom_id")));
	
					dataList.add(state);
				}

			} while (cursor.moveToNext());

			cursor.close();
			database.close();
		} else {
			cursor.close();
			database.close();
		}

		return dataList;
	}

	
	/*
	 * METHODS
	 */
	
	public boolean delete(String tablename, String where) {
		// The where string is used as given, with no bind arguments. The result is true when at
		// least one row was removed; an exception thrown by the delete itself leaves the count at
		// 0 and returns false.
		boolean flag = false;

		database = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.OPEN_READWRITE);
		
		int success = 0;

		try {
			success = database.delete(tablename, where, null);
			database.setTransactionSuccessful();
		} catch (Exception e) {
		}

		database.close();

		if (success > 0){
	
			flag = true;
		}

		return flag;
	}
	
	/**
	 * A new formatter per call gives a 24-hour, zero-padded, year-first string that sorts as text
	 * in time order.
	 */
	private String getDateTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return dateFormat.format(new Date());
	}
}
