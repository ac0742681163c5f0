/*
 * Shows a help screen with the app version, the device PIN and an admin-mode label, lets the user
 * send a support email and offers an admin sign-in. In onActivityCreated the fragment posts a
 * request for DeviceInfo on the event bus, and the answer comes back asynchronously through
 * onEventMainThread, which stores it in deviceInfo. The email button reads deviceInfo, so it does
 * nothing until that answer has arrived. Admin sign-in runs adminLogin, then tryLoginAs, then
 * loginSuccess or loginError, with the entered credentials kept in user and pass along the way.
 */
package de.lorvenix.gba.component;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.tellavio.ActivateAdminModeEvent;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.Build;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.portal.dto.DeviceInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HelpFragment extends GbaFragment {

    /**
     * Written only by onEventMainThread and read by the email button, so it is null until the
     * first DeviceInfo event.
     */
    private DeviceInfo deviceInfo;
    private MenuItem adminLoginMenuItem;

    /**
     * Filled from the dialog fields just before tryLoginAs runs; loginError resets both to null,
     * but a successful login leaves them set.
     */
    private String user;
    private String pass;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);
        // The DeviceInfo result is not returned here; it arrives later through onEventMainThread.
        application.getEventBus().post(new LoadComponentEvent(DeviceInfo.class));

        TextView rev = getView().findViewById(R.id.helpcomponent_revision);
        rev.setText(getString(R.string.helpfragment_app_version) +
                " " + application.getAppVersion() + " " + Build.getBuildInfo());
        FloatingActionButton emailButton = getView().findViewById(R.id.helpcomponet_email_button);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deviceInfo stays null until the DeviceInfo event has arrived; a tap before that
                // does nothing.
                if (deviceInfo == null) {
                    return;
                }
                throwEmailIntent(getString(R.string.helpfragment_app_problem_message)
                        + " * App: " + application.getAppName()
                        + " * PIN: " + deviceInfo.getPin() + " * " + deviceInfo.getDeviceId() + " *");
            }
        });

        // Can only make the label visible, never hide it, so calling it again after a login is
        // harmless.
        showAppSwitch();

        FloatingActionButton adminSwitch = getView().findViewById(R.id.helpcomponet_admin_switch);
        adminSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminLogin();
            }
        });

    }

    /**
     * Invoked by the event bus on the main thread, both for the first load and for the refresh
     * posted by loginSuccess, so the admin label follows the current admin mode each time.
     */
    public void onEventMainThread(final DeviceInfo deviceInfo) {
        // Ignores events that arrive while the fragment is detached, because getView() is not
        // usable then.
        if (!isAdded()) {
            return;
        }
        HelpFragment.this.deviceInfo = deviceInfo;
        TextView adminModeText = getView().findViewById(R.id.helpcomponent_admin_mode);
        if (application.isAdminMode() ) {
            adminModeText.setVisibility(View.VISIBLE);
        } else {
            adminModeText.setVisibility(View.GONE);
        }
        TextView textView = getView().findViewById(R.id.helpcomponent_pin);
        textView.setText(HelpFragment.this.deviceInfo.getPin());
    }

    private void adminLogin() {
        AlertDialog.Builder loginDialog = new AlertDialog.Builder(getActivity());
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.adminsignindialog, null);
        loginDialog.setView(dialogView);
        loginDialog.setPositiveButton(getText(R.string.admin_sign_in_dialog_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText passwordText = dialogView.findViewById(R.id.admin_sign_in_dialog_password);
                        EditText usernameText = dialogView.findViewById(R.id.admin_sign_in_dialog_username);
                        // Both fields are read when OK is tapped; empty input is passed on
                        // unchanged.
                        user = usernameText.getText().toString();
                        pass = passwordText.getText().toString();
                        tryLoginAs();
                    }
                });

        // A null listener means Cancel only dismisses the dialog.
        loginDialog.setNegativeButton(getText(R.string.admin_sign_in_dialog_button_cancel), null);

        loginDialog.show();
    }

    private void showAppSwitch() {
        if (!isAdded()) return;
        if (application.isAppSwitchEnabled()) {
            TextView appSwitchText = getView().findViewById(R.id.helpcomponent_switch_on);
            appSwitchText.setVisibility(View.VISIBLE);
        }
    }

    private void tryLoginAs() {
        getActivity().setProgressBarIndeterminateVisibility(true);
        // The credentials are stored on the application before the request is enqueued.
        application.setPortalUserName(user);
        application.setPortalPassword(pass);
        Tellavio.getTellavioAPI().adminLogin(application.getAppId()).enqueue(new Callback<DeviceInfo>() {
            @Override
            public void onResponse(Call<DeviceInfo> call, Response<DeviceInfo> response) {
                // Only status 200 counts as success; for example a 204 or a 401 both go to
                // loginError.
                if (response.code() == 200) {
                    loginSuccess();
                } else {
                    loginError();
                }
            }

            @Override
            public void onFailure(Call<DeviceInfo> call, Throwable t) {
                loginError();
            }
        });
    }

    private void loginSuccess() {
        // A preview app with app switching off turns admin mode on and reloads DeviceInfo; any
        // other app, such as a non-preview one, posts admin mode off and shows a success toast.
        if (application.isPreviewApp() && !application.isAppSwitchEnabled()) {
            application.getEventBus().post(new ActivateAdminModeEvent(true)); // Activate AdminMode
            // This reload makes onEventMainThread run again, which shows the admin label.
            application.getEventBus().post(new LoadComponentEvent(DeviceInfo.class, null, true)); // Refresh
            showAppSwitch();
        } else {
            application.getEventBus().post(new ActivateAdminModeEvent(false)); // Switch off AdminMode
            // The answer may arrive after the fragment is detached: then no toast.
            if (isAdded()) application.showToast(getActivity(), getString(R.string.helpfragment_login_sucess), Gravity.BOTTOM);
        }
        // The progress indicator is switched off only when the fragment is still attached.
        if (isAdded()) getActivity().setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Clears the entered credentials and stops the progress indicator (unless the fragment is
     * detached by then).
     */
    private void loginError() {
        user = null;
        pass = null;
        if (!isAdded()) return;
        application.showToast(getActivity(), getString(R.string.helpfragment_login_failed), Gravity.BOTTOM);
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.helpcomponent, container, false);
    }

    private void throwEmailIntent(final String subject) {
        // The mailto: data restricts the intent to mail apps; the subject carries app name, PIN
        // and device id.
        Intent i = new Intent(Intent.ACTION_SENDTO); // this will only handle emails
        i.setType("text/html");
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""));
        // Marks on the application that an external activity is being started, before
        // startActivity hands control away.
        application.setActivityStarted(true);
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume(); // Call GbaFragment onResume
        // Fixes the orientation to portrait on every resume.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


}
