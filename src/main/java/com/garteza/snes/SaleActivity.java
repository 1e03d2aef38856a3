/*
 * Lets the user spend a coin to carry out a pending save-state request passed in by the launching
 * intent. The screen first shows the balance from Purchase. Pressing the use button plays a coin
 * animation, removes a coin, refreshes the count and broadcasts the new balance. When the
 * animation ends, the request runs: it either broadcasts a load-state intent or starts
 * EmulatorActivity on the save's ROM, and then the activity finishes. The intent must carry a
 * "saved" extra for either request to work.
 */
package com.garteza.snes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteza.Purchase;
import com.garteza.entity.Rom;
import com.garteza.entity.Saved;
import com.google.analytics.tracking.android.EasyTracker;
import com.obrarix.lite.R;

public class SaleActivity extends Activity implements View.OnClickListener {
	
	Button btnUseCoin;
	Button btnCancelUseCoin;
	ImageView imgCoinDisplay;
	TextView coinCount;
	/**
	 * Public so other code can reach it; showProgressBar swaps it in for loadStateLayout, and
	 * cancelling hides it again.
	 */
	public ProgressBar progressBar;
	public RelativeLayout loadStateLayout;
	
	@Override
	public void onStart() {	    
	    super.onStart();	    
	    // Analytics start here is paired with activityStop in onStop so the visit is measured per
	    // visible period.
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sale);		
		btnUseCoin = (Button)findViewById(R.id.btnUseCoin);
		btnCancelUseCoin = (Button)findViewById(R.id.btnCancelUseCoin);
		imgCoinDisplay = (ImageView)findViewById(R.id.imgCoinDisplay);		
		coinCount = (TextView)findViewById(R.id.txtCoinDisplay);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		loadStateLayout = (RelativeLayout)findViewById(R.id.loadStateLayout);
		btnUseCoin.setOnClickListener(this);
		btnCancelUseCoin.setOnClickListener(this);
		// Runs after coinCount is bound, because setCoinCount writes into that view.
		setCoinCount();
		
	}
	

	public int getRequest() {	
		Intent i = getIntent();
		Bundle e = i.getExtras();
		// The extras bundle must exist; only a missing "request" key falls back to 0.
		return e.getInt("request", 0);
	}	
	
	public Saved getPendingState() {
		Intent i = getIntent();
		Bundle e = i.getExtras();
		// loadState and loadStateAndRom dereference this result directly, so the "saved" extra
		// must hold a Saved object.
		return (Saved) e.getSerializable("saved");
	}
	

	@Override
	public void onBackPressed() {
		// Back leaves the screen without spending a coin, like the cancel button.
		this.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sale, menu);
		return true;
	}

	@Override
	public void onClick(View v) {		
		switch (v.getId()) {			
			case R.id.btnUseCoin :					
				useCoin();
				break;				
			case R.id.btnCancelUseCoin :
				Log.w("CANCEL", "CANCEL");
				progressBar.setVisibility(View.GONE);
				this.finish();
				break;		
		}			
	}
	
	public void setCoinCount() {
		Purchase p = new Purchase(this);		
		coinCount.setText(p.getCoinString());	
	}
	
	public void useCoin() {				
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.coin_out);
		anim.setFillEnabled(true);
		// Together with setFillEnabled, keeps the coin image at the animation's final frame
		// instead of snapping back.
		anim.setFillAfter(true);
		imgCoinDisplay.startAnimation(anim);
		Purchase p = new Purchase(this);
		// The coin is removed and the new balance broadcast at once, before the animation finishes
		// and before the request runs.
		p.removeCoin();
		setCoinCount();		
		sendCoinBroadcast();
		// doRequest is deferred to onAnimationEnd, so the request waits for the coin animation to
		// play out.
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override public void onAnimationStart(Animation animation) {}  
			@Override public void onAnimationRepeat(Animation animation) {}  
			@Override
			public void onAnimationEnd(Animation animation) {				
				Log.d("DO REQUEST", "LOAD");
				doRequest();				
			}
		});							
	}
		
	public void showProgressBar() {
		loadStateLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	
	public void doRequest() {
		showProgressBar();
		// A request value matching neither case leaves the progress bar showing and the activity
		// open.
		switch (getRequest()) {
			case Purchase.REQUEST_LOAD_STATE :
				loadState();	
				break;
			case Purchase.REQUEST_LOAD_STATE_AND_ROM :
				loadStateAndRom();
				break;			
		}
	}	
	
	public void loadState() {
				
		Saved pendingState = getPendingState();
		
		Log.d("BROADCAST", "LOAD STATE");
		// Sent as a broadcast rather than an activity start, so it reaches whatever receiver is
		// registered for this action; the path, name and id extras identify the save.
		Intent intent = new Intent("com.obrarix.emulator.LOAD_STATE");
		intent.putExtra("request", Purchase.REQUEST_LOAD_STATE);
		intent.putExtra("state_path", pendingState.getPath());
		intent.putExtra("state_name", pendingState.getName());
		intent.putExtra("state_id", pendingState.getId());						
		sendBroadcast(intent);
		
		this.finish();
		
	}
	
	public void loadStateAndRom() {
		Saved pendingState = getPendingState();
		Rom pendingRom = pendingState.getRom();
		// Explicitly targets EmulatorActivity with the ROM file path as the data URI and passes
		// the same state extras as loadState.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingRom.getFile().getPath()), this, EmulatorActivity.class);
		intent.putExtra("request", Purchase.REQUEST_LOAD_STATE);
		intent.putExtra("state_path", pendingState.getPath());
		intent.putExtra("state_name", pendingState.getName());
		intent.putExtra("state_id", pendingState.getId());			
		startActivity(intent);		
		// Finishing removes the sale screen, so back from the emulator does not return here.
		this.finish();
	}
	
	public void sendCoinBroadcast(){
		Purchase p = new Purchase(this);
		Log.d("BROADCAST", "SEND");
		Intent i = new Intent("com.obrarix.coins.UPDATE");
		// Read after removeCoin in useCoin, so the broadcast carries the reduced balance.
		i.putExtra("coins", p.getCoinCount());
		sendBroadcast(i);
	}
	
}
