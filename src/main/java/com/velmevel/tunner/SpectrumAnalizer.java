package com.velmevel.tunner;

public class SpectrumAnalizer {
	public int 			FRAME_LENGHT = 32; //ms
	private final static int ENLARGE_F_DESCRETE = 4;
	//number of times what the minimum picks should be lower than the main pick 
	private int 	VOLUME_INDICATOR = 15; //higher it is - less noise we have
	private int 	NOISE_LEVEL_K = 70; //higher it is - less noise we have
	private double	_v_indicator = VOLUME_INDICATOR;
	
	//the volume lied in bandwidth of 300 hz
	//wee looking for the instrument main frequency which will be in the first 300
	private int		F300 = 25;
	//frequency of 18000 filter, assume we don't hear anything higher
	private int 	F18K = 1512;
	private int 	F3K = 1512;
	private int 	F1K = 1000;
	private int 	F2K = 1000;
	//cepstral freq horizon constant
	private double	CEPSTRAL_K = 0.0006725;
	
	private int 	_absoluteMaxVolume = 0;
	
	private short[] _data = null;
	private int  	_size = 0;
	//frame data
	private long[] 		m_pFrame = null; 
	private int 		m_frameSize = 0;
	private int 		m_frequencySize = 0;
	
	private double[][] 	m_pCosMatrix = null;
	//empty cos operators
	private int 		m_CosI = 0;
	private int 		m_CosK = 0;
	private int			_lastCachedCosK = 0;
	
	private long[] 		m_pF = null; //frequencies
	private double[] 	m_pFM = null; //human perception
	
	private boolean 	m_bPick = false;
	
	private int 	m_SamplesPerSecond = 22050;
	private int 	m_BitsPerSample = 8;
	
	private short 	m_maxVolume = 0;
	
	public interface MainFrequencyListener {
		public void setMainFrequency(int middleFrequency, double freq, boolean hide);
	}
	
	private double[] _cachedParametersI = null;
	
	private MainFrequencyListener _listener = null;
	
	public SpectrumAnalizer(int SamplesPerSecond, int BitsPerSample, MainFrequencyListener listener) {
		m_SamplesPerSecond = SamplesPerSecond;
		m_BitsPerSample = BitsPerSample;
		if(BitsPerSample < 16) {
			VOLUME_INDICATOR = 18;
		}
		_listener = listener;
		// Field initializers, including _ac, run before this body, so init() can use them.
		// _v_indicator was set from the default of 15 and keeps that value until the first reset.
		init();
	}
	
	private Autocorrelation _ac  = new Autocorrelation();
	private double _oldAcErr = 0;
	private double _acFStart = 70.0;
	private double _acFEnd = 550.0;
	private int _acCount = 0;
	private double _acFStore[] = new double[8];
	private int _oldMaxV = 0;
	private boolean _volumeIsOut = true;
	private int _framesAbove300 = 0;
	private int _framesAbove200 = 0;
	private boolean _rangeAdjusted = false;
	private int _hitcounter = 0;
	private boolean _silanceWasHitted = false;
	
	/**
	 * Only whole frames of getFrameLen() samples are analysed. A trailing partial frame is
	 * ignored, and size must not exceed data.length.
	 */
	public void analize(short data[], int size) {
		_data = data;
		_size = size;
		
		autocorrelation();
	}
	
