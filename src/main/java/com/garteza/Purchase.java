/*
 * Keeps a coin balance in the default shared preferences, starting at FREE_COINS when nothing has
 * been stored yet. getCoin checks the balance and spends one coin if any remain. The static
 * helpers open the upgrade or sale screens, or store listings, from any Context.
 */
package com.garteza;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.garteza.entity.Saved;
import com.garteza.snes.SaleActivity;
import com.garteza.snes.UpgradeActivity;

public class Purchase {
	public static final int REQUEST_LOAD_STATE = 1;
	public static final int REQUEST_LOAD_STATE_AND_ROM = 2;

	static final String TAG_COIN_COUNT = "coin_count";
	
	static final int FREE_COINS = 10;
	SharedPreferences.Editor editor;
    SharedPreferences preferences;
    
	public Purchase(Context context)
	{
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        
		
	}
	
	public int getCoinCount()
	{
		// Until the first write, the stored value is absent and a fresh install reports 10.
		return preferences.getInt(TAG_COIN_COUNT, FREE_COINS); 
	}
	
	public void removeCoin()
	{
		int count = getCoinCount();
		
		// The balance never goes below zero. A stored negative value is rewritten as 0.
		if(count > 0)
			count--;
		else
			count = 0;
	
		editor.putInt(TAG_COIN_COUNT, count);
		// apply updates the in-memory preferences at once and writes to disk later, so the next
		// getCoinCount already sees the new count.
		editor.apply();		
	}
	
	public boolean getCoin()
	{
		boolean hasCoin = false;
		
		// With 1 coin this returns true and leaves 0. With 0 it returns false and writes nothing.
		if(getCoinCount() > 0)
		{
			removeCoin();			
			hasCoin = true;			
		}
		
		return hasCoin;
			
	}
	
	public void loadState(Saved s)
	{
		
	}
	
	static public void showUpgradeActivity(Context c)
	{
		Intent intent = new Intent(c, UpgradeActivity.class);
		c.startActivity(intent);		
	}	
	
	static public void showSaleActivity(Context c, int request, Object object)
	{
		Intent intent = new Intent(c, SaleActivity.class);
		intent.putExtra("request", request);
	
		// Only the two load requests attach a "saved" extra. For them, object must be a Saved, or
		// the cast throws ClassCastException.
		switch(request)
		{
		case REQUEST_LOAD_STATE:
		case REQUEST_LOAD_STATE_AND_ROM:
			Saved saved = (Saved)object;
			intent.putExtra("saved", saved);
			break;
		
		}
		
		c.startActivity(intent);	
		
	}
	
	
	static public void showUpgradeOnStore(Context c)
	{
    	try {
    	c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.emulator.abxy")));
    	}
    	catch (ActivityNotFoundException anfe) {
    		c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.emulator.abxy")));
    	}
		
	}
	
	static public void showLiteOnStore(Context c)
	{
    	try {
    	c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obrarix.lite")));
    	}
    	catch (ActivityNotFoundException anfe) {
    		c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.obrarix.lite")));
    	}
		
	}	
	
	public String getCoinString()
	{
		// A balance of 3 gives "x3".
		return "x" + getCoinCount();
	}
	
	static public boolean isPro()
	{
		return OBRARIX.isPro();
	}
}
