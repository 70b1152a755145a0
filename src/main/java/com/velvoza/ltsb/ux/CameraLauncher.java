/*
 * Builds and starts the intent that shows one camera or several. One camera goes to the preview
 * screen with its id. Two or more go to the multi-camera screen, with the whole list packed in a
 * bundle and startThumb as the title. Both intents carry the start time, ask for live
 * picture-in-picture and put parentId under the CameraName key.
 */
package com.velvoza.ltsb.ux;

import android.content.Intent;
import android.os.Bundle;

import com.velvoza.xpmobilesdk.communication.CameraInfo;

import java.util.ArrayList;

/*
 * Launches the camera preview or the multi-camera activity,
 *   depending on how many cameras are passed to the method.
 */
public class CameraLauncher extends AccessibleCameraFilter
{
	private void openSingleCamera(CameraInfo camera, String parent, long startTime)
	{
		Intent i = new Intent(getActivity(), CameraPreviewActivity.class);
		i.putExtra("CameraName", parent);
		i.putExtra("CameraId", camera.getId().toString());
		i.putExtra("CameraStartTime", startTime);
		i.putExtra("CameraShowLivePiP", true);
		i.setAction(Intent.ACTION_VIEW);
		startActivity(i);
	}

	public void openCameras(ArrayList<CameraInfo> cameraList, String parentId, long startTime, String startThumb)
	{
		// A null or empty list starts nothing.
		if (cameraList != null)
		{
			if (cameraList.size() == 1) 
			{
				CameraInfo camera = cameraList.get(0);
				
				// A single camera with this fixed id opens nothing.
				if (!camera.getId().toString().equals("00000000-0000-0000-0000-000000000000")) 
				{
					openSingleCamera(camera, parentId, startTime);
				}
			}
			else if (cameraList.size() > 1) 
			{
				Intent cameraIntent = new Intent(getActivity(), MultiCameraActivity.class);
				cameraIntent.putExtra("MultiCameraFragmentType", MultiCameraActivity.MultiCameraFragmentType.MultiCameraFragment_Events_or_Alarms);
				cameraIntent.putExtra("MultiCameraTitle", startThumb);
				cameraIntent.putExtra("CameraName", parentId);

				Bundle relatedCameras = new Bundle();
				// The list is stored as Serializable, so every CameraInfo in it must be
				// serializable for the intent to be delivered.
				relatedCameras.putSerializable("RelatedCameras", cameraList);
				cameraIntent.putExtra("RelatedCameras", relatedCameras);

				cameraIntent.putExtra("CameraStartTime", startTime);

				// Always show live pip
				cameraIntent.putExtra("CameraShowLivePiP", true);
				startActivity(cameraIntent);
			}
		}
	}
}
