/*
 * Shows a grid of camera thumbnails for one investigation, using a time window and display options
 * read from the hosting activity's intent. Each bound cell asks the shared image loader once for a
 * thumbnail and records the returned request key against its grid position. A tapped camera opens
 * a preview activity that carries the same window and options. The loader is shut down on pause,
 * and on resume the key map is cleared before the loader restarts.
 */
package com.velvoza.ltsb.ux;

import android.content.Intent;
import android.os.Bundle;

import com.velvoza.xpmobilesdk.communication.CameraInfo;

import java.util.ArrayList;

public class InvestigationCameraFragment extends BaseCameraGridFragment {
    private String investigationId;
    private Long cameraStartTime;
    private Long cameraEndTime;

    private boolean showRecords;
    private boolean showLivePiP;

    public InvestigationCameraFragment() {

    }

    public InvestigationCameraFragment(String investigationId, ArrayList<CameraInfo> cameraItems) {
        super(investigationId, cameraItems);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These values come from the hosting activity's intent, not from the constructor
        // arguments; missing times default to 0 and missing flags to false.
        investigationId = this.getActivity().getIntent().getStringExtra("InvestigationId");
        cameraStartTime = this.getActivity().getIntent().getLongExtra("CameraStartTime", 0);
        cameraEndTime = this.getActivity().getIntent().getLongExtra("CameraEndTime", 0);
        showRecords = this.getActivity().getIntent().getBooleanExtra("CameraShowRecords", false);
        showLivePiP = this.getActivity().getIntent().getBooleanExtra("CameraShowLivePiP", false);
    }

    @Override
    protected void onCellBound(int position) {
        // Request the stream for this cell once and remember its grid position under the returned key
        if (!gridPositionsByCameraId.containsValue(position)) {
            // The requested span is never shorter than four seconds: a window from 10000 to 11000
            // ms gives 1000, which is raised to 4000, and absent times (both 0) also give 4000.
            long cameraLength = Math.max(cameraEndTime - cameraStartTime, 4 * 1000);
            Long key = imageLoader.requestThumbnailAfter(cameras2.get(position).getCameraId().toString(), cameraStartTime, cameraLength, investigationId);
            // The loader's key maps back to this cell's position, and that position is what the
            // containsValue check above tests.
            gridPositionsByCameraId.put(key, position);
        }
    }

    @Override
    protected void openCamera(String cameraName, String cameraId, int cameraIndex) {
        Intent intent = new Intent(getActivity(), InvestigationCameraPreviewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("InvestigationId", investigationId);
        intent.putExtra("CameraEndTime", cameraEndTime);
        intent.putExtra("CameraShowRecords", showRecords);
        intent.putExtra("CameraShowLivePiP", showLivePiP);
        intent.putExtra("CameraName", cameraName);
        intent.putExtra("CameraId", cameraId);
        intent.putExtra("CameraCount", cameras.length);
        intent.putExtra("CameraCurrent", cameraIndex);
        intent.putExtra("CameraStartTime", cameraStartTime);
        intent.putExtra("DoNotKeepCurrentActivity", true);
        // NO_HISTORY keeps the preview activity out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    public void onCamerasLoaded() {
        super.onCamerasLoaded();
    }
    @Override
    public void onPause() {
        super.onPause();
        imageLoader.shutdown();
    }

    @Override
    public void onResume() {
        // The old keys came from the loader that onPause shut down, so clearing them lets every
        // cell request a thumbnail again when it is rebound.
        gridPositionsByCameraId.clear();
        imageLoader.restart();
        super.onResume();
    }
}
