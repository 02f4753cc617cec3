package com.elrivio.easyforall.Widget;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 另外再对ViewPage设置一个深度变化，需要实现ViewPage.PageTransformer这个接口，并重写transformPage()方法
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

       /**
        * Smallest scale, reached by a page at position 1 (fully off to the right).
        */
       private static final float MIN_SCALE = 0.75f;

       @Override
       public void transformPage(View page, float position) {

           int pageWidth = page.getWidth();

           if (position < -1) { // [-Infinity,-1)
               // This page is way off-screen to the left.
               page.setAlpha(0f);

           } else if (position <= 0) { // [-1,0]
               // Use the default slide transition when moving to the left page
               page.setAlpha(1f);
               // Pages are reused, so undo any fade, offset or shrink left from when this page sat
               // on the right.
               page.setTranslationX(0f);
               page.setScaleX(1f);
               page.setScaleY(1f);

           } else if (position <= 1) { // (0,1]
               // Fade the page out.
               page.setAlpha(1 - position);

               // Counteract the default slide transition
               page.setTranslationX(pageWidth * -position);

               // Scale the page down (between MIN_SCALE and 1)
               float scaleFactor = MIN_SCALE
                       + (1 - MIN_SCALE) * (1 - Math.abs(position));
               // Example: position 0.5 gives scale 0.75 + 0.25 * 0.5 = 0.875, alpha 0.5, and shift
               // of half the page width left.
               page.setScaleX(scaleFactor);
               page.setScaleY(scaleFactor);

           } else { // (1,+Infinity]
               // This page is way off-screen to the right.
               page.setAlpha(0f);
           }
       }
   }
