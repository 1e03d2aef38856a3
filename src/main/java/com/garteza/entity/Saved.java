/*
 * Holds one saved emulator state record: its id, display name, owning ROM id, state file path,
 * slot, creation time and an autosave flag stored as an int. The ROM and its file path are looked
 * up on demand through the shared database by romId. The screenshot is read from the state file
 * through StateSlotsActivity.
 */
package com.garteza.entity;

import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.Log;

import com.garteza.OBRARIX;
import com.garteza.snes.StateSlotsActivity;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

public class Saved implements Serializable {
	
	private int id;
	private String name;
	private int romId;
	private String path;
	private String romPath;
	private int slot;
	private String created;
	/**
	 * Flag kept as an int; the constructor sets 0 and only the value 1 counts as an autosave.
	 */
	private int autosave;
	
	public Saved() {
		this.autosave = 0;
	}
	
	/**
	 * Built from the slot number, so slot 3 gives "Slot #3".
	 */
	public String getTitle() {
		return "Slot #" + this.getSlot();
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getRomId() {
		return romId;
	}
	public void setRomId(int romId) {
		this.romId = romId;
	}
	public String getCreated() {
		return created;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public int getSlot() {
		return slot;
	}
	public void setSlot(int slot) {
		this.slot = slot;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * An explicitly set romPath wins; otherwise a positive romId triggers a database lookup of the
	 * Rom, and a romId of 0 or below yields null.
	 */
	public String getRomPath() {
		if (this.romPath == null) {
			if (this.getRomId() > 0) {
				return this.getRom().getFilePath();
			}
			return null;
		}
		
		return romPath;
	}
	public void setRomPath(String romPath) {
		this.romPath = romPath;
	}

    /**
     * Queries the database on every call with nothing cached, so callers drawing many rows pay one
     * lookup each.
     */
    public Rom getRom() {
    	int aRomId = this.getRomId();
    	Log.d("ROM ID GET", "" + aRomId);
        return OBRARIX.database.getRomById(aRomId);
    }
    
    /**
     * Path must be set, since a File cannot be built from null.
     */
    public Bitmap getScreenshot() {
    	File file = new File(this.getPath());
    	return StateSlotsActivity.getScreenshot(file);
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
    /**
     * created must be in Timestamp.valueOf form (yyyy-mm-dd hh:mm:ss), or parsing throws
     * IllegalArgumentException; with second resolution, a state made 30 seconds ago reads "30
     * seconds ago".
     */
    public String getRelativeDateString() {
        Timestamp ts = Timestamp.valueOf(this.getCreated());
        Date now = new Date();
        return DateUtils.getRelativeTimeSpanString(ts.getTime(), now.getTime(), DateUtils.SECOND_IN_MILLIS).toString();
    }

    public boolean isAutosave() {
        return this.autosave == 1;
    }

    public void setAutosave(int autosave) {
        this.autosave = autosave;
    }

    public int getAutosave() {
        return this.autosave;
    }
}
