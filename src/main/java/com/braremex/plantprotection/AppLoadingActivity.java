/*
 * Splash screen that plays six loading frames and then routes the user onward. A Runnable on the
 * main-thread Handler reschedules itself every 500 ms, using count to pick the frame and status
 * text. On its seventh run it checks connectivity and the "login" preferences. With no network, or
 * when the remember flag is true (its default), it opens LoginActivity; otherwise it opens
 * MainIndexActivity, finishing itself either way.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkDetector;

public class AppLoadingActivity extends Activity

{

    /**
     * Opened on the "login" preferences file, the same file BaidumapActivity writes the chosen
     * site into.
     */
    private SharedPreferences sp;

    ImageView img;

    TextView text;

    Handler handle = new Handler();



    @Override

    protected void onCreate(Bundle savedInstanceState)

    {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.app_loading);// 这个对应着你想要显示的资源xml



        sp = getSharedPreferences("login", MODE_PRIVATE);



        // Posting instead of calling run() directly delays the first frame until onCreate returns,
        // by which time img and text below are assigned.
        handle.post(update);

        img = (ImageView) findViewById(R.id.load_image);

        text = (TextView) findViewById(R.id.load_info);

    }



    /**
     * Step counter read by update: values 0 to 5 show frames and 6 navigates. Timing example: step
     * 0 runs at about 0 ms, step 5 at 2500 ms and the navigation step at 3000 ms.
     */
    int count = 0;



    Runnable update = new Runnable()

    {

        @Override

        public void run()

        {



            switch (count)

            {



                case 0:

                    img.setImageResource(R.drawable.home_loading_0);
                    text.setText("正在启动软件...");
                    // Each frame case re-posts update, which keeps the loop alive. The navigation
                    // case posts nothing, which ends it.
                    handle.postDelayed(update, 500);

                    break;

                case 1:

                    img.setImageResource(R.drawable.home_loading_1);

                    handle.postDelayed(update, 500);

                    break;

                case 2:

                    img.setImageResource(R.drawable.home_loading_2);

                    handle.postDelayed(update, 500);

                    break;

                case 3:

                    img.setImageResource(R.drawable.home_loading_3);

                    handle.postDelayed(update, 500);

                    break;

                case 4:

                    img.setImageResource(R.drawable.home_loading_4);

                    text.setText("正在检测版本...");
                    handle.postDelayed(update, 500);

                    break;

                case 5:

                    img.setImageResource(R.drawable.home_loading_5);

                    handle.postDelayed(update, 500);

                    break;

                case 6:
                    //检查网络,如果无网络,跳到登录页面

                    boolean b = NetworkDetector.detect(AppLoadingActivity.this);
                    if (!b)
                    {
                        Intent intent = new Intent(AppLoadingActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    }
                    // The default of true means a device that never stored the flag goes to the
                    // login screen.
                    boolean remember = sp.getBoolean(EntitySp.REMEMBER, true);
                    if (remember)
                    {
                        Intent intent = new Intent(AppLoadingActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        Intent intent = new Intent(AppLoadingActivity.this, MainIndexActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    break;
                default: //重置计数器

                    count = 0;

                    handle.postDelayed(update, 500);

                    break;

            }

            // Incremented after the switch, so the next run takes the case one higher than the one
            // just handled.
            count++;

        }

    };

}
