/*
 * Lists local recordings from TableDataUtil through HistoryNewAdapter. When the launching Intent
 * names a start time, it scrolls to the first record with exactly that time.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belterix.home.R;
import com.belterix.home.adapter.HistoryNewAdapter;
import com.belterix.home.db.TableData;
import com.belterix.home.db.TableDataUtil;

import java.util.List;

/**
 * 本地历史记录: the recordings saved in the local database, newest first. An optional long extra
 * "time" (a record's start time) scrolls the list to that record.
 */
public class HistoryNewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_new);
        TextView back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        List<TableData> tableDatas = TableDataUtil.getTableData(this);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new HistoryNewAdapter(this, tableDatas));

        // Without the extra the default 0 is compared, so nothing is selected unless a record's
        // start time is 0; the loop stops at the first match.
        long time = getIntent().getLongExtra("time", 0);
        for (int i = 0; i < tableDatas.size(); i++) {
            if (tableDatas.get(i).getStart_time() == time) {
                // Runs after setAdapter, so position i refers to the same list the adapter shows.
                listView.setSelection(i);
                break;
            }
        }
    }
}
