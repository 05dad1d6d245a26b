/*
 * Checks URIUtil.openUri, which returns an Object whose kind depends on the URI. It gives a stream
 * for drawable and raw resources, plain files and zip entries named after "!", and an
 * XmlPullParser for xml resources. It returns null for unknown names, other resource types,
 * missing files and other schemes. It also checks that FileUtil.purge deletes a whole tree, and
 * that EnvironmentUtil's storage path needs mounted media.
 */
package com.valsalia.app.simuligter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.valsalia.app.simuligter.prefs.CaseUpdateTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * URIUtil's schemes, FileUtil.purge and EnvironmentUtil's storage checks.
 */
@RunWith(RobolectricTestRunner.class)
public class FileAndUriTest {
    /**
     * A fresh temporary folder for each test holds the files and zips opened below.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Takes an Object because openUri returns one, then copies the stream fully and decodes it as
     * UTF-8.
     */
    private static String read(Object stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        URIUtil.copyStream((InputStream) stream, out);
        return out.toString("UTF-8");
    }

    @Test
    public void opensResourcesByTypeAndName() throws Exception {
        // The drawable stream decodes as an image 64 pixels wide.
        Bitmap flame = BitmapFactory.decodeStream((InputStream) URIUtil.openUri(context, "res:drawable/flame"));
        assertEquals(64, flame.getWidth());
        assertTrue(read(URIUtil.openUri(context, "res:raw/sparker")).startsWith("RIFF"));
        // An xml resource comes back as a parser positioned before the document, not as a stream.
        XmlPullParser parser = (XmlPullParser) URIUtil.openUri(context, "res:xml/lighter_pack_default");
        // Steps past the start-of-document event to the first element.
        while (parser.getEventType() != XmlPullParser.START_TAG) {
            parser.next();
        }
        assertEquals("LighterPack", parser.getName());
        // An unknown name gives null rather than an exception.
        assertNull(URIUtil.openUri(context, "res:drawable/no_such_image"));
        // A string resource is not a type openUri opens, so it also gives null.
        assertNull(URIUtil.openUri(context, "res:string/app_name"));
        // Other schemes are not opened at all.
        assertNull(URIUtil.openUri(context, "http://127.0.0.1/flame.png"));
    }

    @Test
    public void opensFilesAndZipEntries() throws IOException {
        File plain = folder.newFile("case.xml");
        Files.write(plain.toPath(), "<LighterPack/>".getBytes(StandardCharsets.UTF_8));
        assertEquals("<LighterPack/>", read(URIUtil.openUri(context, "file://" + plain.getPath())));
        // A missing file gives null instead of throwing.
        assertNull(URIUtil.openUri(context, "file://" + plain.getPath() + ".missing"));

        File zip = folder.newFile("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Stored entries carry their sizes in the local header, unlike the streamed entry
            // added next.
            CaseUpdateTest.putStored(out, "first.txt", "one".getBytes(StandardCharsets.UTF_8));
            CaseUpdateTest.putStored(out, "second.txt", "two".getBytes(StandardCharsets.UTF_8));
            // written as a stream is: compressed, its sizes after the data
            out.putNextEntry(new ZipEntry("streamed.txt"));
            out.write("three".getBytes(StandardCharsets.UTF_8));
        }
        // The text after "!" names the entry inside the archive given before it.
        assertEquals("two", read(URIUtil.openUri(context, "file://" + zip.getPath() + "!second.txt")));
        // The streamed entry must read back as well as the stored ones.
        assertEquals("three", read(URIUtil.openUri(context, "file://" + zip.getPath() + "!streamed.txt")));
        assertNull(URIUtil.openUri(context, "file://" + zip.getPath() + "!third.txt"));
        // A missing archive gives null, even when the entry name exists elsewhere.
        assertNull(URIUtil.openUri(context, "file://" + zip.getPath() + ".missing!first.txt"));
    }

    @Test
    public void purgeRemovesATreeDepthFirst() throws IOException {
        File root = folder.newFolder("root");
        File nested = new File(root, "a/b");
        assertTrue(nested.mkdirs());
        assertTrue(new File(nested, "c.txt").createNewFile());
        assertTrue(new File(root, "d.txt").createNewFile());
        // The tree holds a nested folder and files at two depths, and purge must remove the root
        // too.
        FileUtil.purge(root);
        assertFalse(root.exists());
        // Purging a root that no longer exists must not throw.
        FileUtil.purge(root);
    }

    @Test
    public void storagePathNeedsMountedMediaAndMarksItsFolder() throws Exception {
        // Robolectric starts with external storage unmounted, so the path lookup throws.
        assertFalse(EnvironmentUtil.externalStorageMediaIsMounted());
        assertThrows(EnvironmentUtil.NoExternalStorageException.class, EnvironmentUtil::getExternalStoragePath);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(EnvironmentUtil.externalStorageMediaIsMounted());
        String path = EnvironmentUtil.getExternalStoragePath();
        // The path is the ilightr folder under external storage, ending in a separator.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ilightr").getPath() + File.separator, path);
        // Getting the path also creates a .nomedia file in that folder.
        assertTrue(new File(path, ".nomedia").isFile());
        // A second call returns the same path.
        assertEquals(path, EnvironmentUtil.getExternalStoragePath());
    }
}
