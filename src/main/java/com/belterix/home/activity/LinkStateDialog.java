/*
 * Shows a connection dialog for a chosen Bluetooth device, binds BluetoothService to link to it,
 * and switches to a success view when the service reports a link. initDialog shows the dialog and
 * starts the text animation. setDevice then binds the service, and onServiceConnected hands the
 * service the device and the callback. The callback posts a message to handler, which calls
 * linksuccess to save the device and enable the confirm button. The link flag is shared by the
 * cancel listener, the button and the EventBus handler, and it decides whether the binding is kept
 * and whether the button opens RecordActivity.
 */
package com.belterix.home.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belterix.home.R;
import com.belterix.home.event.EventDispatch;
import com.belterix.home.event.EventDispatch.Type;
import com.belterix.home.service.BluetoothService;
import com.belterix.home.util.Utils;

import de.greenrobot.event.EventBus;

public class LinkStateDialog {
    /**
     * runnable cycles the first three entries while connecting; index 3 is shown only by
     * linksuccess.
     */
    private String[] state = new String[]{"连接中.", "连接中..", "连接中...", "胎心仪连接成功!"};
    /**
     * True only from linksuccess until the next initDialog or BLUETOOTH_UNLINK event.
     */
    private boolean link = false;
    /**
     * Index into state for runnable, kept in the range 0 to 2.
     */
    private int count = 0;
    private Handler mHandler = new Handler();
    private ImageView imageView;
    private BluetoothDevice mBtDevice;
    Context context;
    Dialog dialog;
    private TextView link_text;
    private TextView sure_link;
    /**
     * Built on the constructing thread's looper, so linksuccess runs there even though the request
     * comes through the service callback.
     */
    Handler handler = new Handler() {
        int count = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ERR:
                    Bundle b = msg.getData();
                    String err = b.getString("err");
                    break;
                // Any MSG_SERVICE_INFOR counts as success; the message from linkSuccess carries an
                // empty bundle, so infor is null in that case.
                case MSG_SERVICE_INFOR:
                    Bundle bundle = msg.getData();
                    String infor = bundle.getString("infor");
                    linksuccess();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Reposts itself every 500 ms until linksuccess, closeDialog or a cancel removes it. It uses
     * the outer count, not the handler's.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Trace: count 0 shows state[0] and becomes 1; at 2 it shows state[2], becomes 3 and
            // resets to 0, so state[3] never appears here.
            link_text.setText(state[count]);
            count++;
            if (count >= 3) {
                count = 0;
            }
            mHandler.postDelayed(runnable, 500);
        }
    };

    /**
     * Inflation happens once. Later calls to initDialog show the dialog again in the connecting
     * state, for a new link.
     */
    private boolean init_success = false;

    public LinkStateDialog(Context context) {
        this.context = context;
        EventBus.getDefault().register(this);
        dialog = new Dialog(context, R.style.Style_Center_Dialog);
        // Cancelling by back or an outside tap stops the animation, and releases the service only
        // when no link was made, so a finished link keeps its binding.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                System.out.println("取消了连接");
                mHandler.removeCallbacks(runnable);
                if (!link && serveiceBindFlag) {
                    unbindFhrDervice();
                }
            }
        });
    }


    /**
     * EventBus calls this on the main thread because of the method name. On unlink it clears the
     * flag so the confirm button stops working, and it tells a bound service to cancel.
     */
    public void onEventMainThread(EventDispatch event) {
        Type type = event.getType();
        if (type == Type.BLUETOOTH_UNLINK) {
            link = false;
            if (mBluetoothService != null)
                mBluetoothService.cancel();
        }

    }

    public void initDialog() {
        if (!init_success) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.link_success, null);
            link_text = (TextView) layout.findViewById(R.id.link_text);
            sure_link = (TextView) layout.findViewById(R.id.sure_link);
            imageView = (ImageView) layout.findViewById(R.id.success);
            // The success icon stays hidden and the button blank until linksuccess; taps before
            // then do nothing because link is false.
            imageView.setVisibility(View.INVISIBLE);
            sure_link.setText("");
            sure_link.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (link) {
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // setClass makes the intent target RecordActivity directly, and
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from any Context.
                        i.setClass(context, RecordActivity.class);
                        i.putExtra(BluetoothDevice.EXTRA_DEVICE, mBtDevice);
                        context.startActivity(i);
                        closeDialog();
                    }
                }
            });

            dialog.setContentView(layout);
            init_success = true;
            mHandler.post(runnable);

        } else {
            // On reuse, the success view is reset and the runnable is removed before it is posted,
            // so only one animation chain runs; two chains would each repost themselves and update
            // the text twice as often.
            link = false;
            imageView.setVisibility(View.INVISIBLE);
            sure_link.setText("");
            mHandler.removeCallbacks(runnable);
            mHandler.post(runnable);
        }
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * The device is assigned before binding so onServiceConnected can pass it to the service. A
     * binding kept from an earlier link gets no new onServiceConnected, so it is dropped first.
     */
    public void setDevice(BluetoothDevice BtDevice) {
        this.mBtDevice = BtDevice;
        if (serveiceBindFlag)
            unbindFhrDervice();
        bindFhrService();
    }
    /**
     * Requires initDialog and setDevice first, because it uses link_text and mBtDevice. The stored
     * name is what ListTool later filters scan results by.
     */
    public void linksuccess() {
        Utils.setSharedString(context, Utils.STRING_KEY, mBtDevice.getAddress());
        Utils.setSharedString(context, Utils.STRING_SN, mBtDevice.getName());
        // The animation is removed before the final text is set; otherwise its next run would
        // overwrite state[3].
        mHandler.removeCallbacks(runnable);
        link_text.setText(state[3]);
            sure_link.setText("确定");
        imageView.setVisibility(View.VISIBLE);
        link = true;
    }

    public void closeDialog() {
        mHandler.removeCallbacks(runnable);
        dialog.dismiss();
    }
    public boolean getBindFlag(){
        return serveiceBindFlag;
    }
    public boolean getLink(){
        return link;
    }

        /**
         * The flag turns true as soon as the bind is requested, before onServiceConnected runs, so
         * mBluetoothService can still be null while the flag is set.
         */
        private void bindFhrService() {
            Intent bindIntent = new Intent(context,
                    BluetoothService.class);
            context.bindService(bindIntent, mSCon,
                    Context.BIND_AUTO_CREATE);
            serveiceBindFlag = true;
        }

    /**
     * Callers check serveiceBindFlag first, because unbindService throws IllegalArgumentException
     * for a connection that is not bound.
     */
    public void unbindFhrDervice() {

        context.unbindService(mSCon);
        mBluetoothService = null;
        serveiceBindFlag = false;
    }
    private final int MSG_ERR = 2;
    private final int MSG_SERVICE_INFOR = 10;

    private ServiceConnection mSCon = new ServiceConnection() {

        // Runs after setDevice has assigned mBtDevice; the service gets the device and mCallback
        // before start is called.
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            mBluetoothService = ((BluetoothService.BluetoothBinder) boundService)
                    .getService();

            mBluetoothService.setBluetoothDevice(mBtDevice);
            mBluetoothService.setCallback(mCallback);
            mBluetoothService.start();
        }

        // Only the reference is cleared; serveiceBindFlag stays true, so a later unbind still
        // runs.
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothService = null;
        }

    };
    BluetoothService.Callback mCallback = new BluetoothService.Callback() {
        public void dispInfor(String infor) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.clear();
            bundle.putString("infor", infor);

            msg.setData(bundle);
            msg.what = MSG_SERVICE_INFOR;
            System.out.println("蓝牙连接结果LOG ：" + infor);
        }

        // Posts through handler instead of calling linksuccess directly, which keeps the view
        // updates on handler's thread.
        public void linkSuccess() {
            Message message = Message.obtain();
            message.what = MSG_SERVICE_INFOR;
            handler.sendMessage(message);

        }
    };
    /**
     * ListTool reads this through getBindFlag to decide whether to unbind in onDestroy.
     */
    public boolean serveiceBindFlag = false;
    BluetoothService mBluetoothService = null;
}
