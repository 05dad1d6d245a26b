/*
 * Finds lighter-case packages, loads their lighter definitions, selects the chosen lighter and
 * downloads newer packages. reset() first rebuilds the package list from the built-in XML resource
 * and from each ZIP in external storage that carries a manifest named after the archive. It then
 * parses every manifest's Lighter tags into the shared lighters list, resolving image paths
 * against that package's path base. checkForUpdate() compares a remote list of revisions with the
 * installed packages, and update() downloads the returned URLs and ends with reset() so that new
 * archives are loaded.
 */
package com.valsalia.app.simuligter.model;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.valsalia.app.simuligter.iLightr;
import com.valsalia.app.simuligter.prefs.Preferences;
import com.valsalia.app.simuligter.util.EnvironmentUtil;
import com.valsalia.app.simuligter.util.URIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LighterManager implements Serializable {
    public static final String TAG = "LighterManager";

    private Context context;
    /**
     * Rebuilt by scanPackages(); the built-in resource package is always first.
     */
    private ArrayList<CasePackage> packages = new ArrayList<CasePackage>();
    /**
     * Filled by loadPackages() in package order; getLighter() and getLighters() read it directly.
     */
    private ArrayList<Lighter> lighters = new ArrayList<Lighter>();
    private Preferences preferences;
    public static LighterManager instance;
    
    public LighterManager(Context context, Preferences preferences){
    	// The static field is set before reset() runs, so instance() returns this object even
    	// while its packages are still loading.
    	instance = this;
    	this.context = context;
    	this.preferences = preferences;
    	reset();
    }

    /**
     * Creates the manager lazily from the application's static context and preferences;
     * synchronized, so concurrent first calls build only one.
     */
    synchronized public static LighterManager instance() {
        if(instance == null){
            instance = new LighterManager(iLightr.instance, Preferences.instance);
        }
        return instance;
    }

    private void loadPackages(){
        // Cleared first so that a reset replaces all lighters rather than appending duplicates.
        lighters.clear();
        for(CasePackage p : packages){
            InputStream is = null;
            try{
                // openUri may give a raw stream or a ready parser; any other result is skipped,
                // and that package adds no lighters.
                Object obj = URIUtil.openUri(context, p.getManifestLocation());
                if(obj instanceof InputStream){
                    is = (InputStream)obj;
                    try{
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(false);
                        XmlPullParser parser = factory.newPullParser();
                        parser.setInput(new InputStreamReader(is));
                        parsePackage(parser, p.getPathBase());
                    }finally{
                        // Only a stream opened here is closed; a parser handed back by openUri is
                        // left as it is.
                        is.close();
                    }
                }else if(obj instanceof XmlPullParser){
                    parsePackage((XmlPullParser) obj, p.getPathBase());
                }
            }catch(XmlPullParserException e){
                // A failure in one package is logged and the loop moves on to the next package.
                Log.e(TAG, "error", e);
            }catch(IOException e){
                Log.e(TAG, "error", e);
            }
        }
    }

    private CasePackage packageForName(String name){
        for(CasePackage p : packages){
            if(p.getName().equals(name)){
                return p;
            }
        }
        return null;
    }

    /**
     * Walks every parse event and builds one Lighter from each Lighter start tag's attributes;
     * other tags are ignored.
     */
    private void parsePackage(XmlPullParser parser, String pathBase){
        try{
            int eventType = parser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT){
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if(tagName.equals("Lighter")){
                            Lighter lighter = new Lighter(context);
                            lighter.name = parser.getAttributeValue(null, "name");
                            lighter.selectorImage = parseUri(parser.getAttributeValue(null, "selectorImage"), pathBase);
                            lighter.bodyImage = parseUri(parser.getAttributeValue(null, "bodyImage"), pathBase);
                            lighter.lidImage = parseUri(parser.getAttributeValue(null, "lidImage"), pathBase);
                            lighter.sparkerImage = parseUri(parser.getAttributeValue(null, "sparkerImage"), pathBase);
                            lighter.sparkerHighlightImage = parseUri(parser.getAttributeValue(null, "sparkerHighlightImage"), pathBase);
                            lighter.springImage = parseUri(parser.getAttributeValue(null, "springImage"), pathBase);
                            lighter.sparkImage = parseUri(parser.getAttributeValue(null, "sparkImage"), pathBase);
                            lighter.bodyPosition = parsePoint(parser.getAttributeValue(null, "bodyPosition"));
                            lighter.lidPosition = parsePoint(parser.getAttributeValue(null, "lidPosition"));
                            lighter.lidPivotOffset = parsePoint(parser.getAttributeValue(null, "lidPivotOffset"));
                            lighter.sparkerPosition = parsePoint(parser.getAttributeValue(null, "sparkerPosition"));
                            lighter.springPosition = parsePoint(parser.getAttributeValue(null, "springPosition"));
                            lighter.springPivotOffset = parsePoint(parser.getAttributeValue(null, "springPivotOffset"));
                            lighter.sparksEmissionPos = parsePoint(parser.getAttributeValue(null, "sparksEmissionPosition"));
                            // Integer.parseInt on a missing attribute (null) or non-numeric text
                            // throws NumberFormatException, caught below.
                            lighter.sparksEmissionAngle = Integer.parseInt(parser.getAttributeValue(null, "sparksEmissionAngle"));
                            // Each lighter is added only after all its attributes parse, so a
                            // failing tag adds nothing.
                            lighters.add(lighter);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }
        }catch(XmlPullParserException e){
            Log.e(TAG, "parsePackage", e);
        }catch(IOException e){
            Log.e(TAG, "parsePackage", e);
        }catch(NumberFormatException e){
            // A missing or malformed number ends this package's lighters; the other packages load.
            Log.e(TAG, "parsePackage", e);
        }
    }

    /**
     * Splits at the first comma, for example "12.5,40" gives (12.5, 40); text without a comma, or
     * null, gives null.
     */
    private PointF parsePoint(String str){
        PointF point = null;
        if(str != null){
            int commaIndex = str.indexOf(",");
            if(commaIndex > -1){
                // A non-number on either side throws NumberFormatException, which parsePackage
                // catches.
                float x = Float.parseFloat(str.substring(0, commaIndex));
                float y = Float.parseFloat(str.substring(commaIndex + 1));
                point = new PointF(x, y);
            }
        }
        return point;
    }

    // URIs without a scheme are resolved against the package's path base; a missing one stays null
    private String parseUri(String uri, String pathBase){
        // A value with any colon, such as "res:drawable/x", is kept; "body.png" becomes the path
        // base followed by "body.png".
        if(uri == null || uri.indexOf(':') != -1){
            return uri;
        }else{
            return pathBase + uri;
        }
    }

    private void scanPackages(){
        packages.clear();
        // The built-in package is added before storage is checked, so it is present even with no
        // external storage.
        packages.add(new CasePackage(context, "res:xml/lighter_pack_default"));
        try{
            File dir = new File(EnvironmentUtil.getExternalStoragePath());
            // A folder that cannot be listed gives null: only the built-in package is loaded then.
            String[] fileNames = dir.list();
            for(String fileName : fileNames != null ? fileNames : new String[0]){
                // The suffix test ignores case, and the last four characters are cut either way:
                // "Gold.ZIP" gives package name "Gold".
                if(fileName.toLowerCase().endsWith(".zip")){
                    String packageName = fileName.substring(0, fileName.length()-4);
                    try{
                        ZipFile zipFile = new ZipFile(dir.getPath() + File.separator + fileName);
                        String manifestPath = packageName + ".xml";
                        // An archive counts as a package only if it holds an entry named after
                        // itself, such as "Gold.xml" inside "Gold.zip".
                        ZipEntry zipEntry = zipFile.getEntry(manifestPath);
                        if(zipEntry != null){
                            // The "!" marks where the archive path ends and entry names begin, so
                            // manifest and image URIs point inside the ZIP.
                            String pathBase = "file://" + dir.getPath() + File.separator + fileName + "!";
                            packages.add(new CasePackage(context, pathBase + manifestPath, pathBase));
                        }
                        // Only the manifest's presence is checked here; the archive is reopened
                        // later through the stored URI.
                        zipFile.close();
                    }catch(IOException e){
                        Log.e(TAG, "error processing archive: " + fileName, e);
                    }
                }
            }
        }catch(EnvironmentUtil.NoExternalStorageException e){}
    }

    // Each non-comment line of the update list is "name,revision,url"
    public ArrayList<String> checkForUpdate() throws IOException{
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(iLightr.instance.getCaseUpdateUrl());
        HttpResponse response = client.execute(request);
        // Any status other than 200 returns null, whereas an empty list means the request
        // succeeded and nothing is newer.
        if (response.getStatusLine().getStatusCode() == 200) {
            ArrayList<String> updates = new ArrayList<String>();
            HttpEntity entity = response.getEntity();
            InputStream ips = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(ips));
            String line;
            while((line = reader.readLine()) != null){
                line = line.trim();
                // Blank lines and lines starting with '#' are skipped.
                if(line.length() > 0 && line.charAt(0) != '#'){
                    String[] fields = line.split(",");
                    boolean update = false;
                    CasePackage pkg = packageForName(fields[0]);
                    if(pkg != null){
                        int currentVersion = pkg.getRevision();
                        int latestVersion = Integer.parseInt(fields[1]);
                        // With the installed revision at 2 and the line "name,3,url", 2 < 3, so
                        // the URL is added; an equal or lower revision adds nothing.
                        if(currentVersion < latestVersion){
                            update = true;
                        }
                    }else{
                        // A package that is not installed is always offered, whatever the revision
                        // field holds.
                        update = true; // not found
                    }

                    if(update){
                        // A line with fewer than three fields throws
                        // ArrayIndexOutOfBoundsException here, out of this method.
                        String url = fields[2];
                        updates.add(url);
                    }
                }
            }
            return updates;
        }else{
            return null;
        }
    }

    public Lighter getLighter(){
        // Defaults to the first lighter, which comes from the built-in package; an empty list
        // makes get(0) throw IndexOutOfBoundsException.
        Lighter result = lighters.get(0);
        String name = preferences.getSelectedCaseName();
        if(name != null){
            for(Lighter l : lighters){
                // The loop does not stop at a match, so if names repeat the last lighter with that
                // name wins; with no match the default stays.
                if(l.name.equals(name)){
                    result = l;
                }
            }
        }
        // The chosen lighter is reset before it is returned, so every caller gets it in its
        // starting state.
        result.reset();
        return result;
    }

    public ArrayList<Lighter> getLighters(){
        // Returns the live list, which the next reset() clears and refills.
        return lighters;
    }

    public void reset(){
    	// The order matters: loadPackages() reads the list that scanPackages() has just rebuilt.
    	scanPackages();
    	loadPackages();
    }

    public boolean update(List<String> updates){
        try{
            DefaultHttpClient client = new DefaultHttpClient();
            for(String url : updates){
                // The saved name is the text after the last '/', so a URL ending in "Gold.zip" is
                // written as "Gold.zip".
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                HttpGet request = new HttpGet(url);
                HttpResponse response;
                try{
                    response = client.execute(request);
                    StatusLine status = response.getStatusLine();
                    if(status.getStatusCode() == 200){
                        InputStream is = null;
                        FileOutputStream fos = null;
                        try{
                            HttpEntity entity = response.getEntity();
                            is = entity.getContent();
                            fos = new FileOutputStream(EnvironmentUtil.getExternalStoragePath() + fileName);
                            byte[] buf = new byte[16*1024];
                            int bytesRead;
                            while((bytesRead = is.read(buf)) > -1){
                                fos.write(buf, 0, bytesRead);
                            }
                        }catch(EnvironmentUtil.NoExternalStorageException e){
                            // Without external storage this URL is skipped; finally still closes
                            // the input stream before the next URL.
                            continue;
                        }finally{
                            if(is != null){
                                is.close();
                            }
                            if(fos != null){
                                fos.close();
                            }
                        }
                    }else{
                        // The first non-200 response ends the whole run; files already written
                        // stay, and the remaining URLs are not fetched.
                        return false;
                    }
                }catch(IOException e){
                    Log.e(TAG, "error in update", e);
                    return false;
                }
            }
            return true;
        }finally{
            // Runs on success and on failure, rescanning storage so that any archives that
            // downloaded become loaded packages.
            reset();
        }
    }
}
