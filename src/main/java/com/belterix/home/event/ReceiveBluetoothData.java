/*
 * Holds three integer readings (battery, heart and toco) as a serializable bean, and each starts
 * at zero until its setter is called.
 */
package com.belterix.home.event;

import java.io.Serializable;

public class ReceiveBluetoothData implements Serializable
{

    private int battery;
    private int heart;
    private int toco;
	public int getHeart() {
		return heart;
	}
	public void setHeart(int heart) {
		this.heart = heart;
	}
	public int getToco() {
		return toco;
	}
	public void setToco(int toco) {
		this.toco = toco;
	}
	/**
	 * Returns Object's default text, so logging an instance shows none of the readings.
	 */
	@Override
	public String toString() {
		return super.toString();
	}
	public int getBattery() {
		return battery;
	}
	public void setBattery(int battery) {
		this.battery = battery;
	}
    
    

}
