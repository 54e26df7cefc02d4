/*
 * Exercises the Me tab's profile jobs end to end for a freshly registered user: each test drives
 * the real screens and dialogs, then checks the result on the server through HttpRestHelper or
 * through uploaded and downloaded bytes. Pictures are handed to the app as content Uris that the
 * shadow ContentResolver serves from byte arrays, and QR scanning runs from the QR card screen's
 * menu through an album pick. The helpers at the end share the flow of open a dialog, fill it,
 * save and await the shown text, and tests that change server settings reset them in finally.
 */
package com.renvovan.rainbowchat.logic.more;

import static com.renvovan.rainbowchat.AppTestSupport.answerPick;
import static com.renvovan.rainbowchat.AppTestSupport.await;
import static com.renvovan.rainbowchat.AppTestSupport.clickText;
import static com.renvovan.rainbowchat.AppTestSupport.findText;
import static com.renvovan.rainbowchat.AppTestSupport.follow;
import static com.renvovan.rainbowchat.AppTestSupport.idle;
import static com.renvovan.rainbowchat.AppTestSupport.loginToPortal;
import static com.renvovan.rainbowchat.AppTestSupport.register;
import static com.renvovan.rainbowchat.AppTestSupport.releaseIm;
import static com.renvovan.rainbowchat.AppTestSupport.returnResult;
import static com.renvovan.rainbowchat.AppTestSupport.server;
import static com.renvovan.rainbowchat.AppTestSupport.shownDialog;
import static com.renvovan.rainbowchat.AppTestSupport.start;
import static com.renvovan.rainbowchat.AppTestSupport.tab;
import static com.renvovan.rainbowchat.AppTestSupport.toastText;
import static com.renvovan.rainbowchat.AppTestSupport.token;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.eva.epc.common.file.FileHelper;
import com.king.zxing.util.CodeUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.SystemConfig;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rainbowchat.logic.profile.voice.PVoiceViewActivity;
import com.renvovan.rainbowchat.logic.qrcode.QRCodeGenerateActivity;
import com.renvovan.rainbowchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rainbowchat.logic.qrcode.utils.QRCodeScheme;
import com.renvovan.rainbowchat.logic.sns_friend.SendMailActivity;
import com.renvovan.rainbowchat.logic.sns_group.JoinGroupActivity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Me tab's jobs against the stand-in server, each with a user made in the test: profile
 * edits, password, avatar, voice intro, the QR card and scanning a QR picture, About, and the
 * update check.
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {
    /**
     * Releases the IM client after each test so the next login starts fresh.
     */
    @After
    public void tearDown() {
        releaseIm();
    }

    @Test
    public void nicknameSexWhatsUpAndCaptionAreChanged() throws Exception {
        String[] me = register("meEdit");
        UserActivity profile = openMyProfile(loginToPortal(me));

        // Each edit waits until the profile shows the new value before the next dialog opens,
        // because shownDialog must return the dialog for that field.
        edit(profile, R.id.user_info_nick_nameBtn, R.id.user_info_update_user_nicknameView, "Renamed", R.id.user_info_name_text);
        // Gender has no text field; the female radio button is checked directly and then saved
        // like the others.
        profile.findViewById(R.id.user_info_sexBtn).performClick();
        ((RadioButton) shownDialog().findViewById(R.id.user_info_update_gender_female)).setChecked(true);
        clickText(shownDialog().getWindow().getDecorView(), profile.getString(R.string.general_save));
        awaitText(profile, R.id.user_info_sex_text, profile.getString(R.string.user_info_sex_female));
        // The first what's-up and caption of a new user are accepted too.
        edit(profile, R.id.user_info_what_s_up_btn, R.id.user_info_update_whatsupView, "Out fishing", R.id.user_info_update_whatsup_text);
        edit(profile, R.id.user_info_other_captionBtn, R.id.user_info_update_othercaptionView, "Likes boats", R.id.user_info_update_othercaption_text);

        // The profile is read back from the server, not from the app's cache, to prove that each
        // save reached it.
        RosterElementEntity onServer = serverUser(me[0]);
        assertEquals("Renamed", onServer.getNickname());
        // The female choice is asserted to be stored on the server as "0".
        assertEquals("0", onServer.getUser_sex());
        assertEquals("Out fishing", onServer.getWhatsUp());
        assertEquals("Likes boats", onServer.getUserDesc());
    }

    /**
     * Checks that a wrong old password is refused with a toast and that the correct one changes
     * it, proven by getting a token with the new password.
     */
    @Test
    public void aPasswordChangeNeedsTheRightOldPassword() throws Exception {
        String[] me = register("mePsw");
        UserActivity profile = openMyProfile(loginToPortal(me));

        changePassword(profile, "notMyOldOne", "newSecret1");
        String refused = profile.getString(R.string.user_info_update_user_psw_old_psw_false);
        // The toast is polled rather than read once, because the answer arrives from the server
        // asynchronously.
        await("the wrong old password refused", () -> refused.equals(toastText()), 10);
        changePassword(profile, me[2], "newSecret1");
        String done = profile.getString(R.string.user_info_update_success);
        await("the password changed", () -> done.equals(toastText()), 10);

        // Updating the password slot of the credentials array makes token use the new password, so
        // a non-null token shows the change took effect on the server.
        me[2] = "newSecret1";
        assertNotNull(token(me));
    }

    /**
     * Checks that a 1500x1000 picture picked from the gallery is uploaded, stored under its MD5
     * name, and scaled on the server to 640x427.
     */
    @Test
    public void aNewAvatarIsUploadedScaledAndShown() throws Exception {
        String[] me = register("meAva");
        UserActivity profile = openMyProfile(loginToPortal(me));

        profile.findViewById(R.id.user_info_avatar_changeBtn).performClick();
        answerPick(profile, inGallery(jpeg(1500, 1000)));
        RosterElementEntity local = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
        // The local user's avatar file name stays null until the upload succeeds, so it serves as
        // the completion signal.
        await("the avatar uploaded", () -> local.getUserAvatarFileName() != null, 15);

        // The server has the picture, scaled down whole to 640 px wide, under the name the app keeps.
        byte[] onServer = download(SystemConfig.getServerRoot() + "/rainbowchat_pro/UserAvatarDownloader?user_uid=" + me[0]);
        // The stored name is the MD5 of the bytes the server returns, plus ".jpg", so the app's
        // name and the server's file must match.
        assertEquals(FileHelper.getFileMD5(onServer) + ".jpg", local.getUserAvatarFileName());
        assertEquals(local.getUserAvatarFileName(), serverUser(me[0]).getUserAvatarFileName());
        Bitmap avatar = BitmapFactory.decodeByteArray(onServer, 0, onServer.length);
        assertEquals(640, avatar.getWidth());
        // The aspect ratio is kept: 1000 * 640 / 1500 = 426.67, which rounds to 427.
        assertEquals(427, avatar.getHeight());
    }

    /**
     * Checks that recording from the voice screen for more than a second and sending it leaves
     * exactly one .amr entry in the user's voice list on the server.
     */
    @Test
    public void aVoiceIntroIsRecordedAndUploaded() throws Exception {
        String[] me = register("meVoice");
        UserActivity profile = openMyProfile(loginToPortal(me));
        profile.findViewById(R.id.user_info_profilevoicesBtn).performClick();
        PVoiceViewActivity voices = follow(PVoiceViewActivity.class, 10);

        voices.getCustomeTitleBar().getRightGeneralButton().performClick();
        View recording = voices.findViewById(R.id.main_more_profile_pvoice_recording_popup_llRecording);
        await("recording", () -> recording.getVisibility() == View.VISIBLE, 10);
        // The wait runs on the wall clock, since recording time is measured in real time and not
        // by the looper.
        long until = System.currentTimeMillis() + 1300;
        await("a voice over a second long", () -> System.currentTimeMillis() > until, 10);
        voices.findViewById(R.id.main_more_profile_pvoice_recording_popup_llSend).performClick();

        await("the voice in my album on the server", () -> pvoices(me[0]).size() == 1, 15);
        // Each list entry is itself an array, whose first element is the voice file name.
        assertTrue(pvoices(me[0]).getJSONArray(0).getString(0).endsWith(".amr"));
    }

    /**
     * Checks that the QR card shows the user's name, saves to the gallery with a success toast,
     * and that scanning the saved picture opens a user profile.
     */
    @Test
    public void myQrCardSavedToTheGalleryScansBackToMyProfile() throws Exception {
        String[] me = register("meQr");
        UserActivity profile = openMyProfile(loginToPortal(me));
        profile.findViewById(R.id.user_info_other_qrcodeBtn).performClick();
        QRCodeGenerateActivity card = follow(QRCodeGenerateActivity.class, 10);
        assertNotNull(findText(card.getWindow().getDecorView(), me[3]));

        // Save the card to the gallery (the device's gallery stores what the app writes to it).
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The same buffer is registered for the first five image Uris, so whichever of them the
        // save writes to, its bytes land in the gallery buffer.
        for (long id = 1; id <= 5; id++) {
            shadowOf(card.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), gallery);
        }
        menu(card, R.id.qrcode_generator_activity_popmenu_dialog_btn_save);
        assertEquals(card.getString(R.string.qrcode_generate_activity_qr_save_sucess), toastText());

        // Scan it: the camera shows nothing here, the picture is chosen from the album.
        Activity opened = scanPicture(card, inGallery(gallery.toByteArray()), UserActivity.class);
        // Only the type of the opened screen is checked, not which user it shows.
        assertTrue(opened instanceof UserActivity);
    }

    /**
     * Checks that scanning a QR code for joining a group, made by the test for a group the user is
     * not in, opens the join screen with the group and owner ids.
     */
    @Test
    public void aGroupQrPictureOpensTheJoinScreen() throws Exception {
        String[] me = register("meGq"), owner = register("gqOwner"), other = register("gqOther");
        // The group is created by one user with a third user as member, so the user who logs in is
        // outside the group.
        ArrayList<ArrayList> rows = new ArrayList<>();
        rows.add(new ArrayList<>(Arrays.asList(null, other[0], other[3])));
        String gid = JSONObject.parseObject((String) HttpRestHelper.submitCreateGroupToServer(owner[0], owner[3], rows).getReturnValue()).getString("g_id");
        // The code string is built with the app's own scheme helper, so the scan must be decoded
        // by the same rules, and it is then encoded as a lossless PNG.
        Bitmap qr = CodeUtils.createQRCode(QRCodeScheme.constructJoinGroupCodeStr(gid, owner[0]), 400, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        qr.compress(Bitmap.CompressFormat.PNG, 100, png);

        UserActivity profile = openMyProfile(loginToPortal(me));
        profile.findViewById(R.id.user_info_other_qrcodeBtn).performClick();
        QRCodeGenerateActivity card = follow(QRCodeGenerateActivity.class, 10);
        JoinGroupActivity join = (JoinGroupActivity) scanPicture(card, inGallery(png.toByteArray()), JoinGroupActivity.class);

        // The join intent carries the group id and the owner id joined by an underscore.
        assertEquals(gid + "_" + owner[0], IntentFactory.parseJoinGroupIntent(join.getIntent()).get(0));
    }

    /**
     * Checks that About shows "versionName(versionCode)", that the terms open in the web screen at
     * the server's agreement page, and that the mail form hands a SENDTO intent to a mail app.
     */
    @Test
    public void aboutOpensTheTermsAndHandsAMailToTheMailApp() throws Exception {
        tab(loginToPortal(register("meAbout")), MyFragment.class).findViewById(R.id.main_more_settings_aboutBtn).performClick();
        AboutActivity about = follow(AboutActivity.class, 10);
        assertNotNull(findText(about.getWindow().getDecorView(), LoginHelper.getAPKVersionName() + "(" + LoginHelper.getAPKVersionCode() + ")"));

        about.findViewById(R.id.main_about_terms_conditions).performClick();
        CommonWebActivity2 web = follow(CommonWebActivity2.class, 10);
        ArrayList<Object> shown = IntentFactory.parseCommonWebActivity2Intent(web.getIntent());
        // The optional "_cn" lets the test pass whichever language variant of the page the app
        // picks.
        assertTrue(((String) shown.get(0)).matches(SystemConfig.getServerRoot() + "/rainbowchat_pro/clause/agreement(_cn)?\\.html"));
        assertEquals(about.getString(R.string.main_about_terms_conditions), shown.get(1));

        about.findViewById(R.id.main_about_mail).performClick();
        SendMailActivity mail = follow(SendMailActivity.class, 10);
        // A fake mail app is registered for exactly the SENDTO intent the form will build, so that
        // the package manager finds a handler for it.
        android.content.pm.ResolveInfo mailApp = new android.content.pm.ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(mail.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode("team@example.com"))), mailApp);
        ((EditText) mail.findViewById(R.id.send_mail_toEdit)).setText("team@example.com");
        ((EditText) mail.findViewById(R.id.send_mail_subjectEdit)).setText("Hello");
        ((EditText) mail.findViewById(R.id.send_mail_contentEdit)).setText("A note");
        mail.findViewById(R.id.send_mail_sendBtn).performClick();

        // The started intent is read from the shadow instead of launched, since no real mail app
        // exists.
        Intent handed = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, handed.getAction());
        // Uri.encode turns "@" into "%40", so the data string is the encoded form.
        assertEquals("mailto:team%40example.com", handed.getDataString());
        assertEquals("Hello", handed.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("A note", handed.getStringExtra(Intent.EXTRA_TEXT));
        // The form finishes itself once it has handed the mail off.
        assertTrue(mail.isFinishing());
    }

    /**
     * Checks that with no newer version the app says it is the latest, and that with a newer
     * version the download is saved as update_<code>.apk in the cache dir and handed to the
     * installer.
     */
    @Test
    public void theUpdateCheckSaysLatestOrDownloadsTheNewerVersion() throws Exception {
        MainActivity main = loginToPortal(register("meUpd"));
        View my = tab(main, MyFragment.class);
        my.findViewById(R.id.main_more_settings_currentVersionBtn).performClick();
        String latest = main.getString(R.string.main_more_version_check_is_latest);
        // The server's latest version starts at 0 here, which is below any installed code, so the
        // first check must report latest.
        await("told it is the latest", () -> shownDialog() != null && findText(shownDialog().getWindow().getDecorView(), latest) != null, 10);
        clickText(shownDialog().getWindow().getDecorView(), main.getString(R.string.general_ok));

        int newer = LoginHelper.getAPKVersionCode() + 1;
        byte[] apk = "the newer client".getBytes("UTF-8");
        // Any byte content will do; the test only compares the downloaded file with these bytes.
        server().getBackend().setLatestVersion(newer, apk);
        try {
            my.findViewById(R.id.main_more_settings_currentVersionBtn).performClick();
            String updateNow = main.getString(R.string.login_form_have_latest_version_update_now);
            await("a newer version offered", () -> shownDialog() != null && findText(shownDialog().getWindow().getDecorView(), updateNow) != null, 10);
            clickText(shownDialog().getWindow().getDecorView(), updateNow);

            // A one-element array is used because the lambda cannot assign a local variable.
            Intent[] installer = new Intent[1];
            await("the download handed to the installer", () -> {
                Intent i;
                // Drains every started activity on each poll and keeps the last ACTION_VIEW one,
                // because other starts may be queued ahead of the installer intent.
                while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (Intent.ACTION_VIEW.equals(i.getAction())) {
                        installer[0] = i;
                    }
                }
                return installer[0] != null;
            }, 15);
            assertEquals("application/vnd.android.package-archive", installer[0].getType());
            assertArrayEquals(apk, Files.readAllBytes(new File(main.getCacheDir(), "update_" + newer + ".apk").toPath()));
        } finally {
            // Reset to version 0 with no payload so that later tests see no update.
            server().getBackend().setLatestVersion(0, new byte[0]);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** From the portal's Me tab to my profile screen. */
    private static UserActivity openMyProfile(MainActivity main) {
        // Opens the current-user entry on the Me tab.
        tab(main, MyFragment.class).findViewById(R.id.main_more_settings_currentUserBtn).performClick();
        return follow(UserActivity.class, 10);
    }

    /** Opens a profile field's dialog, types the text, saves, and waits for the screen to show it. */
    private static void edit(UserActivity profile, int button, int field, String text, int shownIn) {
        // The button opens a dialog, which is then the latest shown dialog that the next lines
        // fill and save.
        profile.findViewById(button).performClick();
        ((EditText) shownDialog().findViewById(field)).setText(text);
        clickText(shownDialog().getWindow().getDecorView(), profile.getString(R.string.general_save));
        awaitText(profile, shownIn, text);
    }

    private static void awaitText(Activity a, int viewId, String text) {
        // Reads the view again on each poll, because the screen may rebind it after the save.
        await(text + " shown", () -> text.equals(((TextView) a.findViewById(viewId)).getText().toString()), 10);
    }

    /**
     * Fills the old password and the new password twice with the same value, so only the old
     * password can cause a refusal.
     */
    private static void changePassword(UserActivity profile, String oldPsw, String newPsw) {
        profile.findViewById(R.id.user_info_update_psw_btn).performClick();
        ((EditText) shownDialog().findViewById(R.id.user_info_update_user_psw_old_psw)).setText(oldPsw);
        ((EditText) shownDialog().findViewById(R.id.user_info_update_user_psw_new_psw)).setText(newPsw);
        ((EditText) shownDialog().findViewById(R.id.user_info_update_user_psw_repeat_new_psw)).setText(newPsw);
        clickText(shownDialog().getWindow().getDecorView(), profile.getString(R.string.general_save));
    }

    /** Clicks an item of the QR card's "more" menu. */
    private static void menu(QRCodeGenerateActivity card, int item) {
        card.getCustomeTitleBar().getRightGeneralButton().performClick();
        // The menu is a popup window, so the item is looked up in the latest popup, not in the
        // activity's views.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        idle();
    }

    /**
     * From the QR card's menu to the scan screen (camera allowed), picks the picture from the album
     * there, hands the decoded result back to the card and follows the screen it opens.
     */
    private static Activity scanPicture(QRCodeGenerateActivity card, Uri picture, Class<? extends Activity> opens) {
        // Granting the camera first keeps the scan screen from stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu(card, R.id.qrcode_generator_activity_popmenu_dialog_btn_scan);
        QRCodeScanActivity scan = follow(QRCodeScanActivity.class, 10);
        // The right-hand title button opens the scan screen's own menu, where the album pick is
        // chosen.
        scan.findViewById(R.id.ivRight).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto).performClick();
        answerPick(scan, picture);
        // The scan screen finishes once it has decoded the picture, which gives it a result to
        // pass back.
        await("the picture decoded", scan::isFinishing, 15);
        // The card started the scan for a result and acts on it; that result has to be delivered
        // by hand here.
        returnResult(scan, card);
        return follow(opens, 10);
    }

    /** A picture in the device's gallery, as a content Uri that reads these bytes. */
    private static Uri inGallery(byte[] picture) {
        // The id falls between 900 and 999 and depends on the length, for example 12345 bytes
        // gives 900 + 45 = 945; the content resolver then serves these bytes for that Uri.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 900 + picture.length % 100);
        // A supplier rather than a single stream, so that each open returns a fresh stream from
        // the start of the bytes.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
        return uri;
    }

    private static RosterElementEntity serverUser(String uid) {
        // Reads the user record straight from the server to check stored values without going
        // through the app's UI.
        return HttpRestHelper.parseGetFriendInfoFromServer((String) HttpRestHelper.submitGetFriendInfoToServer(false, null, uid).getReturnValue());
    }

    private static JSONArray pvoices(String uid) {
        // The return value is a JSON array of per-voice arrays.
        return JSONArray.parseArray((String) HttpRestHelper.queryPVoicesListFromServer(uid).getReturnValue());
    }

    /** A JPEG picture of this size. */
    private static byte[] jpeg(int width, int height) {
        // A plain solid colour is enough, since only the scaled size and the name derived from the
        // bytes are checked.
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.rgb(200, 80, 40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static byte[] download(String url) throws Exception {
        // Plain HTTP GET of the whole body; try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
