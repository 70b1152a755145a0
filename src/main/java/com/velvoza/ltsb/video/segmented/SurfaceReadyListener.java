package com.velvoza.ltsb.video.segmented;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * Surface listener of a grid cell's texture view: hands the cell's surface to the GridBalancer
 * when it becomes available and takes it back when it is destroyed.
 */
public class SurfaceReadyListener implements TextureView.SurfaceTextureListener {

	private final StreamSwitcher cell;
	private final GridBalancer balancer;

	public SurfaceReadyListener(StreamSwitcher cell, GridBalancer balancer) {
		this.cell = cell;
		this.balancer = balancer;
		if (cell != null) {
			cell.setBalancer(balancer);
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (balancer != null && cell != null) {
			balancer.attachSurface(cell, surface);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (balancer != null && cell != null) {
			balancer.detachSurface(cell);
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
