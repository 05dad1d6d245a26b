/*
 * Drives the settings screen's case update check end to end against a com.sun HttpServer on
 * loopback. The server answers /list with the current list text, /Extra.zip with the zip bytes and
 * anything else with 404, and startServer points pref_case_update_url at the list. Dialogs are
 * awaited by idling the main looper with short sleeps between tries, then answered through their
 * buttons. Installed packs are checked through the lighter count, the case gallery and the first
 * texture upload of a drawn frame. After each test the server is stopped if one is still running.
 */
package com.valsalia.app.simuligter.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Gallery;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.valsalia.app.simuligter.R;
import com.valsalia.app.simuligter.RecordingGL;
import com.valsalia.app.simuligter.activity.iLightrActivity;
import com.valsalia.app.simuligter.activity.iLightrActivityProbe;
import com.valsalia.app.simuligter.model.LighterManager;
import com.valsalia.app.simuligter.util.EnvironmentUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Checking for and installing case updates from the settings screen, against an update server
 * on loopback serving a list and a case zip made here.
 */
@RunWith(RobolectricTestRunner.class)
public class CaseUpdateTest {
    /**
     * Index of the settings item that starts the check, as SettingsTest.click takes it; MENU_CASES
     * is the main menu item that opens the case choice.
     */
    private static final int CHECK_CASE_UPDATES = 4;
    private static final int MENU_CASES = 1;

    private HttpServer server;
    /**
     * The handler reads list and zip on every request, so tests may set them before or after
     * starting the server; zip stays null unless set, and /Extra.zip then answers 404.
     */
    private String list = "";
    private byte[] zip;

