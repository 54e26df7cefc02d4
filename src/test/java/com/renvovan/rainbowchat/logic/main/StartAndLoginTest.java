/*
 * Walks the app from the launcher through registering, logging in, the forgotten-password form,
 * logging out, being kicked out by a second login of the same account, the update gate at login,
 * and a restart of a process that skipped the splash screen. Tests create users through register
 * and read them by position: 1 is the login name, 2 the password, 0 the user id and 3 the display
 * name. Where Robolectric does not deliver an activity result by itself, pass hands it on by hand,
 * one hop at a time. Server-side settings changed by a test are reset in finally blocks, and
 * tearDown releases the IM client after every test.
 */
package com.renvovan.rainbowchat.logic.main;

import static com.renvovan.rainbowchat.AppTestSupport.await;
import static com.renvovan.rainbowchat.AppTestSupport.clickText;
import static com.renvovan.rainbowchat.AppTestSupport.follow;
import static com.renvovan.rainbowchat.AppTestSupport.launchToLogin;
import static com.renvovan.rainbowchat.AppTestSupport.login;
import static com.renvovan.rainbowchat.AppTestSupport.register;
import static com.renvovan.rainbowchat.AppTestSupport.shownDialog;
import static com.renvovan.rainbowchat.AppTestSupport.submitLogin;
import static com.renvovan.rainbowchat.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.eva.android.AppManager;
import com.renvovan.rainbowchat.AppTestSupport;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rainbowchat.logic.register.ForgetPassWordActivity;
import com.renvovan.rainbowchat.logic.register.RegisterActivity;
import com.renvovan.rainbowchat.logic.register.RegisterSuccessActivity;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Start, register, log in, leave, and kick-out, through the real screens from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
    /**
     * Releases the IM client so that a login or kick from this test does not leak into the next
     * one.
     */
    @After
    public void tearDown() {
        AppTestSupport.releaseIm();
    }

    /**
     * Checks that registering fills the new name and password into the login form, and that a
     * second registration with the same username is refused with the username-exists message.
     */
    @Test
    public void registerFromTheLoginScreenFillsInTheNewAccount() {
        LoginActivity login = launchToLogin();
        // A suffix taken from the clock keeps the username, at most six digits long, distinct from
        // names made by other runs against the same server.
        String name = "reg" + System.nanoTime() % 1000000;
        login.findViewById(R.id.login_form_registerBtn).performClick();
        RegisterActivity reg = follow(RegisterActivity.class, 5);
        ((EditText) reg.findViewById(R.id.resigter_form_nicknameEdit)).setText("Newbie");
        ((EditText) reg.findViewById(R.id.register_form_username_edit)).setText(name);
        ((EditText) reg.findViewById(R.id.register_form_passwordEdit)).setText("secret1");
        ((EditText) reg.findViewById(R.id.register_form_conformPswEdit)).setText("secret1");
        ((CheckBox) reg.findViewById(R.id.register_form_agreeLisenseCb)).setChecked(true);
        // The agreement checkbox is set before submitting, along with the matching password
        // fields, so that only the server's answer decides the outcome.
        reg.findViewById(R.id.register_form_submitBtn).performClick();

        RegisterSuccessActivity ok = follow(RegisterSuccessActivity.class, 10);
        assertTrue(texts(ok.getWindow().getDecorView()).contains(name));
        ok.findViewById(R.id.register_success_go_btn).performClick();
        // The result travels back as the app passes it on: success -> register -> login.
        pass(ok, reg);
        // Only after the register screen has received the success result does it have a result of
        // its own to pass on to the login screen.
        pass(reg, login);
        assertEquals(name, ((EditText) login.findViewById(R.id.login_form_nameEdit)).getText().toString());
        assertEquals("secret1", ((EditText) login.findViewById(R.id.login_form_pswEdit)).getText().toString());

        // The same username again is refused.
        login.findViewById(R.id.login_form_registerBtn).performClick();
        // The same name is submitted again with different details; the refusal must arrive as a
        // dialog that contains the string resource.
        RegisterActivity again = follow(RegisterActivity.class, 5);
        ((EditText) again.findViewById(R.id.resigter_form_nicknameEdit)).setText("Other");
        ((EditText) again.findViewById(R.id.register_form_username_edit)).setText(name);
        ((EditText) again.findViewById(R.id.register_form_passwordEdit)).setText("x");
        ((EditText) again.findViewById(R.id.register_form_conformPswEdit)).setText("x");
        ((CheckBox) again.findViewById(R.id.register_form_agreeLisenseCb)).setChecked(true);
        again.findViewById(R.id.register_form_submitBtn).performClick();
        String taken = again.getString(R.string.register_form_error_username_exists);
        await("username taken", () -> shownDialog() != null && texts(shownDialog().getWindow().getDecorView()).contains(taken), 10);
    }

    /**
     * Checks that a malformed address is rejected locally through the field's error text and that
     * a well-formed, unique address reaches the server's list of reset requests.
     */
    @Test
    public void forgottenPasswordIsRequestedForAValidMailOnly() {
        LoginActivity login = launchToLogin();
        login.findViewById(R.id.login_form_forgetPswBtn).performClick();
        ForgetPassWordActivity forget = follow(ForgetPassWordActivity.class, 5);
        EditText mail = (EditText) forget.findViewById(R.id.forget_password_edit_text);
        mail.setText("not-a-mail");
        forget.findViewById(R.id.forget_password_next_btn).performClick();
        assertEquals(forget.getString(R.string.forget_password_mail_address_invalid), String.valueOf(mail.getError()));

        // The clock in the address keeps it unique, so the final contains check cannot match a
        // request left by another test.
        String address = "lost" + System.nanoTime() + "@mail.example";
        mail.setText(address);
        forget.findViewById(R.id.forget_password_next_btn).performClick();
        String sent = forget.getString(R.string.forget_password_send_request_message);
        await("request sent dialog", () -> shownDialog() != null && texts(shownDialog().getWindow().getDecorView()).contains(sent), 10);
        assertTrue(AppTestSupport.server().getBackend().getForgotPasswordRequests().contains(address));
    }

    @Test
    public void wrongPasswordShowsItsDialog() {
        // Prefixing the real password guarantees a wrong one for the same account.
        String[] user = register("wrong");
        LoginActivity login = launchToLogin();
        submitLogin(login, user[1], "not-" + user[2]);
        String tip = login.getString(R.string.login_form_error_psw_tip);
        await("wrong password dialog", () -> shownDialog() != null && texts(shownDialog().getWindow().getDecorView()).contains(tip), 10);
    }

    /**
     * Checks that logging in sets the IM client's local user, that exiting from the Me tab turns
     * auto-login off and returns to login, and that a second login works again.
     */
    @Test
    public void loginReachesThePortalAndExitFromMeReturnsToLogin() {
        String[] user = register("alice");
        MainActivity main = login(launchToLogin(), user);
        assertEquals(user[0], MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid());

        // The Me tab shows the user; its exit button asks, then logs out to the login screen.
        main.findViewById(R.id.main_activity_tab_more).performClick();
        AppTestSupport.idle();
        assertTrue(texts(main.getWindow().getDecorView()).contains(user[3]));
        main.findViewById(R.id.main_more_settings_exitSystemBtn).performClick();
        clickText(shownDialog().getWindow().getDecorView(), main.getString(R.string.general_ok));
        LoginActivity again = follow(LoginActivity.class, 10);
        // After a deliberate logout the saved login must not log in by itself.
        assertFalse(PreferencesToolkits.getDefaultLoginName(again).isAutoLogin());

        // A second login after the logout works, with its own IM connecting dialog (timeout and retry).
        login(again, user);
        assertEquals(user[0], MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid());
        String connecting = again.getString(R.string.login_form_connect_chat_server);
        // getShownDialogs keeps every dialog shown during the test, so exactly two connecting
        // dialogs means that each login showed its own.
        assertEquals("each login's own connecting dialog", 2, ShadowDialog.getShownDialogs().stream().filter(d -> texts(d.getWindow().getDecorView()).contains(connecting)).count());
    }

    /**
     * A second IM login with the same account must show a kick-out dialog on the first device, and
     * confirming it must lead back to login with auto-login off.
     */
    @Test
    public void secondDeviceLoggingInKicksTheFirstOutToLogin() throws Exception {
        String[] user = register("kicked");
        MainActivity main = login(launchToLogin(), user);
        // The peer logs in as the same user, which causes the kick; it is closed in finally so
        // that its connection cannot outlive a failed assertion.
        AppTestSupport.ImPeer other = new AppTestSupport.ImPeer(user);
        try {
            String gotIt = main.getString(R.string.general_got_it);
            await("kick-out dialog", () -> shownDialog() != null && texts(shownDialog().getWindow().getDecorView()).contains(gotIt), 10);
            clickText(shownDialog().getWindow().getDecorView(), gotIt);
            follow(LoginActivity.class, 10);
            assertFalse(PreferencesToolkits.getDefaultLoginName(RuntimeEnvironment.getApplication()).isAutoLogin());
        } finally {
            other.close();
        }
    }

    /**
     * Even with every activity finished, a kick-out must still open the login screen and turn
     * auto-login off.
     */
    @Test
    public void aKickOutWithNoScreenOpenTurnsAutoLoginOffAndOpensLogin() throws Exception {
        String[] user = register("kickedaway");
        login(launchToLogin(), user);
        AppManager.getAppManager().finishAllActivity();
        AppTestSupport.ImPeer other = new AppTestSupport.ImPeer(user);
        try {
            follow(LoginActivity.class, 10);
            assertFalse(PreferencesToolkits.getDefaultLoginName(RuntimeEnvironment.getApplication()).isAutoLogin());
        } finally {
            other.close();
        }
    }

    /**
     * Checks that an offered update can be ignored, but that the login still stops at the
     * forced-version message when the installed version is below the required one.
     */
    @Test
    public void aNewerVersionAtLoginCanBeIgnoredOnlyAboveTheForcedVersion() {
        String[] user = register("forced");
        // One above the installed version code, used both as the latest and as the required
        // version, so the installed version is below both.
        int newer = LoginHelper.getAPKVersionCode() + 1;
        AppTestSupport.server().getBackend().setLatestVersion(newer, new byte[]{1});
        AppTestSupport.server().getBackend().setMustVersion(String.valueOf(newer), "version " + newer + " is required");
        try {
            LoginActivity login = launchToLogin();
            submitLogin(login, user[1], user[2]);
            String ignore = login.getString(R.string.login_form_have_latest_version_ignore);
            await("the update dialog", () -> shownDialog() != null && texts(shownDialog().getWindow().getDecorView()).contains(ignore), 10);
            clickText(shownDialog().getWindow().getDecorView(), ignore);
            // After Ignore, the login must stop at a dialog that shows the server's forced-version
            // message text.
            await("the forced-version gate", () -> shownDialog() != null && texts(shownDialog().getWindow().getDecorView()).contains("version " + newer + " is required"), 10);
        } finally {
            // Reset to version 0 with no payload and no required version, so that later tests see
            // no update at login.
            AppTestSupport.server().getBackend().setLatestVersion(0, new byte[0]);
            AppTestSupport.server().getBackend().setMustVersion(null, null);
        }
    }

    @Test
    public void aPortalStartedWithoutTheAppsStartRestartsFromTheLauncherAndLogsInAgain() {
        // The health check: a process that did not come through the splash screen restarts from it,
        // releasing the IM SDK; the splash screen's auto-login with the saved account reaches the portal.
        login(launchToLogin(), register("restart"));
        // Setting the flag to -1 makes the next MainActivity take the restart path, as the
        // isFinishing assertion below shows.
        MyApplication.appHearthCheckFlag = -1;
        // Created only: a screen that finishes in onCreate is not started by Android.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        follow(SplashActivity.class, 5);
        // Advances the main looper by 2.5 s so that the splash screen's delayed steps run before
        // the portal is awaited.
        AppTestSupport.idleFor(2500);
        // The longer timeout covers the automatic login with the account saved by the first login.
        follow(MainActivity.class, 20);
    }

    /** Hands a finished activity's result to the one that started it for result. */
    private static void pass(Activity from, Activity to) {
        // Idling first lets the source's finish and setResult run before the result code and
        // intent are read.
        AppTestSupport.idle();
        // The request code is matched against the intent that was started for result, so the
        // intent here names the source activity's class as its component.
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        AppTestSupport.idle();
    }
}
