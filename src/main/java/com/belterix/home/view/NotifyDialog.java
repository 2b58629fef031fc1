/*
 * Shows a notification dialog with a title, a message, an image and confirm and cancel buttons.
 * Its views are looked up in onCreate, which runs when the dialog is first shown, so the setters
 * only work after that. Empty arguments are ignored, leaving the layout's own text or image in
 * place.
 */
package com.belterix.home.view;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belterix.home.R;

public class NotifyDialog extends Dialog{
    private TextView submit,cancle;
    private View.OnClickListener listener;
    private TextView notify_content;
    private TextView notify_title;
    private ImageView image;

    public NotifyDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The listener is read at click time, so it may be set before or after the dialog is shown.
     */
    public void setConfireListener(View.OnClickListener listener){
        this.listener = listener;
    }

    public void setHead(String head){
        if(!TextUtils.isEmpty(head)){
            notify_title.setText(head);
        }
    }

    public void setContent(String content){
        if(!TextUtils.isEmpty(content))
            notify_content.setText(content);
    }

    /**
     * The path is parsed as a URI and loaded directly into the ImageView.
     */
    public void setImage(String imagePath){
        if(!TextUtils.isEmpty(imagePath))
            image.setImageURI(Uri.parse(imagePath));
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notify);
        notify_title = (TextView) findViewById(R.id.notify_title);
        notify_content = (TextView) findViewById(R.id.notify_content);
        image = (ImageView) findViewById(R.id.image);

        submit = (TextView) findViewById(R.id.submit);
        cancle = (TextView) findViewById(R.id.cancle);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, then the confirm view is passed to the listener.
                // Without a listener, the button only closes the dialog.
                dismiss();
                if (null != listener) {
                    listener.onClick(v);
                }
            }
        });

        // The back key can close the dialog too, without the confirm listener being called.
        setCancelable(true);
    }
}
