/*
 * Streams microphone audio through a byte encoder and back out of the speaker on a worker thread.
 * Each recorded byte becomes a frame of levels: a low start level, the eight data bits with the
 * least significant first, then one or more high stop levels. Each level is written as one 8-bit
 * sample to an AudioTrack. onCreate builds the recorder, the player and a button that starts the
 * loop. The volatile flag isGetVoiceRun is shared by the click handler, the worker loop and
 * onDestroy, and it decides which of them stops and releases the devices. getShortDate and
 * getstrBinary build a square wave of 16-bit samples, and getdata builds a sine table.
 */
package com.belterix.home.test;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belterix.home.R;

import java.util.Arrays;

public class TestActivity extends Activity {
	private static final String TAG = "TestActivity";

    private static final int SAMPLE_RATE = 44100;
    /**
     * Minimum recorder buffer in bytes for 44100 Hz mono 16-bit PCM; it is also the size of every
     * read, so each read returns at most BUFFER_SIZE bytes, which is BUFFER_SIZE/2 samples.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
   private AudioManager audioManager;
   AudioRecord audioRecord;
		/**
		 * Minimum player buffer for the same rate and layout; onCreate gives the track twice this
		 * many bytes.
		 */
		private static final int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
   Object object ;
   /**
    * Volatile because the UI thread sets it (click, onDestroy) while the worker thread reads it on
    * every pass of its loop.
    */
   volatile boolean isGetVoiceRun;

	/**
	 * Extra stop levels per frame in getBuffer: frames are 10 + delayBit levels long, so 0 gives
	 * exactly one stop level.
	 */
	static int delayBit=0;


	// 编码
	private static byte ihigh = -128;
	/**
	 * Sample byte values written for a 1 level (ihigh) and a 0 level (ilow).
	 */
	private static byte ilow = 16;
   AudioTrack audioTrack;

	private TextView textView ;
	   
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		
		textView=(TextView) findViewById(R.id.textview);
		object=new Object();
		isGetVoiceRun = false;
		
