/*
 * Keeps one screen in step with connection state. Two Handlers take message codes: one is
 * registered with ConnectivityStateReceiver for network events and one with ConnectionManager for
 * server events. They turn those codes into a reconnect progress dialog, a banner at the bottom of
 * the screen, or a return to the server list. start() registers both handlers and stop() removes
 * them, so each must be called in pairs around the screen's visible period. The progressDialog
 * field is the shared state linking the pieces, because fatal error codes are acted on only while
 * it exists. The banner is a BannerScrollView placed in the activity's android.R.id.content view,
 * and it is shown or hidden according to ConnectionManager.isConnected() and the banner flags held
 * by MainApplication.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ConnectivityStateReceiver;

/**
 * Banner helper works with mobile-server connection and shows message if connection lost
 * and shows banner
 */
public class ConnectionBannerController {

	private static final String logTag = "l";

	/**
	 * Used as the Context for strings, dialogs and intents and, when it is an Activity, as the
	 * host whose content view receives the banner; every private banner method returns early for a
	 * non-Activity context.
	 */
	private Context context;
	/**
	 * Optional callback set through setListener; refresh() is called after a completed reconnect,
	 * and a null listener is skipped.
	 */
	private Refreshable listener;

	/**
	 * Non-null only while the connection-lost dialog exists; dismissConnectionDialog resets it to
	 * null, and showErrorAndLeave acts only when it is non-null.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Creates a new instance.
	 */
	public ConnectionBannerController(Context context) {
		this.context = context;
	}

	/**
	 * Connectivity handler processes live connection lost and alike events
	 */
	private Handler connectivityHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			// Codes come from ConnectivityStateReceiver; codes not listed fall through to the
			// default Handler processing below.
			switch (message.what) {
				case 1000: {
					if (ConnectionManager.isConnected()) {
						// show dialog only for connected users
						showConnectionLostDialog();
					}

					// The banner is hidden in this case whether or not the dialog was shown.
					hideBanner();
					break;
				}
				case 1002: {
					LogHelper.logInfo(logTag, "Reconnecting...");
					// This only updates a dialog that already exists and never creates one, so a
					// reconnecting event with no prior loss is just logged.
					if (progressDialog != null) {
						progressDialog.setMessage(context.getString(R.string.dlgReconnectingMsg));
					}
					break;
				}
				case 1003: {
					LogHelper.logInfo(logTag, "Reconnect completed");
					if (progressDialog != null) {
						progressDialog.setMessage(context.getString(R.string.dlgReconnectCompletedMsg));
						// The dismissal right after the message clears progressDialog, so a later
						// failure code finds no dialog and showErrorAndLeave ignores it.
						dismissConnectionDialog();
					}

					if (listener != null) {
						// refresh current screen when connection established
						listener.refresh();
					}

					showConnectedBanner();
					break;
				}
				case 1004:
					LogHelper.logDebug(logTag, "Reconnect failed");
					// Both failure codes go through showErrorAndLeave, which does nothing unless
					// the lost dialog is still open.
					showErrorAndLeave(context.getString(R.string.msg_reconnect_failed));
		            break;
				case 1005:
					showErrorAndLeave(context.getString(R.string.msg_unable_to_reconnect));
		            break;
			}

