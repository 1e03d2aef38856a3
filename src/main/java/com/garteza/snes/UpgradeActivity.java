/*
 * Shows the upgrade layout and routes both of its buttons through one click listener: purchase
 * hands off to Purchase.showUpgradeOnStore, cancel finishes the activity.
 */
package com.garteza.snes;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garteza.Purchase;
import com.obrarix.lite.R;

/**
 * Offers the full edition on the store.
 */
public class UpgradeActivity extends Activity implements View.OnClickListener {

	Button btnPurchase;
	Button btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);
		btnPurchase = (Button)findViewById(R.id.btnPurchase);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnPurchase.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A view with any other id falls through the switch and nothing happens.
		switch (v.getId()) {
			case R.id.btnPurchase :
				Purchase.showUpgradeOnStore(this);
				break;
			case R.id.btnCancel :
				this.finish();
				break;
		}
	}
}
