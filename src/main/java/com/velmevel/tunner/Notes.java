/*
 * Draws a horizontal strip of the twelve chromatic note names centred on the selected one and
 * clipped to the bounds rectangle. setBounds, setNote and setActive store state that draw reads on
 * each call. When active, the selected name is drawn large as a dark copy shifted right with a
 * light-blue copy on top; otherwise it is drawn small and grey like the rest. Higher names run to
 * the right and lower names to the left, with no wrap-around.
 */
package com.velmevel.tunner;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

//class for drawing notes
public class Notes {
	protected Rect _rect = new Rect();
	protected Rect _tmprect = new Rect();
	/**
	 * Note indices run from 0 to 11, and _note always indexes this array.
	 */
	protected String[] _notes = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };	
	protected int _note = 0;
	protected boolean _active = false;
	protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG); 

	protected static final int COLOR = 0xFF858484;
	protected static final int ACTIVE_COLOR = 0xFF000000;
	
	public void setBounds(Rect rect) {
		if(rect == null)
			return;
		_rect.set(rect);
	}

	//set current note
	public void setNote(String note) {
		if(note == null)
			return;
		// The match is exact and case-sensitive, and an unknown name leaves the previous note
		// selected.
		for(int i = 0; i < _notes.length; i++) {
			if(note.compareTo(_notes[i]) == 0) {
				_note = i;
				break;
			}
		}
	}

	public void setActive(boolean active) {
		_active = active;
	}

	public void draw(Canvas canvas) {
		try{
			//find bounds of text
			int saveCount = canvas.save();
			canvas.clipRect(_rect);
			int h = _rect.height();
			int w = _rect.width();
			// For a height of 100 this gives a big size of 90, a small size of 70, a gap of 30 and
			// a shadow shift of 6.
			float textSizeBig = h * 9f / 10f;
			float textSizeSmall = h * 7f / 10f;
			_tpaint.setTextSize(textSizeBig);		
			int space = (int)(textSizeBig / 3f);
			// The baseline offset from the bottom uses the big size's descent even when inactive,
			// e.g. (100 - 90) / 2 + descent.
			int hd = (int)((h - textSizeBig) / 2f + _tpaint.descent());
			int sh = (int)(textSizeBig / 15f);
			// Keeps the shadow at least one pixel away from the main text on very short bounds.
			if(sh <= 0)
				sh = 1;

			String note = _notes[_note];
			//big text
			if (!_active) {
				_tpaint.setTextSize(textSizeSmall);
				_tpaint.setColor(COLOR);
			} else {
				_tpaint.setColor(ACTIVE_COLOR);
			}
			_tpaint.getTextBounds(note, 0, note.length(), _tmprect);		
			int wn = _tmprect.width();
			// Centres the selected name on its measured glyph width.
			int x = _rect.left + w / 2 - wn / 2;		
			int y = _rect.bottom - hd;
			if (_active) {
				canvas.drawText(note, x + sh, y, _tpaint);
				_tpaint.setColor(0xFF7CD7FF);
				canvas.drawText(note, x, y, _tpaint);
				// Switches to small grey so the neighbouring names after it are drawn in the
				// inactive style.
				_tpaint.setTextSize(textSizeSmall);
				_tpaint.setColor(COLOR);
			} else {
				canvas.drawText(note, x, y, _tpaint);
			}
			//other text
			int xa = x;
			x += wn + space;
			for(int i = _note + 1; i < _notes.length; i++) {
				note = _notes[i];
				_tpaint.getTextBounds(note, 0, note.length(), _tmprect);		
				wn = _tmprect.width();
				canvas.drawText(note, x, y, _tpaint);
				x += wn + space;
			}
			for(int i = _note - 1; i >= 0; i--) {
				note = _notes[i];
				_tpaint.getTextBounds(note, 0, note.length(), _tmprect);		
				wn = _tmprect.width(); 
				// Subtracts before drawing so each name ends one gap before the previous name's
				// left edge.
				xa -= wn + space;
				canvas.drawText(note, xa, y, _tpaint);			
			}
			canvas.restoreToCount(saveCount);		
		} catch (Throwable e) { }
	}
}
