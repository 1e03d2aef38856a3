/*
 * Entity for one ROM row: a bean of the row's columns plus getFile and getSize, which derive a
 * File and a size text from the stored path on every call.
 */
package com.garteza.entity;

import com.garteza.utils.RomScanner;

import java.io.File;

/**
 * Entity for one ROM row. The checksum is the MD5 of the ROM file's content.
 */
public class Rom {

	private int id;
	private String name;
	private String title;
	private String filePath;
	private int favorite;
	private byte[] imageData;
	private String checksum;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}
	public byte[] getImageData() {
		return imageData;
	}
	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}
	public String getChecksum() {
		return checksum;
	}
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * Builds a new File on each call; a null path makes the File constructor throw
	 * NullPointerException.
	 */
	public File getFile() {
		return new File(this.getFilePath());
	}

	/**
	 * The text comes from RomScanner.getStringSize; MainScreenTest expects 500 bytes as "500 B"
	 * and 1536 bytes as "1.5 KB".
	 */
	public String getSize() {
		return RomScanner.getStringSize(this.getFile());
	}
}
