/*
 * Shows live video for a set of cameras in a grid, with each cell's stream started on a worker
 * thread and kept in the streams array at that cell's position. Loading the cameras leads to
 * onCamerasLoaded, which stores them and posts message 100; the handler then sizes streams to one
 * null slot per camera and reloads the adapter. Binding a cell calls onCellBound, which asks the
 * app for a stream scaled to the cell and fills the slot, while scrolling, recycling and pausing
 * stop the streams that fall outside the preload range. In playback auto-hide mode the cameras are
 * cut into pages of six, and a vertical swipe changes the page by replacing this fragment with a
 * new instance. The streams slots are read and written from both the UI thread and worker threads,
 * and each start or stop runs inside a block synchronized on that position's camera object.
 */
package com.velvoza.ltsb.ux;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.video.VideoImageView;
import com.velvoza.ltsb.video.VideoTextureView;
import com.velvoza.xpmobilesdk.communication.CameraCommands;
import com.velvoza.xpmobilesdk.communication.LiveStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Grid fragment showing live video of the cameras in a view.
 */
public class VideoGridFragment extends BaseVideoFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	
	final public static String TAG = "j";
	
	// the streams to get data from
	private LiveStream[] streams = null;

    private AppCompatActivity activity2 = null;
	
	// true when outputs can be opened from this view
	private boolean actionsEnabled = false;

    /**
     * Set by the first onResume only; after that, resumes and onConnected reload the fragment
     * instead of ignoring the call.
     */
    private boolean resumeHandled = false;

    /**
     * Zero-based page of six cameras; changed by swipes and handed to the replacement fragment
     * built in reloadFragment.
     */
    private int currentPage = 0;
	/**
	 * viewId, viewName and layoutType are kept so reloadFragment can build an identical fragment
	 * for another page.
	 */
	private String viewId = null;
	private String viewName = null;

	private int layoutType;

	/**
	 * Used when the framework recreates the fragment; leaves the view fields null and the page at
	 * 0.
	 */
	public VideoGridFragment() {
	}
	
    protected VideoGridFragment(String viewId, String viewName, int layoutType) {
        super(layoutType, viewId, viewName);
        this.viewId=viewId;
        this.viewName=viewName;
        this.layoutType=layoutType;
    }

    /**
     * Opens the grid at a given page; reloadFragment uses this to keep the current page across a
     * reload.
     */
    protected VideoGridFragment(String viewId, String viewName, int layoutType, int page) {
        super(layoutType, viewId, viewName);
        this.viewId=viewId;
        this.viewName=viewName;
        this.layoutType=layoutType;
        this.currentPage = page;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity2 = (AppCompatActivity) getActivity();

        setHasOptionsMenu(true);
        
        // Created in onCreate, so messages are handled on the main thread's looper: 1003 reloads
        // the cameras, 100 follows onCamerasLoaded, and 1000 releases every stream.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	switch (msg.what) {
            		case 1003:
            			// reload camera list
            			loadCameras();
            			break;
            		case 100:
            			// cameras loaded, create container for streams
            			streams = new LiveStream[cameras.length];
            			
            			// The adapter is reloaded only while the fragment is attached to an
            			// activity.
            			if (getActivity() != null) {
                    		// reconfigure adapter for new number of cameras
    		            	((GridAdapter)gridView.getAdapter()).loadItems();
            			}
            			break;
            		case 1000:
            			releaseStreams();
            			break;
            	}
            }
        };
    }

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Both the action bar button and the outputs menu item depend on the session having
        // outputs and events.
        if (app.getSession() != null && app.getSession().hasOutputsAndEvents())
            actionsEnabled = true;

		// grid recycler listener to be informed when grid view item leaving view
		gridView.setRecyclerListener(new AbsListView.RecyclerListener() {
		    
		    @Override
		    public void onMovedToScrapHeap(View view) {
		    	
		    	Object tag = view.getTag();
		    	// Only grid item views carry a CellHolder tag, so other views are skipped before
		    	// the cast.
		    	if (view.findViewById(R.id.GridItem) != null) {
		    		int position = ((CellHolder) tag).getPosition();

		    		// Position 0 is exempt, as in the stop loop in onConnected, so scrolling never
		    		// stops the first camera's stream.
		    		if (position != 0) {
		    			int firstVisible = gridView.getFirstVisiblePosition();
		    			int lastVisible = gridView.getLastVisiblePosition();
		    			
		    			// In landscape with the first visible cell at 4, the end is 13, so a
		    			// recycled cell at 2 or 14 has its stream stopped.
		    			int endPosition = getPreloadEndPosition(firstVisible, lastVisible);
		    			
		    			// stop video if the position is out of the preloaded range
		    			stopIfNotVisible(position, firstVisible, endPosition);
		    		}
		    	}
		    }
		});
		
		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(this);

		loadCameras();
			
		
		// add a "action item" (outputs button)
		if (getActionBarLayout() != null && actionsEnabled) {
			ImageButton actionsBtn = new ImageButton(getActivity());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			actionsBtn.setLayoutParams(lp);
			int resource = R.drawable.fs_actions_selector;
			
			actionsBtn.setImageResource(resource);
			actionsBtn.setBackground(null);
			actionsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openOutputs(actionsEnabled);
				}
			});
			getActionBarLayout().addView(actionsBtn);
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View superReturnView =  super.onCreateView(inflater, container, savedInstanceState);
        // Paging by swipe exists only in auto-hide mode; otherwise the swipe layout is fully
        // disabled.
        if (app.isPlaybackAutoHide()) {

            // The hint is in this fragment's own layout, which is not attached to the activity yet.
            final LinearLayout swipeToSeeMoreLL = superReturnView == null ? null : (LinearLayout) superReturnView.findViewById(R.id.swipeToSeeMoreLL);
            if (swipeLayout != null) {
                // More than six cameras means more than one page.
                if (cameraCount > 6) {
                    swipeLayout.setEnabled(true);
                    // Index of the last page: 13 cameras give 2 - 0 = 2 (pages 0 to 2), while 12
                    // cameras give 2 - 1 = 1 (pages 0 and 1).
                    int lastpage = ((cameraCount / 6) - (cameraCount % 6 == 0 ? 1 : 0));
                    // The swipe hint is shown on every page except the last.
                    if (swipeToSeeMoreLL != null && currentPage != lastpage)
                        swipeToSeeMoreLL.setVisibility(View.VISIBLE);

                    updateSwipeEdge(lastpage);

                    if (swipeToSeeMoreLL != null) {
                        TextView swipeToSeeMoreText = (TextView) swipeToSeeMoreLL.findViewById(R.id.swipeToSeeMoreText);
                        if (swipeToSeeMoreText != null) {
                            // Page numbers are shown one-based, so page 1 of pages 0 to 2 reads
                            // "(2/ 3)".
                            StringBuffer text = new StringBuffer(getText(R.string.swipe_to_see_more))
                                    .append(" (").append(currentPage + 1).append("/ ").append(lastpage + 1).append(')');
                            swipeToSeeMoreText.setText(text);
                        }
                    }

                    // Final copy of the last page index, captured by the swipe listener.
                    final int lastpage2 = lastpage;
                    swipeLayout.setOnSwipeLayoutListener(
                            new SwipeLayout.OnSwipeLayoutListener() {
                                @Override
                                public void onSwiped(SwipeLayout.DragEdge dragEdge) {
                                    System.out.println("::::: view swiped - " + dragEdge + ", currentPage: "+  currentPage);
                                    // A swipe at the bottom edge moves to the next page, and a
                                    // swipe at any other edge moves back.
                                    if (dragEdge == SwipeLayout.DragEdge.BOTTOM) {
                                        currentPage += 1;
                                    } else {
                                        currentPage -= 1;
                                    }
                                    updateSwipeEdge(lastpage2);
                                    System.out.println("::::: currentPage: "+  currentPage + ", dragEdge: " + swipeLayout.getDragEdge());

                                    // The new page only takes effect through a fresh fragment,
                                    // which receives currentPage in its constructor.
                                    reloadFragment();
                                }
                            });
                } else {
                    // With six cameras or fewer there is a single page, so pulling is turned off.
                    swipeLayout.setEnablePullToAction(false);
                    System.out.println("::::: Disable pulling the view... " + swipeToSeeMoreLL);
                }
            }
        } else {
            if (swipeLayout != null) {
                swipeLayout.setEnabled(false);
                swipeLayout.setEnablePullToAction(false);
            }
        }

        return superReturnView;
    }

    /**
     * The first page only allows a bottom swipe, the last only a top swipe, and middle pages allow
     * both, so currentPage stays within 0 to lastpage.
     */
    private void updateSwipeEdge(int lastpage) {
        if (currentPage == 0)
            swipeLayout.setDragEdge(SwipeLayout.DragEdge.BOTTOM);
        else if (currentPage == lastpage)
            swipeLayout.setDragEdge(SwipeLayout.DragEdge.TOP);
        else
            swipeLayout.setDragEdge(SwipeLayout.DragEdge.TOP_BOTTOM);
    }

    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// A fling sets stopped, which makes onCellBound skip starting streams for cells flying
		// past; going idle clears it and, outside auto-hide, rechecks which streams to start and
		// stop. A touch scroll leaves stopped as it is.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
		    stopped = false;

		    if (!app.isPlaybackAutoHide())
		    	onConnected();
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
		    stopped = true;

		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The outputs menu item is used only when there is no drawer layout and the session has
		// outputs and events.
		if (getActivity().findViewById(R.id.drawer_layout) == null && app != null && app.getSession() != null && app.getSession().hasOutputsAndEvents()) {
			inflater.inflate(R.menu.menu_canvas, menu);
			
			menu.findItem(R.id.item_outputs).setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    // Streams are released before the activity finishes; break then falls through to the
		    // superclass.
		    case android.R.id.home:
	            releaseStreams();
		    	activity.finish();
		    	break;
            case R.id.item_outputs:
            	openOutputs(false);
            	return true;
		    default:
		    	break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		LogHelper.logDebug(TAG, "onResume()," + title);
		super.onResume();

		// The first resume follows creation, so it only marks the flag. Later resumes swap in a
		// fresh fragment, whose own first resume is skipped in turn, so the reload does not
		// repeat.
		if (resumeHandled == false) {
		    resumeHandled = true;
            return;
        }

		reloadFragment();
	}
	
	@Override
	public void onPause() {
		LogHelper.logDebug(TAG, "onPause()," + title);
		// Streams are stopped on every pause; when the fragment resumes it reloads and starts them
		// again.
		super.onPause();

		// stop all video threads
		stopAllVideos();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * clear all resource references for video streams
	 */
	private void releaseStreams() {
		// The app is asked to stop every channel, and then an empty array is set in place so the
		// length checks in onCellBound refuse to start new streams.
		if (streams != null && streams.length > 0) {
		    app.stopCanvasChannels(streams);
		}
		streams = new LiveStream[0];
	}
	
	/**
	 * stop all active streams
	 */
	private void stopAllVideos() {
		// Stopping runs off the UI thread; each stopVideo call clears its slot.
		new Thread("Canvas video cleaning up") {
			@Override
			public void run() {
				if (streams != null && streams.length > 0) {
					for (int i = 0; i < streams.length; i++) {
						stopVideo(i);
					}
				}
			}
		}.start();
	}
	
	/**
	 * stop the video at defined position
	 * @param position the camera position index for video to be stopped
	 */
	private void stopVideo(int position) {
		try {
			// Stops the channel by its video id and clears the slot so the cell can start a new
			// stream later. Any exception, including a position outside the array, is logged as a
			// warning and not thrown.
			if (streams[position] != null) {
				app.stopVideoChannel(streams[position]
                        .getVideoId());
				streams[position] = null;
			}
		} catch (Exception e) {
			Log.w(TAG, "Exception while stopping video", e);
		}
	}
	
	/**
	 * if specified position is not visible, stops video for this position
	 * @param position position to check and stop video
	 * @param start first position of visible camera views
	 * @param end last position of visible camera views
	 */
	private void stopIfNotVisible(int position, int start, int end) {
		// Both ends are inclusive, so a position equal to end keeps its stream.
		if (position >= start && position <= end) return;
		
		// Nothing to stop if there are no streams, the position is outside the array, or no stream
		// was started there.
		if (streams == null || position >= streams.length || streams[position] == null) 
			return;
		
		// stop in thread
		new Thread("Stop video and audio in position " + position) {
			@Override
			public void run() {

				LogHelper.logWarning(TAG, "Thread for stopping video and audio in position: " + position);
								
				// This is the same monitor used by onCellBound's worker and requestResolutions, so
				// a stop cannot interleave with a start or a resize for the same position.
				synchronized (cameras[position]) {
					// stop video
					stopVideo(position);
					// stop audio
					((GridAdapter) gridView.getAdapter()).stopAudioAt(position);
				}
			}
		}.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// onConnected runs first to recheck the visible range, and in auto-hide mode it may
		// already reload the fragment.
		onConnected();

		// Outside auto-hide mode the running streams are resized for the new cell size, while
		// auto-hide mode rebuilds the fragment instead.
		if (!app.isPlaybackAutoHide()) {
			// request resolution
			requestResolutions();
		} else {
		    reloadFragment();
        }
	}

    /**
     * Depends only on the first visible position: one screen plus half a screen preloaded. With
     * orientation 1 (portrait) and first visible 10, the result is 10 + 8 + 4 = 22.
     */
    private int getPreloadEndPosition(int firstVisiblePosition, int lastVisiblePosition) {
        if (orientation == 1)
            return firstVisiblePosition + 8 + 4;
        else
            return firstVisiblePosition + 6 + 3;
    }

    /**
     * Audio is stopped from this position on. Example: first 0, orientation 1 (portrait) gives 8.
     */
    private int getVisibleEndPosition(int firstVisiblePosition, int lastVisiblePosition) {

        if (orientation == 1)
            return firstVisiblePosition + 8;
        else
            return firstVisiblePosition + 6;
    }

	@Override
	protected void onConnected() {

		// Before the grid view exists there is nothing to start or stop.
		if (gridView == null) {
			return;
		}

        int firstVisiblePosition = gridView.getFirstVisiblePosition();
		int lastVisiblePosition = gridView.getLastVisiblePosition();

        // stop audio
        ((GridAdapter) gridView.getAdapter()).stopAudioFrom(getVisibleEndPosition(firstVisiblePosition, lastVisiblePosition));

        // calculate border position for start/end preloading
        int endPosition = getPreloadEndPosition(firstVisiblePosition, lastVisiblePosition);

		// Auto-hide mode does no per-cell work here; it reloads the whole fragment, but only once
		// the first resume has been handled.
		if (app.isPlaybackAutoHide()) {

		    if (resumeHandled == true)
			    reloadFragment();

            return;
        }

		// Runs up to and including endPosition; onCellBound ignores positions beyond the last
		// camera.
		for (int i = firstVisiblePosition; i < endPosition + 1; i++) {
			onCellBound(i);
		}
		
		// check whether there are cameras to stop
		if (streams == null || streams.length <= 0) return;
		// and stop the ones that are not currently visible
		for (int i = 1; i < streams.length; i++) {
			stopIfNotVisible(i, firstVisiblePosition, endPosition);
		}
	}

	@Override
	protected void onCellBound(final int position) {

        // A stream is started only when the cell exists, its slot is empty, no fling is in
        // progress, and the holder is visible and has a display view.
        if (cameras == null || position > cameras.length - 1) return;

        // cell view not created yet
        if (cellViews[position] == null) return;

        // if video stream has not been yet assigned to the respective position, start it
	    if (streams == null || position >= streams.length || streams[position] != null || stopped)
	        return; // streams not initialized OR stream is already initialized OR stopped

		final CellHolder holder = (CellHolder) cellViews[position].getTag();

		if (!holder.isVisible()) return;

		if (holder.getDisplayView() == null) return;
		// The cell lock is taken with tryLock, so a second request for a cell that is already
		// being loaded returns at once instead of waiting.
		final Lock cellLock = holder.getLock();

		// start video
		new Thread("Request video for " + position + ":" + cameras[position].getId() + ".") {
			@Override
            public void run() {
				// The progress indicator is shown only while the title is empty or ".".
				if (holder != null && (holder.getTitleView().getText().toString().isEmpty() || holder.getTitleView().getText().toString().equals(".")))
					holder.setProgressVisible(true);
				
				// camera at the position
				final CameraCommands.CameraInfo camera = cameras[position];
				
				// try acquire cell lock
				if (!cellLock.tryLock()) return;
				try {
					// The stream is scaled to fit the cell and keep the camera's aspect ratio. For
					// a 300x200 cell, a 1920x1080 camera gives scale 0.5625 and 300x168. A 640x480
					// camera gives scale 0.75 and a height of 225, which is more than 200, so the
					// size becomes 266x200. If the camera's resolution is unknown, the full cell
					// size is used.
					int cameraHeight = cellHeight;
					int cameraWidth = cellWidth;
					if (camera.getWidth() != 0 && camera.getHeight() != 0) {
						float scale = (float) camera.getHeight() / (float) camera.getWidth();
						cameraWidth = cellWidth;
						cameraHeight = (int) (cellWidth * scale);
						// check if camera height is overflowing available cell height
						if (cameraHeight > cellHeight) {
							// set height to the max available and scale width
							cameraHeight = cellHeight;
							cameraWidth = (int) ((float) cameraHeight / scale);
						}
					}

	                // The checks are repeated under the camera's monitor because the streams may
	                // have been released, or the slot filled, since the first check.
	                synchronized (cameras[position]) {
	                	// lock for streams
	                	// check streams not killed due cancellation - not null streams
	                	// check if there is video already started
	                	if (streams == null || position >= streams.length || streams[position] != null)
	                	    return;

	                	// The requested stream is sized to the cell, uses key frames only, and
	                	// asks for downsampling according to the app setting.
	                	HashMap<String, String> extraProperties = new HashMap<String, String>();
	                	extraProperties.put("DestWidth", Integer.toString(cameraWidth));
	                	extraProperties.put("DestHeight", Integer.toString(cameraHeight));
	                	extraProperties.put("KeyFramesOnly", "Yes");
	                	extraProperties.put("UserInitiatedDownsampling", ((app.isDownsampling()) ? "Yes" : "No"));

	                	Map<String, Object> result = app.requestVideoStream(camera.getId(), Float.toString(5), extraProperties, "Live", false, ",cv_" + position, true);

	                	// result processing (update UI)
	                	int errorMessage = R.string.error_text_camera_not_available;
	                	if (result != null) {
	                		Integer error = (Integer) result.get("ErrorCode");
	                		if (error != null) {
	                		    switch (error) {
	                                case 25:
	                                    errorMessage = R.string.error_text_insufficient_rights;
	                                    break;
	                                case 2000:
	                                    errorMessage = R.string.error_text_stream_error;
	                                    break;
	                            }
	                		}
	                	}

	                	final String videoId;
	                	// With no result or no VideoId, the error is shown on the UI thread and
	                	// the cell is hidden. The finally block still releases the cell lock.
	                	if (result == null || (videoId = (String) result.get("VideoId")) == null) {
                            final TextView view = holder.getTitleView();
                            if (view != null) {
                                holder.setProgressVisible(false);

                                if (getActivity() != null) {
                                    final int errorText = errorMessage;

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The fragment may have been detached before the
                                            // runnable runs, and getString and getResources need
                                            // it attached.
                                            if (isAdded()) {
                                                view.setText(getString(errorText));
                                                view.setTextColor(getResources().getColor(R.color.brightcolor));
                                                view.setBackgroundResource(R.color.black_semitransparent);

                                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                                view.setLayoutParams(params);
                                                view.setVisibility(View.VISIBLE);
                                                view.bringToFront();
                                            }
                                        }
                                    });
                                }
                            }

                            holder.hide();
                            return;
	                	}

	                	// get stream data
	                	LiveStream oldAndNewStream = app.getVideoChannel(videoId);

	                	if (streams != null && position < streams.length && oldAndNewStream != null) {
                            String oldVideoId = null;
                            // keep old video id to call close
                            if (isResumed()) {
                                if (streams[position] != null)
                                    oldVideoId = streams[position]
                                            .getVideoId();
                                streams[position] = oldAndNewStream;

                                if (app.isPlaybackAutoHide())
                                    streams[position].setSegmentedCell(holder.getSegmentedCell());
                                else
                                    streams[position].setImageView((VideoImageView) holder.getDisplayView());

                                // update camera info with the source resolution if unknown
                                if (camera.getWidth() == 0 || camera.getHeight() == 0)
                                    camera.setResolution((String) result.get("SrcWidth"), (String) result.get("SrcHeight"));

                                if (oldVideoId != null) {
                                    LogHelper.logVerbose(TAG, "Stop old videothread " + oldVideoId + "," + title);
                                    app.stopVideoChannel(oldVideoId);
                                }
                            } else {
                                // fragment not resumed, stop the new video
                                LogHelper.logVerbose(TAG, "UI has gone. Stop video " + videoId + "." + title);
                                // The fragment is no longer resumed, so the new channel is closed
                                // at once and not left running without a view.
                                app.stopVideoChannel(videoId);
                                if (streams != null && position < streams.length)
                                    streams[position] = null;
                            }
	                	} else {
							// The video id came back but no stream data could be found for it, so
							// the error is shown and the channel is closed by that id.
							final TextView view = holder.getTitleView();
							if (view != null) {
								holder.setProgressVisible(false);

                                if (getActivity() != null && isResumed()) {
                                    final int errorText = errorMessage;

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isAdded()) return;
                                            view.setText(getString(errorText));
                                            view.setTextColor(getResources().getColor(R.color.brightcolor));
                                            view.setBackgroundResource(R.color.black_semitransparent);
                                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                            view.setLayoutParams(params);
                                            view.bringToFront();
                                        }
                                    });
                                }
							}

							// Stop video by video id if failed to get stream
							app.stopVideoChannel(videoId);
						}
	                }
	            } finally {
	    			// Runs on every path after tryLock succeeded, including the early returns
	    			// inside the synchronized block.
	    			cellLock.unlock();
	    		}
			}
		}.start();
	}
	
	/**
	 * Request resolution for all visible cameras.
	 * Normally needed when changing configuration
	 */
	private void requestResolutions() {
		// check both are initialized
		if (gridView == null || cameras == null) return;
		
		// Clamped to the last camera index. With 5 cameras, first visible 0 and orientation other
		// than 1, end 9 becomes 4.
		int start = gridView.getFirstVisiblePosition();
		// The last visible position is not used by the preload calculation, so 0 is passed.
		int end = getPreloadEndPosition(start, 0);

		if (end > cameraCount - 1) {
			end = cameraCount - 1;
		}
		
		// Each visible or preloaded cell gets its own thread to resize its stream.
		for (int i = start; i < end + 1; i++) {
			final int position = i;
			new Thread("Request new video resolution " + position) {
				@Override
                public void run() {
					final CameraCommands.CameraInfo camera = cameras[position];
					
					int cameraHeight = cellHeight;
					int cameraWidth = cellWidth;
					// Cameras whose resolution is unknown are skipped, because the aspect ratio
					// cannot be computed.
					if (camera.getWidth() != 0 && camera.getHeight() != 0) {
						float scale = (float) camera.getHeight() / (float) camera.getWidth();
						cameraWidth = cellWidth;
						cameraHeight = (int) (cellWidth * scale);
						// check if camera height is overflowing available cell height
						if (cameraHeight > cellHeight) {
							// set height to the max available and scale width
							cameraHeight = cellHeight;
							cameraWidth = (int) ((float) cameraHeight / scale);
						}

		                synchronized (camera) {
		                	// check there is streams array, not stopped and video has been started
		                	if (streams == null || position >= streams.length || streams[position] == null || app.isPlaybackAutoHide()) return;	// streams = null or video is not started yet
							app.changeStreamParams(streams[position].getVideoId(), cameraWidth, cameraHeight, 0, 0, camera.getWidth(), camera.getHeight());
		                }
					}
				}
			}.start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Clicks outside the loaded cameras or on an empty slot are ignored.
		if (position >= cameraCount || cameras == null || cameras[position] == null) {
			return;
		}

		LogHelper.logDebug(TAG, "Clicked grid item " + position );

		// add as extra to intent name/tag of clicked camera
		Intent openFullScreenIntent = new Intent(activity, FullScreenActivity.class);
		
		if (!app.isPlaybackAutoHide()) {
            VideoImageView imageView = ((VideoImageView) ((CellHolder) cellViews[position].getTag()).getDisplayView());

            if (imageView != null) {
                // An OutOfMemoryError from reading the cell's current image is swallowed, so the
                // click still opens full screen.
                try {
                    imageView.getImage();
                } catch (OutOfMemoryError e) { }
            }
        }
		
		// cameras may hold only one page, so currentPage*6 turns the cell position into an index
		// in the app's full stream list; page 2, position 3 gives index 15. CameraCount is the
		// length of the full list.
		Bundle args = new Bundle();
		args.putString("CameraName", app.getCanvasStreams()[currentPage*6 + position].getName());
		args.putString("CameraId", app.getCanvasStreams()[currentPage*6 + position].getId());
		args.putInt("CameraWidth", app.getCanvasStreams()[currentPage*6 + position].getWidth());
		args.putInt("CameraHeight", app.getCanvasStreams()[currentPage*6 + position].getHeight());
		args.putInt("CameraCount", app.getCanvasStreams().length);
		args.putInt("CameraCurrent", currentPage*6 + position);

		openFullScreenIntent.putExtras(args);
		LogHelper.logDebug(TAG, "Starting fullscreen activity...");
		startActivityForResult(openFullScreenIntent, 999);
		activity.overridePendingTransition(R.anim.fullscreen_enter, 0);
	}

	private void openOutputs(boolean actionsEnabled) {
		// The cameras are passed to the outputs screen as an ArrayList extra; with no cameras
		// loaded, nothing opens.
		if (cameras != null) {
			Intent openOutputs = new Intent(getActivity(), OutputsActivity.class);

			openOutputs.putExtra("cameras_list",
					(new ArrayList<CameraCommands.CameraInfo>(Arrays.asList(cameras))));
			openOutputs.putExtra("from_single_camera", "false");
			startActivity(openOutputs);
		}
	}
	
	@Override
	public void onCamerasLoaded() {		

		if (cameras != null) {
			// cameraCount is updated from the full list before any page slicing, so it stays the
			// total that the page count in onCreateView depends on.
			if (cameras.length != cameraCount)
				cameraCount = cameras.length;

			app.setCameraInfos(cameras);

            if (app.isPlaybackAutoHide()) {
                // The page slice is clamped to the list end; 13 cameras on page 2 give the range
                // 12 to 13, a single camera.
                int stop = ((currentPage * 6) + 6) > cameraCount ? cameraCount : ((currentPage * 6) + 6);
                cameras = Arrays.copyOfRange(cameras, (currentPage * 6), stop);
                // Empty slots are removed and cellViews is resized to match the slice, so cell
                // indices line up with cameras.
                cameras = removeNullCameras(cameras);
                cellViews = new View[cameras.length];
            }

            // Sizing streams and reloading the adapter are left to the handler, which runs on the
            // main thread.
            handler.sendEmptyMessage(100);
		} else {
			// A failed load shows a toast only if the fragment is attached and has a title.
			if (isAdded() && title != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isAdded()) return;
						Toast.makeText(activity, getString(R.string.list_error_canvas, title), Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		}
	}

    /**
     * Copies the array into a list, removes every null and returns a new array in the same order;
     * the input array is not modified.
     */
    public static CameraCommands.CameraInfo[] removeNullCameras(CameraCommands.CameraInfo[] cameras) {
        List<CameraCommands.CameraInfo> list = new ArrayList<CameraCommands.CameraInfo>(Arrays.asList(cameras));
        list.removeAll(Collections.singleton(null));
        return list.toArray(new CameraCommands.CameraInfo[list.size()]);
    }

    /**
     * Must be called while attached, since getActivity() is dereferenced. It replaces this
     * fragment with a new one at the same page, inside the drawer content when there is a drawer
     * layout and inside the grid container otherwise. commitAllowingStateLoss lets the commit go
     * through even after the state has been saved.
     */
    public void reloadFragment() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        if (getActivity().findViewById(R.id.drawer_layout) != null) {
            ft.replace(R.id.mainDrawerActivityContent, new VideoGridFragment(viewId, viewName, layoutType, currentPage)).commitAllowingStateLoss();
        } else
            ft.replace(R.id.grid_fragment, new VideoGridFragment(viewId, viewName, layoutType, currentPage)).commitAllowingStateLoss();
    }
}
