/*
 * Holds a case package's manifest location and path base, and reads its name and revision from the
 * manifest only when they are first asked for. getName and getRevision call load while their field
 * still holds its unset value. load opens the manifest through URIUtil, wraps a raw stream in a
 * pull parser if needed, and hands the parser to parseManifest, which fills both fields from the
 * first LighterPack start tag. Parse and number errors are logged and leave the fields unset, so
 * the next getter call reads the manifest again.
 */
package com.valsalia.app.simuligter.model;

import android.content.Context;
import android.util.Log;

import com.valsalia.app.simuligter.util.URIUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Provides basic information about a case package, read lazily from its manifest.
 */
public final class CasePackage {

    public static final String TAG = "iLightr.CasePackage";

    private Context context;
    private String manifestLocation;
    private String pathBase;
    private String name;
    /**
     * Integer.MIN_VALUE marks the revision as not yet read; getRevision reloads the manifest while
     * it holds this value.
     */
    private int revision = Integer.MIN_VALUE;

    public CasePackage(Context context, String manifestLocation) {
        // Uses an empty path base.
        this(context, manifestLocation, "");
    }

    public CasePackage(Context context, String manifestLocation, String pathBase) {
        this.context = context;
        this.manifestLocation = manifestLocation;
        this.pathBase = pathBase;
    }

    private void load() {
        // openUri may give back a ready parser or a raw stream; any other result leaves name and
        // revision unset.
        Object manifest = URIUtil.openUri(context, manifestLocation);
        if (manifest instanceof XmlPullParser) {
            parseManifest((XmlPullParser) manifest);
        } else if (manifest instanceof InputStream) {
            InputStream is = (InputStream) manifest;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // Attributes are looked up with a null namespace in parseManifest, so namespace
                // handling is turned off.
                factory.setNamespaceAware(false);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new InputStreamReader(is));
                parseManifest(parser);
            } catch (XmlPullParserException e) {
                Log.e(TAG, "error", e);
            } finally {
                // The stream is closed here whether parsing succeeds or not; a failing close is
                // ignored.
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Parse the case package manifest using the specified parser.  This method can set both name
     * and revision properties if the manifest is formatted correctly.
     */
    private void parseManifest(XmlPullParser parser) {
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Only the first LighterPack element is read, and the loop stops right after
                    // it, so later elements and the rest of the document are never parsed.
                    if (parser.getName().equals("LighterPack")) {
                        name = parser.getAttributeValue(null, "name");
                        String revisionStr = parser.getAttributeValue(null, "revision");
                        // A missing or non-numeric revision throws NumberFormatException, caught
                        // below, after name has already been set.
                        revision = Integer.parseInt(revisionStr);
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "error", e);
        } catch (NumberFormatException e) {
            Log.e(TAG, "error", e);
        } catch (IOException e) {
            Log.e(TAG, "error", e);
        }
    }

    public String getManifestLocation() {
        return manifestLocation;
    }

    public String getName() {
        if (name == null) {
            load();
        }
        return name;
    }

    public String getPathBase() {
        return pathBase;
    }

    public int getRevision() {
        if (revision == Integer.MIN_VALUE) {
            load();
        }
        return revision;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CasePackage[");
        sb.append("manifestLocation=").append(manifestLocation);
        // Calls the getters rather than reading the fields, so printing can trigger a manifest
        // read.
        sb.append(",name=").append(getName());
        sb.append(",revision=").append(getRevision());
        sb.append("]");
        return sb.toString();
    }
}
