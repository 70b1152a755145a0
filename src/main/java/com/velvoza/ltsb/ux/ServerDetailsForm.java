/*
 * Lets the user add a new server entry or edit a stored one, choosing the form layout by whether
 * the launching intent carries a positive server id. onCreate fills the widgets either from
 * defaults or from the stored ServerInfo and its flag bits. The notification settings dialog edits
 * the alarm mode and access-request choice, which are kept in fields rather than widgets.
 * readFormServer turns the widgets and those fields back into a ServerInfo. canEnable validates
 * that object and writes it through ServerRepository, while onBackPressed compares it with the
 * stored copy or the new-server defaults to decide whether to ask about saving.
 */
package com.velvoza.ltsb.ux;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ServerAddress;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.ServerRepository;

public class ServerDetailsForm extends LocalizedActivity {

    /**
     * Set once in onCreate and decides which layout was inflated, so the address and port fields
     * and their error labels are non-null only when it is true.
     */
    private boolean isNewServer = false;
    /**
     * Read from Intent.EXTRA_UID with 0 as fallback; 0 or less means a new server, and the same id
     * goes into the ServerInfo built from the form.
     */
    private long serverId;

    private EditText serverName;
    private EditText serverAddress;
    private EditText port;
    private EditText securePort;
    private Switch autoConnect;
    private Switch secureConnection;
    private EditText userName;
    private EditText password;
    private Switch saveCredentials;
    private Switch autoLogin;

    private Switch pushNotifications;
    private Button notificationsSettingsButton;
    private TextView notificationsDisabledText;
    private TextView notificationsLabel;
    // 0 = alarms off, 1 = all alarms, 2 = only my alarms
    private int alarmsMode = 1;
    /**
     * Remember the radio choice confirmed in the notification settings dialog, so that with alarms
     * switched off the dialog reopens on the same sub-choice and readFormServer keeps the 0x8 bit;
     * both false means nothing has been confirmed on this screen yet.
     */
    private boolean alarmsMineSelected = false;
    private boolean alarmsAllSelected = false;

    private ScrollView scrollView;

    private TextView serverNameError;
    private TextView serverAddressError;
    private TextView userNameError;
    private TextView passwordError;
    private TextView portError;
    private TextView securePortError;

    /**
     * Stored copy loaded in onCreate and reloaded in onActivityResult; null for a new server or an
     * id that is not found, which makes readFormServer build a fresh entry and onBackPressed use
     * the new-server defaults check.
     */
    private ServerInfo existingServer = null;
    /**
     * Inverse of the stored 0x20 bit; changed only by the dialog's Done button.
     */
    private boolean accessRequestsEnabled = true;

