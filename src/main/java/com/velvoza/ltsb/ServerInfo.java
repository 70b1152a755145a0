package com.velvoza.ltsb;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored server profile (one row of ServerRepository's servers_data table) plus the data of the
 * current connection to it.
 *
 * Two flag words are kept, as two columns:
 * - flags (isExtraSet/setExtra, getFlags): 0x1 credentials saved, 0x2 default server (auto login),
 *   0x4 bandwidth optimisation, 0x8 demo server, 0x10 secure connection preferred, 0x40 automatic
 *   connection (address book lookup). Only the low 12 bits are stored; 0x1000 marks a row whose
 *   stored form must be rewritten (isDirty).
 * - notificationsFlags (hasFlag/setFlag): 0x1 push notifications off, 0x2 registered on the push
 *   cloud (OnS), 0x4 alarms off, 0x8 only my alarms, 0x20 access requests off, 0x100 only my
 *   investigations.
 *
 * connections is stored as JSON: [ [automatic...], [manual...] ], each entry
 * {"ConnectionHost": "h", "ConnectionPort": "8081", "ConnectionSecurePort": "-1"}.
 */
public class ServerInfo {
	private static final int FLAG_CREDENTIALS = 0x1;
	private static final int FLAG_DEFAULT = 0x2;
	private static final int FLAG_BANDWIDTH = 0x4;
	private static final int FLAG_DEMO = 0x8;
	private static final int FLAG_SECURE = 0x10;
	private static final int FLAG_ADDRESS_BOOK = 0x40;
	private static final int FLAG_DIRTY = 0x1000;

	private static final int NOTIFY_PUSH_OFF = 0x1;

	private long id;
	private String name;
	private String description;
	private String userName;
	private String password;
	private int flags;
	private String filters;
	private String udn;
	private String alarmFilters;
	private String acFilters;
	private int notificationsFlags;
	private String assignedToRecent;

	private final ArrayList<ServerAddress> autoConnections = new ArrayList<ServerAddress>();
	private final ArrayList<ServerAddress> manualConnections = new ArrayList<ServerAddress>();

	// Runtime data of the current connection, not stored.
	private volatile String url = null;
	private volatile boolean certificateAccepted = false;
	private final List<String> cameras = new ArrayList<String>();

	/**
	 * A server found by discovery or in the address book: no credentials, automatic connection on,
	 * secure preferred when one of the URLs is https.
	 */
	public ServerInfo(String udn, String name, String description, List<String> connectionUrls) {
		this(-1, name, description, "", "", FLAG_BANDWIDTH | FLAG_ADDRESS_BOOK, "", udn, null, "", "", 0, "");
		if (connectionUrls != null) {
			setAddresses(parseAddresses(connectionUrls));
			for (String connectionUrl : connectionUrls) {
				if (connectionUrl != null && connectionUrl.trim().toLowerCase().startsWith("https:")) {
					flags |= FLAG_SECURE;
				}
			}
		}
	}

	/**
	 * The stored row, in column order. A null connections string means no addresses.
	 */
	public ServerInfo(long id, String name, String description, String userName, String password, int flags,
			String filters, String udn, String connections, String alarmFilters, String acFilters,
			int notificationsFlags, String assignedToRecent) {
		this.id = id;
		this.name = nonNull(name);
		this.description = nonNull(description);
		this.userName = nonNull(userName);
		this.password = nonNull(password);
		this.flags = flags;
		this.filters = nonNull(filters);
		this.udn = nonNull(udn);
		this.alarmFilters = nonNull(alarmFilters);
		this.acFilters = nonNull(acFilters);
		this.notificationsFlags = notificationsFlags;
		this.assignedToRecent = nonNull(assignedToRecent);
		if (connections != null) {
			parseConnections(connections);
			// A stored form other than the one written now (older rows, migrated rows) is
			// rewritten by ServerRepository.saveDirtyServers.
			if (!connections.equals(getConnections())) {
				this.flags |= FLAG_DIRTY;
			}
		}
	}

	private static String nonNull(String s) {
		return s != null ? s : "";
	}

	// ---- identity and text

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = nonNull(description);
	}

	public String getUdn() {
		return udn;
	}

	/**
	 * The server's cloud id, which is its UDN.
	 */
	public String getServerId() {
		return udn;
	}

	public void setServerId(String serverId) {
		this.udn = nonNull(serverId);
	}

	/**
	 * The id the push cloud knows this server by (its server id).
	 */
	public String getPushRegistrationId() {
		return getServerId();
	}

	public String getSmallLogoFile() {
		return "logo_small_" + id + ".png";
	}

	public String getLargeLogoFile() {
		return "logo_large_" + id + ".png";
	}

	// ---- credentials

	public String getUserName() {
		return userName;
	}

	public String getUsername() {
		return getUserName();
	}

	public String getPassword() {
		return password;
	}

	/**
	 * save = false keeps the credentials for the next login attempt only.
	 */
	public void setCredentials(String userName, String password, boolean save) {
		this.userName = nonNull(userName);
		this.password = nonNull(password);
		setExtra(FLAG_CREDENTIALS, save);
	}

	/**
	 * Credentials are stored with the server.
	 */
	public boolean hasCredentials() {
		return isExtraSet(FLAG_CREDENTIALS) && userName != null && userName.length() > 0;
	}

	/**
	 * Credentials were entered for this session without being saved.
	 */
	public boolean canConnectWithoutCredentials() {
		return !isExtraSet(FLAG_CREDENTIALS) && userName.length() > 0;
	}

	/**
	 * Credentials that were not to be saved are forgotten once they have been used.
	 */
	public void onLoginAttempted() {
		if (!isExtraSet(FLAG_CREDENTIALS)) {
			userName = "";
			password = "";
		}
	}

	// ---- flags

	public int getFlags() {
		return flags;
	}

	public boolean isExtraSet(int flag) {
		return (flags & flag) != 0;
	}

	public void setExtra(int flag, boolean on) {
		if (on) {
			flags |= flag;
		} else {
			flags &= ~flag;
		}
	}

	public int getNotificationsFlags() {
		return notificationsFlags;
	}

	public boolean hasFlag(int flag) {
		return (notificationsFlags & flag) != 0;
	}

	public void setFlag(int flag, boolean on) {
		if (on) {
			notificationsFlags |= flag;
		} else {
			notificationsFlags &= ~flag;
		}
	}

	public boolean isDefault() {
		return isExtraSet(FLAG_DEFAULT);
	}

	public boolean isDemo() {
		return isExtraSet(FLAG_DEMO);
	}

	public boolean isDemoServer() {
		return isDemo();
	}

	/**
	 * The demo row stands in for a server of one's own: it has no menu and no default star.
	 */
	public boolean isPlaceholder() {
		return isDemo();
	}

	/**
	 * A server set up for secure connections shows the security of its connection.
	 */
	public boolean isLocked() {
		return isSecured();
	}

	public boolean isSecured() {
		return isExtraSet(FLAG_SECURE);
	}

	/**
	 * Plain http is enabled on one of the server's addresses.
	 */
	public boolean isEnabled() {
		for (ServerAddress address : getAddresses()) {
			if (address.buildUrl(false) != null) {
				return true;
			}
		}
		return false;
	}

	public boolean isAddressBookEnabled() {
		return isExtraSet(FLAG_ADDRESS_BOOK);
	}

	public boolean isPushEnabled() {
		return !hasFlag(NOTIFY_PUSH_OFF);
	}

	/**
	 * Push registration needs stored credentials, since a notification is opened by logging in.
	 */
	public boolean hasPushRegistration() {
		return hasCredentials();
	}

	/**
	 * A server the app connects to on its own: a default server with stored credentials.
	 */
	public boolean isNotifiable() {
		return isDefault() && hasCredentials();
	}

	public boolean isValid() {
		if (name.trim().length() == 0) {
			return false;
		}
		for (ServerAddress address : getAddresses()) {
			if (address.getHost() == null || address.getHost().trim().length() == 0) {
				return false;
			}
		}
		return !getUrls().isEmpty();
	}

	public boolean isDirty() {
		return isExtraSet(FLAG_DIRTY);
	}

	public void clearDirty() {
		setExtra(FLAG_DIRTY, false);
	}

	// ---- stored strings

	public String getFilters() {
		return filters;
	}

	public String getConnections() {
		JSONArray all = new JSONArray();
		all.put(toJson(autoConnections));
		all.put(toJson(manualConnections));
		return all.toString();
	}

	public String getAlarmFilters() {
		return alarmFilters;
	}

	public String getAcFilters() {
		return acFilters;
	}

	public String getAssignedToRecent() {
		return assignedToRecent;
	}

	public String getRecentUsersCsv() {
		return assignedToRecent;
	}

	public void setRecentUsersCsv(String csv) {
		this.assignedToRecent = nonNull(csv);
	}

	public AlarmFilter getAlarmFilter() {
		return new AlarmFilter(alarmFilters);
	}

	public void setAlarmFilter(AlarmFilter filter) {
		this.alarmFilters = filter != null ? filter.toJson() : "";
	}

	public EventFilter getEventFilter() {
		return new EventFilter(acFilters);
	}

	public void setEventFilter(EventFilter filter) {
		this.acFilters = filter != null ? filter.toJson() : "";
	}

	/**
	 * filters holds the ids of the hidden views, comma separated.
	 */
	public void setHiddenItems(List<String> items) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			for (String item : items) {
				if (item == null || item.length() == 0) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(item);
			}
		}
		filters = sb.toString();
	}

	public boolean isViewVisible(String viewId) {
		if (filters.length() == 0 || viewId == null) {
			return true;
		}
		return !new HashSet<String>(Arrays.asList(filters.split(","))).contains(viewId);
	}

	// ---- addresses

	private static JSONArray toJson(List<ServerAddress> list) {
		JSONArray array = new JSONArray();
		for (ServerAddress address : list) {
			JSONObject o = new JSONObject();
			try {
				o.put("ConnectionHost", address.getHost() != null ? address.getHost() : "");
				o.put("ConnectionPort", String.valueOf(address.getHttpPort()));
				o.put("ConnectionSecurePort", String.valueOf(address.getHttpsPort()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(o);
		}
		return array;
	}

	private void parseConnections(String connections) {
		autoConnections.clear();
		manualConnections.clear();
		if (connections.trim().length() == 0) {
			return;
		}
		try {
			JSONArray all = new JSONArray(connections);
			if (all.length() > 0) {
				readAddresses(all.optJSONArray(0), autoConnections);
			}
			if (all.length() > 1) {
				readAddresses(all.optJSONArray(1), manualConnections);
			}
		} catch (JSONException e) {
			LogHelper.logError("ServerInfo", "Unreadable connections: " + connections);
		}
	}

	private static void readAddresses(JSONArray array, List<ServerAddress> into) {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			if (o == null) {
				continue;
			}
			String host = o.optString("ConnectionHost", "");
			into.add(new ServerAddress(host, parsePort(o.optString("ConnectionPort", "-1")),
					parsePort(o.optString("ConnectionSecurePort", "-1"))));
		}
	}

	private static int parsePort(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Manual addresses first, then the automatic ones.
	 */
	public List<ServerAddress> getAddresses() {
		ArrayList<ServerAddress> all = new ArrayList<ServerAddress>(manualConnections);
		all.addAll(autoConnections);
		return all;
	}

	/**
	 * Replaces the automatic addresses.
	 */
	public void setAddresses(List<ServerAddress> addresses) {
		autoConnections.clear();
		if (addresses != null) {
			for (ServerAddress address : addresses) {
				if (address != null) {
					autoConnections.add(address);
				}
			}
		}
	}

	/**
	 * Replaces the manual addresses by this one.
	 */
	public void setServerAddress(ServerAddress address) {
		manualConnections.clear();
		if (address != null) {
			manualConnections.add(address);
		}
	}

	public void addAddress(ServerAddress address) {
		if (address != null) {
			manualConnections.add(address);
		}
	}

	public void setAddress(int position, ServerAddress address) {
		if (address == null) {
			return;
		}
		if (position >= 0 && position < manualConnections.size()) {
			manualConnections.set(position, address);
		} else {
			manualConnections.add(address);
		}
	}

	public void removeConnection(int position) {
		if (position >= 0 && position < manualConnections.size()) {
			manualConnections.remove(position);
		}
	}

	public List<ServerAddress> getManualConnections() {
		return new ArrayList<ServerAddress>(manualConnections);
	}

	public List<ServerAddress> getAutoConnections() {
		return new ArrayList<ServerAddress>(autoConnections);
	}

	/**
	 * Makes this stored server take the addresses found for the same server elsewhere.
	 */
	public void copyFrom(ServerInfo other) {
		if (other == null || other == this) {
			return;
		}
		setAddresses(other.getAutoConnections());
	}

	/**
	 * One base URL per address, in getAddresses order: https first when the server is set up as
	 * secure, otherwise http; the other scheme when the address has only that port.
	 */
	public Collection<String> getUrls() {
		LinkedHashSet<String> urls = new LinkedHashSet<String>();
		boolean secure = isSecured();
		for (ServerAddress address : getAddresses()) {
			String u = address.buildUrl(secure);
			if (u == null) {
				u = address.buildUrl(!secure);
			}
			if (u != null) {
				urls.add(u);
			}
		}
		return new ArrayList<String>(urls);
	}

	/**
	 * The address shown for the server: its first URL, or "" without addresses.
	 */
	public String getAddress() {
		Collection<String> urls = getUrls();
		return urls.isEmpty() ? "" : urls.iterator().next();
	}

	/**
	 * The URL the current connection was made to.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public String getBaseUrl() {
		String u = url;
		return u != null ? u : (getAddress().length() > 0 ? getAddress() : null);
	}

	private URI getBaseUri() {
		String u = getBaseUrl();
		if (u == null) {
			return null;
		}
		try {
			return new URI(u);
		} catch (URISyntaxException e) {
			return null;
		}
	}

	public String getHost() {
		URI uri = getBaseUri();
		return uri != null ? uri.getHost() : null;
	}

	public int getPort() {
		URI uri = getBaseUri();
		if (uri == null) {
			return -1;
		}
		if (uri.getPort() != -1) {
			return uri.getPort();
		}
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	public boolean isHttps() {
		String u = getBaseUrl();
		return u != null && u.toLowerCase().startsWith("https:");
	}

	/**
	 * "http://h:8081/" gives (h, 8081, -1), "https://h/" gives (h, -1, 443), "h:8081" gives
	 * (h, 8081, -1). Anything without a host gives null.
	 */
	public static ServerAddress parseAddress(String url) {
		if (url == null) {
			return null;
		}
		String s = url.trim();
		if (s.length() == 0) {
			return null;
		}
		if (!s.contains("://")) {
			s = "http://" + s;
		}
		try {
			URI uri = new URI(s);
			String host = uri.getHost();
			if (host == null || host.length() == 0) {
				return null;
			}
			boolean secure = "https".equalsIgnoreCase(uri.getScheme());
			if (!secure && !"http".equalsIgnoreCase(uri.getScheme())) {
				return null;
			}
			int port = uri.getPort();
			if (port == -1) {
				port = secure ? 443 : 80;
			}
			return secure ? new ServerAddress(host, -1, port) : new ServerAddress(host, port, -1);
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * URLs separated by commas, semicolons or white space.
	 */
	public static ArrayList<ServerAddress> parseAddresses(String urls) {
		if (urls == null) {
			return new ArrayList<ServerAddress>();
		}
		return parseAddresses(Arrays.asList(urls.trim().split("[,;\\s]+")));
	}

	/**
	 * An http and an https URL of the same host become one address with both ports.
	 */
	public static ArrayList<ServerAddress> parseAddresses(List<String> urls) {
		ArrayList<ServerAddress> result = new ArrayList<ServerAddress>();
		if (urls == null) {
			return result;
		}
		for (String url : urls) {
			ServerAddress parsed = parseAddress(url);
			if (parsed == null) {
				continue;
			}
			boolean merged = false;
			for (ServerAddress known : result) {
				if (!known.getHost().equalsIgnoreCase(parsed.getHost())) {
					continue;
				}
				if (parsed.getHttpPort() > 0 && known.getHttpPort() <= 0) {
					known.setHttpPort(parsed.getHttpPort());
					merged = true;
				} else if (parsed.getHttpsPort() > 0 && known.getHttpsPort() <= 0) {
					known.setHttpsPort(parsed.getHttpsPort());
					merged = true;
				} else if (parsed.getHttpPort() == known.getHttpPort() && parsed.getHttpsPort() == known.getHttpsPort()) {
					merged = true;
				}
				if (merged) {
					break;
				}
			}
			if (!merged) {
				result.add(parsed);
			}
		}
		return result;
	}

	// ---- connection state

	public boolean isCertificateAccepted() {
		return certificateAccepted;
	}

	public void setCertificateAccepted(boolean accepted) {
		this.certificateAccepted = accepted;
	}

	/**
	 * Cameras seen on this server in the current run; a server read from the repository has none.
	 */
	public List<String> getCameras() {
		return cameras;
	}

	// ---- comparison

	/**
	 * Same server definition: identity, credentials, connection flags and addresses. User
	 * choices (filters, notifications, recent users) are not compared.
	 */
	public boolean isSameAs(ServerInfo other) {
		if (other == null) {
			return false;
		}
		return udn.equals(other.udn)
				&& userName.equals(other.userName)
				&& password.equals(other.password)
				&& (flags & 0xfff) == (other.flags & 0xfff)
				&& getConnections().equals(other.getConnections());
	}

	/**
	 * Equal when every stored column is equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ServerInfo)) {
			return false;
		}
		ServerInfo other = (ServerInfo) o;
		return id == other.id
				&& name.equals(other.name)
				&& description.equals(other.description)
				&& userName.equals(other.userName)
				&& password.equals(other.password)
				&& (flags & 0xfff) == (other.flags & 0xfff)
				&& filters.equals(other.filters)
				&& udn.equals(other.udn)
				&& getConnections().equals(other.getConnections())
				&& alarmFilters.equals(other.alarmFilters)
				&& acFilters.equals(other.acFilters)
				&& notificationsFlags == other.notificationsFlags
				&& assignedToRecent.equals(other.assignedToRecent);
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32)) * 31 + udn.hashCode();
	}

	@Override
	public String toString() {
		return name + " [" + id + "] " + getAddress();
	}
}
