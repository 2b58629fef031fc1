/*
 * Handles media-button broadcasts. On a key-down, only the headset hook key leaves this class, as
 * an EventDispatch of type KEYCODE_HEADSETHOOK posted on the default EventBus. Play/pause,
 * previous and stop key-downs are only printed, and key-up events only write a log line.
 */
package com.belterix.home.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.belterix.home.event.EventDispatch;

import de.greenrobot.event.EventBus;

public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// 获得Action  
		String intentAction = intent.getAction();
		
		System.out.println("MediaButtonReceiver =>" + intentAction);
		
        // 获得KeyEvent  
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);  
        // 按下 / 松开 按钮  
        int keyAction = keyEvent.getAction();
		
        // The intent action is checked only for key-downs, so the key-up branch below runs for any
        // intent that reaches this receiver.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) && KeyEvent.ACTION_DOWN == keyAction) {  
            // 获得按键字节码  
            int keyCode = keyEvent.getKeyCode();
            System.out.println("MediaButtonReceiver =>" + keyCode);
            // 获得按键码  
            if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode) {  
            	System.out.println("耳机检测：KEYCODE_MEDIA_PLAY_PAUSE");
            }  
            // The checks are independent ifs rather than else-ifs, but a key code can match only
            // one of them.
            if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode) {
            	System.out.println("MediaButtonReceiver耳机检测=>" + keyCode);
            	//本框架使用EventBus事件总线
            	EventDispatch event = new EventDispatch(EventDispatch.Type.KEYCODE_HEADSETHOOK);
        		
        		// Whatever subscribes to EventDispatch on the default bus handles the hook press;
        		// this receiver keeps no state of its own.
        		EventBus.getDefault().post(event);
            }  
            if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyCode) {  
            	System.out.println("耳机检测：KEYCODE_MEDIA_PREVIOUS");
            }  
            if (KeyEvent.KEYCODE_MEDIA_STOP == keyCode) {  
            	System.out.println("耳机检测：KEYCODE_MEDIA_STOP");
            }
        } else if (KeyEvent.ACTION_UP == keyAction) {
        	
        	Log.i("devuser", "aaa");
        }
        
	}

}
