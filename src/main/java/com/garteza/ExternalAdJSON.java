/*
 * Fetches one ad description from a server as JSON, keyed by this app's package name and the
 * device language, and shows it as a dialog. The constructor opens the "ad_json" preferences and
 * starts the AdParse task at once. The task parses the reply into an AdJSON, downloading the icon
 * if one is named, off the main thread. onPostExecute then hands a non-null result to showAd,
 * which checks the per-ad "dontshowagain" flag and builds the dialog. Both dialog buttons write
 * that flag through the shared editor.
 */
package com.garteza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ExternalAdJSON {
	
	/**
	 * Base endpoint. doInBackground appends the package and language query parameters to it.
	 */
	public static String URL = "https://adserver.example/appad.php";
	/**
	 * Keys read from the JSON reply. Each one must be present with the right type, or the whole ad
	 * is dropped.
	 */
	public static String TAG_ID = "id";
	public static String TAG_FORCE = "force";
	public static String TAG_BLOCK = "block";
	public static String TAG_PACKAGE= "package";
 	public static String TAG_URL = "url";
	public static String TAG_ICON = "icon";
	public static String TAG_TITLE = "title";
	public static String TAG_MESSAGE = "message";
	public static String TAG_LANGUAGE = "language";
	public static String TAG_STR_YES = "str_yes";
	public static String TAG_STR_NO = "str_no";
	
	Context mContext;
	/**
	 * Holds one boolean per ad, named "dontshowagain_" plus the ad id. The editor below is shared
	 * by both dialog buttons.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

    public ExternalAdJSON(Context context) {
    	
    	mContext = context;	
        prefs = mContext.getSharedPreferences("ad_json", Context.MODE_PRIVATE);
        editor = prefs.edit();        

		// The fetch starts as soon as the object is built. showAd is reached only through
		// onPostExecute, which runs on the main thread.
		new AdParse().execute();
    	
    }
    
	public String getApplicationPackage()
	{
		return mContext.getPackageName();
	}    
    
	private class AdParse extends AsyncTask<String, String, AdJSON> {
        

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected AdJSON doInBackground(String... args) {
            // Creating JSON Parser instance
            JSONParser jParser = new JSONParser();
            String url = URL + "?package=" + getApplicationPackage();
            url +=  "&language=" + Locale.getDefault().getLanguage();
            
            Log.d("URL",url);
            
            JSONObject json = jParser.getJSONFromUrl(url);

            // A null parse result ends the task with no ad, so no dialog appears.
            if(json == null)
            {
            	return null;
            }
            
            AdJSON ad = null;
            String id;
            String pkg;
            boolean force;
            boolean block;
            String title;
            String message;
            String url_uri;
            String icon;
            String language;
            String str_yes;
            String str_no;
            // getString and getBoolean throw on a missing key or a wrong type. Any failure among
            // the eleven reads returns ad, which is still null, so nothing is shown.
            try {
            	
            	id = json.getString(TAG_ID);
            	pkg = json.getString(TAG_PACKAGE);
            	force = json.getBoolean(TAG_FORCE);
            	block = json.getBoolean(TAG_BLOCK);
            	title = json.getString(TAG_TITLE);
            	message = json.getString(TAG_MESSAGE);
            	url_uri = json.getString(TAG_URL);
            	icon = json.getString(TAG_ICON);
            	language = json.getString(TAG_LANGUAGE);
            	str_yes = json.getString(TAG_STR_YES);
            	str_no = json.getString(TAG_STR_NO);
            	
            } catch (Exception e) {
            	return ad;
            }

            Bitmap bmp_icon = null;
            
            // An empty icon string skips the download. A failed download leaves bmp_icon null, and
            // the ad is still shown without an icon.
            if(!icon.isEmpty())
            {
            	try {
            		bmp_icon = downloadBitmap(icon);
            	} catch (Exception e) {
            	}
            }
            		
            ad = new AdJSON();
            ad.setId(id);
            ad.setPackage(pkg);
            ad.setForce(force);
            ad.setBlock(block);
            ad.setTitle(title);
            ad.setMessage(message);
            ad.setUrl(url_uri);     
            ad.setLanguage(language);
            ad.setLabelNo(str_no);
            ad.setLabelYes(str_yes);
            ad.setIcon(bmp_icon);
            ad.setIconUrl(icon);
            
            return ad;
            
       
        }

        /**
         * Runs on the main thread after doInBackground. A null result means there is no dialog.
         */
        protected void onPostExecute(AdJSON ad) {
        	
        	if(ad != null)
        		showAd(ad);
        
        }


    }    
	
	public void showAd(AdJSON ad)
	{
        // The key is scoped per ad id: id "7" gives "dontshowagain_7", so a new id is shown even
        // after earlier ads were answered.
        final String code = "dontshowagain_" + ad.getId();
        
        Log.d("CODE", code);
        
        boolean dontShowAgain = prefs.getBoolean(code, false);
    
        // The dialog shows if this id was never answered, or whenever force is true. Force ignores
        // the stored flag.
        if (!dontShowAgain || ad.isForce()) {
        	
        		
               
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

            
            alertDialogBuilder.setMessage(ad.getMessage())
            .setTitle(ad.getTitle())
                    .setPositiveButton(ad.getLabelYes(),
                    		
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        
                                                		
                            // Accepting records the flag before opening the ad's url with
                            // ACTION_VIEW.
                            editor.putBoolean(code, true);
                            editor.commit();
                            
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl())));                          

                            dialog.dismiss();
                        }
                    });

            // A blocking ad gets no negative button and cannot be cancelled by back or an outside
            // touch. Only the positive button closes it.
            if(ad.isBlock())
            {
            	alertDialogBuilder.setCancelable(false);
            }
            else
            {
            	alertDialogBuilder.setNegativeButton(ad.getLabelNo(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Declining also stores the flag, so a non-forced ad with this id
                                // is not shown again.
                                if(editor != null)
                                {
                                    editor.putBoolean(code, true);
                                                        editor.commit();
                                }

                                dialog.dismiss();
                            }
                        });            	
            }
            

            Bitmap bmp_icon = ad.getIcon();
            
            if(bmp_icon != null)
            {
                // setIcon needs a Drawable, so the downloaded bitmap is wrapped.
                BitmapDrawable bmp = new BitmapDrawable(ad.getIcon());
                alertDialogBuilder.setIcon(bmp);            	
            }

           
          

            AlertDialog alert = alertDialogBuilder.create();

            // A screen that finished while the ad was fetched has no window left to show it on.
            if(!(mContext instanceof Activity) || !((Activity) mContext).isFinishing())
            	alert.show();
            
            
        
    }    
	
	}

    /**
     * Returns the decoded bitmap only for HTTP 200 and null for any other status. decodeByteArray
     * also returns null when the bytes are not an image. Network errors propagate as IOException,
     * which the caller catches and ignores.
     */
    private Bitmap downloadBitmap(String url) throws IOException {
        HttpUriRequest request = new HttpGet(url);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(request);

        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            HttpEntity entity = response.getEntity();
            byte[] bytes = EntityUtils.toByteArray(entity);

            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            return null;
        }
    }   

   
 

}
