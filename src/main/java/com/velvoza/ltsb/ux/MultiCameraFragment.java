/*
 * Shows a grid of cameras and requests one thumbnail for each grid cell at a start time taken from
 * the launching intent. Tapping a cell opens a single-camera preview. The start time read in
 * onCreate is passed both to the thumbnail requests and to the preview, so both use the same
 * moment.
 */
package com.velvoza.ltsb.ux;

import android.content.Intent;
import android.os.Bundle;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.xpmobilesdk.communication.CameraInfo;

import java.util.ArrayList;

public class MultiCameraFragment extends BaseCameraGridFragment {

	private long cameraStartTime;

	public MultiCameraFragment() {
	}

	public MultiCameraFragment(String id, ArrayList<CameraInfo> cameras) {
		super(id, cameras);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to 0 when the launching intent carries no start time.
		cameraStartTime = this.getActivity().getIntent().getLongExtra("CameraStartTime", 0);
	}

	@Override
	protected void onCellBound(int idx) {
		// A cell whose position already has a request recorded in the map is not requested again
		// when it is bound a second time.
		if (!gridPositionsByCameraId.containsValue(idx)) {
			LogHelper.logDebug("MultiCameraFragment", "loadVideo: " + idx);

			// The key is the request id the loader returns; onLoaded and onFailed report it back.
			Long key = imageLoader.requestThumbnail(cameras2.get(idx).getId().toString(), cameraStartTime);
			gridPositionsByCameraId.put(key, idx);
		}
	}

	@Override
	protected void openCamera(String cameraName, String cameraId, int index) {
		Intent intent = new Intent(getActivity(), CameraPreviewActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("CameraName", cameraName);
		intent.putExtra("CameraId", cameraId);
		intent.putExtra("CameraCount", cameras.length);
		intent.putExtra("CameraCurrent", index);
		// The count and current index go along with the name and id, and the preview gets the same
		// start time as the grid's thumbnails.
		intent.putExtra("CameraStartTime", cameraStartTime);
		intent.putExtra("DoNotKeepCurrentActivity", true);

		startActivity(intent);
	}
}
