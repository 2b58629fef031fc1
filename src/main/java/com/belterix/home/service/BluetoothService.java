/*
 * Bound service that opens an RFCOMM link to one Bluetooth device, sends it start-up command
 * packets and turns its byte stream into readings and audio. A client calls setBluetoothDevice and
 * then start. ConnectThread creates and connects mSocket, then posts MSG_CONNECT_FINISHED to
 * mHandler, which sets isReading and starts HandThread and ReadThread. ReadThread fills
 * mFhrServiceBuffer and moves packets into mBlutoothDataBagBuffer. HandThread consumes those
 * packets, playing sound packets and publishing heart-rate packets through Callback and EventBus.
 * The shared isReading flag ends both loops; cancel, which also runs on unbind, clears it and
 * closes the socket.
 */
package com.belterix.home.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.belterix.home.bluetooth.ADPCM;
import com.belterix.home.bluetooth.FhrServiceBuffer;
import com.belterix.home.bluetooth.MyAudioTrack;
import com.belterix.home.data.BluetoothData;
import com.belterix.home.data.BlutoothDataBagBuffer;
import com.belterix.home.event.EventDispatch;
import com.belterix.home.event.ReceiveBluetoothData;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothService extends Service{

	/*回调函数*/
	public interface Callback{
		/**
		 * Receives status text and "FHR1,TOCO" reading strings; it is called from ConnectThread,
		 * ReadThread and HandThread, never from the main thread.
		 */
		void dispInfor(String infor);
		/**
		 * Called after every heart-rate packet, not once per connection.
		 */
		void linkSuccess();
	}
	
	/**
	 * Both the intent filter in onCreate and the check in broadcastReceiver use this action.
	 */
	public static final String ACTION_DEVICE_SETTINGS = "AAAA";
	/**
	 * While null, all status text is dropped, and so are the BLUETOOTH_LINK_FAILED events posted
	 * from ConnectThread.
	 */
	Callback mCallback = null;
	/**
	 * Gives an in-process client direct access to the service instance.
	 */
	public class BluetoothBinder extends Binder {
		public BluetoothService  getService()
		{
			return BluetoothService.this;
		}
	} 

	BluetoothBinder mBluetoothBinder = new BluetoothBinder();
	BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	BluetoothDevice mBtDevice;
	/**
	 * Shared by the connect thread, the reader, the send methods and the settings receiver;
	 * ConnectThread assigns it.
	 */
	BluetoothSocket mSocket = null;
	/**
	 * Accumulates raw bytes from ReadThread until they form packets.
	 */
	FhrServiceBuffer mFhrServiceBuffer = new FhrServiceBuffer();
	/**
	 * Packet queue between ReadThread, which adds, and HandThread, which takes.
	 */
	BlutoothDataBagBuffer mBlutoothDataBagBuffer = new BlutoothDataBagBuffer();
	MyAudioTrack mMyAudioTrack = new MyAudioTrack();
	

	/**
	 * The standard Serial Port Profile UUID, used to open the RFCOMM channel.
	 */
	public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");



	
	   // 关闭/打开胎心数据包
    private final byte[] FetalData = new byte[]
        { 0x5A, 0x5A, 0x01, 0x00, 0x0B, 0x03, 0x00, 0x01, 0x00, 0x01, 0x00 };

    // 开始/停止转换声音数据包
    private final byte[] SoundData = new byte[]
        { 0x5A, 0x5A, 0x01, 0x00, 0x0B, 0x09, 0x00, 0x01, 0x00, 0x01, 0x00 };

    // 设置SP数据包
    private final byte[] SetData = new byte[]
        { 0x5A, 0x5A, 0x01, 0x00, 0x0F, 0x0A, 0x00, 0x01, 0x00, 0x00, 0x00,
        		                              0x00, 0x00, 0x00, 0x00 };
	
	

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {        
		@Override
		public void onReceive(Context context, Intent intent) {
			
			System.out.println("BluetoothService onReceive----------------");
			
			// Forwards the extras to the settings packet once a socket exists. A missing extra becomes 0.
			if(intent.getAction().equals(ACTION_DEVICE_SETTINGS) && mSocket != null){
				// Extras "1", "2", "5", "3", "4" fill bytes 9 to 13 in that order, so "5" lands in
				// byte 11, ahead of "3" and "4"; the counter byte is always 0x01.
				send2ServerBySetting(0x01, intent.getIntExtra("1", 0), intent.getIntExtra("2", 0), intent.getIntExtra("5", 0), intent.getIntExtra("3", 0), intent.getIntExtra("4", 0));
			}

		}
	}; 
	

	/**
	 * The binder that onBind returns.
	 */
	public BluetoothBinder mBinder = new BluetoothBinder(); 

	/**
	 * Created during service construction, so it runs on the main looper; the reader and handler
	 * threads are therefore started from the main thread.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case MSG_CONNECT_FINISHED:
				if (mCallback != null)
					mCallback.dispInfor("连接完成，启动数据读取");
				// Must be set before the threads start, or both while-loops would end at once and
				// ReadThread would close the socket.
				isReading = true;
				mHandThread = new HandThread();
				mReadThread = new ReadThread();
				mHandThread.start();
				mReadThread.start();
				break;
			default:
				break;
			}
		}
	};
	

	ConnectThread mConnectThread = null;
	/**
	 * Stop flag checked by both loops; cancel, a read failure or an input-stream failure clears
	 * it.
	 */
	private boolean isReading = false;
	private int count = 0;
	
	/**
	 * Sets byte 9 to the on/off flag and byte 7 to the counter, then puts the low byte of the sum
	 * of bytes 0 to 9 in byte 10. With open=true and count=1: 90+90+1+0+11+9+0+1+0+1 = 203, so
	 * byte 10 is 0xCB. Signed bytes give the same low byte, because % 256 keeps the sum's value
	 * mod 256. The write runs on a new thread and needs mSocket to be set.
	 */
	public void send2ServerBySound(final boolean open, final int count) {
		
		new Thread ( new Runnable () {
    		
    		@Override
    		public void run () {
    			try {
    			OutputStream mOs = mSocket.getOutputStream () ;
    			if(open)
    				SoundData[9] = 0x01;
    			else
    				SoundData[9] = 0x00;
    			SoundData[7] = (byte) count;
    			SoundData[10] = (byte) ((SoundData[0] + SoundData[1]
                        + SoundData[2] + SoundData[3] + SoundData[4] + SoundData[5]
                        + SoundData[6] + SoundData[7] + SoundData[8] + SoundData[9]) % 256);
    			mOs. write(SoundData) ;
                
    			} catch (IOException e) {
    			e. printStackTrace();
    			}
    		}
    	}).start();
		
	}
	
	/**
	 * Same packet scheme as send2ServerBySound, with five settable bytes 9 to 13 and the checksum
	 * in byte 14. For the start-up call (1,2,10,1,2,1) the sum of bytes 0 to 13 is 223, so byte 14
	 * is 0xDF.
	 */
	public void send2ServerBySetting(final int count, final int byte9, final int byte10, final int byte11, final int byte12, final int byte13) {
		
		new Thread ( new Runnable () {
    		
    		@Override
    		public void run () {
    			try {
    			OutputStream mOs = mSocket.getOutputStream () ;
    			
    			SetData[7] = (byte) count;
    			SetData[9] = (byte) byte9;
    			SetData[10] = (byte) byte10;
    			SetData[11] = (byte) byte11;
    			SetData[12] = (byte) byte12;
    			SetData[13] = (byte) byte13;

    			SetData[14] = (byte) ((SetData[0] + SetData[1]
                        + SetData[2] + SetData[3] + SetData[4] + SetData[5]
                        + SetData[6] + SetData[7] + SetData[8] + SetData[9] + SetData[10] + SetData[11] + SetData[12] + SetData[13]) % 256);
    			
    			mOs. write(SetData) ;
                
    			} catch (IOException e) {
    			e. printStackTrace();
    			}
    		}
    	}).start();
		
	}

	/**
	 * Same layout and checksum as the sound packet, but byte 5 is 0x03. With open=true and count=1
	 * the checksum is 197, which is 0xC5.
	 */
	public void send2ServerByFetal(final boolean open, final int count) {
		
		new Thread ( new Runnable () {
    		
    		@Override
    		public void run () {
    			try {
    			OutputStream mOs = mSocket.getOutputStream () ;
    			if(open)
    				FetalData[9] = 0x01;
    			else
    				FetalData[9] = 0x00;
    			FetalData[7] = (byte) count;
    			FetalData[10] = (byte) ((FetalData[0] + FetalData[1]
                        + FetalData[2] + FetalData[3] + FetalData[4] + FetalData[5]
                        + FetalData[6] + FetalData[7] + FetalData[8] + FetalData[9]) % 256);
    			mOs. write(FetalData) ;
                
    			} catch (IOException e) {
    			e. printStackTrace();
    			}
    		}
    	}).start();
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		
		System.out.println("BluetoothService onCreate----------------");
		
		// The receiver lives from onCreate to onDestroy, so settings broadcasts arrive whether or
		// not a client is bound.
		IntentFilter intentFilter = new IntentFilter(ACTION_DEVICE_SETTINGS);
		// 注册receiver  
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// RECEIVER_NOT_EXPORTED exists from API 33 and stops other apps from delivering ACTION_DEVICE_SETTINGS.
			registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Below API 33 only a sender holding this signature permission (this app) can deliver ACTION_DEVICE_SETTINGS.
			registerReceiver(broadcastReceiver, intentFilter, getPackageName() + ".permission.DEVICE_SETTINGS", null);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Stops reading once clients unbind, even though the service object itself may survive.
		cancel();
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(broadcastReceiver);
	}

	/*设置要检测的蓝牙*/
	public void setBluetoothDevice(BluetoothDevice device){
		// ConnectThread reads this field when it is built, so it must be set before start.
		mBtDevice = device;
	}

	/*启动蓝牙*/
	public void start(){
		if (mConnectThread != null){
			// The interrupt does not stop a run already under way, because ConnectThread never
			// checks its interrupt flag.
			mConnectThread.interrupt();
			mConnectThread = null;
		}
		mConnectThread = new ConnectThread(mBtDevice);
		mConnectThread.start();
	}
	
	

	/*停止蓝牙*/
	public void cancel(){
		// Clearing the flag first lets both loops end at their next check. Closing the socket
		// makes ReadThread's blocking read throw, which then posts BLUETOOTH_UNLINK.
		isReading = false;
		if (mSocket != null){
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Dropping these references does not stop the threads; they stop only through isReading.
		mConnectThread = null;
		mReadThread = null;
		mHandThread = null;
	}

	public void setCallback(Callback cb){
		mCallback = cb;
		System.out.println("设置回调======" + cb);
	}

	/*获取当前的蓝牙读取状态*/
	public boolean getReadingStatus(){
		return isReading;
	}
	
	ReadThread mReadThread = null;
	HandThread mHandThread = null;

	public static final int MSG_CONNECT_FINISHED = 10; //连接完成的消息
	
	/*连接蓝牙线程类 */
	private class ConnectThread extends Thread {
		BluetoothSocket tmp = null;
		private BluetoothDevice mDevice ;
		public ConnectThread(BluetoothDevice device) {
			// The device argument is ignored; the thread takes mBtDevice as it stands at
			// construction.
			mDevice = mBtDevice;
		}
		@Override
		public void run () {
			try {
				tmp = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				if (mCallback != null){
					mCallback.dispInfor("获取Socket异常");
					EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.BLUETOOTH_LINK_FAILED));
				}
				return;
			}
			// mSocket is set before connect completes, so the settings receiver's null check
			// passes even while connecting.
			mSocket = tmp;
			// Android advises stopping discovery before connecting, because discovery slows the
			// connection.
			mAdapter.cancelDiscovery();
			try {
				mSocket.connect();
				if (mCallback != null)
					mCallback.dispInfor("socket连接成功");
				// Hands thread start-up to the main-thread handler.
				mHandler.sendEmptyMessage(MSG_CONNECT_FINISHED);
			} catch (IOException e) {
				if (mCallback != null){
					mCallback.dispInfor(e.toString());
					EventDispatch event = new EventDispatch(EventDispatch.Type.BLUETOOTH_LINK_FAILED);
					EventBus.getDefault().post(event);
				}
			}
		}
	}
	
	/*读取蓝牙数据线程类*/
	private class ReadThread extends Thread{
		private InputStream mIs = null;
		@Override
		public void run(){
			
			try {
				mIs = mSocket.getInputStream();
				//获取输入流
				if (mCallback != null){
					mCallback.dispInfor("获取输入流完成");
				}
				//开始监视
				send2ServerByFetal(true, 1);
				send2ServerBySound(true, 1);
				send2ServerBySetting(1, 2, 10, 1, 2, 1);
				
				System.out.println("RecordActivity =>  发送到蓝牙数据");
			} catch (IOException e) {
				if (mCallback != null)
					mCallback.dispInfor("获取输入流异常");
				// With the flag cleared, the loop is skipped and the socket is closed below.
				isReading = false;
		    }
			
		    // 2048-byte read buffer; each read hands only the len bytes actually received to the
		    // buffer.
		    byte[] buffer = new byte[1024 * 2];
		    count = 0;
			while (isReading){
				Log.v("mReadThread","mReadThread,isReading="+isReading);
				try {
					//阻塞读取等待数据到达
					int len = mIs.read(buffer);
					
					//添加到缓存区
					mFhrServiceBuffer.addDatas(buffer, 0, len);
					System.out.println("RecordActivity =>  读取到蓝牙数据");
					//从缓冲区提取有效数据
					while(mFhrServiceBuffer.canRead()){
						mBlutoothDataBagBuffer.add(mFhrServiceBuffer.getBag());
					}
				} catch (IOException e) {
					if (mCallback != null)
						mCallback.dispInfor("读取数据异常，蓝牙断开");
					// Clearing the flag here also ends HandThread's loop.
					isReading = false;
					//通知中心设备断开连接
					EventDispatch event = new EventDispatch(EventDispatch.Type.BLUETOOTH_UNLINK);
					EventBus.getDefault().post(event);
				}
			}
			
			// The reader closes the socket on every exit path, whether the stop came from cancel
			// or from an error.
			if (mSocket != null){
				try {
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	//处理线程，包括播放音频和更新界面
	class HandThread extends Thread{
		byte[] soundBuffer = new byte[200];
		@Override
		public void run(){
			// The track is prepared once per connection and released after the loop ends.
			mMyAudioTrack.prepareAudioTrack();
			while (isReading){
				// A null result means nothing is queued, and the loop polls again straight away.
				BluetoothData bag = mBlutoothDataBagBuffer.get();
				if (bag != null){
					if (bag.dataType == BluetoothData.DataType.TYPE_SOUND){
						ADPCM.decodeAdpcm(soundBuffer, 0 , bag.mValue, 0, 100, BluetoothData.SOUND_LENGTH);
						System.out.println("HandThread2222222222");
						// All 200 bytes of soundBuffer are written after each decode.
						mMyAudioTrack.writeAudioTrack(soundBuffer, 0, 200);
					}else if (bag.dataType == BluetoothData.DataType.TYPE_FHR){
						System.out.println("HandThread3333333333");
						// Masking with 0xFF turns signed bytes into 0 to 255; for example, byte
						// 0x8C gives 140 rather than -116.
						int FHR1 = bag.mValue[9] & 0xFF ;
						int FHR2 = bag.mValue[10] & 0xFF ;
						
						int TOCO = bag.mValue[11] & 0xFF ;
						int AFM = bag.mValue[12] & 0xFF ;
						
						// Byte 13's low two bits give SIGN, 0 to 3.
						int SIGN = bag.mValue[13] & 0X03;
						
						// Bit 2 is left unshifted, so NSCD is either 0 or 4.
						int NSCD = bag.mValue[13] & 0X04;
						
						//电池电量
						int BATT = bag.mValue[14] & 0X03;
						
						System.out.println("RecordActivity =>  解析蓝牙数据" + String.format(
								"FHR1:%-3d\nTOCO:%-3d\n AFM:%-3d\nSIGN:%-3d\nBATT:%-3d\n"
								 ,FHR1,TOCO,AFM,SIGN,BATT)
								); 
						
						// For example, FHR1 140 and TOCO 25 give "140,25".
						String infor = FHR1+","+TOCO;
						if (mCallback != null){
							mCallback.dispInfor(infor);
							mCallback.linkSuccess();
						}
						
						// The event carries only heart rate, toco and battery; the other decoded
						// fields go no further than the log.
						EventDispatch event = new EventDispatch(EventDispatch.Type.RECEIVE_BLURTOOTHDATA);
						ReceiveBluetoothData bluetoothData = new ReceiveBluetoothData();
						
						bluetoothData.setHeart(FHR1);//胎心
						bluetoothData.setToco(TOCO);//宫缩
						bluetoothData.setBattery(BATT);//电池电量
						
						event.setmBluetoothData(bluetoothData);
		        		
		        		EventBus.getDefault().post(event);
					}
				}
			}
			mMyAudioTrack.releaseAudioTrack();
		}
	}

}
