/*
 * Filters a camera list down to those whose ids appear in the session's camera id list, keeping
 * the input order; a null input gives an empty list rather than null.
 */
package com.velvoza.ltsb.ux;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.xpmobilesdk.communication.CameraInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class AccessibleCameraFilter extends BaseFragment
{
    protected ArrayList<CameraInfo> filterAccessibleCameras(ArrayList<CameraInfo> input, MainApplication app)
    {
        ArrayList<UUID> allowed = app.getSession().getCameraIds();
        ArrayList<CameraInfo> filtered = new ArrayList<>();
        if (input != null)
        {
            for (Iterator<CameraInfo> it = input.iterator(); it.hasNext(); )
            {
                CameraInfo cmr = it.next();
                // Each check scans the allowed id list and compares by UUID equality.
                if (allowed.contains(cmr.getId()))
                {
                    filtered.add(cmr);
                }
            }
        }
        return filtered;
    }
}
