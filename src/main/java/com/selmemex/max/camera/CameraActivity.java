/*
 * Shows a full-screen camera preview that a Bluetooth LE remote can trigger, and keeps a thumbnail
 * strip of the photos taken while the screen is open. onCreate binds BLEService and registers a
 * broadcast receiver. Once bound, the service either scans for the remote or, if already linked,
 * gets the "opening remote camera" dialog and write_camera(0). Service broadcasts drive the steps
 * that follow: a device found leads to a connect, discovered services enable notifications, and a
 * written descriptor sends write_camera(0). They also deliver 20-byte packets to
 * handleDataReceive, which can call takePicture. The SurfaceHolder callback opens and releases the
 * Camera, and the picture callback saves each shot and puts its Uri at the front of uriList, which
 * the Gallery adapter displays.
 */
package com.selmemex.max.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selmemex.majestic.R;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.CameraHelper;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.service.BLEService;
import com.selmemex.max.splash.BluetoothActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class CameraActivity extends Activity{
	
	public int[] MyImageIds;
	
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;  
	/**
	 * Set back to null after each release, so code that checks for null can tell that no camera is
	 * held.
	 */
	private Camera camera; 
	private Gallery gallery;
	private TextView button_back;
	private ToggleButton button_camera_change;
	/**
	 * Each dialog is created on first use by its show method and then reused; dismiss calls can
	 * reach them before they exist.
	 */
	private ProgressDialog dialog_connecting, dialog_open_camera;
	
	private BLEService mService = null;
	private String TAG = "CameraActivity";
	
	/**
	 * Selects which facing surfaceCreated opens and which CameraHelper setup surfaceChanged
	 * applies; the toggle listener rewrites it before reopening.
	 */
	private int cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
	
	/**
	 * Millisecond timestamps of the current and previous shutter packets, compared in
	 * handleDataReceive to space out shots.
	 */
	private long press_time = 0, last_press_time = 0;
	
	/**
	 * Static and filled by surfaceChanged, so the camera toggle can reuse the last landscape size
	 * without waiting for a new surface callback.
	 */
	private static int width, height;//预览画面的尺寸
	
	private SensorManager sm;//水平角的传感器	
	/**
	 * Read once in onCreate before initUI, because the Gallery adapter sizes every thumbnail from
	 * it.
	 */
	private int densityDPI;

	
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.button_back:
					CameraActivity.this.onBackPressed();
					break;
			}
			
		}
	};
	
	/**
	 * Owns the camera for the life of the preview surface: open on create, configure and start on
	 * change, release on destroy.
	 */
	private SurfaceHolder.Callback mySurfaceHolderCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			//只有在Camera存在的情况下，调用Camera.release()才有意义，所以这里要做判断
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
	        try {        
	        	// If the open throws, the user is told, the remote gets write_camera(1) and the
	        	// activity finishes; execution still continues, but camera stays null, so the
	        	// setPreviewDisplay step below is skipped.
	        	camera = Camera.open(cameraType);
	        }
	        catch(Exception e){
	        	DialogHelper.dismissDialog(dialog_open_camera);
	        	Toast.makeText(CameraActivity.this, getString(R.string.Camera_open_fail), Toast.LENGTH_SHORT).show();
	        	if (mService != null) {
					mService.write_camera(1);
					
				}
	        	finish();
	        }
	        System.out.println("摄像头open完成");
			try {
				if (camera != null) {
					camera.setPreviewDisplay(holder);
				}
				
			} catch (IOException e) {
				camera.release();
				camera = null;
			}
		}
	
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (camera != null) {
				System.out.println("height = " + height + "    width = " + width);
				//手机默认是竖屏，调整画面方向和尺寸，使得手机成为取景框
				if (width < height) {
					int temp = height;
					height = width;
					width = temp;
				}
				
				CameraActivity.width = width;
				CameraActivity.height = height;
				
				if (cameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {
					CameraHelper.setBackCamera(CameraActivity.this, camera, width, height);//设置后置摄像头
					
				}
				else{
					CameraHelper.setFrontCamera(CameraActivity.this, camera, width, height);//设置前置摄像头
					
				}
				
				// If attaching the surface fails, the camera is released and the method returns
				// before startPreview is reached.
				try {
					camera.setPreviewDisplay(holder);
				} catch (IOException e) {
					camera.release();
					camera = null;
					return;
				}
				
				
				camera.startPreview();
				
				camera.cancelAutoFocus();//取消自动对焦
			}
		}
	};
	
	private Camera.PictureCallback myPictureCallback = new Camera.PictureCallback() {
		
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				// The current time in milliseconds, written as a decimal string, names each saved
				// picture.
				String fileName = "" + Calendar.getInstance().getTimeInMillis();
				Bitmap bmp = CameraHelper.compressPicture(data);
				
				// 根据角度进行旋转
				bmp = CameraHelper.rotatePicture(bmp, cameraType);
				
				Uri uri = CameraHelper.savePicture(CameraActivity.this, bmp, fileName);//保存到系统图库	
				
				if (uri != null) {
					//Gallery显示调整
					Collections.reverse(uriList);
					uriList.add(uri);
					Collections.reverse(uriList);
					imageAdapter.notifyDataSetChanged();
				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(CameraActivity.this, getString(R.string.Save_picture_fail), Toast.LENGTH_SHORT).show();
			}
			// Preview stops after a picture is taken, so it is restarted here; this sits outside
			// the try and runs even when saving failed.
			camera.startPreview();
			camera.cancelAutoFocus();
		}
	};
	
	private Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback() {
		
		@Override
		public void onShutter() {
			
		}
		
	};
	
	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {			
			// Each action is a broadcast from BLEService or the system Bluetooth adapter; only the
			// ones listed in initBroadcastReceiver arrive here.
			String action = intent.getAction();
			
			if (action.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED")) {
				DialogHelper.dismissDialog(dialog_connecting);
			} 
			else if (action.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED_FAIL")) {
				DialogHelper.dismissDialog(dialog_connecting);
				Toast.makeText(getApplicationContext(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
			} 
			else if (action.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_DISCONNECTED")) {
				DialogHelper.dismissDialog(dialog_open_camera);
				
			} 
			else if (action.equals("com.selmemex.majestic..bluetooth.le.ACTION_DEVICE_FOUND")) {
				// A scan result; connectToBLEDevice decides whether this device is the one to
				// connect to.
				BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
				
				//连接到找到的设备
				connectToBLEDevice(getApplicationContext(), device, mService);
			} 
			else if (action.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
				//已经连上
				showOpenCameraModeDialog();
				// Notifications are switched on here, while the mode command itself is sent
				// separately in the WRITE_DESCRIPTOR branch.
				mService.set_notify_true();
				
			}
			else if (action.equals("com.selmemex.majestic..bluetooth.le.WRITE_DESCRIPTOR")) {
				mService.write_camera(0);
			}  
			else if (action.equals("com.selmemex.majestic..bluetooth.le.ACTION_RECEIVE_DATA")) {
				// Raw packet bytes from the service; handleDataReceive drops anything that is not
				// exactly 20 bytes.
				byte[] value = intent.getByteArrayExtra("UPADTEDATA");
				handleDataReceive(value);
			} 
			else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				Log.i(TAG, "bluetooth state change");
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF);
				// Turning the adapter on restarts scanning; turning it off only logs.
				if (state == BluetoothAdapter.STATE_ON) {
					Log.i(TAG, "bluetooth enable");
					
					beginScanDevice();
					
				} else if (state == BluetoothAdapter.STATE_OFF) {
					Log.i(TAG, "bluetooth disable");
				}
			}
		}

	};
	
	/**
	 * 照片墙
	 */
	private List<Uri> uriList = new ArrayList<Uri>();
	
	/**
	 * Backs the photo strip with uriList; getItem and getItemId both return the position rather
	 * than the Uri.
	 */
	private BaseAdapter imageAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			Log.i(TAG, "size of photo wall = " + uriList.size());
			return uriList.size(); 
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			System.out.println("id ==== " + position);
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			ImageView imageView = new ImageView(CameraActivity.this); 
			ContentResolver resolver = getContentResolver();//获取一个ContentResolver照片墙需要显示的图片
			Bitmap bmp;
			Bitmap mBitmap = null;
			
			// The stream is closed by try-with-resources; if opening fails with an IOException,
			// mBitmap stays null and the cell shows no image.
			try (InputStream in = resolver.openInputStream(uriList.get(position))) {
				bmp = BitmapFactory.decodeStream(in);
				// Thumbnails are square, densityDPI / 5 * 2 pixels per side, with integer division
				// first: 480 dpi gives 96 * 2 = 192 and 420 dpi gives 84 * 2 = 168.
				mBitmap = Bitmap.createScaledBitmap(bmp, densityDPI/5*2, densityDPI/5*2, true);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			imageView.setImageBitmap(mBitmap);
			System.out.println("densityDPI = " + densityDPI);
			imageView.setLayoutParams(new Gallery.LayoutParams(densityDPI/5*2, densityDPI/5*2));
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			
			return imageView; 
		}
	};
	
	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checked means front camera. The held camera is stopped and released before the other
			// facing is opened, and it is set up with the size stored by the last surfaceChanged.
			if (isChecked) {
				//前置摄像头
				cameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
				camera.stopPreview();
				camera.release();
				camera = null;
				
				try {
					camera = Camera.open(cameraType);
				} catch (RuntimeException e) {
					DialogHelper.dismissDialog(dialog_open_camera);
		        	Toast.makeText(CameraActivity.this, getString(R.string.Camera_open_fail), Toast.LENGTH_SHORT).show();
		        	if (mService != null) {
						mService.write_camera(1);
						
					}
		        	finish();
				}
				
				if (camera != null) {
					try {
			            camera.setPreviewDisplay(surfaceHolder);
			        } catch (IOException e) {
			            e.printStackTrace();
			        }  
					
					CameraHelper.setFrontCamera(CameraActivity.this, camera, CameraActivity.width, CameraActivity.height);//设置前置摄像头
					camera.startPreview();
				}
				
			}
			else{
				//后置摄像头
				cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
				camera.stopPreview();
				camera.release();			
				camera = null;
				
				try {
					camera = Camera.open(cameraType);
				} catch (RuntimeException e) {
					DialogHelper.dismissDialog(dialog_open_camera);
		        	Toast.makeText(CameraActivity.this, getString(R.string.Camera_open_fail), Toast.LENGTH_SHORT).show();
		        	if (mService != null) {
						mService.write_camera(1);
						
					}
		        	finish();
				}
				
				if (camera != null) {
					try {
			            camera.setPreviewDisplay(surfaceHolder);
			        } catch (IOException e) {
			            e.printStackTrace();
			        }  
					CameraHelper.setBackCamera(CameraActivity.this, camera, CameraActivity.width, CameraActivity.height);//设置后置摄像头
					camera.startPreview(); 
				}
			}
		}
	};
	
	private AdapterView.OnItemClickListener myGalleryItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Opens the tapped photo in whichever app handles ACTION_VIEW for images.
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(uriList.get(position), "image/*");
			startActivity(it);
		}
		
	};

	private AdapterView.OnItemLongClickListener myGalleryItemLongListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// The delete runs only after the user confirms; position is captured as final so the
			// dialog callback removes the item that was long-pressed.
			DialogHelper.showAlertDialog(CameraActivity.this, getString(R.string.Delete), getString(R.string.this_item_will_be_deleted), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Uri uri = uriList.get(position);
					
					String[] proj = { MediaStore.Images.Media.DATA };
					
			        // The file path is read from the DATA column because the row is deleted by
			        // matching that path, not by the Uri itself.
			        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
			        
			        int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			        cursor.moveToFirst();
			        
			        String img_path = cursor.getString(index);
			        cursor.close();
			        
			        String where = MediaStore.Images.Media.DATA + " LIKE ?";
			        String[] selectionArgs = { img_path };
					getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  where,  selectionArgs);
					
					// The list entry is removed only after the MediaStore delete call, then the
					// strip is refreshed.
					uriList.remove(position);
					imageAdapter.notifyDataSetChanged();
				}
			}, null);
			return false;
		}
		
	};
	
	private ServiceConnection myServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			System.out.println("onServiceDisconnected");
			mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {	
			// The binder is cast to BLEService.LocalBinder, so the service has to run in this
			// process.
			mService = ((BLEService.LocalBinder) service).getService();
			// Disconnected starts a scan; any other state is handled as already connected and starts
			// the handshake at once.
			if (mService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
				beginScanDevice();
				
			} else {
				Log.i(TAG, "had connected to device");
				
				showOpenCameraModeDialog();
				mService.write_camera(0);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// densityDPI is set before initUI, since the adapter attached there sizes thumbnails from
		// it; the service is bound before the receiver is registered.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		densityDPI = CameraActivity.getDensityDpi(this);
		initUI();
		
		BluetoothActivity.initBluetooth_manual(this);
		
		initServiceConnection();
		initBroadcastReceiver();
		
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);//获取传感器管理服务
        // The accelerometer listener is a static CameraHelper member and is unregistered in
        // onDestroy.
        sm.registerListener(CameraHelper.mySensorEventListener,
                sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);//为加速度传感器注册监听器	
	}

	/**
	 * Returns the default display's density in dots per inch, for example 480 on an xxhdpi screen.
	 */
	public static int getDensityDpi(Activity context) {
		DisplayMetrics metric = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric.densityDpi;
	}
	
	@Override
	protected void onDestroy() {
		// Stops any scan, unbinds, unregisters and releases the camera if surfaceDestroyed has not
		// already done so.
		super.onDestroy();
		
		if (mService != null) {
			mService.scan(false);
		}
		System.out.println("onDestroy");
		unbindService(myServiceConnection);
		unregisterReceiver(myBLEBroadcastReceiver);
		sm.unregisterListener(CameraHelper.mySensorEventListener);
		
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
		
	@Override
	protected void onResume() {
		// Drops entries whose MediaStore row is gone, for example after another app deleted the
		// photo.
		super.onResume();
		
		for (int i = 0; i < uriList.size(); i++) {
			Uri uri = uriList.get(i);
			
			String[] proj = { MediaStore.Images.Media.DATA };
			
	        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
	        
	        //当图片被外部程序删除，cursor.moveToFirst()的值为false
			if (!cursor.moveToFirst()) {
				uriList.remove(i);
				// Stepping back keeps the element that shifted into this index: for [A, B, C] with
				// B gone, i goes from 1 to 0 and back to 1, so C is checked next.
				i--;
			}
			cursor.close();
		}
		imageAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		
		if (mService != null) {
			// The remote gets write_camera(1) on a back press, before the normal back handling
			// closes the activity.
			mService.write_camera(1);
		}
		
		super.onBackPressed();
	}

	/**
	 * Connects only when the service is bound, not already connected or connecting, and the device
	 * name starts with Global.DEVICE_NAME. With no saved address, the first matching device is
	 * connected and its address saved; after that, only that saved address is connected. Scanning
	 * stops before each connect.
	 */
	public static void connectToBLEDevice(Context context, BluetoothDevice device, BLEService mService) {
		if (mService != null) {
			if (mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED
					&& mService.getConnectionState() != BluetoothProfile.STATE_CONNECTING) {
				if (device != null) {
					if (device.getName() != null) {
						if (device.getName().startsWith(Global.DEVICE_NAME)) {
							String deviceAddress = SettingsFragment.getBoundDeviceAddress(context);
							if (deviceAddress == null) {
								mService.scan(false);
								
								mService.connect(device.getAddress(), false);
								SettingsFragment.saveBandAddress(context, device.getAddress()); // save the band information
								
							} else {
								
								if (deviceAddress.equals(device.getAddress())) { 
									mService.scan(false);
									
									mService.connect(device.getAddress(), false);
								}
							}
							
						}
					}
				}
			}
		}
	}
	
	private void handleDataReceive(byte[] value) {
		if (value != null) {
			// Packets of any other length are ignored, as are titles other than the two cases
			// below.
			if (value.length == 20) {
				int title = BluetoothActivity.getByteValue(value[0]);
				System.out.println("title value: 0x" + Integer.toHexString(title));
				switch (title) {
				case 209: // 拍照指令
					Log.i(TAG, "receive press key back");
					// The shutter fires only when byte 2 equals 1 and a camera is held.
					if (BluetoothActivity.getByteValue(value[2]) == 1) {
						if (camera != null) {
							press_time = System.currentTimeMillis();
							// last_press_time is updated even for rejected presses, so steady
							// presses keep failing: presses at 0, 1000, 2000 and 3300 ms give a
							// shot, a rejection (1000), another rejection (1000), then a shot
							// (1300).
							if ((press_time - last_press_time) > 1200) {
								camera.takePicture(myShutterCallback, null, myPictureCallback);

							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.too_frequently), Toast.LENGTH_SHORT).show();
							}
							
							last_press_time = press_time;
						}
					}
					break;
				case 208: // 开启手机拍照模式
					Log.i(TAG, "receive write set screen back");
					// The mode reply is checked through byte 2, and the opening dialog is
					// dismissed whatever the result.
					BluetoothActivity.isWriteSuccess(getApplicationContext(), TAG, title, value[2]);
					
					DialogHelper.dismissDialog(dialog_open_camera);
					break;
				}
			}
		}
	}
	
	/**
	 * 蓝牙扫描
	 */
	private void beginScanDevice() {
		// Expects mService to be bound. Connected only logs, disconnected starts a scan with the
		// connecting dialog, and other states do nothing.
		int connectState = mService.getConnectionState();
		// Connected only logs, and no dialog is shown.
		if (connectState == BluetoothProfile.STATE_CONNECTED) {
			Log.i(TAG, "connected to device, begin to sync");
			

		} else if (connectState == BluetoothProfile.STATE_DISCONNECTED) {
			Log.i(TAG, "no connected device, begin to scan");
			mService.scan(true);
			
			showConnectingDialog();
		}
	}
	
	/**
	 * Creates the dialog once and reshows the same instance on later calls.
	 */
	private void showConnectingDialog() {
		if (dialog_connecting == null) {
			dialog_connecting = DialogHelper.showProgressDialog(this, getString(R.string.bluetooth_connecting));
			dialog_connecting.show();
			
		} else {
			dialog_connecting.show();
		}
		
	}
	
	/**
	 * Same create-once, reuse pattern as showConnectingDialog, for the dialog closed by a
	 * title-208 reply.
	 */
	private void showOpenCameraModeDialog() {
		if (dialog_open_camera == null) {
			dialog_open_camera = DialogHelper.showProgressDialog(this, getString(R.string.opening_remote_camera));
			dialog_open_camera.show();
			
		} else {
			dialog_open_camera.show();
		}
	}
	
	private void initServiceConnection() {
		Intent bindIntent = new Intent(this, BLEService.class);
		bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void initBroadcastReceiver() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED_FAIL");
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_DEVICE_FOUND");
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.WRITE_DESCRIPTOR");
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_RECEIVE_DATA");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Android 13 and later require an export flag for runtime receivers; the flag here keeps
		// the receiver unexported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(myBLEBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(myBLEBroadcastReceiver, intentFilter);
		}
	}
	
	private void initUI() {
		surfaceView = findViewById(R.id.surface_camera);
		surfaceHolder = surfaceView.getHolder();//获得句柄
		surfaceHolder.setKeepScreenOn(true);//屏幕常亮
		surfaceHolder.addCallback(mySurfaceHolderCallback);//添加当SurfaceView创建/改变/销毁时的回调
		
		gallery = findViewById(R.id.gallery);
		gallery.setAdapter(imageAdapter);
		gallery.setOnItemClickListener(myGalleryItemListener);
		gallery.setOnItemLongClickListener(myGalleryItemLongListener);
		
		button_back = findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);
		
		button_camera_change = findViewById(R.id.button_camera_change);
		button_camera_change.setOnCheckedChangeListener(myOnCheckedChangeListener);
		
		// The toggle switches between exactly two facings, so it is hidden on devices with fewer
		// than two cameras.
		if (Camera.getNumberOfCameras() < 2) {
			button_camera_change.setVisibility(View.GONE);
		}
	}

}
