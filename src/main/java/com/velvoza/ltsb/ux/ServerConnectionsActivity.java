/*
 * Shows a server's manual and automatic connection addresses as a list and lets the user add,
 * view, edit or delete them. The server is loaded from ServerRepository using the id passed in the
 * launching intent. The list is built by canEnable from the server's state and rebuilt after every
 * change. Add, edit and view go to ConnectionsDetailsActivity with request code 3, 2 or 1. When
 * that screen returns RESULT_OK the server is reloaded and the list redrawn. Deletes are confirmed
 * in a dialog, saved at once, and then the list is redrawn.
 */
package com.velvoza.ltsb.ux;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ServerAddress;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.ServerRepository;

import java.util.List;

public class ServerConnectionsActivity extends LocalizedActivity {

    private static final String logTag = ServerConnectionsActivity.class.getCanonicalName();
    /**
     * Loaded in onCreate and replaced on each successful return from the details screen, so
     * server.getId() always refers to the server the intent named.
     */
    private ServerInfo server;
    /**
     * Manual addresses shown in the list. Row positions index into this list, so it is refilled
     * from the server before each rebuild.
     */
    private List<ServerAddress> connections;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.server_connections_form);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.action_bar);

        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(R.string.connections_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent myIntent = getIntent();
        // A missing extra falls back to id 0, which is passed straight to getServer.
        long serverId = myIntent.getLongExtra("ServerListId", 0);
        ServerRepository repository = new ServerRepository(this);
        server = repository.getServer(serverId);
        // The repository is opened only for this read and closed at once; every other access in
        // this class follows the same open, use and close pattern.
        repository.close();

        connections = server.getManualConnections();
        // Must run after connections is set, because the row-building loop reads it.
        canEnable();

        this.findViewById(R.id.btn_add_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null address sends no host or port extras, and index -1 marks a new entry;
                // request code 3 means add.
                showConnectionDetails(null, 3, -1);
            }
        });
    }

    /**
     * Rebuilds the list of manual and automatic connections in the layout
     */
    private void canEnable() {
        ViewGroup lstConnections = (ViewGroup) findViewById(R.id.connections_lst);
        // Clears old rows so repeated calls rebuild the list instead of appending duplicates.
        lstConnections.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listRow = null;
        View listRowTitle = null;

        {
            listRowTitle = inflater.inflate(R.layout.list_title_row, null);
            TextView txtTitle = (TextView)listRowTitle.findViewById(R.id.title);
            txtTitle.setText(R.string.capt_manual_addr);
            lstConnections.addView(listRowTitle);
        }

        for(int i=0; i< connections.size(); i++) {
            // Copied into final locals so each row's listeners keep their own position and address
            // after the loop moves on.
            final int index = i;
            final ServerAddress address = connections.get(index);
            listRow = inflater.inflate(R.layout.list_row_with_menu, null);
            TextView txtTitle = (TextView)listRow.findViewById(R.id.title);
            txtTitle.setText(address.toString());

            final ImageButton btnContextMenu = (ImageButton)listRow.findViewById(R.id.menu_button);
            btnContextMenu.setVisibility(View.VISIBLE);

            // Add support for UI context menu
            btnContextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // This override (below) is required so that we can prevent the context menu from overlapping with the
                    // item it relates to. We achieve this by temporarily shrinking the height of the item so that we guarantee
                    // the menu has space to be drawn properly
                    final int height = v.getHeight();
                    ViewGroup.LayoutParams parms = v.getLayoutParams();
                    parms.height = 0;
                    v.requestLayout();

                    // Draw the context menu
                    PopupMenu popup = new PopupMenu(ServerConnectionsActivity.this, v);
                    popup.inflate(R.menu.connection_context_menu);
                    popup.show();

                    // Respond to menu selection
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Passes the row's position in connections, which
                            // onConnectionMenuAction uses to edit or remove that entry.
                            return ServerConnectionsActivity.this.onConnectionMenuAction(item.getItemId(), index);
                        }
                    });

                    // Perform cleanup on dismissal
                    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu popupMenu) {
                            // Replace back the normal height of the item
                            ViewGroup.LayoutParams parms = v.getLayoutParams();
                            parms.height = height;
                            v.requestLayout();
                        }
                    });
                }
            });

            listRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 2 opens the details screen for editing the manual address at
                    // this position.
                    showConnectionDetails(address, 2, index);
                }
            });

            lstConnections.addView(listRow);
        }

        {
            listRowTitle = inflater.inflate(R.layout.list_title_row, null);
            TextView txtTitle = (TextView)listRowTitle.findViewById(R.id.title);
            txtTitle.setText(R.string.capt_auto_addr);
            lstConnections.addView(listRowTitle);
        }

        // Automatic rows get no context-menu listener, and their click uses request code 1, so
        // they can only be opened, not deleted from here.
        for(int i=0; i<server.getAutoConnections().size(); i++) {
            final int index = i;
            final ServerAddress address = (ServerAddress) server.getAutoConnections().get(index);
            listRow = inflater.inflate(R.layout.list_row_with_menu, null);
            TextView txtTitle = (TextView)listRow.findViewById(R.id.title);
            txtTitle.setText(address.toString());

            listRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConnectionDetails(address, 1, index);
                }
            });

            lstConnections.addView(listRow);
        }

        lstConnections.requestLayout();
    }

    /**
     * Host and ports are sent as string extras, and the server id, position and request code go
     * along so the details screen can find the entry. For example, editing the second manual row
     * sends POSITION 1 and REQUEST 2.
     */
    protected void showConnectionDetails(ServerAddress address, int requestCode, int index){

        // Open the connection details screen
        LogHelper.logDebug(logTag, "Show connection details: " + address);
        Intent intent = new Intent(this, ConnectionsDetailsActivity.class)
                .setAction(Intent.ACTION_VIEW);
        if(address != null){
            intent.putExtra("EXTRA_HOST", address.getHost());
            intent.putExtra("EXTRA_PORT", Integer.toString(address.getHttpPort()));
            intent.putExtra("EXTRA_SECURE_PORT", Integer.toString(address.getHttpsPort()));
        }
        intent.putExtra("ServerListId", server.getId());
        intent.putExtra("POSITION", index);
        intent.putExtra("REQUEST", requestCode);

        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is handled the same way: with RESULT_OK the server is re-read from the
        // repository so changes saved by the details screen appear. Cancelled results leave the
        // list as it was.
        if (resultCode == RESULT_OK) {
            ServerRepository repository = new ServerRepository(this);
            server = repository.getServer(server.getId());
            repository.close();
            // The existing list object is cleared and refilled rather than reassigned, so
            // connections keeps pointing at the same list.
            connections.clear();
            connections.addAll(server.getManualConnections());
            canEnable();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.addserver_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.item_save_server_edit);
        // The save item from the shared menu is hidden on this screen.
        menuItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up button leaves with RESULT_CANCELED, so the caller can tell no save was made
            // from here.
            case android.R.id.home:
                // app icon in action bar clicked; go home
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.item_save_server_edit:
                saveServerAndFinish();
                break;
            case R.id.item_milestone:
                // Open the helplink.
                MainApplication app = (MainApplication)getApplication();
                app.openHelpLink();
                break;
        }
        // True is returned for every item, including ids not listed in the switch.
        return true;
    }

    /**
     * Writes the whole server back, then returns RESULT_OK so the caller can reload.
     */
    private void saveServerAndFinish() {
        ServerRepository repository = new ServerRepository(this);
        repository.updateServer(server);
        repository.close();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Handles a choice from a row's popup menu. Position is the row's index among the manual
     * connections. True is returned for any item id.
     */
    public boolean onConnectionMenuAction(int itemId, final int position)
    {
        switch(itemId)
        {
            case R.id.item_delete_connection:
                // Show alert dialog
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete the hostname and port selected by the user
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            ServerRepository repository = new ServerRepository(ServerConnectionsActivity.this);
                            // The entry is removed from the server, persisted, and only then is
                            // the displayed list refilled and rebuilt. Rebuilding gives every row
                            // a fresh position, since later entries shift down by one.
                            server.removeConnection(position);
                            repository.updateServer(server);
                            repository.close();
                            connections.clear();
                            connections.addAll(server.getManualConnections());
                            canEnable();
                        }
                    }
                };

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                // The dialog is non-blocking: the delete happens later, inside the listener, not
                // before the break below.
                dialogBuilder.setTitle(R.string.dlgSaveChangesTitle)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.dlgDeleteConnectionMessage)
                        .setPositiveButton(R.string.dlgYesBtn, dialogClickListener)
                        .setNegativeButton(R.string.dlgNoBtn, dialogClickListener)
                        .show();
                break;
            case R.id.item_edit_connection:
                // The address is read from the displayed list at the row's position, then opened
                // for editing with request code 2, the same as tapping the row.
                ServerAddress address = connections.get(position);
                showConnectionDetails(address, 2, position);
                break;
        }
        return true;
    }
}
