/*
 * Scans device storage for ROM files in the background and stores each valid one in the app
 * database. doInBackground lists files with the given extensions from the system root, the
 * download cache and, when mounted, external storage. onPostExecute filters that list through
 * Result.getRomList on the UI thread, adds a Rom per file and tells the MainFragmentActivity to
 * refresh. A file is valid if its path ends in a non-zip filter extension, or if it is a ZIP
 * holding an .smc entry. The static helpers read the shared filter array, which the constructor
 * fills.
 */
package com.garteza.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.garteza.OBRARIX;
import com.garteza.entity.Rom;
import com.garteza.snes.MainFragmentActivity;
import com.obrarix.lite.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class RomScanner extends AsyncTask<String, Void, RomScanner.Result> {
	
    /**
     * Binary units: each step multiplies by 1024, so T is 1024 to the fourth power.
     */
    private static final long K = 1024L;

    private static final long M = K * K;

    private static final long G = M * K;

    private static final long T = G * K;

    /**
     * Static and shared by every instance; isValidSingleFile iterates it, so a RomScanner must
     * have been constructed before any validity check.
     */
    public static String[] filter;
        
    public Context context;
    
	public RomScanner(Context c) {
		
		// The context must be a MainFragmentActivity, since onPostExecute casts it to one.
		RomScanner.filter = c.getResources().getStringArray(R.array.file_chooser_filters);
		this.context = c;
		
	}
	
	public static class Result {
		
		/**
		 * Reflects only the external storage scan; errors in the other two locations are logged
		 * without changing it.
		 */
		public final boolean success;
		
		public final String message;
		
		public final List<File> files;
		
		public Result(boolean success, String message, List<File> files) {
			
			this.success = success;
			this.message = message;
			this.files = files;
			
		}
		
		public List<File> getRomList() {
			
			List<File> rom = new ArrayList<File>();
			// Keeps only entries that pass isValidFile, so a plain .zip without any .smc entry is
			// dropped.
			for(int i=0; i<this.files.size(); i++){
				if(isValidFile(this.files.get(i))){
					rom.add(this.files.get(i));
				} 
			}			
			return rom;
			
		}
		
	}
	
	@Override
	protected RomScanner.Result doInBackground(String... extensions) {
		
		if (extensions == null)
			extensions = new String[0];
		
		List<File> files = new ArrayList<File>();
		// FileUtils.listFiles expects bare extensions, so ".smc" becomes "smc"; this rewrites the
		// caller's array in place.
		for (int i = 0; i < extensions.length; i++)
			extensions[i] = extensions[i].replace(".", "");
				
		try {
			
		    // Recursive listing; a failure here is logged and the scan continues with the next
		    // location.
		    files.addAll(FileUtils.listFiles(Environment.getRootDirectory(), extensions, true));
		    
		} catch (Exception e) {
			
		    Log.e("MyApp", "File error:", e);
		    
		}
		               
		try {
			
		    files.addAll
		            (FileUtils.listFiles(Environment.getDownloadCacheDirectory(), extensions, true));
		    
		} catch (Exception e) {
			
		    Log.e("MyApp", "File error:", e);
		    
		}             
		
		boolean success;
		String status;
	 
		// Without mounted external storage, the result is a failure even if files were found in
		// the first two locations.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			try {
				
				files.addAll
				        (FileUtils.listFiles(Environment.getExternalStorageDirectory(), extensions, true));
				success = true;
				status = "ok";
				
			} catch (Exception e) {
	
				Log.e("MyApp", "File error:", e);
				success = false;
				status = "Scan error";
				
			}
			
		} else {
			
			success = false;
			status = "External storage not available";
			
		}
	 
		return new RomScanner.Result(success, status, files);

	}
		
    public static String getStringSize(String path) {
        return getStringSize(new File(path));
    }
	
	public static String getStringSize(File file) {
	
	    long value = file.length();
	
	    // Checked from largest to smallest; 1536 bytes first passes at K and gives 1536 / 1024 =
	    // "1.5 KB".
	    long[] dividers = new long[] { T, G, M, K, 1 };
	    String[] units = new String[] { "TB", "GB", "MB", "KB", "B" };
	
	    // An empty or missing file, whose length is 0, reports "0 KB" rather than "0 B".
	    if (value < 1)
	
	        return "0 KB";
	
	    String result = null;
	
	    for (int i = 0; i < dividers.length; i++) {
	
	        long divider = dividers[i];
	
	        if (value >= divider) {
	
	            result = format(value, divider, units[i]);
	
	            break;
	
	        }
	
	    }
	
	    return result;
	
	}
	
	private static String format(long value, long divider, String unit) {
	
	    // With divider 1 the raw byte count is used, so 500 bytes gives "500 B".
	    double result = divider > 1 ? (double) value / divider : value;
	
	    // Groups thousands and keeps at most one decimal, so 1.25 MB-worth prints as "1.2 MB"
	    // under the default half-even rounding.
	    return new DecimalFormat("#,##0.#").format(result) + " " + unit;
	
	}

	public static boolean isValidFile(File f) {
				
		if(!isValidSingleFile(f)){
			boolean isZip = false;
			try {
				isZip = isZipFile(f);
			} catch (Exception e){}
			if(isZip){
				Log.d("ZIP", "OPAAAA");
				if(hasRom(f)){
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
		
	}
	
	public static boolean isValidSingleFile(File f){
		for(String extension : filter){				
			// The .zip entry is skipped because archives only count when hasRom finds an .smc
			// inside.
			if(!extension.equals(".zip")){
				try {
					// Matched against the lower-cased canonical path, so only lower-case filter
					// entries can match.
					if(f.getCanonicalPath().toLowerCase().endsWith(extension)){
						return true;
					}
				} catch(Exception e){}
			}
		}			
		return false;		
	} 
	
	public static boolean hasRom(File f){
		
		if(!isValidSingleFile(f)){
			ZipFile zip;
			try {
				zip = new ZipFile(f.getCanonicalPath());
			} catch(Exception e){
				// A file that cannot be opened as a ZIP counts as having no ROM.
				return false;
			}						
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while(entries.hasMoreElements()){
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				// Only the .smc extension counts inside archives, whatever the filter array holds.
				if(name.toLowerCase().endsWith(".smc")){
					IOUtils.closeQuietly(zip);
					return true;
				}
			}
			IOUtils.closeQuietly(zip);
			return false;
		} else {
			return true;
		}
		
	}
			
    /**
     * Prüft, ob die angegebene Datei eine ZIP-Datei ist, oder nicht.
     */
    public static boolean isZipFile(File f) throws IOException {
        
    	if (f.getCanonicalPath().toLowerCase().endsWith(".zip") == true) {

            // Datei hat ZIP-Endung
            return true;
            
        }        

        if (f.isDirectory() == true) {
            
        	/*
             * Verzeichnisse können im Endeffekt inhaltlich ZIP-Dateien sein -
             * ignorieren wir der Einfachkeit halber aber mal...
             */
            return false;
            
        } 

        // This IOException is swallowed by isValidFile, making the file invalid.
        if (f.canRead() == false) {
            throw new IOException("Cannot read file " + f.getAbsolutePath());
        }

        // Fewer than four bytes cannot hold the header that readInt needs.
        if (f.length() < 4) {
            return false;
        }

        // Dateiheader lesen
        DataInputStream in =
                new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
        // readInt reads the first four bytes big-endian for comparison with the ZIP local file
        // header signature.
        int header = in.readInt();
        in.close();
        return header == 0x504b0304;
        
    }
	
	@Override
	protected void onPostExecute(Result r) {
		
		// Runs on the UI thread; the name and title of each Rom are both the bare file name.
		List<File> l = r.getRomList();
		for(int i=0; i<l.size(); i++){	
			Log.d("ROM", l.get(i).getPath());
			Rom rom = new Rom();
			rom.setName(l.get(i).getName());
			rom.setTitle(l.get(i).getName());
			try {
				rom.setFilePath(l.get(i).getCanonicalPath());
			} catch(IOException e){}
			OBRARIX.database.addRom(rom);
		}
		MainFragmentActivity m = (MainFragmentActivity)context;
		// Called after all inserts, so the refresh sees every newly added ROM.
		m.refreshFromTask();
		super.onPostExecute(r);
		
	}
	
}
