/*
 * Shows the about dialog, filling its two texts from raw text resources and taking the pro variant
 * of the first text when the constructor's flag is set. readRaw, which GoProDialog also uses,
 * reads a whole raw resource into a UTF-8 string.
 */
package com.velmevel.tunner;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AboutDlg extends Dialog {

	private boolean _isPro = false;

	public AboutDlg(AudioTune context, boolean isPro) {
		super(context);
		_isPro = isPro;
	}

	/** Called when the dialog is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Any failure, such as a missing resource, is only printed, and the dialog still shows
	    // with whatever text was set before it.
	    try {
		    setContentView(R.layout.about);
		    ((TextView)findViewById(R.id.info_text1)).setText(readRaw(getContext(), _isPro ? R.raw.about1pro : R.raw.about1));
		    ((TextView)findViewById(R.id.info_text2)).setText(readRaw(getContext(), R.raw.about2));
		} catch (Throwable e) { e.printStackTrace(); }
	}

	//text of a raw resource, UTF-8
	public static String readRaw(Context context, int id) throws Exception {
		InputStream in = context.getResources().openRawResource(id);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// For a non-empty buffer read blocks until it gets at least one byte and returns -1 at
			// the end of the resource, which ends the loop.
			while((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// In finally, so the resource stream is closed even when reading or decoding throws.
			in.close();
		}
	}
}
