/*
 * Builds a help and settings screen that shows the app version, the device PIN and an admin-mode
 * label. It offers a support email, a QR admin login, the system app-details page, an app reset
 * and a notification switch stored with Paper. The admin login is a chain of callbacks: the scan
 * result becomes lastLoginActivationToken, which is then passed to a whoami query, a
 * project-specification query and a final mutation. When the user's current app matches this app,
 * the device is assigned as admin device. In a preview app, the app is either reset or switched by
 * creating a temporary user and posting an AppSwitchRequest.
 */
package de.lorvenix.gba.component.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.tellavio.ActivateAdminModeEvent;
import de.tellavio.AppSwitchRequest;
import de.tellavio.api.TellavioGraphQLAPI;
import de.tellavio.api.graphql.AssignAdminDeviceMutation;
import de.tellavio.api.graphql.CreateTemporaryUserMutation;
import de.tellavio.api.graphql.GetProjectSpecificationQuery;
import de.tellavio.api.graphql.WhoamiQuery;
import de.lorvenix.R;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.GbaMainActivity;
import de.lorvenix.gba.component.bonusbooklet.CaptureActivityPortrait;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.portal.dto.DeviceInfo;

import io.paperdb.Paper;

import java.util.List;

public class SinglePageHelpFragment extends GbaFragment {

    TextView rev;
    TextView pin;
    TextView adminView;

    FloatingActionButton emailButton;
    FloatingActionButton loginButton;
    FloatingActionButton settingsButton;
    FloatingActionButton resetButton;

    /**
     * Starts as the application's DeviceInfo and is replaced whenever a DeviceInfo event arrives;
     * the support email reads its PIN and device id.
     */
    DeviceInfo deviceInfo;

    String user;
    String pass;

    SwitchCompat toggleNotifications;
    /**
     * Paper key for the notification choice; when no value is stored, the read below treats it as
     * enabled.
     */
    public static final String NOTIFICATIONS_ENABLED = "push_messages_accepted";

    /**
     * Counts switch changes for the life of this fragment instance; nothing here resets it.
     */
    private int clickCount = 0;
    private TellavioGraphQLAPI graphql;

