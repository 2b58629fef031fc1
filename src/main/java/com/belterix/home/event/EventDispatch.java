/*
 * Carries one event kind, fixed at construction, plus an optional bluetooth payload that stays
 * null unless a sender sets it before posting the event.
 */
package com.belterix.home.event;

public class EventDispatch
{
	public enum Type
	{
		RECEIVE_BLURTOOTHDATA,
		KEYCODE_HEADSETHOOK,
		BLUETOOTH_UNLINK,
		BLUETOOTH_LINK_FAILED,
		GOTOHISTORY,
		OPENTAB,
		CLOSETAB,
		DATAFINISH,
	}
	private Type type;
	private ReceiveBluetoothData mBluetoothData;
	public ReceiveBluetoothData getmBluetoothData() {
		return mBluetoothData;
	}

	public void setmBluetoothData(ReceiveBluetoothData mBluetoothData) {
		this.mBluetoothData = mBluetoothData;
	}

	public EventDispatch(Type type)
	{
		this.type = type;
	}

	public Type getType()
	{
		return type;
	}

}
