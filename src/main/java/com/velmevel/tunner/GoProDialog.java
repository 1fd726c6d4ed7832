/*
 * Offers the pro upgrade: on creation it fills three texts from raw resources through
 * AboutDlg.readRaw, asks the activity to query prices again and shows the pro price if the
 * activity's product info already holds one. A tap on the buy button hands over to the activity's
 * purchase start.
 */
package com.velmevel.tunner;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class GoProDialog extends Dialog implements View.OnClickListener {

	private AudioTune _tune = null;

	public GoProDialog(AudioTune context) {
		super(context);
		_tune = context;
	}

	/** Called when the dialog is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    try {
		    setContentView(R.layout.gopro);
		    ((TextView)findViewById(R.id.proinfo_text0)).setText(AboutDlg.readRaw(getContext(), R.raw.gopro0));
		    ((TextView)findViewById(R.id.proinfo_text1)).setText(AboutDlg.readRaw(getContext(), R.raw.gopro1));
		    ((TextView)findViewById(R.id.proinfo_text2)).setText(AboutDlg.readRaw(getContext(), R.raw.gopro2));
		    // The price may not be known yet: ask for it again.
		    _tune.getPrices();
		    String price = _tune._productInfo._proPrice;
		    // The price text is set only here, so a price that arrives after the dialog opens is
		    // not shown until it is opened again.
		    if(price != null) {
		    	((TextView)findViewById(R.id.pricetext)).setText(price);
		    }
		    findViewById(R.id.buybtn).setOnClickListener(this);
		} catch (Throwable e) { e.printStackTrace(); }
	}

	@Override
	public void onClick(View view) {
		_tune.startPurchasePRO();
	}
}