	private void autocorrelation()
	{
		int end = 0;
		int frameLen = _ac.getNeededFrameLen();
		int start = 0;
		
		//the maximum of each frame
		short max = 0;
		
		while(start + frameLen <= _size) {
			end = start+ frameLen;
			max = 0;
			if(end > _size) {
				end = _size; 
			} 
			
			if(end + end <= _size) {
				for(int i = end + start; i < end + end; ++i) {
					if(max < _data[i]) {
						max = _data[i];
					}
				}	
			} else {
				for(int i = start; i < end; ++i) {
					if(max < _data[i]) {
						max = _data[i];
					}
				}
			}
			
			//check if we are starting on a loud frame
			if(_volumeIsOut && _oldMaxV > 0 && max > _oldMaxV * 3.0f) {
				_volumeIsOut = false;
				
				//lets reinit some stuff
				m_maxVolume = max;
				_v_indicator = VOLUME_INDICATOR;
		    	_ac.setRangeToSearch(_acFStart, _acFEnd);
				_acCount = 0;
				
				_framesAbove200 = 0;
				_framesAbove300 = 0;
				_rangeAdjusted = false;
				_hitcounter = 0;
				
				if(_silanceWasHitted) {
					//don't use absolute max
					if(_absoluteMaxVolume > 28000 
							&& max > _absoluteMaxVolume/NOISE_LEVEL_K 
							&& m_maxVolume < _absoluteMaxVolume/5) {
						_absoluteMaxVolume = 28000;
						_silanceWasHitted = false;
					}
				}
			}

			if(max > m_maxVolume) {
				if(max > _absoluteMaxVolume) {
					_absoluteMaxVolume = max;
				}
				m_maxVolume = max;
			}
			
			// A frame below 1/70 of the loudest level ever seen counts as silence.
			if(max < _absoluteMaxVolume/NOISE_LEVEL_K) {
				_listener.setMainFrequency(0,0, true);
				_oldAcErr = 0;
				_ac.setRangeToSearch(_acFStart, _acFEnd);
				_acCount = 0;
				
				_framesAbove200 = 0;
				_framesAbove300 = 0;
				_rangeAdjusted = false;
				_volumeIsOut = true;
				_v_indicator = VOLUME_INDICATOR;
				_silanceWasHitted = true;
			}
			
			// Frames quieter than m_maxVolume/_v_indicator end the note. A larger _v_indicator
			// keeps a decaying note alive longer.
			if(_volumeIsOut 
					|| max == 0 
					||  max < m_maxVolume/_v_indicator
					) {
				_listener.setMainFrequency(0,0, true);
				_oldAcErr = 0;
				_ac.setRangeToSearch(_acFStart, _acFEnd);
				_acCount = 0;
				_volumeIsOut = true;
				
				_framesAbove200 = 0;
				_framesAbove300 = 0;
				_rangeAdjusted = false;
				
				_oldMaxV = max;
				start = end;
				continue;
			}
			
			//react only to big volume change
			// Only a rise of more than 2.8 times over the previous frame counts as a new note and
			// restarts the search.
			if(max > _oldMaxV * 2.8)
			{
				m_maxVolume = max;

		    	_ac.setRangeToSearch(_acFStart, _acFEnd);
				_acCount = 0;
				_oldAcErr = 0;
				
				_framesAbove200 = 0;
				_framesAbove300 = 0;
				_rangeAdjusted = false;
				_hitcounter = 0;
			}
			
			double ff = _ac.findMainFrequency(_data, start, _size);
			++ _hitcounter;
			
			// No pitch inside a narrowed range after more than 12 frames resets the search to the
			// full range.
			if(ff == 0 && _rangeAdjusted && _hitcounter > 12) {
				//seems like we lost it
				_ac.setRangeToSearch(_acFStart, _acFEnd);
				_acCount = 0;
				_oldAcErr = 0;
				
				_framesAbove200 = 0;
				_framesAbove300 = 0;
				_rangeAdjusted = false;
				_hitcounter = 0;
			} 
			
			// A jump of the autocorrelation error to more than 1.7 times the previous frame's
			// error discards this frame's pitch.
			if(0 != _oldAcErr && _ac._error > _oldAcErr*1.7) {
				ff =0;
			}
			_oldAcErr = _ac._error;
			
			if(ff != 0) {
				// The pitch stays hidden until more than 10 frames in a row have been analysed
				// since the last reset.
				if(_hitcounter > 10) {
					_listener.setMainFrequency((int)_ac._error, ff, false);
				} else {
					_listener.setMainFrequency((int)_ac._error, ff, true);
				}
				//TODO: if there is viewer - still need analize, or if temper on
				if(_acCount < _acFStore.length) {
					_acFStore[_acCount] = ff;

					++_acCount;
					if (_acCount >= _acFStore.length) {
						setSustain(ff);
						
						if(!_rangeAdjusted) {
							//not sustain
							ff = getACMostProbableF();
							// The search window narrows around the settled pitch, e.g. ff=250
							// gives 210..290 Hz, and is wider for higher pitches.
							double ffQ = 30.;
							if(ff < 100) {
								ffQ = 15;
							} else if (ff < 200) {
								ffQ = 30;
							} else if (ff < 300) {
								ffQ = 40;
							} else if (ff < 400) {
								ffQ = 50;
							} else if (ff < 450) {
								ffQ = 70;
							}  else {
								ffQ = 90;
							}
					    	_ac.setRangeToSearch(ff-ffQ, ff+ffQ);
					    	_rangeAdjusted = true;
						}
					} else {
						//got first several frames
						if(ff >= 200) {
							++_framesAbove200;
						}
						
						if(ff >= 300) {
							++_framesAbove300;
						}
						
						// After three frames at or above 300 Hz, the lower search bound is raised
						// to 260 Hz; otherwise three frames at or above 200 Hz raise it to 170 Hz.
						if(_framesAbove300>=3) {
							double startF =  _ac.getStartF();
							double endF = _ac.getEndF();
							//lock on mail rings
							if(startF < 260) {
								startF = 260;
							}
							if(endF > startF) {
								_ac.setRangeToSearch(startF, endF);
							}
						}  else if(_framesAbove200 >= 3 ) {
							double startF =  _ac.getStartF();
							double endF = _ac.getEndF();
							if(startF < 170) {
								startF = 170;
							}
							
							if(endF > startF) {
								_ac.setRangeToSearch(startF, endF);
							}
						}
						
						setSustain(ff);
					}
				}
			}
			
			
			start = end;
			_oldMaxV = max;
		} //end while
	}
	