    /**
     * Holds the QR contents from the last scan that returned RESULT_OK. Each GraphQL call in the
     * login chain receives it as its first argument, so it must stay unchanged until the chain
     * finishes.
     */
    private String lastLoginActivationToken;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.singlepagehelp_layout, container, false);
        return v;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        graphql = new TellavioGraphQLAPI(application);
        // Hides any global progress indicator left over from the previous screen.
        application.showGlobalProgress(false);
        rev = view.findViewById(R.id.helpcomponent_revision);
        // Joins the label, the version and the build info with single spaces, e.g. label, 2.3 and
        // build B7 give "label 2.3 B7".
        rev.setText(getString(R.string.helpfragment_app_version) + " " + application.getAppVersion()+ " " + de.lorvenix.gba.Build.getBuildInfo());

        pin = view.findViewById(R.id.helpcomponent_pin);
        adminView = view.findViewById(R.id.helpcomponent_admin_mode);

        emailButton = view.findViewById(R.id.helpcomponet_email_button);
        // The action buttons take the app colour as background tint, and SRC_IN forces their icons
        // white; the reset button below only gets the white icon.
        emailButton.setBackgroundTintList(ColorStateList.valueOf(application.getAppColor()));
        emailButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        emailButton.setOnClickListener(clicked -> throwEmailIntent());

        loginButton = view.findViewById(R.id.helpcomponet_admin_switch);
        loginButton.setBackgroundTintList(ColorStateList.valueOf(application.getAppColor()));
        loginButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        loginButton.setOnClickListener(clicked -> adminLogin());

        toggleNotifications = view.findViewById(R.id.settings_toggle_notifications);
        // Returns true when nothing is stored yet, so notifications start enabled.
        boolean allowNotifications = Paper.book().read(NOTIFICATIONS_ENABLED, true);
        toggleNotifications.setChecked(allowNotifications);
        toggleNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Each change is written at once, so the stored choice never lags the switch.
            Paper.book().write(NOTIFICATIONS_ENABLED, isChecked);
            clickCount++;
            // absturz prüfung: logged, the app keeps running
            if (clickCount > 6) {
                Log.e("SinglePageHelp", "test exception", new RuntimeException("this is a test exception from device '" + application.getTellavioDeviceId() + "'"));
            }
        });

        settingsButton = view.findViewById(R.id.settings_goto_appinfo);
        settingsButton.setBackgroundTintList(ColorStateList.valueOf(application.getAppColor()));
        settingsButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        settingsButton.setOnClickListener(clicked -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds a package: URI from this app's package name so the system opens this app's
            // details page.
            Uri uri = Uri.parse("package:" + application.getPackageName());
            intent.setData(uri);
            // The same flag is set before the email intent is started; both leave the app for an
            // external screen.
            application.setActivityStarted(true);
            startActivity(intent);
        });

        resetButton = view.findViewById(R.id.resetApp);
        resetButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // Resets immediately on tap, with no confirmation step.
        resetButton.setOnClickListener(button -> application.resetApp());
        deviceInfo = application.getDeviceInfo();
        // Posted on the event bus; the DeviceInfo handler below is this class's method for that
        // type and fills in the PIN and admin label.
        application.getEventBus().post(deviceInfo);

    }


    public void onEventMainThread(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        // The label's visibility comes from the application's admin flag, not from the received
        // DeviceInfo.
        if (application.isAdminMode()) {
            adminView.setVisibility(View.VISIBLE);
        } else {
            adminView.setVisibility(View.GONE);
        }
        pin.setText(deviceInfo.getPin());
    }

    private void throwEmailIntent() {
        // The subject has the form "<message> * App: Shop * PIN: 1234 * dev9 *", with name, PIN
        // and device id filled in.
        String subject = getString(R.string.helpfragment_app_problem_message) + " * App: " + application.getAppName() + " * PIN: " + deviceInfo.getPin() + " * " + deviceInfo.getDeviceId() + " *";

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setType("text/html");
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@company.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // The HTML body states only whether a JWT is present; the token itself is never included.
        final String jwt = application.getJwtToken() == null ? null : application.getJwtToken().getToken();
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>Ihre Nachricht:<br></br><br></p><p><b>Zusatzinformationen für die Entwickler</b><br><H2>Token</h2>" + (jwt==null ? "kein JWT token im Kontext!" : "JWT token im Kontext vorhanden") + "</p>"));
        application.setActivityStarted(true);
        startActivity(emailIntent);

    }


    private void adminLogin() {
        // Restricts scanning to QR codes, uses a portrait capture activity with a prompt and beep,
        // and delivers the result through this fragment's onActivityResult.
        IntentIntegrator integrator = IntentIntegrator.forFragment(this);

        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.setPrompt(getString(R.string.help_center_activation_code));
        integrator.setBeepEnabled(true);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed scan returns here without any query or message.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        IntentResult result = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
        lastLoginActivationToken = result.getContents();

        // Step one of the chain: whoami with the scanned token; any GraphQL error ends the chain
        // with a toast.
        graphql.executeQuery(lastLoginActivationToken, new WhoamiQuery(), new TellavioGraphQLAPI.QueryApolloResponseListener<WhoamiQuery.Data>() {
            @Override
            public void onSuccess(WhoamiQuery.Data result) {
                handleWhoAmIResult(result.getWhoami());
            }

            @Override
            public void onFailure(List<com.apollographql.apollo3.api.Error> errors) {
                application.showToast(getActivity(), "Fehler beim Verarbeiten des Login-Codes!", Gravity.BOTTOM);
            }
        });
    }

    private void handleWhoAmIResult(final WhoamiQuery.Whoami whoami) {
        GetProjectSpecificationQuery query = new GetProjectSpecificationQuery();
        // Step two: the project specification is fetched with the same token, and the whoami
        // result is captured by the callback for the final decision.
        graphql.executeQuery(lastLoginActivationToken, query, new TellavioGraphQLAPI.QueryApolloResponseListener<GetProjectSpecificationQuery.Data>() {
            @Override
            public void onSuccess(GetProjectSpecificationQuery.Data data) {
                WhoamiQuery.User user = whoami.getUser();
                handleActivation(user, data.getGetProjectSpecification());
            }

            @Override
            public void onFailure(final List<com.apollographql.apollo3.api.Error> errors) {
                application.showToast(getActivity(), "Fehler beim Verarbeiten des Login-Codes!", Gravity.BOTTOM);
            }
        });
    }

    private void handleActivation(WhoamiQuery.User user, final GetProjectSpecificationQuery.GetProjectSpecification spec) {
        // Same app as the user's current app: registers this device as admin device using app id,
        // device id and secret, then reports through loginSuccess or loginError.
        if (application.getAppId().equals(user.getCurrentAppId())) {
            // register this device as admin device
            AssignAdminDeviceMutation assignAdminDeviceMutation = new AssignAdminDeviceMutation(user.getCurrentAppId(), application.getTellavioDeviceId(), application.getSecret());

            graphql.executeMutation(lastLoginActivationToken, assignAdminDeviceMutation, new TellavioGraphQLAPI.MutationApolloResponseListener<AssignAdminDeviceMutation.Data>() {
                @Override
                public void onSuccess(AssignAdminDeviceMutation.Data data) {
                    loginSuccess();
                }

                @Override
                public void onFailure(final List<com.apollographql.apollo3.api.Error> errors) {
                    loginError();
                }
            });
        } else {
            // app wechseln wenn previewapp aktiv
            if (application.isPreviewApp() && !application.getAppId().equals(user.getCurrentAppId())) {
                // The user's current app id "PreviewApp" resets the app instead of switching to
                // another one.
                if (user.getCurrentAppId().equals("PreviewApp")) {
                    application.showToast(getActivity(), "Preview App wird zurückgesetzt...", Gravity.BOTTOM);
                    application.resetApp();
                } else {
                    CreateTemporaryUserMutation createTemporaryUserMutation = new CreateTemporaryUserMutation();

                    graphql.executeMutation(lastLoginActivationToken, createTemporaryUserMutation, new TellavioGraphQLAPI.MutationApolloResponseListener<CreateTemporaryUserMutation.Data>() {
                        @Override
                        public void onSuccess(final CreateTemporaryUserMutation.Data data) {
                            CreateTemporaryUserMutation.Security_create_temporary_technical_user techUser = data.getSecurity_create_temporary_technical_user();
                            // The temporary user's credentials are stored on the application
                            // before the switch request is posted.
                            application.setPortalUserName(techUser.getUsername());
                            application.setPortalPassword(techUser.getPassword());
                            // Example: CDN root R and app id A7 give
                            // R/A7/metadata/aosSplashScreenIcon.png.
                            String aosIconUrl = application.getCDNRootUrl() + "/" + techUser.getCurrentAppId() + "/metadata/aosSplashScreenIcon.png";

                            application.showToast(getActivity(), "Umschalten zur gewünschten App...", Gravity.BOTTOM);
                            // The cast requires the hosting activity to be a GbaMainActivity; any
                            // other host throws ClassCastException.
                            application.getEventBus().post(new AppSwitchRequest(spec.getGroupId(), spec.getPortalAppName(), aosIconUrl, (GbaMainActivity) getActivity()));
                        }

                        @Override
                        public void onFailure(final List<com.apollographql.apollo3.api.Error> errors) {
                            application.showToast(getActivity(), "Fehler beim Verarbeiten des Login-Codes!", Gravity.BOTTOM);
                        }
                    });
                }
            }
        }
    }

    private void loginSuccess() {

        // A preview app without app switching activates admin mode with true and reloads the
        // DeviceInfo component; every other case posts false and shows the success toast.
        if(application.isPreviewApp() && !application.isAppSwitchEnabled()) {
            application.getEventBus().post(new ActivateAdminModeEvent(true));
            application.getEventBus().post(new LoadComponentEvent(DeviceInfo.class, null, true));
        } else {
            application.getEventBus().post(new ActivateAdminModeEvent(false));
            application.showToast(getActivity(), getString(R.string.helpfragment_login_sucess), Gravity.BOTTOM);
        }
    }

    private void loginError() {
        // Clears the stored credentials fields before reporting the failure.
        user = null;
        pass = null;
        application.showToast(getActivity(), getString(R.string.helpfragment_login_failed), Gravity.BOTTOM);
        // Also hides the global progress indicator, so a failed login never leaves it showing.
        application.showGlobalProgress(false);
    }


    @Override
    public void onResume() {
        super.onResume();
        // don't allow turning the device while this fragment is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


}
