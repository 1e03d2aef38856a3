package com.garteza.utils;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.apache.commons.io.FileUtils;

public class MD5 {

	/**
	 * The hex MD5 of the file's content, or an empty string when the file can't be read.
	 */
	public static String getMd5OfFile(String filePath) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(FileUtils.readFileToByteArray(new File(filePath)));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return "";
		}
	}
}
