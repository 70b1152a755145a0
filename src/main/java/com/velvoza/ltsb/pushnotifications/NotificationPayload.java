package com.velvoza.ltsb.pushnotifications;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.ServerRepository;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the fields of one push message; resolveTitle overwrites titleLocKey with the display text,
 * so it should run once per payload.
 */
public class NotificationPayload {
	private String eventId;
	private String subtitle;
	private String vibrate;
	private String sound;
	private String serverId;
	private String[] titleLocArgs;
	private String titleLocKey;
	private String sourceType;

	public NotificationPayload() {
	}

	public NotificationPayload(Map<String, String> data) {
		if (data.containsKey("subtitle")) {
			subtitle = data.get("subtitle");
		}
		if (data.containsKey("eventId")) {
			this.eventId = data.get("eventId");
		}
		if (data.containsKey("sourceType")) {
			this.sourceType = data.get("sourceType");
		}
		if (data.containsKey("title_loc_key")) {
			titleLocKey = data.get("title_loc_key");
		}
		if (data.containsKey("sound")) {
			this.sound = data.get("sound");
		}
		if (data.containsKey("vibrate")) {
			this.vibrate = data.get("vibrate");
		}
		if (data.containsKey("title_loc_args")) {
			// Extracting the arguments that are passed as part of the string.

			int length = data.get("title_loc_args").length();
			// The arguments arrive as one bracketed string, e.g. ["Cam1","Door"] gives
			// "Cam1","Door", then Cam1 and Door once the quotes are stripped.
			String extract = data.get("title_loc_args").substring(1, length - 1); // get rid of the "[]" brackets
			String strs[] = extract.split(",");
			titleLocArgs = new String[strs.length];
			int i = 0;
			for (String arg : strs) {
				// Entries of one character or less are skipped, which leaves null slots at the end
				// of the array.
				if (arg.length() > 1) {
					arg = arg.substring(1, arg.length() - (1));  // get rid of the "" quotes
					titleLocArgs[i++] = arg;
				}
			}
		}
		if (data.containsKey("serverId")) {
			this.serverId = data.get("serverId");
		}
	}

	public String getSound() {
		return this.sound;
	}

	public String getVibrate() {
		return this.vibrate;
	}

	public String getSubtitle() {
		return this.subtitle;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public void setTitleLocKey(String titleLocKey) {
		this.titleLocKey = titleLocKey;
	}

	public void setSourceType(String type) {
		this.sourceType = type;
	}

	public void setTitleLocArgs(String[] titleLocArgs) {
		this.titleLocArgs = titleLocArgs;
	}

	public String getServerId() {
		return serverId;
	}

	public String getTitleLocKey() {
		return titleLocKey;
	}

	public String getSourceType() {
		return sourceType;
	}

	/**
	 * Finds the right text for the current TitleLocKey
	 *
	 * @param context - the applications context
	 */
	public void resolveTitle(Context context) {
		boolean isResolved = false;
		if (titleLocKey == null) {
			return;
		}
		// Returns 0 when no string resource has this key; titleLocKey then stays the raw key.
		int resID = context.getResources().getIdentifier(titleLocKey, "string", context.getPackageName());
		if (resID != 0) {
			String baseKey = context.getString(resID);

			// First check if it's a system message with additional details
			if (titleLocKey.startsWith("SYSTEM_")) {
				ServerRepository ds = new ServerRepository(context);
				Cursor cursor = ds.queryServerByUdn(serverId);
				if (cursor.getCount() > 0) {
					ServerInfo server = ds.readServer(cursor);
					int details = context.getResources().getIdentifier(titleLocKey + "_DETAILS", "string", context.getPackageName());
					if (details != 0) {
						// there is details localization text, so apply the format to it
						String detailsText = context.getString(details);
						titleLocKey = String.format(detailsText, server.getName());
						isResolved = true;
					}
				}
				cursor.close();
				ds.close();
			}

			if (!isResolved) {
				String[] variableArray = null;
				// A single argument is read as a JSON array, e.g. ["x","y"] gives two format
				// arguments; if parsing fails, the argument is used as it is.
				if (titleLocArgs != null && titleLocArgs.length == 1 && titleLocArgs[0] != null) {
					try {
						JSONArray args = new JSONArray(titleLocArgs[0]);
						String[] parsedArgs = new String[args.length()];
						for (int i = 0; i < args.length(); i++)
							parsedArgs[i] = args.getString(i);
						variableArray = parsedArgs;
					} catch (JSONException e) {
						e.printStackTrace();
						variableArray = titleLocArgs;
					}
				} else if (titleLocArgs != null) {
					if (titleLocArgs instanceof String[]) {
						variableArray = titleLocArgs;
					}
				}

				if (variableArray == null) {
					titleLocKey = baseKey;
				} else {
					// Each argument is localized before it is put into the format string.
					for (int i = 0; i < variableArray.length; i++) {
						variableArray[i] = MainApplication.localizeAlarmString(context.getApplicationContext(), variableArray[i]);
					}
					// Create the message including the variable parts
					titleLocKey = String.format(baseKey, (Object[]) variableArray);
				}
			}
		}
	}

	/**
	 * Generates the bundle with the parameters to forward when the notification is opened
	 */
	public Bundle toBundle() {
		// The eventId is sent under the key alarmId, which AlarmDetailsActivity reads.
		Bundle bundle = new Bundle();
		bundle.putString("alarmId", this.eventId);
		bundle.putString("serverId", this.serverId);
		bundle.putString("sourceType", this.sourceType);
		return bundle;
	}
}
