package com.valsalia.app.simuligter.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A case package's name and revision, read from its manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class CasePackageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private String manifest(String text) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return "file://" + file.getPath();
    }

    @Test
    public void readsNameAndRevisionAndToleratesABadRevision() throws IOException {
        // Built with only a context and a manifest, the pack reports an empty path base.
        CasePackage builtIn = new CasePackage(context, "res:xml/lighter_pack_default");
        assertEquals("default", builtIn.getName());
        assertEquals(1, builtIn.getRevision());
        assertEquals("", builtIn.getPathBase());

        CasePackage pack = new CasePackage(context,
                manifest("<?xml version=\"1.0\"?>\n<LighterPack name=\"Gold\" revision=\"7\"><Lighter/></LighterPack>"),
                "file://pack.zip!");
        assertEquals(7, pack.getRevision());
        assertEquals("Gold", pack.getName());
        assertEquals("file://pack.zip!", pack.getPathBase());

        // A revision that is not a number reads as Integer.MIN_VALUE, while the name is still read
        // from the same element.
        CasePackage bad = new CasePackage(context, manifest("<LighterPack name=\"Odd\" revision=\"seven\"/>"));
        assertEquals(Integer.MIN_VALUE, bad.getRevision());
        assertEquals("Odd", bad.getName());

        // With no file at the path, the name is null and the revision Integer.MIN_VALUE, rather
        // than an exception.
        CasePackage missing = new CasePackage(context, "file://" + folder.getRoot() + "/none.xml");
        assertNull(missing.getName());
        assertEquals(Integer.MIN_VALUE, missing.getRevision());
    }
}