    /**
     * Order matters: the layout must be set before any findViewById, and the change listeners are
     * attached only after the initial values are loaded, so setting those values does not fire
     * them. For example EXTRA_UID 12 gives the edit layout and the servers_edit title, while a
     * missing extra gives 0 and the add layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        serverId = intent.getLongExtra(Intent.EXTRA_UID, 0);
        isNewServer = serverId <= 0;

        setContentView(isNewServer ? R.layout.server_details_form : R.layout.server_edit_form);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_white);
        if (isNewServer) {
            getSupportActionBar().setTitle(R.string.server_details_add_server_button);
        }
        else {
            getSupportActionBar().setTitle(R.string.servers_edit);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        serverName = (EditText) findViewById(R.id.editServerName);
        secureConnection = (Switch) findViewById(R.id.chkbox_secure_connection);
        userName = (EditText)findViewById(R.id.editUserName);
        password = (EditText)findViewById(R.id.editPassword);
        saveCredentials = (Switch) findViewById(R.id.chkbox_save_credentials);
        autoLogin = (Switch) findViewById(R.id.chkbox_auto_login);

        pushNotifications = (Switch) findViewById(R.id.chkbox_push_notifications);
        notificationsDisabledText = (TextView) findViewById(R.id.lblNotificationsDisabledDescription);
        notificationsSettingsButton = (Button) findViewById(R.id.btn_notifications_settings);
        notificationsLabel = (TextView) findViewById(R.id.lblNotifications);

        scrollView = (ScrollView) findViewById(R.id.scrollViewEditServer);

        serverNameError = (TextView) findViewById(R.id.ServerNameErrorMsg);
        serverAddressError = (TextView) findViewById(R.id.ServerAddressErrorMsg);
        userNameError = (TextView) findViewById(R.id.UsernameErrorMsg);
        passwordError = (TextView) findViewById(R.id.PasswordErrorMsg);
        autoConnect = (Switch)findViewById(R.id.chkbox_automatic_connection);

        // The automatic connection switch is made visible only when the OEM switch is off;
        // otherwise it keeps the visibility the layout gives it.
        if (!MainApplication.oemEnabled) {
            autoConnect.setVisibility(View.VISIBLE);
        }

        // Address and port fields exist only in the new-server layout; the edit layout offers a
        // button to the connections screen instead.
        if (isNewServer) {
            serverAddress = (EditText) findViewById(R.id.editServerAddress);
            port = (EditText) findViewById(R.id.editPort);
            securePort = (EditText) findViewById(R.id.editSecurePort);
            portError = (TextView) findViewById(R.id.serverPortErrorMsg);
            securePortError = (TextView) findViewById(R.id.serverSecurePortErrorMsg);
        }
        else {
            Button connectionsButton = (Button) findViewById(R.id.btn_server_connections);
            connectionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 1 is what onActivityResult matches to reload the stored server
                    // after the connections screen closes.
                    Intent intent = new Intent(ServerDetailsForm.this, ServerConnectionsActivity.class).setAction(Intent.ACTION_VIEW);
                    intent.putExtra("ServerListId", serverId);
                    startActivityForResult(intent, 1);
                }
            });
        }

        ServerRepository db = new ServerRepository(this);

        // New servers start with ports 8081 and 8082 and with saved credentials, push and
        // automatic connection on; auto login is pre-checked only when the repository reports that
        // setup is not needed.
        if (isNewServer) {
            port.setText("8081");
            securePort.setText("8082");
            saveCredentials.setChecked(true);
            setCredentialsEnabled(true);
            if (!db.needsSetup()) {
                autoLogin.setChecked(true);
            }
            pushNotifications.setEnabled(saveCredentials.isChecked());
            pushNotifications.setChecked(true);
            updateNotificationsUi(true);
            autoConnect.setChecked(true);
        }
        else {
            // If the id is not found, existingServer stays null and the fields keep their layout
            // defaults.
            existingServer = db.getServer(serverId);
            if (existingServer != null) {
                serverName.setText(existingServer.getName());
                // 0x40 = automatic connection, 0x10 = secure, 0x2 = auto login, 0x1 = saved credentials
                int flags = existingServer.getFlags();
                // Each switch mirrors one bit; for example flags 0x53 turn automatic connection,
                // secure connection, auto login and saved credentials all on.
                autoConnect.setChecked((flags & 0x40) != 0);
                secureConnection.setChecked((flags & 0x10) != 0);
                autoLogin.setChecked((flags & 0x2) != 0);

                boolean hasCredentials = (flags & 0x1) != 0;
                // User name and password are shown only when the saved-credentials bit is set;
                // otherwise the fields stay empty and disabled.
                if (hasCredentials) {
                    userName.setText(existingServer.getUserName());
                    password.setText(existingServer.getPassword());
                }
                saveCredentials.setChecked(hasCredentials);
                setCredentialsEnabled(hasCredentials);

                pushNotifications.setChecked(existingServer.isPushEnabled());
                // The notification controls follow the saved-credentials state, not the push
                // state, so without saved credentials push cannot be toggled.
                updateNotificationsUi(saveCredentials.isChecked());
                // 0x4 = alarms off, 0x8 = only my alarms, 0x20 = access requests off
                if (!existingServer.hasFlag(0x4)) {
                    if (!existingServer.hasFlag(0x8)) {
                        alarmsMode = 1;
                    } else {
                        alarmsMode = 2;
                    }
                } else {
                    alarmsMode = 0;
                }
                accessRequestsEnabled = !existingServer.hasFlag(0x20);
            }
        }
        db.close();

        notificationsSettingsButton.setOnClickListener(new NotificationsSettingsListener());
        // Toggling saved credentials enables or disables the credential fields and the push
        // controls together.
        saveCredentials.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setCredentialsEnabled(isChecked);
                updateNotificationsUi(isChecked);
            }
        });
        // The settings button is usable only while push is on.
        pushNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notificationsSettingsButton.setEnabled(isChecked);
            }
        });
        // A non-null last seek time opens the notification settings dialog straight away, which
        // needs its listener attached above; clearing the time afterwards keeps this from
        // repeating when the screen is created again.
        if (((MainApplication)getApplication()).getLastSeekTime() != null) {
            notificationsSettingsButton.performClick();
            ((MainApplication)getApplication()).setLastSeekTime(null);
        }

        ((MainApplication) getApplication()).disableAutofill(getWindow());
    }

    /**
     * Only toggles whether the user can type; the text is kept, and readFormServer blanks it when
     * saving without credentials.
     */
    protected void setCredentialsEnabled(boolean isChecked) {
        userName.setEnabled(isChecked);
        password.setEnabled(isChecked);
    }