		audioRecord = new AudioRecord(AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_CONFIGURATION_DEFAULT, AudioFormat.ENCODING_PCM_16BIT,BUFFER_SIZE);
		audioTrack= new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
		 AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_8BIT, 2*minSize, AudioTrack.MODE_STREAM);
         audioTrack.setStereoVolume(1.0F, 1.0F);
         
         findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignores clicks while the flag is set, so a second worker thread cannot start on
				// the same devices.
				if (isGetVoiceRun) {
					return;
				}
				isGetVoiceRun = true;
				getVoice();
			 		}
		});
         
         audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
         int maxvolume =audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
         // Sets the music stream, which the track plays on, to its maximum volume at start-up.
         audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxvolume, AudioManager.FLAG_PLAY_SOUND);


	};
	
	/**
	 * The loop runs only while isGetVoiceRun is set, or until a read fails. When it ends, both devices
	 * are stopped and audioRecord is released and set to null.
	 */
	private void getVoice(){
		if (audioRecord == null) {  
			  Log.e(TAG, "audioRecord初始化失败");  
			  return;
			 } 
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Both devices are started on the worker thread, just before the first read.
				audioRecord.startRecording();
				audioTrack.play();
				byte[] buffer  = new byte[BUFFER_SIZE];
				  while (isGetVoiceRun) {  
					
					  System.out.println("开始录音了");
					  int bufferReadResult = audioRecord.read(buffer, 0, BUFFER_SIZE);
					// read reports how many bytes it actually filled, so only that many are copied
					// and encoded; an error code (below 0) ends the loop.
					if (bufferReadResult < 0) {
						break;
					}
					// The copy has exactly the filled length, so getBuffer frames only real data;
					// with delayBit 0 its output is ten times as long, so 200 bytes read become
					// 2000 samples.
					byte[] tmpBuf =new byte[bufferReadResult];
					 System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
					  audioTrack.write(getBuffer(tmpBuf), 0, getBuffer(tmpBuf).length);
				  }  
				  audioTrack.stop();
				  audioRecord.stop();
				  audioRecord.release();
				  audioRecord = null;
			}
		}).start();
		
		
	}
	
   //音量键调音量
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
       // Volume keys are consumed (true is returned); every other key goes to the Activity's
       // default handling.
       boolean flag =true;
        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_UP:

            	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);

                System.out.println("声音大小"+audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:

            	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            	
                System.out.println("声音大小"+audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;

            default:
             flag = super.onKeyDown(keyCode, event);
        }
         return flag;

    }
			   

    //编码
    private byte[] getBuffer(byte[] data) {
	
	
	byte[] sendme = data;
	// With delayBit 0, each input byte takes 10 levels and, at one sample per level, 10 output
	// bytes.
	int bytesinframe = 10+delayBit;
	int samplesperbit = 1;
	int numofbits = sendme.length * bytesinframe;
	int numofsamples = numofbits * samplesperbit;
	byte[] buffer = new byte[numofsamples];
	boolean[] sending = new boolean[numofbits]; // per byte: start bit + 8 data bits + stop bits
	Arrays.fill(sending, true);
	// fill data into the boolean array
	int x;

	// Frame for byte 0x05: start 0, bits 1,0,1,0,0,0,0,0, stop 1, so the samples are ilow, ihigh,
	// ilow, ihigh, five ilow, ihigh.
	for (int i = 0; i < sendme.length; i++) {
		x = i * bytesinframe;
		sending[x] = false;
	    x++;
	    sending[x] = (sendme[i] & 0x01) == 0x01;
	    x++;
	    sending[x] = (sendme[i] & 0x02) == 0x02;
	    x++;
	    sending[x] = (sendme[i] & 0x04) == 0x04;
	    x++;
	    sending[x] = (sendme[i] & 0x08) == 0x08;
	    x++;
	    sending[x] =(sendme[i] & 0x10) == 0x10;
	    x++;
	    sending[x] = (sendme[i] & 0x20) == 0x20;
	    x++;
	    sending[x] = (sendme[i] & 0x40) == 0x40;
	    x++;
	    sending[x] = (sendme[i] & 0x80) == 0x80;
	   
	    // After bit 7, x is at offset 8, so this loop fills offsets 9 up to bytesinframe-1 with
	    // stop levels.
	    for(int k =0;k<bytesinframe -9;k++){
	    x++;
	    sending[x] = true;
	    }

	}
	int sendIndex=0;
	// fill the samples with the bits: high value for 1, low value for 0
	for (int i = 0; i < sending.length; i++) {
	    for (int j = 0; j < samplesperbit; j++) {
		buffer[sendIndex] = (sending[i]) ? ihigh : ilow;
		sendIndex++;
	    }
	}
	
	return buffer;
    }

    //编码
    private short[] getShortDate(byte[] m_date){
    	
    	// Each byte becomes its binary digits, and each digit becomes W equal samples, so one byte
    	// gives 8 × 58 = 464 shorts.
    	String strDate = getstrBinary(m_date, m_date.length);
    	
    	short maxDate = max_iAmp;
    	short minDate = min_iAmp;
    	
    	//每一位码对应的周期数
    	int W = m_iFangBo;
    	int Num = strDate.length();
    	int m_bitDateSize = Num * W;
    	short[] m_pRightDate = new short[m_bitDateSize];
    	
    	int ct=0;
        for (int i = 0; i < Num; i++) {
			int j = W;
			// A '1' digit is written as the highest short value and any other digit as the lowest,
			// giving a full-swing square wave.
			if (strDate.charAt(i) == '1') {
				while (j-- > 0) {
					m_pRightDate[ct++] = maxDate;
				}
			}else{
				while(j-->0)
				m_pRightDate[ct++] = minDate;
			}
        }
        
        
        return m_pRightDate;
    }
    
    private short max_iAmp = Short.MAX_VALUE;
	private short min_iAmp = Short.MIN_VALUE;
	/**
	 * Number of samples per binary digit in getShortDate.
	 */
	private int m_iFangBo = 58;
    private short[] getdata() {

    	// SAMPLE_RATE samples, which is one second at that rate, of a sine at full short amplitude
    	// whose phase advances by Z radians per sample.
    	short[] m_bitDateZ = new short[SAMPLE_RATE];
		double Z = 1.1754258227716914;
	    for (int i = 0; i < SAMPLE_RATE; i++) {
		    m_bitDateZ[i] = (short) (max_iAmp * Math.sin(Z * i));
        
	    }
	    return m_bitDateZ;
		}

    private String getstrBinary(byte[] date, int lenght) {
		StringBuffer strDate = new StringBuffer(8*lenght);
		for (int i = 0; i < lenght; i ++) {							
			// For values from 0 to 127 the digits are left-padded to eight, so 5 becomes 00000101.
			String strBinary = Integer.toBinaryString(date[i]);
			while (strBinary.length() < 8) {
				strBinary = "0"+strBinary;
			}
			strDate.append(strBinary);
		}
		Log.i("strDate: ",""+strDate);
		
		return strDate.toString();
	}
    @Override
    protected void onDestroy() {
    super.onDestroy();
    // A running recording loop leaves on its next check and stops and releases the devices
    // itself; otherwise they are stopped and released here.
    if (isGetVoiceRun) {
        isGetVoiceRun = false;
        return;
    }
    audioTrack.stop();
    audioRecord.stop();
    audioRecord.release();
    audioRecord = null;
    }
}
