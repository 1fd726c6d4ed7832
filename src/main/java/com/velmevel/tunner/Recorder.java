/*
 * Captures microphone audio on a recording thread into a ring of ten sample buffers and hands each
 * filled buffer to a listener on a separate analysis thread. startRecording builds the buffer
 * ring, probes sample rate and encoding pairs until an AudioRecord initializes, tells the listener
 * the chosen rate, and starts the recording thread. The first filled buffer starts the analysis
 * thread. The two threads coordinate only through each slot's _state flag and two ring indices,
 * polling in 5 ms waits when a slot is not ready. stop clears the running flags and releases the
 * recorder without joining either thread.
 */
package com.velmevel.tunner;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * 
 * class for audio recording
 *
 */
public class Recorder {

	/**
	 * getAnalizeBufSize is read once when the recording thread starts and is capped to the slot
	 * length.
	 */
	public interface RecListener {
		void analizeRecord(short[] data, int len); //interface for analize record
		void initAnalizer(int sampleRate, int nChannels); //init analize
		int getAnalizeBufSize(); //analize buffer size in samples
	}

	private RecListener _listener; //current recorder listener
	/**
	 * At 44100 Hz this gives 44100 * 125 / 1000 = 5512 samples per read.
	 */
	private static final int BUFER_LEN_IN_MILISECONDS = 125;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Static, so createRecorder's choice is shared by every instance; 22050 is only the value
     * before the first probe.
     */
    protected static int RECORDER_SAMPLERATE = 22050; //default sample rate	
    private AudioRecord _audioRecord = null;
    private int _bufferSize = 0; //buffer recorder data size in samples
    private int _analizeBufferSize = 0; //analize buffer size
    private volatile boolean _isRecording = false;
    protected short[] _soundData = null;
    /**
     * Set by the recording thread and passed by the analysis thread as the sample count for each
     * slot.
     */
    protected int _soundDataSize = 0;
    protected Object _analizeSinch = new Object();
    protected Object _analizeNotify = new Object();
    private volatile boolean _analizing = false; //analize in process
    private AnalizeThread _analizeThread = null;
    private DataBufersManager _dataBuffersManager = null;

    public Recorder(RecListener listener) {
		_listener = listener;
	}

    /**
     * Must run after createRecorder so the listener receives the probed sample rate; listener
     * exceptions are swallowed.
     */
    protected void init() {
    	try {
    		_listener.initAnalizer(RECORDER_SAMPLERATE, RECORDER_CHANNELS);
    	} catch (Throwable e) { }
    }

    //recorder process thread
    protected class RecRunnable implements Runnable {
		@Override
		public void run() {
			recordData();
		}
    }
    
    protected class RecThread extends Thread {
    	public RecThread() {
    		super(new RecRunnable());
    	}
    }
    
    /**
     * Reads into a scratch array and copies into the current ring slot at offset ind. Once ind
     * reaches the analysis size, the slot is published, and the next free slot is taken, blocking
     * while it is still unconsumed. For example, with a 4096 analysis size and reads of 2048
     * samples, the slot is published after the second read. With full 5512-sample reads, only the
     * first 4096 samples of each read are analysed.
     */
    protected void recordData() {
    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        short[] recData = new short[_bufferSize];
    	short[] buf = _dataBuffersManager.getNextFreeDataBufer();
    	_analizeBufferSize = _listener.getAnalizeBufSize(); // analize buffer 
    	// Slots are only _bufferSize samples long, so a larger request is capped to fit.
    	if(_analizeBufferSize > _bufferSize) {
    		_analizeBufferSize = _bufferSize;
    	}
    	while (_isRecording) {
    		try {
	    		int num = _bufferSize;
	    		int ind = 0;
	    		while(num > 0) {
	    			// read blocks until it delivers up to num samples, and only a positive count
	    			// is copied.
	    			int n = _audioRecord.read(recData, 0, num);
	    			if(n > 0) {
	    				System.arraycopy(recData, 0, buf, ind, n);
	    			}
	    			ind += n;
	    			num -= n;
	    			if(ind >= _analizeBufferSize) {
	    				_dataBuffersManager.bufferFilled();
	    	    		buf = _dataBuffersManager.getNextFreeDataBufer();
	    				ind = 0;
	    				num = _bufferSize;
	    	    		_soundDataSize = _analizeBufferSize;
	    				startAnalize();
	    			}
	    		}
	    		if(ind >= _analizeBufferSize) {
	    			_soundDataSize = _analizeBufferSize;
	    			_dataBuffersManager.bufferFilled();
		    		buf = _dataBuffersManager.getNextFreeDataBufer();
		    		startAnalize();
				}
    		} catch (Throwable e) { e.printStackTrace(); }
    	}
    }

