/*
 * Runs the tutorial: a ViewPager of three pages, each with an image, an HTML-formatted title and
 * description, and back, next and close controls. The page adapter builds page views on demand and
 * wires their buttons. A page listener keeps track of the current page. A touch listener uses that
 * page to end the tutorial on a long leftward swipe past the last page. Every exit goes through
 * the overridden finish. On a first run it sends a logged-out user to LoginActivity and marks the
 * first launch as done before closing.
 */
package com.altarel.rpplayer.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.manager.UserManager;

import java.util.List;

/**
 * 引导界面
 */
public class WelcomeGuideActivity extends AppCompatActivity {
    private static final String TAG = "WelcomeGuideActivity";

    private ViewPager viewPager;
    /**
     * The length of this array sets the number of pages; the tutorial_title and
     * tutorial_description string arrays are indexed by the same position and need at least as
     * many entries.
     */
    private static int[] imgs = {R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3};
    private List<ImageView> mListView;
    /**
     * Updated by onPageSelected and read by the touch listener to tell whether the last page is
     * showing.
     */
    private int currentItem;
    private String[] titleArray;
    private String[] descriptionArray;
    private boolean mNeedAction = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_guide);
        viewPager = findViewById(R.id.main_vp);
        mNeedAction = getIntent().getBooleanExtra("bNeedAction",true);

        titleArray = getResources().getStringArray(R.array.tutorial_title);
        descriptionArray = getResources().getStringArray(R.array.tutorial_description);

        HelpAdapter adapter = new HelpAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // Watches raw touches only to detect a swipe past the end; returning false leaves every
        // event to the pager, so normal paging still works.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            float startX;
            float startY;
            float endX;
            float endY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 当手指按下的时候
                        startX = event.getX();
                        startY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        // 当手指离开的时候
                        endX = event.getX();
                        endY = event.getY();
                        WindowManager wm = (WindowManager)WelcomeGuideActivity.this.getApplicationContext()
                                .getSystemService(Context.WINDOW_SERVICE);
                        android.graphics.Point outSize = new android.graphics.Point();
                        wm.getDefaultDisplay().getSize(outSize);
                        final int  xScreen = outSize.x;
                        // Ends the tutorial when the last page is showing and the finger moved
                        // left by at least a quarter of the screen width; on a 1080-pixel-wide
                        // screen that is 270 pixels, and right swipes give a negative difference
                        // that never qualifies.
                        if((currentItem == (imgs.length - 1)) && ((startX - endX) >= (xScreen/4))) {
                            finish();

                        }
                        break;
                }
                return false;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                currentItem  = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void finish() {
        // The first-run flag is read before it is cleared below, so the login prompt can still be
        // chosen on that same run.
        boolean isFirstRun = UserManager.getInstance(this).isFirstLaunchAPP();
        // Login is offered only to a user who is not logged in, and only on the first run, with
        // Skip set to true and FirstRun passed along; later runs close without it.
        if (!UserManager.getInstance().isLogin() && isFirstRun) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("Skip",true);
            intent.putExtra("FirstRun",isFirstRun);
            startActivity(intent);
        }
        if (isFirstRun) {
            UserManager.getInstance(this).firstLaunchAPPDone();
        }


        super.finish();
    }

    /**
     * Builds each tutorial page from the shared arrays and returns the inflated view itself as the
     * page key.
     */
    class HelpAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return imgs.length;
        }

        /**
         * Identity comparison works because instantiateItem returns the same view it adds to the
         * container.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            //4、固定写法
            return view == object;
        }

        //3、创建item（加载页面布局）
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            //1、加载页面
            View view = View.inflate(WelcomeGuideActivity.this, R.layout.item_tutorial, null);
            TextView item_title = view.findViewById(R.id.item_title);
            TextView item_description = view.findViewById(R.id.item_description);
            ImageView item_image = view.findViewById(R.id.item_image);
            final ImageView item_left = view.findViewById(R.id.item_left);
            ImageView item_right = view.findViewById(R.id.item_right);
            ImageView item_cancel = view.findViewById(R.id.item_cancel);
            item_image.setImageResource(imgs[position]);

            // The back arrow is hidden on the first page, which has no page before it; the next
            // arrow is always shown and acts as finish on the last page.
            if (position == 0) {
                item_left.setVisibility(View.GONE);
                item_right.setVisibility(View.VISIBLE);
            }else {
                item_left.setVisibility(View.VISIBLE);
                item_right.setVisibility(View.VISIBLE);
            }

            // Html.fromHtml lets the string resources carry markup such as bold text.
            item_title.setText(Html.fromHtml(titleArray[position]));
            item_description.setText(Html.fromHtml(descriptionArray[position]));

            item_cancel.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick( View v){
                    finish();
                }
            });
            item_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the page this view was built for, so each arrow moves relative
                    // to its own page rather than to currentItem.
                    viewPager.setCurrentItem((position-1), true);
                }
            });

            item_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position < (imgs.length-1)) {
                        viewPager.setCurrentItem((position + 1), true);
                    } else {
                        finish();
                    }

                }
            });

            //3、添加到容器中，将view展示出来
            container.addView(view);

            //5、返回view进行展示
            return view;


        }

        //6、移除页面
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned, which is the same key that
            // isViewFromObject compares against.
            container.removeView((View) object);
        }
    }
}