	/**
	 * Higher pitches get a larger divisor, so their notes survive a deeper decay. With
	 * VOLUME_INDICATOR 15 and ff=300, the note ends below m_maxVolume/28.5.
	 */
	private void setSustain(double ff) {
		if(ff < 100) {
			_v_indicator = VOLUME_INDICATOR;
		} else if (ff < 130) {
			_v_indicator = 1.1*VOLUME_INDICATOR;
		} else if (ff < 160) {
			_v_indicator = 1.4*VOLUME_INDICATOR;
		} else if (ff < 200) {
			_v_indicator = 1.55*VOLUME_INDICATOR;
		} else if (ff < 250) {
			_v_indicator = 1.8*VOLUME_INDICATOR;
		}  else if (ff < 350) {
			_v_indicator = 1.9*VOLUME_INDICATOR;
		}else {
			_v_indicator = 2.05*VOLUME_INDICATOR;
		} 
	}

	
	/**
	 * Four passes each take the stored nonzero value closest to the mean and clear it in _acFStore,
	 * so later passes pick different entries; the result is the mean of the four taken values.
	 */
	private double getACMostProbableF() {
		double error = 0;
		double avg =0;
		int len = _acFStore.length;
		
		for(int i = 0; i < len; ++i) {
			avg += _acFStore[i];
		}
		avg = avg/len;
		
		double closestF[] = {.0,.0,.0,.0}; //this array size is 4!!!
		int minErrorPlace = 0;
		//it is ok if we will calc error not entries most close to the avg
		for (int i = 0; i < 4; ++i) {
			double minError = 0;
			for(int j = 0; j < len; ++j) {
				if(_acFStore[j] != 0.) {
					error = _acFStore[j] - avg;
					if(error < 0) {
						error = -error;
					}
					if(closestF[i] == 0. || error < minError) {
						minError = error;
						closestF[i] = _acFStore[j];
						minErrorPlace = j;
					}
				}
			}
			_acFStore[minErrorPlace] = .0;
		}
		
		double ret = 0;
		for(int j = 0; j < 4/*hardcoded*/; ++j) {
			ret += closestF[j];
		}
		ret = ret/4;
		return ret;
	}
	
	