    protected class AnalizeThread extends Thread {
    	public AnalizeThread() {
    		super(new AnalizeRunnable());
    	}
    }
    
    protected class AnalizeRunnable implements Runnable {

		@Override
		public void run() {
			analizeData();
		}    	
    }
    
    /**
     * Holds _analizeNotify for the whole loop and notifies all waiters on it when analysis ends.
     * Each pass takes the slot at the read index, passes it to the listener and frees it.
     * getNextDataBufer returns null once _analizing is cleared, which ends the loop.
     */
    protected void analizeData() {
    	synchronized (_analizeNotify) {
	    	try {
		    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		    	while(_analizing) {
		    		_soundData = _dataBuffersManager.getNextDataBufer();
		    		if(_soundData != null) {
			    		_listener.analizeRecord(_soundData, _soundDataSize);
			    		_dataBuffersManager.consumeBuffer();
		    		} else {
		    			if(!_analizing)
		    				break;
		    		}
		    	}
	    	} catch (Throwable e) { e.printStackTrace(); }
	    	_analizeNotify.notifyAll();
    	}
    }
    
    public void startRecording() {
    	// The manager must exist before createRecorder, which allocates its slots on success, and
    	// init must follow createRecorder so the listener sees the chosen rate.
    	_dataBuffersManager = new DataBufersManager();
    	createRecorder();
    	init();
        _audioRecord.startRecording();
        _isRecording = true;
        RecThread thread = new RecThread();
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    //try to configure audio recorder
    private void createRecorder() {
    	// Tries twelve rate and encoding pairs from 44100 Hz 16-bit downward, and the first
    	// AudioRecord that reaches STATE_INITIALIZED is kept.
    	for(int curConf = 0; curConf <= 11; curConf++) {
	    	try {
		    	switch(curConf) {
			    	case 0:
			    		RECORDER_SAMPLERATE = 44100;
			    		RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
			    		break;
			    	case 1:
			    		RECORDER_SAMPLERATE = 22050;
			    		RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
			    		break;
			    	case 2:
			    		RECORDER_SAMPLERATE = 44100;
			    		RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
			    		break;
			    	case 3:
			    		RECORDER_SAMPLERATE = 32000;
			    		RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
			    		break;
			    	case 4:
			    		RECORDER_SAMPLERATE = 32000;
			    		RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
			    		break;
			    	case 5:
			    		RECORDER_SAMPLERATE = 22050;
			    		RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
			    		break;
			    	case 6:
			    		RECORDER_SAMPLERATE = 16000;
			    		RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
			    		break;
			    	case 7:
			    		RECORDER_SAMPLERATE = 16000;
			    		RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
			    		break;
			    	case 8:
			    		RECORDER_SAMPLERATE = 11025;
			    		RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
			    		break;
			    	case 9:
			    		RECORDER_SAMPLERATE = 11025;
			    		RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
			    		break;
			    	case 10:
			    		RECORDER_SAMPLERATE = 8000;
			    		RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
			    		break;
			    	case 11:
			    		RECORDER_SAMPLERATE = 8000;
			    		RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
			    		break;
		    	}
		        _bufferSize = RECORDER_SAMPLERATE * BUFER_LEN_IN_MILISECONDS / 1000;
		        int bytesPerSample = (RECORDER_AUDIO_ENCODING == AudioFormat.ENCODING_PCM_16BIT) ? 2 : 1;
		        // getMinBufferSize returns bytes, so dividing by bytes per sample converts it to
		        // samples before comparing with the 125 ms length.
		        int minBufSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, 
		        		RECORDER_AUDIO_ENCODING) / bytesPerSample;
		        if (_bufferSize < minBufSize) {
		            _bufferSize = minBufSize; 
		        }
		        _audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
		        		RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING,
		        		_bufferSize * bytesPerSample);
		        int state = _audioRecord.getState();
		        if(state == AudioRecord.STATE_INITIALIZED) {
			        _dataBuffersManager.initDataBufers(_bufferSize);
			        return;
		        }
		        // A candidate that failed to initialize is released before the next pair is tried.
		        _audioRecord.release();
	    	} catch(Throwable e) { }
    	}
	}

    /**
     * Clearing both flags first lets the recording and analysis loops end on their next check; a
     * second call returns at once because _audioRecord is null.
     */
    private void stopRecording() {
    	if(_audioRecord == null) {
    		return;
    	}
        _isRecording = false;
        _analizing = false;
        _audioRecord.stop();
        _audioRecord.release();
        _audioRecord = null;
        _dataBuffersManager = null;
        _analizeThread = null;
    }
    
    public void stop() {
    	stopRecording();
	}

    //data buffer with its filled state
    protected static class DataBuffer {
    	protected short[] _buf = null;
    	/**
    	 * true means the slot holds recorded data awaiting analysis, and false means it is free
    	 * for the recorder.
    	 */
    	protected volatile boolean _state = false;
    	public DataBuffer(int bufSize) {
    		_buf = new short[bufSize];
    		_state = false;
    	}
    }
    
    //ring of data buffers shared by the recording and analizing threads
    protected class DataBufersManager {
    	/**
    	 * With ten slots the recorder can run up to ten slots ahead before it blocks.
    	 */
    	protected int _dataBufersCount = 10;
    	/**
    	 * Read index used by the analysis thread; _dataBufersFillPoint is the write index used by
    	 * the recording thread.
    	 */
    	protected int _dataBufersPoint = 0;
    	protected int _dataBufersFillPoint = 0;
    	protected DataBuffer[] _dataBufers = new DataBuffer[_dataBufersCount];
    	protected Object _synch = new Object();
    	
    	/**
    	 * Nothing shown notifies _synch, so this is a timed poll of up to 5 ms.
    	 */
    	protected void shortWait() {
    		synchronized (_synch) {
				try {
					_synch.wait(5);
				} catch (InterruptedException e) { }    			
    		}
    	}
    	
    	protected void freeDataBufers() {
    		_dataBufersPoint = 0;
    		_dataBufersFillPoint = 0;
    		for(int i = 0; i < _dataBufersCount; i++) {
    			_dataBufers[i] = null;
    		}
    	}
    	
    	protected short[] getNextDataBufer() {    		
    		// Null once analysis has been stopped, also while waiting for the slot.
    		if(!_analizing)
    			return null;
    		DataBuffer buf = _dataBufers[_dataBufersPoint];
    		while(buf._state== false) {
    			if(!_analizing)
    				return null;
    			shortWait();
    		}
    		return buf._buf;
    	}
    	
    	/**
    	 * Blocks until the slot at the write index has been consumed; unlike the reader, it does
    	 * not check any stop flag.
    	 */
    	protected short[] getNextFreeDataBufer() {
    		DataBuffer buf = _dataBufers[_dataBufersFillPoint];
    		while(buf._state == true) {
    			shortWait();
    		}
    		return buf._buf;
    	}
    	
    	protected void consumeBuffer() {
    		// Clears the slot before advancing the read index, which wraps from 9 back to 0.
    		_dataBufers[_dataBufersPoint]._state = false;
    		_dataBufersPoint++;
        	if(_dataBufersPoint >= _dataBufersCount)
        		_dataBufersPoint = 0;
    	}
    	
    	protected void bufferFilled() {
    		// Marks the slot as filled before advancing the write index, which wraps from 9 back
    		// to 0.
    		_dataBufers[_dataBufersFillPoint]._state = true;
    		_dataBufersFillPoint++;
        	if(_dataBufersFillPoint >= _dataBufersCount)
        		_dataBufersFillPoint = 0;
    	}
    	
    	protected void initDataBufers(int bufSize) {
    		freeDataBufers();
    		for(int i = 0; i < _dataBufersCount; i++) {
    			_dataBufers[i] = new DataBuffer(bufSize);
    		}
    	}
    }
    
    private void startAnalize() {
    	// The thread is started once per recording, on the first filled slot. Later calls return
    	// because the reference is kept until stop.
    	if(_analizeThread != null) {
    		return;
    	}    	
    	if(!_isRecording)
    		return;
    	synchronized(_analizeSinch) {
    		// _analizing is set before the thread starts so the analysis loop's first check
    		// passes.
    		_analizing = true;
        	_analizeThread = new AnalizeThread();
        	_analizeThread.setPriority(Thread.NORM_PRIORITY);
            _analizeThread.start();
    	}
    }
}
