/*
 * Binds the rows of a server cursor to list items. Each row is turned into a ServerInfo through
 * ServerRepository, and ConnectionManager's state then sets the row's name, its address or
 * connected label, the default star, the lock icon, the loading spinner and the overflow menu. The
 * menu and star handlers call back into ServerListActivity, so the context given to the
 * constructor must be that activity. Placeholder servers get no menu, star or click handlers.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.ServerRepository;

public class ServerListAdapter extends CursorAdapter {

    /**
     * Cast to Activity to reach the application and to ServerListActivity in the click handlers,
     * so it must be that activity.
     */
    private Context context;
    private int layoutId;
    private LayoutInflater inflater;


    public ServerListAdapter(Context context, Cursor cursor, int layoutId) {
        // Passing true makes CursorAdapter requery automatically when the cursor's content
        // changes.
        super(context, cursor, true);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        // The row view id is set to the cursor position, replacing the 0 given in newView.
        view.setId(cursor.getPosition());

        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView description = (TextView) view.findViewById(R.id.description);

        // Column 0 is read as the server id, which is used for all connection-state lookups of
        // this row.
        final  long serverId = cursor.getLong(0);
        // Rows whose layout lacks either text view are left unbound.
        if (title != null && description != null) {

            // A repository is created on each bind only to turn the current cursor row into a
            // ServerInfo.
            ServerRepository serverRepository = new ServerRepository(this.context);
            final ServerInfo server = serverRepository.readServer(cursor);
            bindServerRow(server, title, description, (ImageView) view.findViewById(R.id.imageDefaultServer),
                    (ImageView) view.findViewById(R.id.imageLock), serverId, (ImageButton) view.findViewById(R.id.menu_button));

            // While this server is connecting, the star is replaced by a spinner. Otherwise the
            // spinner is hidden and the star is shown again unless the server is a placeholder,
            // which undoes state left on a recycled view.
            if (ConnectionManager.isConnecting(serverId)) {
                ((ImageView) view.findViewById(R.id.imageDefaultServer)).setVisibility(View.GONE);
                view.findViewById(R.id.progressBarLoading).setVisibility(View.VISIBLE);
            } else {
                if (!server.isPlaceholder()) {
                    view.findViewById(R.id.imageDefaultServer).setVisibility(View.VISIBLE);
                }
                view.findViewById(R.id.progressBarLoading).setVisibility(View.GONE);
            }
        }
    }

    private void bindServerRow(final ServerInfo serverInfo, TextView titleTV, final TextView descriptionTV, ImageView imgView,
                               ImageView iconLock, final long serverId, final ImageButton menuButton) {

        final boolean connected = ConnectionManager.isConnected(serverId);
        // The context cast here means the adapter only works with an activity context.
        final MainApplication application = (MainApplication) ((Activity)context).getApplication();
        application.applyLocale(null);

        if (titleTV != null) {
            titleTV.setText(serverInfo.getName());
        }
        if (descriptionTV != null) {
            // Connected servers show a fixed connected label in the accent colour instead of their
            // address. Both branches set the colours, because a recycled view would otherwise keep
            // the previous row's colour.
            if (connected) {
                descriptionTV.setText(R.string.srv_connected);
                titleTV.setTextColor(context.getResources().getColor(R.color.colorAccent));
                descriptionTV.setTextColor(context.getResources().getColor(R.color.colorAccent));
            } else {
                descriptionTV.setText(serverInfo.getAddress());
                titleTV.setTextColor(context.getResources().getColor(R.color.textColorPrimary));
                descriptionTV.setTextColor(context.getResources().getColor(R.color.textColorPrimary));
            }
        }

        // Handlers are attached only for real servers; placeholders have the star and menu hidden
        // further down.
        if ((serverInfo != null) && (!serverInfo.isPlaceholder())) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The button's height is collapsed to zero while the popup is open and
                    // restored from this saved value when the popup is dismissed.
                    final int originalHeight = view.getHeight();
                    view.getLayoutParams().height = 0;
                    view.requestLayout();
                    PopupMenu popup = new PopupMenu(context, view);
                    // The menu contents follow the connection state at the moment of the click,
                    // not at bind time.
                    if (ConnectionManager.isConnected(serverInfo.getId())) {
                        popup.inflate(R.menu.connected_server_list_item_menu);
                    } else {
                        popup.inflate(R.menu.server_list_item_menu);
                    }

                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.delete_server:
                                    ((ServerListActivity) context).confirmDeleteServer(serverInfo);
                                    break;
                                case R.id.edit_server:
                                    // All connections are dropped before the details screen for
                                    // this server is opened.
                                    ConnectionManager.disconnectAll();
                                    ((ServerListActivity) context).openServerDetails(serverInfo.getId());
                                    break;
                                case R.id.item_connect_server:
                                    // A connection attempt already in progress is cancelled first,
                                    // so only the chosen server is being connected.
                                    if (ConnectionManager.isConnecting()) {
                                        ConnectionManager.cancelConnection();
                                    }
                                    ((ServerListActivity) context).connectToServer(serverInfo.getId());
                                    break;
                                case R.id.item_disconnect_server:
                                    ConnectionManager.disconnect(serverInfo.getId());
                                    break;
                                default:
                                    break;
                            }
                            // Returning true marks every item as handled, including ids the switch
                            // does not know.
                            return true;
                        }
                    });
                    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            view.getLayoutParams().height = originalHeight;
                            view.requestLayout();
                        }
                    });
                }
            });

            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The server is looked up again by id instead of using the bound instance, and
                    // pending changes are saved before the default flag is toggled.
                    ServerRepository serverRepository = new ServerRepository(context);
                    ServerInfo serverInfoItem = serverRepository.getServer(serverInfo.getId());

                    serverRepository.saveDirtyServers();

                    // Toggle the server default flag and save it
                    if (serverInfoItem.isDefault() == false) {
                        // Turning the flag on shows a toast naming the server; turning it off is
                        // silent.
                        serverInfoItem.setExtra(2, true);
                        String msg = context.getResources().getString(R.string.msg_server_set_default, serverInfoItem.getName() );
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        serverInfoItem.setExtra(2, false);
                    }
                    serverRepository.updateServer(serverInfoItem);
                    ((ServerListActivity) context).releaseResources();
                }
            });

        }

        //lock icon, menu, selected icon....update images
        if (imgView != null) {
            // Placeholders keep whatever image the view already had, since they are hidden just
            // below.
            if (!serverInfo.isPlaceholder())
                imgView.setImageResource(serverInfo.isDefault() ? R.drawable.star_full : R.drawable.star);
        }

        // imgView and menuButton are dereferenced without checks here, so the row layout must
        // contain both.
        if(serverInfo.isPlaceholder()){
            imgView.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
        }

        // The lock icon shows only for locked servers that are currently connected. It uses the
        // secure image when the application's session is HTTPS, and the unsecure image otherwise,
        // including when there is no session.
        if (iconLock != null) {
            if (serverInfo.isLocked()) {
                if (ConnectionManager.isConnected(serverId)) {
                    if (application.getSession() != null && application.getSession().isHttps())
                        iconLock.setImageResource(R.drawable.secure_connection);
                    else
                        iconLock.setImageResource(R.drawable.unsecure_connection);
                    iconLock.setVisibility(View.VISIBLE);
                } else {
                    iconLock.setVisibility(View.GONE);
                }
            }else{
                iconLock.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent; the id starts at 0 and bindView replaces it with the cursor
        // position.
        View view = inflater.inflate(layoutId, null);
        view.setId(0);
        return view;
    }

    @Override
    public int getCount() {
        // A null cursor reports an empty list instead of going to the superclass count.
        if (getCursor() == null ) {
            return 0;
        } else {
            return super.getCount();
        }
    }

    @Override
    public boolean hasStableIds() {
        // CursorAdapter takes item ids from the cursor's _id column, so the ids stay tied to the
        // rows.
        return true;
    }

}
