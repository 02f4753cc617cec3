/*
 * Builds a row of dot images beneath a ViewPager and, as its page-change listener, highlights the
 * dot for the selected page and tells page fragments whether they are now selected. The
 * constructor adds one dot per page, with the first one highlighted. onPageSelected reduces the
 * position modulo size, so positions past the last page wrap around to a dot. Page fragments are
 * looked up by tag in the activity's support FragmentManager, so the context must be a
 * FragmentActivity.
 */
package com.elrivio.easyforall.Widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elrivio.easyforall.Main.Interfaces.OnPageSelectedListener;
import com.elrivio.easyforall.R;
import com.elrivio.easyforall.Utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerIndicator implements ViewPager.OnPageChangeListener
{

    private static final String TAG = "ViewPagerIndicator";
    /**
     * Sentinel position a caller can pass to onPageSelected to mark every fragment as unselected
     * while leaving the dots unchanged.
     */
    public static final int DISCONNECT_ALL = -2;

	private LinearLayout dotLayout;				//底部小圆点图片
	private List<ImageView> dotViewLists;
	private ViewPager viewPager;
	private int size;
	private Context context;
	private int imageSize = 50;

	public ViewPagerIndicator(Context mContext, ViewPager mViewPager, LinearLayout mDotLayout, int size)
	{
		this.context = mContext;
		this.viewPager = mViewPager;
		this.dotLayout = mDotLayout;
		this.size = size;

		dotViewLists = new ArrayList<ImageView>();
		dotViewLists.clear();

		for(int i=0; i<size; i++){								//循环添加小圆点图片
			ImageView view = new ImageView(mContext);
			LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			vlp.leftMargin = 10;
			vlp.rightMargin = 10;
			vlp.gravity = Gravity.CENTER;

			// The first dot starts highlighted, which matches a pager that opens on page 0.
			if(i == 0){											//初始化首张图片状态为选中状态
				view.setImageResource(R.drawable.common_softkey_slider_h);
			}else{
				view.setImageResource(R.drawable.common_softkey_slider_n);
			}
			dotLayout.addView(view, vlp);
			dotViewLists.add(view);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{

	}

	@Override
	public void onPageSelected(int position)
	{
		LogUtil.d("ViewPagerIndicator", "onPageSelected: " + position);
		if(position == DISCONNECT_ALL) {
			// Notify every page fragment that it is no longer selected
			for (int i = 0; i < size; i++) {
				// Fragments the adapter has not created, or does not hold, give null here and are
				// skipped.
				String tag = makeFragmentName(viewPager.getId(), i);
				// The cast throws ClassCastException if the context is not a FragmentActivity.
				FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
				Fragment fragment = fm.findFragmentByTag(tag);
				if (fragment != null && fragment instanceof OnPageSelectedListener) {
					OnPageSelectedListener listener = (OnPageSelectedListener) fragment;
					listener.onPageSelected(false);
				}
			}
		} else {
			for (int i = 0; i < size; i++) {            //循环更新所有的下面的小圆点状态
				// For example, with size 3 and position 4, index 1 is selected, so dots 0 and 2
				// turn grey and their fragments receive false.
				if (position % size != i) {
					dotViewLists.get(i).setImageResource(R.drawable.common_softkey_slider_n);

					String tag = makeFragmentName(viewPager.getId(), i);
					FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
					Fragment fragment = fm.findFragmentByTag(tag);
					if (fragment != null && fragment instanceof OnPageSelectedListener) {
						OnPageSelectedListener listener = (OnPageSelectedListener) fragment;
						listener.onPageSelected(false);
					}
				}
			}

			// This guard keeps position % size from dividing by zero when there are no pages.
			if (size > 0 && (dotViewLists != null)) {

				// The selected fragment is told only after the others have been deselected, so
				// listeners receive false before true.
				dotViewLists.get(position % size).setImageResource(R.drawable.common_softkey_slider_h);
				String tag = makeFragmentName(viewPager.getId(), position % this.size);
				FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
				Fragment fragment = fm.findFragmentByTag(tag);
				if (fragment != null && fragment instanceof OnPageSelectedListener) {
					OnPageSelectedListener listener = (OnPageSelectedListener) fragment;
					listener.onPageSelected(true);
				}
			}
		}
	}

	// Tag under which FragmentPagerAdapter registers its page fragments
	private String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;
	}
}
