/*
 * Shows the app's settings screen. It loads stored preferences into checkboxes, spinners and text
 * fields, and writes them back whenever the user leaves through the home button, the save menu
 * item or the back key. Loading reads a SettingsModel from SettingsStore and falls back to a model
 * filled with -1 and empty strings. Saving builds a new model from the current widget state,
 * stores it, and then restarts the idle timer. Most flags are stored as -1 for off and 1 for on.
 * The password dialog checks its input locally, then posts the new password on a background task
 * and updates the local profile only if the server answers with status 0.
 */
package solutions.safecom.securemessenger.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.list.ControlMessageOptions;
import solutions.safecom.securemessenger.adapter.SpinnerAdapter;
import solutions.safecom.securemessenger.contacts.ui.InviteFriendsTabs;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.model.SettingsModel;
import solutions.safecom.securemessenger.sthithi.connection.DataConnection;
import solutions.safecom.securemessenger.sthithi.connection.LomentHttpConnection;

/**
 * Handles every widget click itself through onClick, which dispatches on the clicked view's id.
 */
public class MainSettingsActivity extends CashewnutActivity implements View.OnClickListener {

    /**
     * All widget fields stay null until addComponents binds them, so nothing may read them before
     * that call.
     */
    RelativeLayout  changepass_layout, about_layout, reports_layout,
            invite_layout;
     CheckBox auto_response_checkbox,
               play_sound_checkbox, vibrate_checkbox, ack_Checkbox, rectraction_Checkbox,
            expiry_checkbox;
    /**
     * When checked, the remember status is stored as -1, and the hibernate spinner is enabled.
     */
    private CheckBox login_screen_Checkbox;
    Spinner language_spinner, hibernate_spinner, priority_spinner;
    EditText auto_response_message,  expiry_minuts;
    TextView messagesettings, lbl_priority, lbl_Expiry, lbl_Restructed, lbl_Acknowledgement,
            notificationsettings, lbl_play_notification, lbl_vibrate_notification,
             additional_settings, lbl_remember, lbl_autoresponse, change_password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Widgets must be bound before setSettingsData runs, because that method dereferences
        // every field.
        addComponents();
        setSettingsData();
    }

    /**
     * adding comps to find settigns page view components
     */
    private void addComponents() {
        // The layout must be set first; findViewById returns nothing useful until the content view
        // exists.
        setContentView(R.layout.main_settings1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        changepass_layout = (RelativeLayout) findViewById(R.id.changepass_layout);
        about_layout = (RelativeLayout) findViewById(R.id.about_layout);
        reports_layout = (RelativeLayout) findViewById(R.id.reports_layout);
        invite_layout = (RelativeLayout) findViewById(R.id.invite_layout);
        language_spinner = (Spinner) findViewById(R.id.language_spinner);
        hibernate_spinner = (Spinner) findViewById(R.id.hibernate_spinner);
        auto_response_checkbox = (CheckBox) findViewById(R.id.autoresponse_checkbox);
        auto_response_message = (EditText) findViewById(R.id.auto_response);
        play_sound_checkbox = (CheckBox) findViewById(R.id.play_sound_checkbox);
        vibrate_checkbox = (CheckBox) findViewById(R.id.vibrate_checkbox);
        login_screen_Checkbox = (CheckBox) findViewById(R.id.login_screen_Checkbox);
        priority_spinner = (Spinner) findViewById(R.id.priority_spinner);
        ack_Checkbox = (CheckBox) findViewById(R.id.ack_Checkbox);
        rectraction_Checkbox = (CheckBox) findViewById(R.id.rectraction_Checkbox);
        expiry_checkbox = (CheckBox) findViewById(R.id.expiry_checkbox);
        expiry_minuts = (EditText) findViewById(R.id.expiry_minuts);
        change_password=(TextView) findViewById(R.id.change_password);
        messagesettings= (TextView) findViewById(R.id.messagesettings);
        lbl_priority= (TextView) findViewById(R.id.lbl_priority);
        lbl_Expiry= (TextView) findViewById(R.id.lbl_Expiry);
        lbl_Restructed= (TextView) findViewById(R.id.lbl_Restructed);
        lbl_Acknowledgement= (TextView) findViewById(R.id.lbl_Acknowledgement);
        notificationsettings= (TextView) findViewById(R.id.notificationsettings);
        lbl_play_notification= (TextView) findViewById(R.id.lbl_play_notification);
        lbl_vibrate_notification= (TextView) findViewById(R.id.lbl_vibrate_notification);
        additional_settings= (TextView) findViewById(R.id.additional_settings);
        lbl_remember= (TextView) findViewById(R.id.lbl_remember);
        lbl_autoresponse= (TextView) findViewById(R.id.lbl_autoresponse);
        // Body text uses the regular Roboto face, and section headers (message, notification,
        // additional settings) use the bold face.
        auto_response_message.setTypeface(CashewnutApplication.setRobotoFont());
        expiry_minuts.setTypeface(CashewnutApplication.setRobotoFont());
        change_password.setTypeface(CashewnutApplication.setRobotoFont());
        messagesettings.setTypeface(CashewnutApplication.setRobotoBold());
        lbl_priority.setTypeface(CashewnutApplication.setRobotoFont());
        lbl_Expiry.setTypeface(CashewnutApplication.setRobotoFont());
        lbl_Restructed.setTypeface(CashewnutApplication.setRobotoFont());
        lbl_Acknowledgement.setTypeface(CashewnutApplication.setRobotoFont());
        notificationsettings.setTypeface(CashewnutApplication.setRobotoBold());
        lbl_play_notification.setTypeface(CashewnutApplication.setRobotoFont());
        lbl_vibrate_notification.setTypeface(CashewnutApplication.setRobotoFont());
        additional_settings.setTypeface(CashewnutApplication.setRobotoBold());
        lbl_remember.setTypeface(CashewnutApplication.setRobotoFont());
        lbl_autoresponse.setTypeface(CashewnutApplication.setRobotoFont());
        //*******     initialzing listeners ***********//

        about_layout.setOnClickListener(this);
        // Each layout and checkbox routes to onClick below. The spinners and text fields have no
        // listener and are only read when saving.
        invite_layout.setOnClickListener(this);
        reports_layout.setOnClickListener(this);

        login_screen_Checkbox.setOnClickListener(this);
        ack_Checkbox.setOnClickListener(this);
        rectraction_Checkbox.setOnClickListener(this);
        expiry_checkbox.setOnClickListener(this);
        auto_response_checkbox.setOnClickListener(this);
        changepass_layout.setOnClickListener(this);
        play_sound_checkbox.setOnClickListener(this);
        vibrate_checkbox.setOnClickListener(this);
    }

    /**
     * calls get data model. from DB set values to view components
     */
    @SuppressWarnings("deprecation")
    private void setSettingsData() {
        try {
            // Every widget is first reset to off or empty, so any field the stored model leaves
            // unset shows a neutral default. An exception at any point is only printed, which
            // keeps whatever has been applied so far.
            login_screen_Checkbox.setChecked(false);
            hibernate_spinner.setEnabled(false);
            ack_Checkbox.setChecked(false);
            rectraction_Checkbox.setChecked(false);
            expiry_checkbox.setChecked(false);
            expiry_minuts.setText("");
            hibernate_spinner.setSelection(0);
            auto_response_checkbox.setChecked(false);
            auto_response_message.setText("");
            play_sound_checkbox.setChecked(false);
            vibrate_checkbox.setChecked(false);

            SettingsModel settingmodel = getDataFromDB();
            if (settingmodel != null) {
                // The stored language is matched case-insensitively against the spinner item text.
                // A blank or unmatched value keeps the spinner's current selection.
                if ( (settingmodel.getLanguage() != null) && !settingmodel.getLanguage().trim().equals("")) {
                    for (int i = 0; i < language_spinner.getCount(); i++) {
                        if (language_spinner.getItemAtPosition(i).toString()
                                .equalsIgnoreCase(settingmodel.getLanguage())) {
                            language_spinner.setSelection(i);
                            break;
                        }
                    }
                }
                // A remember status below 1 means the checkbox is checked; saveSettings writes 1
                // only when it is unchecked. The default model holds -1, so a first run shows the
                // box checked and the spinner enabled.
                if (settingmodel.getRememberStatus() < 1) {
                    login_screen_Checkbox.setChecked(true);
                    hibernate_spinner.setEnabled(true);
                    // The stored hibernation time is used directly as a spinner position; for
                    // example, 2 selects the third entry. Zero or a negative value leaves position
                    // 0, set above.
                    if (settingmodel.getHibernationTime() > 0 && (hibernate_spinner.getCount() >= settingmodel.getHibernationTime()))
                        hibernate_spinner.setSelection(settingmodel.getHibernationTime());
                }
                // The message field is filled and enabled only when the status is positive;
                // otherwise it keeps the empty text set above.
                if (settingmodel.getAutoResponseStatus() > 0) {
                    auto_response_message.setText(settingmodel
                            .getAutoResponseMessage());
                    auto_response_message.setEnabled(true);
                    auto_response_checkbox.setChecked(true);
                }
                // playSound is a sum where sound adds 1 and vibrate adds 2: 1 is sound only, 2 is
                // vibrate only, 3 is both. Any other value, including 0 and the default -1, leaves
                // both boxes off.
                if (settingmodel.getPlaySound() == 1) {
                    play_sound_checkbox.setChecked(true);
                } else if (settingmodel.getPlaySound() == 2) {
                    vibrate_checkbox.setChecked(true);
                } else if (settingmodel.getPlaySound() == 3) {
                    play_sound_checkbox.setChecked(true);
                    vibrate_checkbox.setChecked(true);
                } else {
                    play_sound_checkbox.setChecked(false);
                    vibrate_checkbox.setChecked(false);
                }

                // just to use custom layout
                String[] flags = new String[]{getString(R.string.settings_highest),
                        getString(R.string.settings_high), getString(R.string.settings_medium),
                        getString(R.string.settings_low)};
                // The adapter is rebuilt on every load with four fixed labels, from highest at
                // position 0 to low at position 3.
                SpinnerAdapter adapter = new SpinnerAdapter(
                        this, R.layout.spinner, flags);
                priority_spinner.setAdapter(adapter);
                // A stored -1 (no saved value) selects position 3, low. Otherwise the stored
                // number is the position that saveSettings took from getSelectedItemPosition.
                if (settingmodel.getPriority() == -1)
                    priority_spinner.setSelection(3);
                else
                    priority_spinner.setSelection(settingmodel.getPriority());
                // Acknowledge, restricted and expiry each count as on for any value above -1;
                // saveSettings only writes 1 or -1.
                if (settingmodel.getAcknowledge() > -1) {
                    ack_Checkbox.setChecked(true);
                }
                if (settingmodel.getRestricted() > -1) {
                    rectraction_Checkbox.setChecked(true);
                }
                if (settingmodel.getExpiryStatus() > -1) {
                    expiry_checkbox.setChecked(true);
                    expiry_minuts.setEnabled(true);
                    // Concatenating with an empty string turns the stored minutes into decimal
                    // text for the field.
                    expiry_minuts.setText("" + settingmodel.getExpiryMinuts());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get settings from db
     *
     * @return setting model
     */
    private SettingsModel getDataFromDB() {
        // A new store instance is created on each call. When nothing is stored, the fallback model
        // matches the values saveSettings writes when everything is off, except playSound, which
        // is -1 here and 0 there.
        SettingsModel settingmodel = new SettingsStore().getSettingsData();
        if (settingmodel == null) {
            settingmodel = new SettingsModel();
            // setting default values
            int priority_status = -1;
            int expiry_status = -1;
            int ack_status = -1;
            int autores_status = -1;
            int restricted_status = -1;
            int playsound_status = -1;
            int expiry_mins = -1;
            String autores_message = "";
            int hibernation_status = -1;
            int login_status = -1;
            String language = "";

            settingmodel.setPriority(priority_status);
            settingmodel.setExpiryStatus(expiry_status);
            settingmodel.setExpiryMinuts(expiry_mins);
            settingmodel.setAcknowledge(ack_status);
            settingmodel.setRestricted(restricted_status);
            settingmodel.setAutoResponseStatus(autores_status);
            settingmodel.setAutoResponseMessage(autores_message);
            settingmodel.setLanguage(language);
            settingmodel.setHibernationTime(hibernation_status);
            settingmodel.setRememberStatus(login_status);
            settingmodel.setPlaySound(playsound_status);
            settingmodel.setSignature("");
        }
        return settingmodel;
    }

    /**
     * get settings values from view components and saves them in to db via
     * settings model
     */
    public void saveSettings() {

        // The priority is saved as the raw spinner position, 0 to 3, which setSettingsData reuses
        // as a position.
        int priority_status = priority_spinner.getSelectedItemPosition();
        int restricted_status;
        int expiry_mins, expiry_status;
        int ack_status;
        String language;
        int hibernation_status;
        int login_status;
        String autores_message;
        int autores_status;
        int playsound_status;
        // setting default vaules
        hibernation_status = -1;
        login_status = -1;
        language = "";
        autores_status = -1;
        autores_message = "";
        playsound_status = 0;


        if (rectraction_Checkbox.isChecked())
            restricted_status = 1;
        else
            restricted_status = -1;

        // Expiry counts as on only when it is checked and the field is not blank. Otherwise the
        // checkbox is also unchecked on screen. A value that is not a whole number makes parseInt
        // throw out of this method before anything is stored.
        if (expiry_checkbox.isChecked() && (!expiry_minuts.getText().toString().trim().equals(""))) {
            expiry_status = 1;
            expiry_mins = Integer.parseInt(expiry_minuts.getText().toString());
        } else {
            expiry_status = -1;
            expiry_mins = -1;
            expiry_checkbox.setChecked(false);
        }

        if (ack_Checkbox.isChecked())
            ack_status = 1;
        else
            ack_status = -1;


        // If the spinner has no selection, the exception is printed and language stays empty. The
        // chosen language is also applied app-wide right away.
        try {
            language = language_spinner.getSelectedItem().toString();
            try {
                CashewnutApplication.setSelectedLanguage(language);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // This is the inverse encoding: unchecked stores 1 and checked leaves -1, which matches
        // the "< 1" test when loading.
        if (!login_screen_Checkbox.isChecked())
            login_status = 1;


        // A hibernation time is kept only when login protection is on and a position other than 0
        // is chosen; otherwise -1 is stored.
        if ( login_screen_Checkbox.isChecked() && hibernate_spinner.getSelectedItemPosition() > 0)
            hibernation_status = hibernate_spinner.getSelectedItemPosition();

        // A blank message is treated as turning auto-response off, and the checkbox is cleared so
        // the screen matches what is saved.
        if ( auto_response_checkbox.isChecked() ) {

            autores_message = auto_response_message.getText().toString();
            if (!autores_message.trim().equals("")) {
                autores_status = 1;
            } else {
                autores_status = -1;
                autores_message = "";
                auto_response_checkbox.setChecked(false);
            }
        }


        // Example: sound and vibrate both checked gives 0 + 1 + 2 = 3; vibrate alone gives 2.
        if ( play_sound_checkbox.isChecked() )
            playsound_status++;

        if ( vibrate_checkbox.isChecked() )
            playsound_status = playsound_status + 2;


        // A new model is built from scratch rather than editing the stored one, so the signature
        // is always written as empty.
        SettingsModel settingmodel = new SettingsModel();
        settingmodel.setPriority(priority_status);
        settingmodel.setExpiryStatus(expiry_status);
        settingmodel.setExpiryMinuts(expiry_mins);
        settingmodel.setAcknowledge(ack_status);
        settingmodel.setRestricted(restricted_status);
        settingmodel.setAutoResponseStatus(autores_status);
        settingmodel.setAutoResponseMessage(autores_message);
        settingmodel.setLanguage(language);
        settingmodel.setHibernationTime(hibernation_status);
        settingmodel.setRememberStatus(login_status);
        settingmodel.setPlaySound(playsound_status);
        settingmodel.setSignature("");

        // The previous settings are read before saveSettingsData overwrites them, so they still
        // reflect the old state.
        SettingsModel oldSettingsmodel = getDataFromDB();

        SettingsStore settingMapper = new SettingsStore();
        settingMapper.saveSettingsData(settingmodel);

        changeStatus(oldSettingsmodel, settingmodel);

    }

    /**
     * call on setting profile status hi-bernate time
     *
     * @param oldsettings
     * @param settingmodel
     */
    public void changeStatus(SettingsModel oldsettings,
                             SettingsModel settingmodel) {
        try {

            // idleTime is reset to now, and then the hibernation time is reapplied and the idle
            // timer restarted, so a newly chosen hibernate value starts counting from this moment.
            idleTime = System.currentTimeMillis();
            ControlMessageOptions.getInstance().setHibernationTime();
            ControlMessageOptions.getInstance().startIdleTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
	 * (non-Javadoc)
	 *
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreateOptionsMenu(com.
	 * actionbarsherlock.view.Menu)
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true makes the inflated menu, including the save item, visible.
        getSupportMenuInflater().inflate(R.menu.settings, menu);

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com
     * .actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Home and save behave the same way: save, confirm with a toast, report RESULT_OK to the
        // caller, and close. Every item returns true, including ones not handled here.
        switch (item.getItemId()) {
            case android.R.id.home:
                saveSettings();
                CashewnutApplication.showShortToast(getApplicationContext(),
                        getString(R.string.settings_saved));
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.save:
                saveSettings();
                CashewnutApplication.showShortToast(getApplicationContext(),
                        getString(R.string.settings_saved));
                setResult(RESULT_OK);
                finish();
                break;

            default:
                break;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        Intent intent = null;
        switch (v.getId()) {

            // Unchecking disables the minutes field but keeps its text. saveSettings ignores that
            // text while the box is off.
            case R.id.expiry_checkbox:
                if (expiry_checkbox.isChecked())
                    expiry_minuts.setEnabled(true);
                else {
                    expiry_minuts.setEnabled(false);
                    expiry_checkbox.setChecked(false);
                }
                break;

            // The invite, about and report screens are opened on top of this one, and settings are
            // not saved on the way.
            case R.id.invite_layout:
                intent = new Intent(this, InviteFriendsTabs.class);
                startActivity(intent);
                break;

            case R.id.about_layout:
                Intent aboutIntent = new Intent(this, AboutUs.class);
                startActivity(aboutIntent);
                break;
            case R.id.reports_layout:
                Intent reportIntent = new Intent(this, ReportActivity.class);
                startActivity(reportIntent);
                break;
            case R.id.changepass_layout:
                changePassword();
                break;
            case R.id.playsound_layout:
                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.settings_notification));

                break;
            // This mirrors the load logic: the hibernate spinner is editable only while login
            // protection is checked.
            case R.id.login_screen_Checkbox:
                if (login_screen_Checkbox.isChecked())
                    hibernate_spinner.setEnabled(true);
                else
                    hibernate_spinner.setEnabled(false);
                break;
            // The message field is disabled but not cleared. Saving while unchecked stores an
            // empty message anyway.
            case R.id.autoresponse_checkbox:
                if (auto_response_checkbox.isChecked())
                    auto_response_message.setEnabled(true);
                else
                    auto_response_message.setEnabled(false);
                break;
            default:
                break;
        }

    }

    protected void changePassword() {
        // A new dialog is built on each call, so its fields always start empty. The views are
        // looked up on the dialog, not the activity.
        final Dialog dialog = new Dialog(MainSettingsActivity.this);
        dialog.setContentView(R.layout.edit_password);
        dialog.setTitle(getString(R.string.settings_change_password));

        final EditText old_password = (EditText) dialog
                .findViewById(R.id.old_password);
        final EditText new_password = (EditText) dialog
                .findViewById(R.id.new_password);
        final EditText repeat_password = (EditText) dialog
                .findViewById(R.id.repeat_password);
        Button dialogButtonOK = (Button) dialog
                .findViewById(R.id.dialogButtonOK);
        Button dialogButtonCancel = (Button) dialog
                .findViewById(R.id.dialogButtonCancel);

        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        dialogButtonOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The OK button does not dismiss the dialog. On success the task finishes the
                // whole activity; on failure the dialog stays open for another try.
                String oldpass = old_password.getText().toString();
                String newpass = new_password.getText().toString();
                String repeatpass = repeat_password.getText().toString();

                String primaryEmail = ProfileStore.getInstance()
                        .getLomentData().getEmail();
                // The email and new password are passed in the order ChangePasswordTask reads
                // them, params[0] then params[1]. Without a connection, only a toast is shown.
                if (validateNewPassword(oldpass, newpass, repeatpass)) {

                    if (CashewnutApplication.isInternetOn()) {
                        new ChangePasswordTask().execute(primaryEmail, newpass);
                    } else {
                        CashewnutApplication.showShortToast(
                                getApplicationContext(),
                                getString(R.string.no_interner_connection));
                    }

                }

            }
        });

        old_password.setTypeface(CashewnutApplication.setRobotoFont());
        new_password.setTypeface(CashewnutApplication.setRobotoFont());
        repeat_password.setTypeface(CashewnutApplication.setRobotoFont());
    }

    /**
     * called if back key pressed; saves the settings and closes the page
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back saves and closes like the home button. If saving throws, the error is printed and
        // the screen stays open. Returning true stops the default back handling; other keys fall
        // through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            try {
                saveSettings();
                CashewnutApplication.showShortToast(getApplicationContext(),
                        getString(R.string.settings_saved));
                setResult(RESULT_OK);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Validating new password
     */
    private boolean validateNewPassword(String oldpass, String newpass,
                                        String repeatpass) {

        // Checks run in a fixed order. First, a length under 4 or a mismatched repeat is rejected,
        // and the length message wins if both apply. Then the old password must equal the one
        // stored in the profile. Example: new "abc" with repeat "abd" shows only the too-short
        // toast.
        String password = ProfileStore.getInstance().getLomentData().getPassword();
        if (newpass.length() < 4
                || !newpass.equals(repeatpass)) {
            if (newpass.length() < 4)
                CashewnutApplication.showShortToast(getApplicationContext(),
                        getString(R.string.edit_password_lessthan_4chars));
            else if (!newpass.equals(repeatpass))
                CashewnutApplication.showShortToast(getApplicationContext(),
                        getString(R.string.edit_new_repeat_passwords_not_same));
            return false;
        } else if (!password.equals(oldpass)) {
            CashewnutApplication.showShortToast(getApplicationContext(),
                    getString(R.string.edit_old_password_not_match));
            return false;
        } else
            return true;
    }

    /**
     * Runs in three steps: onPreExecute shows a blocking progress dialog, doInBackground sends the
     * request, and onPostExecute applies the reply and dismisses the dialog. The email and
     * password are kept in fields so the UI-thread step can use them.
     */
    private class ChangePasswordTask extends AsyncTask<String, Void, String>{
        String newpass = "";
        String primaryEmail = "";
        protected ProgressDialog _pd;

        @Override
        protected String doInBackground(String... params) {
            primaryEmail = params[0];
            newpass = params[1];
            String response = null;
            try {
                DataConnection conn = new LomentHttpConnection();
                // The email is inserted directly into the path, and the new password is sent as
                // the single form field "password".
                String url = AppConfiguration.STHITHIAPI + "/user/" + primaryEmail + "/password/change";
                ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>(
                        Arrays.asList(
                                new BasicNameValuePair("password", newpass))
                );
                response = conn.sendPost(url, nvps);

            } catch (Exception e) {
                // Any failure leaves the response null, which onPostExecute reports as "not
                // updated on server".
                if (e instanceof UnknownHostException)
                    CashewnutApplication.showShortToast(getApplicationContext(),
                            getString(R.string.no_interner_connection));
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.trim().equals("")) {

                try {
                    JSONObject retvalues = new JSONObject(result);
                    // Status 0 means success. Any other value shows the failure toast and leaves
                    // the locally stored password unchanged.
                    int status = (Integer) retvalues.get("status");

                    if (status == 0) {
                        // Only after the server accepts the change is the local account updated,
                        // keyed by the email as loment id. The activity then closes with
                        // RESULT_OK.
                        ProfileStore profileStore = ProfileStore.getInstance();
                        LomentDataModel data = new LomentDataModel();
                        data.setLomentId(primaryEmail);
                        data.setPassword(newpass);
                        profileStore.updateLomentAccountPassword(data);
                        setResult(RESULT_OK);
                        finish();

                        CashewnutApplication
                                .showShortToast(
                                        getApplicationContext(),
                                        getString(R.string.edit_password_changed_successfully));
                    } else
                        CashewnutApplication.showShortToast(
                                getApplicationContext(),
                                getString(R.string.edit_password_not_updated_on_server));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                CashewnutApplication.showShortToast(getApplicationContext(),
                        getString(R.string.edit_password_not_updated_on_server));
            // The progress dialog is dismissed after the success branch, the failure branches, and
            // a caught JSONException.
            _pd.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is indeterminate and cannot be cancelled, so the user waits
            // until onPostExecute dismisses it.
            _pd = ProgressDialog.show(MainSettingsActivity.this, "",
                    getString(R.string.edit_change_password), true,
                    false);

        }
    }

}