			super.handleMessage(message);
		}
	};

	/**
	 * Server state messages. start() registers this handler with ConnectionManager and stop()
	 * removes it.
	 */
	private Handler serverHandler = new Handler(){
		@Override
		public void handleMessage(Message message) {

			// Server events from ConnectionManager; only codes 0, 2, 4, 14 and 19 are acted on,
			// and the rest only reach the default Handler processing.
			switch (message.what) {
				case 0:
					LogHelper.logDebug(logTag, "Server connected and must show banner");
					showConnectedBanner();
					break;

				case 2:
					LogHelper.logDebug(logTag, "Server disconnected and must hide banner");
					hideBanner();
					break;

				case 19:
					showErrorAndLeave(context.getString(R.string.msg_mobile_clients_not_allowed));
					break;

				case 4:

					// The comparison uses the exact class, so a subclass of ServerListActivity
					// would not match; on every other screen the dialog call is made with null and
					// zero arguments.
					if (!ServerListActivity.class.equals(context.getClass())) {
						LogHelper.logDebug(logTag, "Received 'check certificate' message, reject the new certificate.");

						ConnectionManager.showCertificateDialog(null, 0L, null, null);
					}
					break;

				case 14:
					showErrorAndLeave(context.getString(R.string.msg_only_secondstep_auth_users_accepted));
					break;
			}

			super.handleMessage(message);
		}
	};

	/**
	 * Removes both handlers that start() registers and drops any open connection dialog, so no
	 * dialog stays attached to the screen while handlers are off.
	 */
	public void stop() {
		ConnectivityStateReceiver.removeHandler(this.connectivityHandler);

		dismissConnectionDialog();
		ConnectionManager.removeHandler(this.serverHandler);

		// The banner state is saved or hidden only for screens that are allowed to carry it.
		if (!isBannerAllowed())
			return;

		updateBannerState();
	}

	/**
	 * Registers the connectivity handler, shows the lost dialog if the receiver is not CONNECTED
	 * while ConnectionManager still holds a connection, registers the server handler, and then
	 * shows the banner without starting its loading.
	 */
	public void start() {
		ConnectivityStateReceiver.addHandler(this.connectivityHandler);

		if (ConnectivityStateReceiver.getState() != ConnectivityStateReceiver.State.CONNECTED) {
			if (ConnectionManager.isConnected()) {
				showConnectionLostDialog();
			}
		}

		ConnectionManager.addHandler(this.serverHandler);

		if (!isBannerAllowed())
			return;

		showBanner(false);
	}

	/**
	 * Excludes the full-screen map (matched by a substring of the class name), the investigation
	 * creation, full-screen and investigation details screens, and requires a FragmentActivity.
	 * Only start() and stop() consult this; the other banner paths rely on isBannerAvailable and
	 * canShowBanner instead.
	 */
	private boolean isBannerAllowed() {
		return !this.context.getClass().getName().contains("FullScreenGisMapActivity") &&
                !(this.context instanceof CreateInvestigationActivity) &&
                !(this.context instanceof CreateInvestigationActivity) &&
                !(this.context instanceof FullScreenActivity) &&
				!(this.context instanceof InvestigationDetailsActivity) &&
				this.context instanceof FragmentActivity;
	}

	/**
	 * Shows progress dialog about reconnecting with proper message.
	 * Reconnecting(spinner will pop-up) or lost connection messages will be shown
	 */
	public void showConnectionLostDialog() {

		// dialog is already showing - just update the message
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.setMessage(context.getString(R.string.dlgConnectionLostMsg));
			return;
		}

		// here - dialog is not showing, create new one with proper message
		this.progressDialog = new ProgressDialog(this.context, R.style.CustomAlertDialogStyle);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCancelable(true);
		this.progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		this.progressDialog.setTitle(R.string.dlgConnectionLostTitle);
		
		if (ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.State.RECONNECTING) {
			this.progressDialog.setMessage(context.getString(R.string.dlgReconnectingMsg));
		} else {
			this.progressDialog.setMessage(context.getString(R.string.dlgConnectionLostMsg));
		}
		
		// Cancelling, for example with back, does not wait for a reconnect: it disconnects and
		// leaves for the server list.
		this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Open server list
				openServerList();
				Toast.makeText(context, R.string.msg_reconnect_cancelled, Toast.LENGTH_SHORT).show();
			}
		});
		this.progressDialog.show();
	}

	/**
	 * Can be called repeatedly: a null field is left alone, and the field is cleared even when the
	 * dialog was already hidden.
	 */
	private void dismissConnectionDialog() {
		if (this.progressDialog != null) {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}

			this.progressDialog = null;
		}
	}

	/**
	 * Drops all server connections and any connection in progress before launching
	 * ServerListActivity; CLEAR_TOP with SINGLE_TOP returns to an existing instance on the back
	 * stack instead of stacking a new one.
	 */
	public void openServerList() {
		// disconnect from all connections
		ConnectionManager.disconnectAll();
		ConnectionManager.cancelConnection();
		Intent launchIntent = new Intent(this.context.getApplicationContext(), ServerListActivity.class);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(launchIntent);
	}

    private void showErrorAndLeave(String message) {

		// only show error if connecting dialog is being shown
        if (progressDialog != null) {
			// Order: hide the banner, dismiss the dialog, leave for the server list, then show the
			// long toast with the given text.
			hideBanner();
			dismissConnectionDialog();

			openServerList();

			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True while the connectivity receiver reports anything but CONNECTED, the same test start()
	 * makes before showing the lost dialog.
	 */
	public boolean isConnectionLost() {
		return ConnectivityStateReceiver.getState() != ConnectivityStateReceiver.State.CONNECTED;
	}

	/**
	 * Needs both a ConnectionManager connection and an available network;
	 * EventDetailsFragment.onResume uses a false result to leave for the server list.
	 */
	public boolean isConnectedToServer() {
		return ConnectionManager.isConnected() && ConnectivityStateReceiver.isNetworkAvailable(this.context);
	}

	public void setListener(Refreshable listener) {
		this.listener = listener;
	}

	public void showBannerIfNeeded() {
		showBanner(false);
	}

	public void refreshBanner()
	{
        updateBannerState();
	}

    /**
     * Puts banner into shown state
     */
    private void showConnectedBanner() {

        // The cast below needs an Activity, so non-Activity contexts stop here.
        if (!isBannerAvailable())
            return;

        Activity activity = (Activity) this.context;
        if (activity == null) return;

        final MainApplication application = (MainApplication) activity.getApplication();

        // When the application flags the banner as hidden nothing happens; otherwise the
        // application's banner is refreshed and the view is shown with loading started.
        if (application.isHideBanner()) return;

        application.refreshBanner();
        showBanner(true);
    }

	/**
	 * Hides banner (if it is visible) or does nothing if banner is not visible.
	 */
	private void hideBanner() {
        if (!isBannerAvailable())
            return;

		final Activity activity = (Activity) this.context;
		View rootView = getContentView(activity);
		// getContentView returns null for settings screens or before the decor view exists, so
		// hiding is skipped there.
		if (rootView == null || !(rootView instanceof ViewGroup))
			return;

		ViewGroup rootContentView = (ViewGroup) rootView;
		BannerScrollView uiBanner = (BannerScrollView) rootView.findViewById(R.id.bannerScroll);

        if (uiBanner != null) {
            uiBanner.hideBanner();
            // The view is removed rather than only hidden, so the next showBanner finds nothing by
            // id and builds a new one.
            rootContentView.removeView(uiBanner);
        }

		((MainApplication) activity.getApplication()).restartBanner();
	}

    /**
     * Used on stop and pause: hides the banner when disconnected or flagged hidden, otherwise asks
     * the existing banner view to save its state; no view is created here.
     */
    private void updateBannerState() {

        if (!isBannerAvailable())
            return;

        final Activity activity = (Activity) this.context;
        if (!ConnectionManager.isConnected() || ((MainApplication) activity.getApplication()).isHideBanner()) {
            hideBanner();
            return;
        }

        View rootView = getContentView(activity);
        if (rootView == null) {
            return;
        }

        BannerScrollView uiBanner = (BannerScrollView) rootView.findViewById(R.id.bannerScroll);
        if (uiBanner != null) {
            uiBanner.saveState();
        }
    }

	/**
	 * startLoading is false from start() and showBannerIfNeeded, and true from
	 * showConnectedBanner.
	 */
	private void showBanner(final boolean startLoading) {

        if (!isBannerAvailable())
            return;

		final Activity activity = (Activity) this.context;
		
		if (!ConnectionManager.isConnected() || ((MainApplication) activity.getApplication()).isHideBanner()) {
			hideBanner();
			return;
		}
		
		MainApplication app = (MainApplication) activity.getApplication();
		
		// Offline mode stops the application's banner, but the view is still attached and shown
		// below.
		if (app.isOffline()) {
			app.stopBanner();
		}

		View rootContentView = getContentView(activity);
		if (rootContentView == null || !(rootContentView instanceof ViewGroup)) {
			return;
		}

		ViewGroup rootContentGroup = (ViewGroup) rootContentView;

		BannerScrollView uiBanner = findOrCreateBanner(rootContentView);
		// A banner already under the content view is reused; a newly built one has no parent yet
		// and is added.
		if (uiBanner.getParent() != rootContentView) {
			addBannerView(rootContentGroup, uiBanner);
		}

		uiBanner.showBanner(startLoading);
	}

	@NonNull
	private BannerScrollView findOrCreateBanner(View rootContentView) {
		BannerScrollView uiBanner = (BannerScrollView) rootContentView.findViewById(R.id.bannerScroll);
		if (uiBanner == null) {
			uiBanner = new BannerScrollView(this.context);
		}
		return uiBanner;
	}

	private void addBannerView(ViewGroup parentView, View bannerView) {

		// Full width with its own height, anchored at the bottom; the gravity only takes effect
		// when the parent is a FrameLayout.
		android.widget.FrameLayout.LayoutParams bannerLayoutParams = new android.widget.FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		bannerLayoutParams.gravity = Gravity.BOTTOM;

		parentView.addView(bannerView, bannerLayoutParams);
		// bringChildToFront moves the banner to the end of the child list, so it is drawn above
		// the screen's own content.
		parentView.bringChildToFront(bannerView);
	}
	
	private View getContentView(Activity activity) {

		if (!canShowBanner(activity))
			return null;

		// peekDecorView returns null when the window's decor has not been created yet, rather than
		// forcing its creation.
		View rootView = activity.getWindow().peekDecorView();
		if (rootView != null) {
			return rootView.findViewById(android.R.id.content);
		}

		return null;
	}

	private boolean canShowBanner(Activity activity) {

		if (activity == null)
			return false;

		// The banner is never attached to or removed from settings screens, because every view
		// lookup goes through this check.
		if (activity instanceof SettingsDetailsActivity || activity instanceof SettingsPage) {
			// banner behavior disabled for Settings activities
			return false;
		}

		return true;
	}

	private boolean isBannerAvailable() {
		// This check gates every private banner method; unlike isBannerAllowed, it tests only the
		// context type.
		return this.context instanceof Activity;
	}
}
