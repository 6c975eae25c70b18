/*
 * Shows one full-screen text view built from the notification extras that MyReceiver copies into
 * the launching intent. The placeholder label is replaced whenever an intent is present.
 */
package com.galnenia.avabel;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

/*
 * 通知を開いたときに表示するActivity
 */
public class TestActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TextView text = new TextView(this);
        text.setText("用户自定义打开的Activity");
        if(getIntent() != null){
            Bundle extras = getIntent().getExtras();
            // A missing title or alert shows as "null" through string concatenation.
            text.setText( "Title : " + extras.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE) + "  Content : " + extras.getString(JPushInterface.EXTRA_ALERT) );
        }

        addContentView(text, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

}
