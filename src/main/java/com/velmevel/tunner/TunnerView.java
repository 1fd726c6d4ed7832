package com.velmevel.tunner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

//tuner screen: the notes strip, the measured frequency and how far it is from the note
public class TunnerView extends View implements Recorder.RecListener, SpectrumAnalizer.MainFrequencyListener {
	// 4 frames of two periods of the lowest frequency take about 114 ms, below the recorder's
	// 125 ms buffer.
	private static final int ANALIZE_FRAMES = 4;
	private static final double A4 = 440.0;
	private static final int A_INDEX = 9; //index of A in the notes' names

	private Recorder _recorder = null;
	private SpectrumAnalizer _analizer = null;
	private Notes _notes = null;
	private Rect _rect = new Rect();
	private TextPaint _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	//what is shown, set by the analysis thread
	protected String _note = null;
	protected boolean _active = false;
	protected double _frequency = 0;
	protected double _cents = 0;

	public TunnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(AudioTune tune) {
		_recorder = new Recorder(this);
		_notes = new Notes();
	}

	public void start(AudioTune tune) {
		_recorder.startRecording();
	}

	public void stop() {
		_recorder.stop();
	}

	@Override
	public void initAnalizer(int sampleRate, int nChannels) {
		_analizer = new SpectrumAnalizer(sampleRate, 16, this);
	}

	@Override
	public int getAnalizeBufSize() {
		return _analizer.getFrameLen() * ANALIZE_FRAMES;
	}

	@Override
	public void analizeRecord(short[] data, int len) {
		_analizer.analize(data, len);
	}

	/**
	 * Takes the nearest note of equal temperament and the deviation from it in cents, e.g. 445 Hz
	 * is A, 19.6 cents sharp.
	 */
	@Override
	public void setMainFrequency(int middleFrequency, double freq, boolean hide) {
		synchronized(this) {
			if(hide || freq <= 0) {
				_active = false;
				_frequency = 0;
				_cents = 0;
			} else {
				double semitones = 12 * Math.log(freq / A4) / Math.log(2);
				long nearest = Math.round(semitones);
				_note = _notes._notes[(int)Math.floorMod(nearest + A_INDEX, 12L)];
				_cents = (semitones - nearest) * 100;
				_frequency = freq;
				_active = true;
			}
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String note;
		boolean active;
		double frequency, cents;
		synchronized(this) {
			note = _note;
			active = _active;
			frequency = _frequency;
			cents = _cents;
		}
		int w = getWidth();
		int h = getHeight();
		_rect.set(0, 0, w, h / 4);
		_notes.setBounds(_rect);
		_notes.setNote(note);
		_notes.setActive(active);
		_notes.draw(canvas);

		//deviation scale from -50 to +50 cents
		int cx = w / 2;
		int y = h * 3 / 4;
		int half = w * 2 / 5;
		_paint.setStrokeWidth(Math.max(2f, h / 200f));
		_paint.setColor(Notes.COLOR);
		canvas.drawLine(cx - half, y, cx + half, y, _paint);
		canvas.drawLine(cx, y - h / 20, cx, y + h / 20, _paint);
		if(!active) {
			return;
		}
		_paint.setColor(Notes.ACTIVE_COLOR);
		_paint.setTextAlign(Paint.Align.CENTER);
		_paint.setTextSize(h / 10f);
		canvas.drawText(String.format(Locale.US, "%.1f Hz", frequency), cx, h / 2, _paint);
		float x = cx + (float)(cents / 50 * half);
		canvas.drawLine(x, y - h / 10, x, y + h / 10, _paint);
		_paint.setTextSize(h / 16f);
		canvas.drawText(String.format(Locale.US, "%+.0f cents", cents), cx, y + h / 6, _paint);
	}
}
