/*
 * Shows a dialog that inflates the popup layout and loads a fixed remote page into its web view
 * with JavaScript enabled; any failure during setup is printed and swallowed.
 */
package com.velmevel.tunner;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class PopupDlg extends Dialog {

	public PopupDlg(Context context) {
		super(context);
	}
	
	public WebView webView() {
		// Returns null until setContentView has inflated the popup layout in onCreate.
		return findViewById(R.id.popupweb); 
	}

	/** Called when the dialog is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    try{
		    setContentView(R.layout.popup);		    
		    WebView wv = webView();
		    WebSettings settings = wv.getSettings();
		    settings.setJavaScriptEnabled(true);
	        wv.loadUrl("https://popup.example/newapps/popup.html");
		} catch (Throwable e) { e.printStackTrace(); }
	}
}