    private String startServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/list") ? list.getBytes(StandardCharsets.UTF_8)
                    : path.equals("/Extra.zip") ? zip : null;
            // A length of -1 tells HttpServer that no body follows, which suits a 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // The base URL carries the chosen port, and checkForUpdates puts it wherever a list line
        // says BASE.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // commit writes synchronously, so the URL is stored before the check reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_case_update_url", base + "list").commit();
        return base;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * A case pack as the update server hands it out: NAME.zip holding NAME.xml and one image, its
     * lighter without the attributes whose names match omitted.
     */
    private static byte[] caseZip(String name, int colour, String omitted) throws IOException {
        // One 40 by 60 bitmap filled with the colour is encoded as PNG and used for every image
        // attribute of the lighter.
        Bitmap image = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        image.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        String manifest = "<LighterPack name=\"" + name + "\" revision=\"1\">"
                + "<Lighter name=\"" + name + "\" selectorImage=\"case.png\" bodyImage=\"case.png\" bodyPosition=\"80,0\""
                + " lidImage=\"case.png\" lidPosition=\"80,110\" lidPivotOffset=\"40,0\" sparkerImage=\"case.png\""
                + " sparkerHighlightImage=\"case.png\" sparkerPosition=\"66,132\" springImage=\"case.png\""
                + " springPosition=\"222,110\" springPivotOffset=\"12,0\" sparkImage=\"case.png\""
                + " sparksEmissionPosition=\"100,160\" sparksEmissionAngle=\"30\" /></LighterPack>";
        // omitted is a regular expression: "(springImage|selectorImage)" strips both attributes,
        // while "none" matches none and keeps them all.
        manifest = manifest.replaceAll(" " + omitted + "=\"[^\"]*\"", "");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            putStored(out, name + ".xml", manifest.getBytes(StandardCharsets.UTF_8));
            putStored(out, "case.png", png.toByteArray());
        }
        return bytes.toByteArray();
    }

    /** An entry whose sizes stand in its local header, as zip tools write them. */
    public static void putStored(ZipOutputStream out, String name, byte[] data) throws IOException {
        // A STORED entry needs its size, compressed size and CRC-32 set before putNextEntry, or
        // ZipOutputStream rejects it.
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCompressedSize(data.length);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(data);
    }

    /** Runs the main looper until the latest dialog says the message, as the user waits for it. */
    private static AlertDialog awaitDialog(Activity activity, int message) throws InterruptedException {
        // Up to 500 rounds of idling and a 10 ms sleep, so at least five seconds, before failing
        // with the expected text; only a showing dialog with exactly that message counts.
        String expected = activity.getString(message);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && expected.equals(String.valueOf(shadowOf(dialog).getMessage()))) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog saying: " + expected);
    }

    @Test
    public void withoutAStorageCardTheCheckSaysSo() throws InterruptedException {
        // No storage card is mounted in this test, so the check stops at once with the
        // sdcard_required dialog.
        SettingsActivityWithAds settings = SettingsTest.openSettings();
        SettingsTest.click(settings, CHECK_CASE_UPDATES);
        awaitDialog(settings, R.string.sdcard_required);
    }

    /**
     * Mounts the card, serves the update list (BASE standing for the server's address) and checks
     * for updates from the settings that the main screen opens.
     */
    private SettingsActivityWithAds checkForUpdates(iLightrActivity main, String lines) throws IOException {
        // The card is mounted before the server starts and the settings open.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        list = lines.replace("BASE", startServer());
        SettingsActivityWithAds settings = SettingsTest.openSettings(main);
        SettingsTest.click(settings, CHECK_CASE_UPDATES);
        return settings;
    }

    @Test
    public void currentCasesGiveNoUpdatesAndAnUnreachableServerANetworkError() throws Exception {
        // The list has a comment line and names only default at revision 1, the built-in pack's
        // revision, so nothing is newer.
        SettingsActivityWithAds settings = checkForUpdates(Robolectric.buildActivity(iLightrActivity.class).setup().get(),
                "# name,revision,url\ndefault,1,BASEdefault.zip\n");
        awaitDialog(settings, R.string.updates_not_available).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Nulling the field keeps the @After method from stopping the server again; the second
        // check then cannot connect and shows network_error.
        server.stop(0);
        server = null;
        SettingsTest.click(settings, CHECK_CASE_UPDATES);
        awaitDialog(settings, R.string.network_error);
    }

    @Test
    public void installedCaseAppearsInTheCaseChoiceAndShows() throws Exception {
        // A green pack named Extra, with every attribute kept.
        zip = caseZip("Extra", 0xFF10E020, "none");
        iLightrActivity main = Robolectric.buildActivity(iLightrActivity.class).setup().get();
        SettingsActivityWithAds settings = checkForUpdates(main, "default,1,BASEdefault.zip\nExtra,1,BASEExtra.zip\n");
        // The first dialog offers the update; the second, update_bg, must also be confirmed before
        // the download starts.
        awaitDialog(settings, R.string.updates_available).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog(settings, R.string.update_bg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls for the toast the same way awaitDialog waits, up to 500 rounds.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Update successfully applied.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ilightr/Extra.zip").isFile());
        // Seven lighters are the six shown in the case choice before any update, plus Extra.
        assertEquals(7, LighterManager.instance.getLighters().size());

        shadowOf(main).clickMenuItem(MENU_CASES);
        Intent choose = shadowOf(main).getNextStartedActivityForResult().intent;
        SelectCaseActivity select = Robolectric.buildActivity(SelectCaseActivity.class, choose).setup().get();
        Gallery gallery = (Gallery) select.findViewById(R.id.gallery);
        assertEquals(7, gallery.getAdapter().getCount());
        // Position 6 is the seventh item, the new case; receiveResult hands the choice's result
        // back to the main screen as if it had returned.
        gallery.performItemClick(null, 6, 6);
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK, shadowOf(select).getResultIntent());

        RecordingGL gl = new RecordingGL();
        iLightrActivityProbe.drawFrame(main, gl.gl);
        assertEquals("Extra", iLightrActivityProbe.lighterName(main));
        // The first texture upload is Extra's body image; its first two bytes are the red and
        // green of 0xFF10E020.
        ByteBuffer body = (ByteBuffer) gl.calls("glTexImage2D").get(0)[8];
        assertEquals(0x10, body.get(0) & 0xFF);
        assertEquals(0xE0, body.get(1) & 0xFF);
    }

    @Test
    public void aCaseWithoutSomeImagesShowsAndOneWithoutASparkAngleLeavesTheOthersLoaded() throws Exception {
        // Both packs are written straight into the storage path before the main screen starts, so
        // they load at startup with no server involved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String dir = EnvironmentUtil.getExternalStoragePath();
        Files.write(new File(dir, "Bare.zip").toPath(), caseZip("Bare", 0xFF10E020, "(springImage|selectorImage)"));
        Files.write(new File(dir, "Odd.zip").toPath(), caseZip("Odd", 0xFF10E020, "sparksEmissionAngle"));
        // Saving the choice before the main screen starts makes Bare the case it opens with.
        new Preferences(RuntimeEnvironment.getApplication()).setSelectedCaseName("Bare");

        iLightrActivity main = Robolectric.buildActivity(iLightrActivity.class).setup().get();
        // Seven lighters are the six built-in ones plus Bare; Odd, without its spark angle, is not
        // among them.
        assertEquals(7, LighterManager.instance.getLighters().size());
        RecordingGL gl = new RecordingGL();
        iLightrActivityProbe.drawFrame(main, gl.gl);
        assertEquals("Bare", iLightrActivityProbe.lighterName(main));

        shadowOf(main).clickMenuItem(MENU_CASES);
        SelectCaseActivity select = Robolectric.buildActivity(SelectCaseActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        Gallery gallery = (Gallery) select.findViewById(R.id.gallery);
        // Bare is preselected at position 6, and the gallery still gives an ImageView for it
        // though its selectorImage was stripped.
        assertEquals(6, gallery.getSelectedItemPosition());
        assertTrue(gallery.getAdapter().getView(6, null, gallery) instanceof ImageView);
    }
}
