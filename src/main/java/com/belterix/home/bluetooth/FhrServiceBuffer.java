/*
 * Ring buffer that collects Bluetooth bytes and cuts them into sound or heart-rate packets.
 * Producers push bytes with addData or addDatas, and a consumer checks canRead and calls getBag.
 * Every public method except the constructor is synchronized and shares inIndex, outIndex and
 * count. Each getBag call takes at most one step: extract a packet, skip three bytes, or drop one
 * byte while looking for a header. So a null result does not mean the buffer is empty. When the
 * buffer is full, new bytes overwrite the oldest ones.
 */
package com.belterix.home.bluetooth;

import com.belterix.home.data.BluetoothData;

public class FhrServiceBuffer {

	/**
	 * 4096 bytes; all indices wrap modulo this length.
	 */
	private static final int BUFFER_LENGTH = 1024 * 4;
	private byte[] buffer = new byte[BUFFER_LENGTH];
	
	/**
	 * inIndex is the next slot to write, outIndex the oldest unread byte, and count the number of
	 * unread bytes, from 0 to BUFFER_LENGTH.
	 */
	private int inIndex = 0;
	private int outIndex = 0;
	private int count = 0;
	
	/**
	 * getBag compares only the first two bytes of this header.
	 */
	private static final byte[] head = new byte[]{(byte) 'Z', (byte) 'Z', 0X01};
	
	public FhrServiceBuffer(){
		
	}
	
	/**
	 * Needs more than SOUND_LENGTH unread bytes even when the next packet is heart-rate. A
	 * recognised header with an unknown type returns a BluetoothData whose dataType is not set
	 * here.
	 */
	public synchronized BluetoothData getBag(){
		BluetoothData bag = null;
		if(count <= BluetoothData.SOUND_LENGTH){
			//空闲缓冲长度的值必须大于 一包完整数据的长度，否则表明数据还没有收集完整，不做处理
			return bag;
		}
		if(head[0] == byteAt(outIndex) && head[1] == byteAt(outIndex + 1)){//数据头是否正确
			bag = new BluetoothData();
			
			int offlen = BUFFER_LENGTH - outIndex;
			// The byte five past the header selects the packet type; byteAt wraps the index, so
			// this read may cross the end of the array.
			if(BluetoothData.SOUND == byteAt(outIndex + 5)){//参数数据包
				bag.dataType = BluetoothData.DataType.TYPE_SOUND;
				if(offlen >= BluetoothData.SOUND_LENGTH){
					System.arraycopy(buffer, outIndex, bag.mValue, 0, BluetoothData.SOUND_LENGTH);
					outIndex += BluetoothData.SOUND_LENGTH;
					outIndex %= BUFFER_LENGTH;
				}else{
					System.arraycopy(buffer, outIndex, bag.mValue, 0, offlen);
					outIndex += offlen;
					outIndex %= BUFFER_LENGTH;
					System.arraycopy(buffer, outIndex, bag.mValue, offlen, BluetoothData.SOUND_LENGTH - offlen);
					outIndex += (BluetoothData.SOUND_LENGTH - offlen);
					outIndex %= BUFFER_LENGTH;
				}
				count -= BluetoothData.SOUND_LENGTH;
				
			}else if(BluetoothData.FHR == byteAt(outIndex + 5)){//心跳包
				bag.dataType = BluetoothData.DataType.TYPE_FHR;
				if(offlen >= BluetoothData.FHR_LENGTH){
					System.arraycopy(buffer, outIndex, bag.mValue, 0, BluetoothData.FHR_LENGTH);
					outIndex += BluetoothData.FHR_LENGTH;
					outIndex %= BUFFER_LENGTH;
				}else{
					System.arraycopy(buffer, outIndex, bag.mValue, 0, offlen);
					outIndex += offlen;
					outIndex %= BUFFER_LENGTH;
					System.arraycopy(buffer, outIndex, bag.mValue, offlen, BluetoothData.FHR_LENGTH - offlen);
					outIndex += (BluetoothData.FHR_LENGTH - offlen);
					outIndex %= BUFFER_LENGTH;
				}
				count -= BluetoothData.FHR_LENGTH;
			}else{
				// The header matched but the type is unknown: skip three bytes.
				outIndex += 3;
				outIndex %= BUFFER_LENGTH;
				count -= 3;
			}
		}else{//丢弃字节，只要以上没有成立，则需要继续寻找包头，直到数据结束。
			count--;
			outIndex++;
			if(outIndex >= BUFFER_LENGTH){
				outIndex %= BUFFER_LENGTH;
			}
		}
		return bag;
	}
	
	private byte byteAt(int index){
		index %= BUFFER_LENGTH;
		return buffer[index];
	}
	
	public synchronized void addData(byte value){
		buffer[inIndex++] = value;
		if(inIndex >= BUFFER_LENGTH){
			inIndex = 0;
		}
		// count stops at BUFFER_LENGTH; after that, each write replaces the oldest unread byte.
		if(count < BUFFER_LENGTH){
			count++;
		}else{//缓冲已满情况，覆盖旧的数据的时候，输出口也要向后移动
			outIndex++;
			if(outIndex >= BUFFER_LENGTH){
				outIndex = 0;
			}
		}
	}
	
	public synchronized void addDatas(byte[] value, int start, int end){
		// end is exclusive. Each byte follows the same wrap and overwrite rules as addData.
		int len = end - start;
		for(int i = 0; i < len; i++){
			buffer[inIndex++] = value[start +i];
			if(inIndex >= BUFFER_LENGTH){
				inIndex = 0;
			}
			if(count < BUFFER_LENGTH){
				count++;
			}else{//缓冲已满情况，覆盖旧的数据的时候，输出口也要向后移动
				outIndex++;
				if(outIndex >= BUFFER_LENGTH){
					outIndex = 0;
				}
			}
		}
	}
	
	/**
	 * Old bytes stay in the array, but with count at 0 none of them are read.
	 */
	public synchronized void clean(){
		inIndex = 0;
		outIndex = 0;
		count = 0;
	}
	
	public synchronized boolean canRead(){
		// Uses the same threshold as the first check in getBag.
		if(count > BluetoothData.SOUND_LENGTH){
			return true;
		}
		return false;
	}
}
