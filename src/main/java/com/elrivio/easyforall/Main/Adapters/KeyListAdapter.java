/*
 * Supplies a view pager with one KeyFragment per KeyBean. The constructor clears the fragment
 * manager's back stack and removes any fragment already held under this pager's tag for each
 * index, then builds every fragment up front. getItem serves from that prebuilt list, and getCount
 * follows the size of the data list.
 */
package com.elrivio.easyforall.Main.Adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elrivio.easyforall.Main.Beans.KeyBean;
import com.elrivio.easyforall.Main.KeyFragment;
import com.elrivio.easyforall.Utils.LogUtil;

import java.util.ArrayList;

public class KeyListAdapter extends FragmentPagerAdapter{

    private ArrayList<KeyBean> datas;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private Context mContext;


    /**
     * Builds the same "android:switcher:<viewId>:<id>" tag that FragmentPagerAdapter gives the
     * fragments it adds, where id is the item id and by default the position. For example, viewId
     * 7 and index 2 give "android:switcher:7:2".
     */
    private static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    public KeyListAdapter(FragmentManager fm, ArrayList<KeyBean> datas, int viewId) {
        super(fm);

        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        this.datas = datas;
        // Drop fragments left over from a previous adapter on the same pager
        for(int i=0;i<datas.size();i++){
            Fragment fragment = fm.findFragmentByTag(makeFragmentName(viewId,i));
            if(fragment!=null){
                // commitNowAllowingStateLoss removes the fragment synchronously, so it is gone
                // before the pager asks for items, and it does not throw if state is already
                // saved.
                fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }
        }


        // Every fragment is created here, so getItem only looks up the list by position.
        for (int i = 0;i<datas.size();i++) {
            fragments.add(KeyFragment.newInstance(datas.get(i)));
        }

    }

    @Override
    public Fragment getItem(int position) {

        LogUtil.d("KeyListAdapter","position: "+position);
        return fragments.get(position);
    }




    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every current item as removed on
        // notifyDataSetChanged, so each page is rebuilt.
        return POSITION_NONE;
    }
}
