/*
 * Shows a grid of related cameras with thumbnails and opens a camera when its cell is tapped,
 * leaving how it opens to subclasses. The constructor keeps the related list. onCreate sets up the
 * thumbnail loader and a handler: message 100 reloads the grid adapter and message 1003 loads
 * cameras. When the camera list arrives, onCamerasLoaded builds one entry per related camera, in
 * the related list's order, hands them to the app and posts message 100. Thumbnail callbacks carry
 * a request id that gridPositionsByCameraId turns into a cell index in cellViews, and each entry
 * is removed once its result is handled.
 */
package com.velvoza.ltsb.ux;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ThumbnailLoader;
import com.velvoza.ltsb.video.VideoImageView;
import com.velvoza.xpmobilesdk.communication.CameraCommands;
import com.velvoza.xpmobilesdk.communication.CameraInfo;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseCameraGridFragment extends BaseVideoFragment implements AdapterView.OnItemClickListener, ThumbnailLoader.ThumbnailListener {
	
	protected ThumbnailLoader imageLoader;
	protected ArrayList<CameraInfo> cameras2;
	/**
	 * Maps a thumbnail request id to the grid cell waiting for it; onLoaded and onFailed ignore
	 * any id that is not in the map.
	 */
	protected HashMap<Long, Integer> gridPositionsByCameraId;
	
	public BaseCameraGridFragment() {
		super();
		cameras2 = new ArrayList<CameraInfo>();
		gridPositionsByCameraId = new HashMap<Long, Integer>();
	}
	
	public BaseCameraGridFragment(String title, ArrayList<CameraInfo> cameras) {
		// cameras must not be null, because its size is read first; the size, the title and a
		// fixed id string go to the base class.
		super(cameras.size(), title, "BB16CC8F-A2C5-44F8-9D20-6E9AC57806F5");
		cameras2 = new ArrayList<CameraInfo>();
		gridPositionsByCameraId = new HashMap<Long, Integer>();
		// The caller's list is kept by reference, not copied, so later changes to it also change
		// what onItemClick and onCamerasLoaded read.
		cameras2 = cameras;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = new ThumbnailLoader(getActivity());
		imageLoader.addListener(this);
		// Created in onCreate, so messages run on that thread's looper; adapter reloads requested
		// through message 100 run here, whichever thread sends them.
		handler = new Handler()	{
			public void handleMessage(Message msg) {
			    switch (msg.what) {
			    case 1003:
			    	loadCameras();
				    break;
			    case 100:
			        ((GridAdapter)gridView.getAdapter()).loadItems();
			        break;
				}
			};
		};
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		gridView.setOnItemClickListener(this);
		((GridAdapter)gridView.getAdapter()).loadItems();
	}
	
	@Override
	public void onLoaded(long requestId, Bitmap bitmap) {
		if(gridPositionsByCameraId != null && cellViews != null && gridPositionsByCameraId.get(requestId) != null) {
			// The stored value is used directly as an index into cellViews, so it must be below
			// the number of cells.
			RelativeLayout theGridItemLayout = (RelativeLayout)cellViews[gridPositionsByCameraId.get(requestId)];
			if(null != theGridItemLayout)
			{
				ProgressBar progressBar = (ProgressBar)theGridItemLayout.findViewById(R.id.grid_item_progressBar);
				VideoImageView imageView = (VideoImageView)theGridItemLayout.findViewById(R.id.grid_item_image);
				if(null != imageView)
				{
					progressBar.setVisibility(View.GONE);
					// A null bitmap still ends the load: the spinner is hidden and a fixed icon
					// fills the cell.
					if(bitmap != null)
						imageView.setImageBitmap(bitmap);
					else
						imageView.setImageResource(R.drawable.alarm_with_cameras_icon);
				}
			}
			// Removed even when the cell view is missing, so a second result for the same id is
			// ignored.
			gridPositionsByCameraId.remove(requestId);
		}
	}
	
	@Override
	public void onFailed(long requestId) {
		if(gridPositionsByCameraId != null && cellViews != null && gridPositionsByCameraId.get(requestId) != null) {
			RelativeLayout theGridItemLayout = (RelativeLayout)cellViews[gridPositionsByCameraId.get(requestId)];
			if(null != theGridItemLayout)
			{
				ProgressBar progressBar = (ProgressBar)theGridItemLayout.findViewById(R.id.grid_item_progressBar);
				VideoImageView imageView = (VideoImageView)theGridItemLayout.findViewById(R.id.grid_item_image);
				if(imageView != null)
				{
					progressBar.setVisibility(View.GONE);
					TextView sTextView = (TextView) theGridItemLayout.findViewById(R.id.grid_item_text);
					sTextView.setVisibility(View.VISIBLE);
					// With the spinner hidden and no image set, this white text is what the cell
					// shows.
					sTextView.setTextColor(Color.parseColor("#FFFFFF"));
					sTextView.setText(R.string.no_thumbnail_available);
				}
			}
			gridPositionsByCameraId.remove(requestId);
		}
	}

	@Override
	public void onCamerasLoaded() {
		// If the camera array is null nothing is stored, but message 100 is still sent below, so
		// the grid reloads anyway.
		if(cameras != null) {
			// Match the related cameras against the loaded ones; unknown ones get a plain entry.
			if(cameras.length >= cameras2.size()) {
				// Example: related A and B against loaded A, C and D (3 >= 2) gives [loaded A,
				// plain B]. Every loaded camera with a matching id is added, so an id that appears
				// twice in the loaded list is added twice.
				ArrayList<CameraCommands.CameraInfo> foundCameras = new ArrayList<CameraCommands.CameraInfo>();
				for (CameraInfo camera : cameras2) {
					boolean cameraFound = false;
					
					String relatedCameraId = camera.getId().toString();					
					
					CameraCommands.CameraInfo[] allCameras = cameras;
					for (CameraCommands.CameraInfo camInfo : allCameras)
					{
						String foundCameraId = camInfo.getId();
						// Ids are compared as text, ignoring case.
						if(relatedCameraId.equalsIgnoreCase(foundCameraId)) {
							foundCameras.add(camInfo);
							cameraFound = true;
						}
					}
					
					if(!cameraFound) {
						foundCameras.add(new CameraCommands.CameraInfo(camera.getId().toString(), camera.getName(), "camera", "")); 
					}
				}
				
				cameras = foundCameras.toArray(new CameraCommands.CameraInfo[foundCameras.size()]);
			}
			else {
				// When fewer cameras are loaded than are related, no matching is tried and every
				// related camera gets a plain entry.
				cameras = new CameraCommands.CameraInfo[cameras2.size()];
				for (int i = 0; i < cameras2.size(); i++) {
					CameraInfo camera = cameras2.get(i);
					cameras[i] = new CameraCommands.CameraInfo(camera.getId().toString(), camera.getName(), "camera", ""); 
				}
			}
			app.setCameraInfos(cameras);
		}
		handler.sendEmptyMessage(100);
	}
	
	@Override
	protected void onConnected() {
		loadCameras();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		
		// position indexes cameras2 directly, so grid cells must be in the related list's order.
		String newCameraId = cameras2.get(position).getId().toString();
		String newCameraName = cameras2.get(position).getName();
		
		// Without a name, the camera name is looked up in the server's camera list.
		if(newCameraName.isEmpty() && app.getSession().hasAllViewsAndCamerasEnabled()) {
			// If no server camera matches the id, the empty name is passed on to openCamera.
			for (CameraCommands.CameraInfo cameraInfo : app.getSession().getCameras()) {
				if(cameraInfo.getId().equalsIgnoreCase(newCameraId)) {
					newCameraName = cameraInfo.getName();
					break;
				}
			}
		}

		openCamera(newCameraName, newCameraId, position);
	}
	
	/**
	 * Subclasses decide how the tapped camera opens; position is its grid index.
	 */
	protected abstract void openCamera(String cameraName, String cameraId, int position);
}
