package com.belterix.home.data;

import java.util.ArrayList;

public class BlutoothDataBagBuffer {

    ArrayList<BluetoothData> mBuffer = new ArrayList<BluetoothData>();
    Object lock = new Object();

    /**
     * Appends at the tail and wakes one thread waiting in get() on the same lock.
     */
    public void add(BluetoothData dat){
        synchronized(lock){
            mBuffer.add(dat);
            lock.notify();
        }
    }

    /**
     * Waits on lock while the list is empty, then hands out items oldest first; null if the wait is
     * interrupted.
     */
    public synchronized BluetoothData get(){

        // 버퍼에 데이터가 없으면 대기
        synchronized(lock){
            while (mBuffer.size() == 0){
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            BluetoothData dat = mBuffer.get(0);
            mBuffer.remove(0);
            return dat;
        }
    }

}
