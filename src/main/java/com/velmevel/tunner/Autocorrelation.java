package com.velmevel.tunner;

/**
 * Finds the main frequency of a frame from its difference function: the frame is compared with
 * itself shifted by each period, and the first period where the normalised difference dips under
 * THRESHOLD is the one of the main frequency.
 */
public class Autocorrelation {
	private static final double THRESHOLD = 0.2;

	//normalised difference at the found period: 0 is a perfect match, about 1 is no match
	public double _error = 0;

	private int _samplesPerSecond = 22050;
	private double _startF = 70.0;
	private double _endF = 550.0;
	private int _maxPeriod = 0; //period of the lowest frequency of the init range, in samples
	private int _window = 0; //samples compared for each period
	private double[] _diff = null; //difference by period
	private double[] _norm = null; //difference by period, normalised

	/**
	 * The difference function is normalised, so the sample width does not change the result.
	 */
	public void init(double startF, double endF, int samplesPerSecond, int bitsPerSample) {
		_samplesPerSecond = samplesPerSecond;
		_maxPeriod = (int)Math.ceil(samplesPerSecond / startF);
		_window = _maxPeriod;
		_diff = new double[_maxPeriod + 2];
		_norm = new double[_maxPeriod + 2];
		setRangeToSearch(startF, endF);
	}

	public void setRangeToSearch(double startF, double endF) {
		_startF = startF;
		_endF = endF;
	}

	public double getStartF() {
		return _startF;
	}

	public double getEndF() {
		return _endF;
	}

	//the window and the longest period, and one more sample for the interpolation
	public int getNeededFrameLen() {
		return _window + _maxPeriod + 2;
	}

	/**
	 * Main frequency in Hz of the frame at start, between the current start and end frequency, or 0.
	 * No sample at or after size is read.
	 */
	public double findMainFrequency(short[] data, int start, int size) {
		int minPeriod = Math.max(2, (int)(_samplesPerSecond / _endF));
		int maxPeriod = Math.min(_maxPeriod, (int)Math.ceil(_samplesPerSecond / _startF));
		_error = 1;
		if(minPeriod >= maxPeriod || start + _window + maxPeriod + 1 > Math.min(size, data.length)) {
			return 0;
		}
		double sum = 0;
		for(int t = 1; t <= maxPeriod + 1; ++t) {
			double d = 0;
			for(int i = start; i < start + _window; ++i) {
				double v = data[i] - data[i + t];
				d += v * v;
			}
			_diff[t] = d;
			sum += d;
			//divided by the mean difference of the periods up to t
			_norm[t] = (sum == 0) ? 1 : d * t / sum;
		}
		int best = 0;
		for(int t = minPeriod; t <= maxPeriod; ++t) {
			if(_norm[t] < THRESHOLD) {
				//follow the dip down to its bottom
				while(t < maxPeriod && _norm[t + 1] < _norm[t]) {
					++t;
				}
				best = t;
				break;
			}
		}
		if(best == 0) {
			return 0;
		}
		_error = _norm[best];
		//parabola through the differences around the best period
		double a = _diff[best - 1];
		double b = _diff[best];
		double c = _diff[best + 1];
		double period = best;
		double den = a - 2 * b + c;
		if(den > 0) {
			period += (a - c) / (2 * den);
		}
		return _samplesPerSecond / period;
	}
}