    /**
     * isChecked is the saved-credentials state. When push is disabled for the app, all four
     * notification views are hidden and nothing else changes. Otherwise push can be toggled only
     * with saved credentials; the settings button is then shown and enabled to match the push
     * switch, and without credentials the disabled note appears in its place.
     */
    private void updateNotificationsUi(boolean isChecked) {
        if (MainApplication.isPushDisabledIn(this)) {
            pushNotifications.setVisibility(View.INVISIBLE);
            notificationsDisabledText.setVisibility(View.INVISIBLE);
            notificationsSettingsButton.setVisibility(View.INVISIBLE);
            notificationsLabel.setVisibility(View.INVISIBLE);
            return;
        }
        pushNotifications.setEnabled(isChecked);
        if (isChecked) {
            notificationsDisabledText.setVisibility(View.INVISIBLE);
            notificationsSettingsButton.setVisibility(View.VISIBLE);
            notificationsSettingsButton.setEnabled(pushNotifications.isChecked());
        }
        else {
            notificationsDisabledText.setVisibility(View.VISIBLE);
            notificationsSettingsButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.addserver_menu, menu);
        return true;
    }

    /**
     * Save sets RESULT_OK and leaves finishing to canEnable, which finishes only on valid data;
     * the home arrow goes through the unsaved-changes check in onBackPressed. Every item is
     * reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int docId = item.getItemId();
        switch (docId){
            case R.id.item_save_server_edit:
                setResult(RESULT_OK);
                canEnable();
                break;
            case R.id.item_milestone:
                ((MainApplication) getApplication()).openHelpLink();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    /**
     * Validates and saves the form, returning true after writing the server and finishing, or
     * false when the form stays open with a toast. validateFields comes first in the condition, so
     * it always runs and refreshes every error label, while formServer.isValid() is asked only
     * when all field checks passed.
     */
    private boolean canEnable(){
        ServerInfo formServer = readFormServer();
        if (!validateFields() || !formServer.isValid()) {
            // Hides the soft keyboard first so the red error labels are not hidden behind it.
            View focusedView = this.getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
            Toast.makeText(this, R.string.msg_invalid_server_data, Toast.LENGTH_SHORT).show();
        }
        else {
            ServerRepository db = new ServerRepository(this);
            // When the form marks this server as default, saveDirtyServers runs before the insert
            // or update; the toast appears only when the server was not default before, so
            // re-saving a default server stays silent.
            if (formServer.isDefault()) {
                db.saveDirtyServers();
                if (existingServer == null || !existingServer.isDefault()) {
                    String msg = getResources().getString(R.string.msg_server_set_default, formServer.getName());
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
            if (isNewServer) {
                db.insertServer(formServer);
            } else {
                db.updateServer(formServer);
            }
            // Only a change from push on in the stored copy to push off in the form triggers the
            // cloud call; turning push on, or saving a new server, does not.
            if (existingServer != null && existingServer.isPushEnabled() && !formServer.isPushEnabled()) {
                // Push notifications has been disabled, call the cloud
                // to prevent notifications from this server
                final String pushId = formServer.getPushRegistrationId();
                Thread thread = new Thread("Unregister device from cloud") {
                    public void run() {
                        MainApplication app = (MainApplication) getApplication();
                        // The device's registration id is read from the app's private preferences
                        // inside the thread, then passed to registerOnS with the server's push id
                        // and false, off the UI thread.
                        SharedPreferences sharedPrefs = app.getSharedPreferences(
                                "XProtectMobile_Preferences", Context.MODE_PRIVATE);
                        String cloudId = sharedPrefs.getString("PushNotifications_RegistrationId", null);
                        app.registerOnS(cloudId, pushId, false);
                    }
                };
                thread.start();
            }
            db.close();
            // setResult comes before finish so the caller receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Checks every field instead of stopping at the first failure, so all problems are marked at
     * once; each passing field gets its normal background back and its label hidden, which clears
     * marks left by an earlier attempt.
     */
    private boolean validateFields() {
        boolean isValid = true;
        if (serverName.getText().toString().length() == 0) {
            isValid = false;
            serverName.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
            serverNameError.setVisibility(View.VISIBLE);
        } else {
            serverName.setBackgroundResource(R.drawable.milestone_edit_text_selector);
            serverNameError.setVisibility(View.GONE);
        }
        // serverAddress is null in the edit layout, so the address is checked only for new
        // servers.
        if(serverAddress != null) {
            if (serverAddress.getText().toString().length() == 0) {
                isValid = false;
                serverAddress.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
                serverAddressError.setVisibility(View.VISIBLE);
            } else {
                serverAddress.setBackgroundResource(R.drawable.milestone_edit_text_selector);
                serverAddressError.setVisibility(View.GONE);
            }
        }

        // User name and password are required only when credentials are to be saved.
        if (saveCredentials.isChecked()) {
            if (userName.getText().toString().length() == 0) {
                isValid = false;
                userName.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
                userNameError.setVisibility(View.VISIBLE);
            } else {
                userName.setBackgroundResource(R.drawable.milestone_edit_text_selector);
                userNameError.setVisibility(View.GONE);
            }
            if (password.getText().toString().length() == 0) {
                isValid = false;
                password.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
                passwordError.setVisibility(View.VISIBLE);
            } else {
                password.setBackgroundResource(R.drawable.milestone_edit_text_selector);
                passwordError.setVisibility(View.GONE);
            }
        }

        if (isNewServer) {
            // Fails only when both ports are empty; one filled port is enough, and the text is not
            // checked for being numeric here.
            if (port.getText().toString().equals("") && securePort.getText().toString().equals("")) {
                isValid = false;
                port.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
                portError.setVisibility(View.VISIBLE);

                securePort.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
                securePortError.setVisibility(View.VISIBLE);
            } else {
                port.setBackgroundResource(R.drawable.milestone_edit_text_selector);
                portError.setVisibility(View.GONE);
                securePort.setBackgroundResource(R.drawable.milestone_edit_text_selector);
                securePortError.setVisibility(View.GONE);
            }
        }

        return isValid;
    }

    /**
     * Builds a ServerInfo from the current widgets and dialog state without saving anything; used
     * both to save and to detect unsaved changes.
     */
    private ServerInfo readFormServer() {
        String name = this.serverName.getText().toString().trim();
        String userName = this.userName.getText().toString().trim();
        String password = this.password.getText().toString().trim();
        // 0x40 = automatic connection
        int flags = autoConnect.isChecked() ? 0x44 : 0x4;
        // 0x4 = alarms off, 0x8 = only my alarms, 0x20 = access requests off
        int alarmsFlags = 0;
        // Mode 0 sets 0x4 and still records the confirmed sub-choice in 0x8, and with no
        // sub-choice confirmed 0x8 stays clear; modes 1 and 2 clear 0x4 and then clear or set 0x8.
        if (alarmsMode == 0) {
            alarmsFlags |= 0x4;
            if (alarmsAllSelected) {
                alarmsFlags &= ~0x8;
            } else if (alarmsMineSelected) {
                alarmsFlags |= 0x8;
            }
        } else {
            alarmsFlags &= ~0x4;
            if (alarmsMode == 1) {
                alarmsFlags &= ~0x8;
            } else if (alarmsMode == 2){
                alarmsFlags |= 0x8;
            }
        }
        // Example: mode 2 with access requests off gives 0x8 | 0x20 = 0x28.
        if (accessRequestsEnabled) {
            alarmsFlags &= ~0x20;
        }
        else {
            alarmsFlags |= 0x20;
        }

        if (secureConnection.isChecked()) {
            flags |= 0x10;
        }
        if (saveCredentials.isChecked()) {
            flags |= 0x1;
        }
        else {
            // Without saved credentials the stored name and password are blank, even if the fields
            // still hold text.
            userName = "";
            password = "";
        }

        // With push off, 0x3 is added to the alarm flags, so mode 1 with access requests on stores
        // 0x3.
        if (!pushNotifications.isChecked()) {
            // push notifications off
            alarmsFlags |= 0x3;
        }

        if (autoLogin.isChecked()) flags |= 0x2;

        ServerInfo server;
        // An existing server keeps its stored description, view filters, udn, connections, alarm
        // and access-control filters and recent users. Only the form fields replace stored values.
        if (existingServer != null) {
            server = new ServerInfo(
                    serverId, name, existingServer.getDescription(), userName, password, flags, 
                    existingServer.getFilters(), existingServer.getUdn(), existingServer.getConnections(),
                    existingServer.getAlarmFilters(), existingServer.getAcFilters(), alarmsFlags,
                    existingServer.getAssignedToRecent());
        }
        else {
            // New servers parse both ports. An empty field gives -1, and so does text that does
            // not parse as an int, whose exception is only printed. An address is attached only
            // when at least one port is known, so 8081 and an empty secure port give
            // ServerAddress(url, 8081, -1).
            String serverUrl = this.serverAddress.getText().toString().trim();
            int portNumber = -1;
            int securePortNumber = -1;
            try{
                String portStr =this.port.getText().toString().trim();
                portNumber =(portStr.length() > 0) ? Integer.parseInt(portStr) : -1;
            }catch(NumberFormatException nfe){
                nfe.printStackTrace();
            }
            try{
                String portStr =this.securePort.getText().toString().trim();
                securePortNumber = (portStr.length() > 0) ? Integer.parseInt(portStr) : -1;
            }catch(NumberFormatException nfe){
                nfe.printStackTrace();
            }

            // Values the form does not collect are empty strings, and connections are null.
            server = new ServerInfo(serverId, name, "", userName, password, flags, "",
                "", null, "", "", alarmsFlags, "");
            if (portNumber != -1 || securePortNumber != -1) {
                server.setServerAddress(new ServerAddress(serverUrl, portNumber, securePortNumber));
            }
        }
        return server;
    }

    /**
     * Closes at once when nothing differs. For a stored server the form must equal the stored copy
     * per ServerInfo.equals; for a new server the name, user name and password must be empty and
     * the address must equal one of two fixed strings built on the default ports 8081 and 8082.
     * Otherwise a dialog asks whether to save.
     */
    @Override
    public void onBackPressed() {
        ServerInfo formServer = readFormServer();
        boolean canClose = false;
        if (existingServer != null) {
            canClose = formServer.equals(existingServer);
        } else {
            canClose = formServer.getName().isEmpty() &&
                    (formServer.getAddress().equals("http://:8081/") || formServer.getAddress().equals("https://:8082/")) &&
                    formServer.getUserName().isEmpty() &&
                    formServer.getPassword().isEmpty();
        }

        if (canClose) {
            super.onBackPressed();
        }
        else {
            // Yes goes through canEnable and returns early when the data is invalid, leaving the
            // form open; after a successful save, and on No, the activity's default back handling
            // runs, bypassing this override's check.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (!canEnable()) {
                            return;
                        }
                    }
                    ServerDetailsForm.super.onBackPressed();
                }
            };

            // The shown dialog's window is widened to the width MainApplication reports for the
            // screen.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.dlgSaveChangesMessage)
                    .setPositiveButton(R.string.dlgYesBtn, dialogClickListener)
                    .setNegativeButton(R.string.dlgNoBtn, dialogClickListener)
                    .show()
                    .getWindow()
                    .setLayout(MainApplication.getScreenWidthPixels(this), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Request code 1 comes from the connections button. The stored server is re-read so the
     * onBackPressed comparison and the values readFormServer copies from existingServer reflect
     * changes made there; other codes are ignored.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        switch(reqCode) {
            case 1:
                ServerRepository db = new ServerRepository(this);
                existingServer = db.getServer(serverId);
                db.close();
                break;

            default:
                break;
        }
    }

    /**
     * Does nothing when the root view or the radio button is missing.
     */
    private void setRadioText(View rootView, String value, int radioButtonId) {
        if (rootView != null) {
            RadioButton radioButton = (RadioButton) rootView.findViewById(radioButtonId);
            if (radioButton != null) {
                radioButton.setText(value);
            }
        }
    }

    /**
     * Builds the notification settings dialog on each click and writes its choices into
     * alarmsMode, alarmsMineSelected, alarmsAllSelected and accessRequestsEnabled only on Done;
     * nothing is stored until the form itself is saved.
     */
    private class NotificationsSettingsListener implements Button.OnClickListener {
        @Override
        public void onClick(View v) {
            final String[] myAlarmsOptions = getResources().getStringArray(R.array.my_alarms_selector);
            LayoutInflater inflater = LayoutInflater.from(ServerDetailsForm.this);
            final View view = inflater.inflate(R.layout.notifications_settings_dialog, null);

            // The first two entries of the string array label the my-alarms and all-alarms
            // buttons; a shorter array leaves the layout's labels.
            if (myAlarmsOptions != null) {
                if (myAlarmsOptions.length >= 2) {
                    setRadioText(view, myAlarmsOptions[0], R.id.radioAlarmsMy);
                    setRadioText(view, myAlarmsOptions[1], R.id.radioAlarmsAll);
                }
            }

            final Switch alarmsSwitch = (Switch) view.findViewById(R.id.switchAlarms);
            final RadioGroup alarmsGroup = (RadioGroup) view.findViewById(R.id.radioAlarmsGroup);
            final Switch accessSwitch = (Switch) view.findViewById(R.id.switchAccessRequests);

            if (alarmsSwitch != null) {
                // With alarms off the switch is unchecked and all radio buttons are disabled, but
                // one is still checked: the sub-choice confirmed earlier on this screen, or, when
                // none was, my alarms if the stored server has 0x8 and all alarms otherwise.
                if (alarmsMode == 0) {
                    alarmsSwitch.setChecked(false);
                    for (int child = 0; child < alarmsGroup.getChildCount(); ++child) {
                        alarmsGroup.getChildAt(child).setEnabled(false);
                    }
                    if (!alarmsMineSelected && !alarmsAllSelected) {
                        if (existingServer.hasFlag(0x8)) {
                            ((RadioButton) alarmsGroup.findViewById(R.id.radioAlarmsMy)).setChecked(true);
                        } else {
                            ((RadioButton) alarmsGroup.findViewById(R.id.radioAlarmsAll)).setChecked(true);
                        }
                    } else if (alarmsMineSelected) {
                        ((RadioButton) alarmsGroup.findViewById(R.id.radioAlarmsMy)).setChecked(true);
                    } else {
                        ((RadioButton) alarmsGroup.findViewById(R.id.radioAlarmsAll)).setChecked(true);
                    }
                } else {
                    // With alarms on, mode 1 checks the group's first child and mode 2 its second.
                    alarmsSwitch.setChecked(true);
                    ((RadioButton) alarmsGroup.getChildAt(alarmsMode - 1)).setChecked(true);
                }
                // The radio buttons follow the switch immediately, while the fields change only
                // when Done is pressed.
                alarmsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        for (int child = 0; child < alarmsGroup.getChildCount(); ++child) {
                            alarmsGroup.getChildAt(child).setEnabled(isChecked);
                        }
                    }
                });
            }

            if (accessSwitch != null) {
                accessSwitch.setChecked(accessRequestsEnabled);
            }

            // Cancel does nothing, so earlier values stay. On Done the sub-choice is recorded from
            // whichever radio is checked, even with alarms off. The mode then becomes 0 when the
            // switch is off, or else 2 for my alarms and 1 for all alarms, and it stays unchanged
            // if no radio is checked.
            final DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (((RadioButton) alarmsGroup.findViewById(R.id.radioAlarmsMy)).isChecked()) {
                            alarmsAllSelected = false;
                            alarmsMineSelected = true;
                        }
                        if (((RadioButton) alarmsGroup.findViewById(R.id.radioAlarmsAll)).isChecked()) {
                            alarmsAllSelected = true;
                            alarmsMineSelected = false;
                        }
                        if (alarmsSwitch.isChecked()) {
                            if (alarmsGroup != null) {
                                switch (alarmsGroup.getCheckedRadioButtonId()) {
                                    case R.id.radioAlarmsMy:
                                        alarmsMode = 2;
                                        break;
                                    case R.id.radioAlarmsAll:
                                        alarmsMode = 1;
                                        break;
                                }
                            }
                        } else {
                            alarmsMode = 0;
                        }
                        accessRequestsEnabled = accessSwitch.isChecked();
                    }
                }
            };

            AlertDialog dialog = new AlertDialog.Builder(ServerDetailsForm.this)
                    .setTitle(R.string.btn_notifications_settings)
                    .setView(view)
                    .setPositiveButton(R.string.filters_dialog_done, buttonClickListener)
                    .setNegativeButton(R.string.filters_dialog_cancel, buttonClickListener)
                    .show();

            dialog.getWindow().setLayout(
                    MainApplication.getScreenWidthPixels(ServerDetailsForm.this), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }
}
