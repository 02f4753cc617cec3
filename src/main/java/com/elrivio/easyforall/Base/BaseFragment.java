/*
 * Empty support-library Fragment subclass with no behavior of its own.
 */
package com.elrivio.easyforall.Base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment{

}
