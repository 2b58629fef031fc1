/*
 * Single-field editor. Save packs the EditText content into a result Intent and finishes, while
 * Back finishes without setting a result.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belterix.home.R;

/**
 * 修改昵称: returns the entered nickname to UserInfoActivity as the string extra "name".
 */
public class ChangeNicknameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_nickname);
        TextView back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the result as RESULT_CANCELED, so the caller
                // gets no "name" extra.
                finish();
            }
        });

        final EditText nickname = (EditText) findViewById(R.id.nickname_edit);
        Button save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The text is sent exactly as typed, with no trimming or check, so it may be
                // empty.
                intent.putExtra("name", nickname.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