	/**
	 * Refines f from the spacing of waveform peaks and troughs. k is one period in samples and qt
	 * is the search tolerance, the period difference between f and f+8 Hz. At 22050 Hz and f=220,
	 * k=100, the period at 228 Hz is 96, so qt=4.
	 */
	private double getFineF(int f, int start) {
		double ret = f;
		if(f < 80) {
			return ret; //we actually have not enough tools to get F properly
		}
		
		int k = (int)(m_SamplesPerSecond * (1./f));
		int qt = k - (int)(m_SamplesPerSecond * (1./(f+8)));
		if(qt < 2) { //hard coded
			qt = 2;
		}
		int o = 0;
		int localMaxPointer = 0;
		int counter = 0;
		short maxV;
		int prev = 0;
		int delta = 0;
		//search for localMax, each found peak is the start of the next search
		while(start+ o + k + qt < _size ) {
			maxV = -32768;
			localMaxPointer = 0;
			if(counter == 0) {
				for(int i = 0; i < k; ++i) {
					if(maxV <= _data[start+ o + i]) {
						maxV = _data[start+ o + i];
						localMaxPointer = o + i;
					}
				}
			} else {
				for(int i = k-qt; i < k + qt; ++i) {
					if(maxV <= _data[start+ o + i]) {
						maxV = _data[start+ o + i];
						localMaxPointer = o + i;
					}
				}
			}
			o = localMaxPointer;
			if(counter> 0) {
				delta = delta + (o - prev);
			}
			
			++counter;
			prev = o;
		}
		
		if(counter < 1) {
			return 0; //some error happened
		}
		
		// Average peak spacing gives the frequency; e.g. 5 peaks spaced 400 samples in total give
		// 22050/(400/4) = 220.5 Hz.
		double newFMax = m_SamplesPerSecond / (((double)delta) / (counter-1));
		
		o = 0;
		localMaxPointer = 0;
		counter  = 0;
		prev = 0;
		delta = 0;
		//now search for localMin
		while(start+ o + k + qt < _size ) {
			maxV = 32767;
			localMaxPointer = 0;
			if(counter == 0) {
				for(int i = 0; i < k; ++i) {
					if(maxV >= _data[start+ o + i]) {
						maxV = _data[start+ o + i];
						localMaxPointer = o + i;
					}
				}
			} else {
				for(int i = k-qt; i < k + qt; ++i) {
					if(maxV >= _data[start+ o + i]) {
						maxV = _data[start+ o + i];
						localMaxPointer = o + i;
					}
				}
			}
			o = localMaxPointer;
			if(counter> 0) {
				delta = delta + (o - prev);
			}
			
			++counter;
			prev = o;
		}

		if (counter > 1) {
			double newFMin = m_SamplesPerSecond / (((double)delta) / (counter-1));
			//we will return an average between two
			ret = (newFMax + newFMin)/2.;
		} else {
			ret = newFMax;
		}
		
		return ret;
	}
	
	//Discrete cosinus Transform
	private void DCT()
	{
		int start = 0;
		int last = m_frameSize - 1;
		
		short v, v0;
		int maxK = F3K;
		int indmax = 0;
		
		long maxplus = 0;
		long ve;
		double sum;
		long frameValue;
		
		while(start + m_frameSize <= _size) {
			v0 = 0;
			for(int i = 0; i < m_frameSize-1; ++i) {
				v = _data[start+i];
				if(v0 < v) {
					v0 = v;
				}
			}
			v = _data[start + m_frameSize - 1]; //end of the loop
			if(v0 < v) {
				v0 = v;
			}
			
			if(v0 > m_maxVolume) {
				m_maxVolume = v0;
			}
			// Frames quieter than the running maximum divided by VOLUME_INDICATOR are skipped
			// without a transform.
			if (v0 == 0 ||v0 < m_maxVolume / VOLUME_INDICATOR) {
				start += m_frameSize;
				continue;
			}
			
			maxplus = 0;
			indmax = 0;
			
			//calculate Discrete cosinus Transform
			//Note, we do not need to calculate F for the faster frequencies
			for(int k = 0; k <= maxK; ++k) {
				ve = _data[start];
				sum = 0;
				if(null != m_pCosMatrix) {
					if(k < _lastCachedCosK) {
						for(int i = 1; i < last; ++i) {
							sum += _data[start+i]*m_pCosMatrix[k][i];
						}
					} else {
						for(int i = 1; i < last; ++i) {
							sum += _data[start+i]*Math.cos( _cachedParametersI[i]*k);
						}
					}
				} else {
					for(int i = 1; i < last; ++i) {
						sum += _data[start+i]*Math.cos( _cachedParametersI[i]*k);
					}
				}
				
				// The first sample is counted once and the interior samples twice. The last sample
				// is never included.
				frameValue = (long)(ve + sum*2.0);
				m_pFrame[k] = frameValue;
				
				if(frameValue < 0) {
					frameValue = -frameValue;
				}

				//the constant component is not a candidate
				if(k > 0 && maxplus < frameValue) {
					maxplus = frameValue;
					indmax = k; 
				}
			}
			
			ve = m_pFrame[indmax];

			_listener.setMainFrequency((int)m_pF[indmax], getFineF((int)m_pF[indmax], start), true);
			
			start += m_frameSize;
		} //end while
	}
	
	public int getFrameLen() {
		return _ac.getNeededFrameLen();
	}
	
