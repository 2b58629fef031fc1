/*
 * Holds an ordered, growable list of integer samples in a Vector; reads and writes by position
 * ignore indexes outside the list.
 */
package com.belterix.home.view;

import java.util.Vector;

public class WaveData {
	
	private Vector<Integer> mList;
	
	public WaveData()
	{
		mList = new Vector<Integer>();
	}
	
	public void clearData()
	{
		if(mList.size() > 0)
		{
			mList.clear();
		}
	}
	
	public int dataSize()
	{
		return mList.size();
	}
	
	public void addData(int indata)
	{
		mList.add(indata);
	}
	
	/**
	 * Out-of-range positions give 0 instead of throwing.
	 */
	public int getCurrentData(int position)
	{
		if(position < 0 || position >= mList.size()){
			return 0;
		}
		return mList.get(position);
	}
	
	public void setData(int position,int value)
	{
		if(position >= 0 && position < mList.size()){
			mList.set(position, value);
		}
	}
}
