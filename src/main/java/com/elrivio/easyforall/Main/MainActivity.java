/*
 * Shows every stored device as a swipeable page. refreshData rebuilds the key list from DeviceDB
 * in sortIndex order and replaces the pager adapter and the dot indicator, and every add, scan,
 * edit or delete result runs it before choosing which page to show. The ViewPagerIndicator is told
 * which page is selected, or DISCONNECT_ALL, whenever the screen, Bluetooth, background state or a
 * launched screen would leave the current page unusable. A hard shake, picked up by an
 * accelerometer listener that is registered in onResume and removed in onStop, asks the current
 * page's fragment to open its device.
 */
package com.elrivio.easyforall.Main;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivio.easyforall.Base.BaseActivity;
import com.elrivio.easyforall.Door.AddDoorActivity;
import com.elrivio.easyforall.EasyForAllApplication;
import com.elrivio.easyforall.Guard.CaptureActivity;
import com.elrivio.easyforall.Main.Adapters.KeyListAdapter;
import com.elrivio.easyforall.Main.Beans.KeyBean;
import com.elrivio.easyforall.Main.Comand.CommandUtils;
import com.elrivio.easyforall.Main.Interfaces.OnPageSelectedListener;
import com.elrivio.easyforall.Main.Interfaces.OnShakeToOpenListener;
import com.elrivio.easyforall.Manager.Constants;
import com.elrivio.easyforall.Manager.DB.DeviceBean;
import com.elrivio.easyforall.Manager.DB.DeviceDB;
import com.elrivio.easyforall.Manager.Interfaces.IBluetoothManager;
import com.elrivio.easyforall.Manager.Interfaces.OnBLEErrorListener;
import com.elrivio.easyforall.R;
import com.elrivio.easyforall.Utils.LogUtil;
import com.elrivio.easyforall.Utils.Util;
import com.elrivio.easyforall.Widget.DepthPageTransformer;
import com.elrivio.easyforall.Widget.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The activity is its own click handler for both the main layout and the add popup, and it
 * receives Bluetooth errors through two overloads: an Intent form and an int form.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, OnBLEErrorListener,
		KeyFragment.OnFragmentChangedListener {
	private static final String TAG = "MainActivity";
	private Toolbar mHeader;
	private ViewPager mKeyViewPager;
	private LinearLayout mDotViewGroup;
	private TextView addDoorLock;
	private TextView addGuard;
	private ImageView mAddMenuNoDevice;
	private LinearLayout mMainHasDevice;
	private ImageView mAddMenuHasDevice;
	private LinearLayout mMainNoDevice;
	private TextView mShakeTip;
	private ViewPagerIndicator viewPagerIndicator;
	private FragmentPagerAdapter adapter;
	/**
	 * Rebuilt on every refresh, so each entry's position matches its pager page and its sortIndex.
	 */
	private ArrayList<KeyBean> keys = new ArrayList<KeyBean>();
	public static final int REQUEST_EDIT_KEY = 202;
	private static final int REQUEST_ADD_LOCK = 201;
	private static final int REQUEST_SCAN_CODE = 200;
	/**
	 * Applied to lock devices and guard devices separately: adding either type is refused once
	 * DeviceDB holds five of it.
	 */
	private static final int MAX_LOCK_DEVICE_SIZE = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 透明状态栏
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// initView has to run before initData, because refreshData writes straight into the views
		// it looks up.
		setContentView(R.layout.activity_main);
		initView();
		initData();
	}

	private void initView() {
		mHeader = findViewById(R.id.header);
		mKeyViewPager = findViewById(R.id.key_list);
		mDotViewGroup = findViewById(R.id.dot_view_group);
		addDoorLock = findViewById(R.id.add_door_lock);
		addGuard = findViewById(R.id.add_guard);
		mMainHasDevice = findViewById(R.id.main_has_device);
		mAddMenuHasDevice = findViewById(R.id.add_menu_has);
		mMainNoDevice = findViewById(R.id.main_no_device);
		mAddMenuNoDevice = findViewById(R.id.add_menu);
		mShakeTip = findViewById(R.id.shake_tip);
		addDoorLock.setOnClickListener(this);
		addGuard.setOnClickListener(this);
		mAddMenuHasDevice.setOnClickListener(this);
		mAddMenuNoDevice.setOnClickListener(this);

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		refreshData();
		manager = EasyForAllApplication.getInstance().managerFactory
				.getManager(Constants.TYPE_LOCK);
	}

	private void refreshData() {
		LogUtil.d(TAG, "refreshData");

		// Cleared first so that a refresh replaces the pages instead of appending to them.
		keys.clear();
		final ArrayList<DeviceBean> data = DeviceDB.getInstance()
				.getAllDevices();

		// An empty database switches to the no-device layout, but the adapter and indicator are
		// still built below with zero pages.
		if (data.size() == 0) {
			mMainNoDevice.setVisibility(View.VISIBLE);
			mMainHasDevice.setVisibility(View.GONE);
		} else {
			mMainNoDevice.setVisibility(View.GONE);
			mMainHasDevice.setVisibility(View.VISIBLE);
		}

		// Ascending by stored sortIndex, and Collections.sort is stable, so equal indices keep the
		// database order; stored indices 3, 1, 2 come out as 1, 2, 3.
		Collections.sort(data, new Comparator<DeviceBean>() {

			@Override
			public int compare(DeviceBean lhs, DeviceBean rhs) {
				if (lhs.getSortIndex() < rhs.getSortIndex()) {
					return -1;
				} else if (lhs.getSortIndex() == rhs.getSortIndex()) {
					return 0;
				} else {
					return 1;
				}
			}
		});

		for (DeviceBean bean : data) {
			KeyBean key = new KeyBean();
			key.setType(bean.getType());
			key.setName(bean.getLockName());
			key.setMacAddress(bean.getMacAddress());
			// Guard devices carry their card ID. Other types start with a battery of 0 and a date
			// of "1".
			if (bean.getType() == Constants.TYPE_GUARD) {
				key.setCardId(bean.getCardID());
			} else {
				key.setBatterPercent(0f);
				key.setDate("1");
			}
			key.setCardId(bean.getCardID());
			key.setEncryption(bean.isEncryptionVersion());
			// The key's page: EditKeyActivity hands it back as position_change.
			key.setSortIndex(keys.size());
			keys.add(key);
		}
		// The pages about to be dropped are told they lost selection first, so the shown page's
		// receiver and link do not outlive it.
		if (viewPagerIndicator != null) {
			viewPagerIndicator.onPageSelected(ViewPagerIndicator.DISCONNECT_ALL);
		}
		// A new adapter is built on each refresh. Its fragments are tagged with the pager id and
		// position, which is the tag makeFragmentName rebuilds.
		adapter = new KeyListAdapter(getSupportFragmentManager(), keys,
				mKeyViewPager.getId());
		mKeyViewPager.setAdapter(adapter);
		mKeyViewPager.setPageTransformer(true, new DepthPageTransformer());

		adapter.notifyDataSetChanged();

		// Old dots and the old indicator are removed before the new indicator is made, so the
		// earlier indicator stops getting page events.
		mDotViewGroup.removeAllViews();
		if (viewPagerIndicator != null) {
			mKeyViewPager.removeOnPageChangeListener(viewPagerIndicator);
		}
		viewPagerIndicator = new ViewPagerIndicator(this, mKeyViewPager,
				mDotViewGroup, keys.size());
		// Posted so that it runs after layout: the shake tip's height is only known by then. The
		// dots sit 5dp above it, so a 40px tip gives a bottom margin of 40px plus 5dp.
		mHeader.post(new Runnable() {

			@Override
			public void run() {
				mKeyViewPager.addOnPageChangeListener(viewPagerIndicator);
				mKeyViewPager.setCurrentItem(0);
				// Page 0 is announced to the indicator directly instead of relying on the pager's
				// callback for the initial page.
				viewPagerIndicator.onPageSelected(0);
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mDotViewGroup
						.getLayoutParams();
				lp.bottomMargin = mShakeTip.getHeight()
						+ Util.dp2px(MainActivity.this, 5);
				mDotViewGroup.setLayoutParams(lp);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ADD_LOCK:
			if (resultCode == RESULT_OK) {
				handleAddLockResult(data);
			} else {
				// Adding was cancelled: the binding flag is cleared, and the page that onClick
				// disconnected before launching is selected again.
				EasyForAllApplication.getInstance().isBinding = false;
				viewPagerIndicator.onPageSelected(mKeyViewPager
						.getCurrentItem());
			}
			break;
		case REQUEST_SCAN_CODE:
			if (resultCode == RESULT_OK) {
				handleScanResult(data);
			} else {
				// Scanning was cancelled: the current page is reselected, undoing the
				// DISCONNECT_ALL sent when the scanner was launched.
				viewPagerIndicator.onPageSelected(mKeyViewPager
						.getCurrentItem());
			}
			break;
		case REQUEST_EDIT_KEY:
			if (resultCode == RESULT_OK) {
				// RESULT_OK from the edit screen means the key was deleted. Any other result is a
				// rename or move, which refreshes the list and may jump to a new position.
				handleDeleteResult();
			} else {
				refreshData();
				if (data.hasExtra("position_change")) {
					final int changedPosition = data.getIntExtra(
							"position_change", 0);
					// The 100ms delay lets the refresh's posted setCurrentItem(0) run first, so
					// the jump to the moved key is not undone.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mKeyViewPager.setCurrentItem(changedPosition);
						}
					}, 100);
				}

			}
			break;
		default:
			break;
		}
	}

	private void handleDeleteResult() {
		// Read before the refresh, because refreshData resets the pager.
		final int index = mKeyViewPager.getCurrentItem();
		// A single remaining key, or one at index 0, just stays on page 0. Otherwise the pager
		// moves back one page: deleting page 3 of 5 leaves page 2 shown, after the same 100ms wait
		// used for edits.
		if (keys.size() == 1) {
			refreshData();
		} else if (index == 0) {
			refreshData();
			viewPagerIndicator.onPageSelected(0);
		} else {
			refreshData();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mKeyViewPager.setCurrentItem(index - 1);
				}
			}, 100);
		}
	}

	private void handleAddLockResult(Intent data) {
		refreshData();
		// Both posts go to the main thread queue in order, so this runs after refreshData's own
		// setup and then moves to the last page. The binding flag is cleared only once that page
		// is shown.
		mDotViewGroup.post(new Runnable() {

			@Override
			public void run() {
				mKeyViewPager.setCurrentItem((keys.size() - 1));
				EasyForAllApplication.getInstance().isBinding = false;
			}
		});
	}

	private void handleScanResult(Intent intent) {
		refreshData();
		mDotViewGroup.post(new Runnable() {

			@Override
			public void run() {
				// As after adding a lock, the pager ends on the last page once the refresh's own
				// post has run.
				mKeyViewPager.setCurrentItem((keys.size() - 1));

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		initSensor();
	}

	private SensorManager sensorManager;
	private SensorEventListener sensorEventListener;
	private Vibrator mVibrator;
	/**
	 * Shake gate: false for 4 seconds after a shake triggers an open, so one motion cannot send
	 * repeated open commands.
	 */
	private boolean nextShake = true;
	private Handler mHandler = new Handler();
	private Runnable mNextShake = new Runnable() {
		@Override
		public void run() {
			nextShake = true;
		}
	};

	private void initSensor() {
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// A resume without a stop still has the last listener registered: it is dropped first.
		sensorManager.unregisterListener(sensorEventListener);
		Sensor accelerometerSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		sensorEventListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// Accelerometer values are in m/s². Any axis above 17, well beyond gravity's 9.8,
				// counts as a shake.
				float absX = Math.abs(event.values[0]);
				float absY = Math.abs(event.values[1]);
				float absZ = Math.abs(event.values[2]);
				if (absX > 17 || absY > 17 || absZ > 17) {
					if (!nextShake) {
						return;
					}
					String fragmentName = makeFragmentName(
							mKeyViewPager.getId(),
							mKeyViewPager.getCurrentItem());
					Fragment fragment = getSupportFragmentManager()
							.findFragmentByTag(fragmentName);
					boolean isBackground = EasyForAllApplication
							.isBackground(EasyForAllApplication.getInstance());
					boolean canOpen = fragment instanceof OnShakeToOpenListener
							&& ((OnShakeToOpenListener) fragment).isCanOpen();
					// Only a visible, foreground page whose fragment implements
					// OnShakeToOpenListener and reports isCanOpen reacts. Otherwise the gate stays
					// open for the next shake.
					if (fragment != null
							&& fragment instanceof OnShakeToOpenListener
							&& canOpen && !isBackground) {

						mVibrator.vibrate(1000);
						// Any pending re-enable is cancelled, so the 4000ms cooldown always counts
						// from this shake.
						mHandler.removeCallbacks(mNextShake);
						mHandler.postDelayed(mNextShake, 4000);
						nextShake = false;
						shakeToOpen();
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}
		};

		// SENSOR_DELAY_GAME delivers samples fast enough that a short, sharp shake is not missed
		// between readings.
		sensorManager.registerListener(sensorEventListener,
				accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);

	}

	

	/**
	 * A five-device-limit warning for the given type. It cannot be cancelled, so only its sure
	 * button closes it.
	 */
	private void showDeviceSizeExceptionDialog(int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.DialogStyle);
		View dialogContent = LayoutInflater.from(this).inflate(
				R.layout.dialog_device_size_exception, null);
		builder.setView(dialogContent);
		AlertDialog dialog = builder.create();
		initDeviceSizeExceptionView(type, dialogContent, dialog);
		dialog.setCancelable(false);
		dialog.show();
		EasyForAllApplication.getInstance().setDialogWidth(dialog);
	}

	private void initDeviceSizeExceptionView(int type, View dialogContent,
			final AlertDialog dialog) {
		TextView message = dialogContent.findViewById(R.id.message);
		TextView sure = dialogContent.findViewById(R.id.sure);

		// A type other than lock or guard keeps whatever message text the dialog layout contains.
		if (type == Constants.TYPE_LOCK) {
			message.setText(R.string.exception_lock_size);
		} else if (type == Constants.TYPE_GUARD) {
			message.setText(R.string.exception_card_size);
		}
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * The fragment is looked up again from its pager tag, because FragmentPagerAdapter keeps no
	 * list of the fragments it creates.
	 */
	private void shakeToOpen() {
		String fragmentName = makeFragmentName(mKeyViewPager.getId(),
				mKeyViewPager.getCurrentItem());
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				fragmentName);
		if (fragment != null && fragment instanceof OnShakeToOpenListener) {
			((OnShakeToOpenListener) fragment).onShakeToOpen();
		}
	}

	// Tag under which FragmentPagerAdapter stores the fragment at the given position
	private String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onResume, so no shake is handled while the activity is
		// stopped.
		sensorManager.unregisterListener(sensorEventListener);
		EasyForAllApplication.getInstance().dismissOpenBleDialog();
	}

	@Override
	public void onClick(View v) {
		// The popup's buttons share ids with the main layout's buttons, so both reach the same
		// cases here.
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		case R.id.add_door_lock:
			if (DeviceDB.getInstance().getDeviceCountByType(
					Constants.TYPE_LOCK) >= MAX_LOCK_DEVICE_SIZE) {
				showDeviceSizeExceptionDialog(Constants.TYPE_LOCK);
				return;
			}

			intent.setClassName(this, AddDoorActivity.class.getName());
			startActivityForResult(intent, REQUEST_ADD_LOCK);
			// The popup is closed only once the new screen has been launched. After a refused add
			// it stays open behind the warning dialog.
			if (mAddMenu != null && mAddMenu.isShowing()) {
				mAddMenu.dismiss();
			}
			// Connections are dropped while the add screen is in front. The cancel branches in
			// onActivityResult restore them.
			viewPagerIndicator.onPageSelected(ViewPagerIndicator.DISCONNECT_ALL);
			break;
		case R.id.add_guard:
			if (DeviceDB.getInstance().getDeviceCountByType(
					Constants.TYPE_GUARD) >= MAX_LOCK_DEVICE_SIZE) {
				showDeviceSizeExceptionDialog(Constants.TYPE_GUARD);
				return;
			}

			intent.setClassName(this, CaptureActivity.class.getName());
			// The scan action and format extras are set on an explicit intent for CaptureActivity,
			// which reads them when it starts.
			intent.setAction("com.google.zxing.client.android.SCAN");
			intent.putExtra("SCAN_FORMATS", "QR_SCAN");
			startActivityForResult(intent, REQUEST_SCAN_CODE);
			if (mAddMenu != null && mAddMenu.isShowing()) {
				mAddMenu.dismiss();
			}
			viewPagerIndicator.onPageSelected(ViewPagerIndicator.DISCONNECT_ALL);
			break;
		case R.id.add_menu_has:
		case R.id.add_menu:
			showAddMenuWindow(id);
			break;

		default:
			break;
		}
	}

	private PopupWindow mAddMenu;

	private void showAddMenuWindow(int id) {
		// Built once and reused. A non-null background together with outside-touchable lets a tap
		// outside the popup dismiss it.
		if (mAddMenu == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.layout_add_menu, null, false);
			mAddMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mAddMenu.setBackgroundDrawable(new BitmapDrawable());
			mAddMenu.setOutsideTouchable(true);
			mAddMenu.setFocusable(true);

			TextView addDoorLock = view
					.findViewById(R.id.add_door_lock);
			TextView addGuard = view.findViewById(R.id.add_guard);
			addDoorLock.setOnClickListener(this);
			addGuard.setOnClickListener(this);
		}
		// A second tap while the popup is showing does nothing, instead of stacking another popup.
		if (mAddMenu.isShowing()) {
			return;
		}

		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		if (id == R.id.add_menu) {
			// Anchored to the top-right corner, just below whichever add icon was tapped: the
			// visible frame top plus that icon's bottom edge.
			mAddMenu.showAtLocation(getWindow().getDecorView(), Gravity.END
					| Gravity.TOP, 0, rect.top + mAddMenuNoDevice.getBottom());
		} else {
			mAddMenu.showAtLocation(getWindow().getDecorView(), Gravity.END
					| Gravity.TOP, 0, rect.top + mAddMenuHasDevice.getBottom());
		}

	}

	private IBluetoothManager manager;

	@Override
	public void onBLEError(Intent intent) {
		// An intent with no error code is treated as Bluetooth being disabled.
		int error = intent.getIntExtra("key_error", Constants.ERROR_BLE_DISABLE);
		switch (error) {
		case Constants.ERROR_SEND_COMMAND:
			handleSendCommandError(intent);
			break;
		case Constants.ERROR_TIME_OUT:
			String fragmentName = makeFragmentName(mKeyViewPager.getId(),
					mKeyViewPager.getCurrentItem());
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(
					fragmentName);
			String address = intent.getStringExtra("return_data");
			int deviceType = intent.getIntExtra("device_type",
					-1);
			if (fragment != null && fragment instanceof OnPageSelectedListener) {
				// The timeout toast appears only if the current page agrees that it concerns its
				// own device address and type.
				boolean canShowMessage = ((OnPageSelectedListener) fragment).canShowMessage(address,deviceType);
				if(canShowMessage){
					Toast toast = Toast.makeText(this, R.string.error_time_out,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
			break;
		default:
			// Every other code is handled by the int overload.
			onBLEError(error);
			break;
		}
	}

	private void handleSendCommandError(Intent intent) {
		byte command = intent.getByteExtra("command", (byte) -1);
		// Only failed open commands are reported. The current page is told to disable opening for
		// the failing address, and the toast is shown even when no such fragment exists.
		if (command == CommandUtils.OPEN_DOOR_OLD || command == CommandUtils.COMMAND_OPEN) {
			String address = intent.getStringExtra("return_data");
			String fragmentName = makeFragmentName(mKeyViewPager.getId(),
					mKeyViewPager.getCurrentItem());
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(
					fragmentName);
			if (fragment != null && fragment instanceof KeyFragment) {
				((KeyFragment)fragment).disableOpen(address);
			}
			Toast.makeText(this, R.string.error_open_door_fail, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onBLEError(int error) {
		switch (error) {
		// Bluetooth off, screen off and going to the background all drop every page's link.
		// Bluetooth off also asks the user to turn it back on.
		case Constants.EXCEPTION_BLE_OFF:
			EasyForAllApplication.getInstance().showOpenBleDialog(this);
			viewPagerIndicator.onPageSelected(ViewPagerIndicator.DISCONNECT_ALL);
			break;
		case Constants.EXCEPTION_SCREEN_OFF:
			viewPagerIndicator.onPageSelected(ViewPagerIndicator.DISCONNECT_ALL);
			break;
		case Constants.EXCEPTION_IN_BACKGROUND:
			viewPagerIndicator.onPageSelected(ViewPagerIndicator.DISCONNECT_ALL);
			break;
		// Screen on, return from background and Bluetooth on reselect the current page, so the
		// indicator sets it up again.
		case Constants.EXCEPTION_SCREEN_ON:
			int currentItem = mKeyViewPager.getCurrentItem();		
			viewPagerIndicator.onPageSelected(currentItem);
			break;
		case Constants.EXCEPTION_OUT_BACKGROUND:
			currentItem = mKeyViewPager.getCurrentItem();
			viewPagerIndicator.onPageSelected(currentItem);
			break;
		case Constants.EXCEPTION_BLE_ON:
			currentItem = mKeyViewPager.getCurrentItem();
			viewPagerIndicator.onPageSelected(currentItem);
			break;
		case Constants.ERROR_BLE_DISABLE:
			EasyForAllApplication.getInstance().showOpenBleDialog(this);
			break;
		}
	}

	@Override
	public void onFragmentChanged() {
		// The current page's device has been removed, so the activity reports it to the user and
		// then follows the same page choice as a delete from the edit screen.
		Toast.makeText(this, R.string.error_open_door_is_delete, Toast.LENGTH_SHORT).show();
		handleDeleteResult();
	}
}