	private void initCos() {
    	//init calculations for cos(x)
       	freeCos();
       
       	//assign frequencies
       	m_frameSize = FRAME_LENGHT*m_SamplesPerSecond/1000;
       	// The transform length is four times the frame, so bins are finer. For 32 ms at 22050 Hz,
       	// the frame is 705 samples, giving 2820 points and about 7.8 Hz per bin.
       	m_frequencySize = m_frameSize*ENLARGE_F_DESCRETE;
       	m_pFrame = new long[m_frequencySize];
       	m_CosI = m_frequencySize-1;
       	m_CosK = (m_frequencySize>>1) + 1;
       	m_pF = new long[m_CosK];
    	m_pFM =  new double[m_CosK];
        
    	// Bin indexes for these limits, scaled by the factor of 4. For 705 samples at 22050 Hz,
    	// F300=38, which is about 297 Hz, and F3K=383.
    	F300 = m_frameSize*1200/m_SamplesPerSecond;
       	F18K = 72000*m_frameSize/m_SamplesPerSecond;
       	F3K = m_frameSize*12000/m_SamplesPerSecond;
       	F1K = m_frameSize*4000/m_SamplesPerSecond;
       	F2K = m_frameSize*8000/m_SamplesPerSecond;
    
       	CEPSTRAL_K = 1./(F18K - F300);
    
       	for(int k = 0; k < m_CosK; ++k) {
    	       m_pF[k] = m_SamplesPerSecond*k/m_frequencySize;
    	       m_pFM[k] = m_pF[k]/(0.0004*m_pF[k] + 0.63);
       	}
       	
       	_cachedParametersI = new double[m_CosI];
       	
       	for(int i = 0; i < m_CosI; ++i) {
       		// 6.2832 approximates 2*pi, so the argument is 2*pi*i/N.
       		_cachedParametersI[i] =  6.2832 * i/m_frequencySize;
       	}
       	
    	//let's init cos array, shrink it while there is not enough memory
    	_lastCachedCosK = m_CosK;
    	// On any Throwable, including OutOfMemoryError, the cached rows are cut to two thirds and
    	// the table is rebuilt. Rows at or beyond _lastCachedCosK are computed on the fly in DCT,
    	// and a null table is also handled there.
    	while (_lastCachedCosK > 0) {
    		try {
    			m_pCosMatrix = new double[_lastCachedCosK][m_CosI];
    	       	for(int k = 0; k < _lastCachedCosK; ++k) {
    	    	       	for(int i = 0; i < m_CosI; ++i) {
    	    	       		 m_pCosMatrix[k][i] = (Math.cos((_cachedParametersI[i])*k));
    	    	       	}
    	    	}
    			break;
    		} catch (Throwable t) {
    			m_pCosMatrix = null;
    			_lastCachedCosK = _lastCachedCosK*2/3;
    		}
    	}
	}
	
	private void freeCos() {
		m_pFrame = null;
		m_pF = null; 
		m_pFM = null;
		m_pCosMatrix = null; 
		m_CosI = 0;
		m_CosK = 0;
		_cachedParametersI = null;
		// Asks the VM to release the old tables before the large reallocation in initCos.
		System.gc();
	}
	
	protected void init() {
		_absoluteMaxVolume = 0;
		_oldMaxV = 0;
		m_maxVolume = 0;
		_framesAbove200 = 0;
		_framesAbove300 = 0;
		_rangeAdjusted = false;
		
		_ac.init(_acFStart, _acFEnd, m_SamplesPerSecond, m_BitsPerSample);
    }
	
	/**
	 * Counts bins in [start, start*20) whose magnitude exceeds maxplus/30, jumping start/3 bins
	 * after each hit. start*20 must not exceed the m_pFrame length.
	 */
	private int getNumPicks(long maxplus, int start) {
		int PICK_COEF = 30; //we will try to filter only significant variation
		int PICK_GAP_COEF = 3; //gap between significant differences
		int PICK_COUNTER = 20; //number of points to filter 
		
		int numberOfPicks = 0;
		long PICK_LOW = maxplus/PICK_COEF;
		long m;
		int pickStepCoef =  start/PICK_GAP_COEF; //min distance
		int i = start;
		//we are checking whether there any differences ...
		do
		{
			m = m_pFrame[i];
			if(m <=0 ) {
				m = -m;
			}
			if(m >  PICK_LOW) {
				i += pickStepCoef;
				++numberOfPicks;
			} else {
				++i;
			}
		}while(i < start*PICK_COUNTER);
		return numberOfPicks;
	}
}
