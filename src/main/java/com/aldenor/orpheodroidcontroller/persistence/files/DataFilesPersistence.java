/*
 * Stores the downloaded content as plain files under a persistence folder in the app's private
 * files directory. The application goes in application.xml, and each tour goes in tours/<encoded
 * id>.xml, beside a .properties file with its last-modified value. Each source gets a Properties
 * record under sources/, named by its encoded URI. XML goes through the Simple XML Persister and
 * records through java.util.Properties. The read, write, store and loadSource helpers synchronize
 * on the instance, so calls on one instance do not interleave on a file. Each call runs on the
 * caller's thread and calls its handler before returning, and a successful save is not reported.
 */
package com.aldenor.orpheodroidcontroller.persistence.files;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.R;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Keeps the content in files of the app's own storage: the application and each tour as XML, and
 * one record per downloaded source, named after its URI.
 */
public class DataFilesPersistence implements IDataPersistence {

    private final Context context;
    private final File root;

    public DataFilesPersistence(Context context) {
        // The application context is kept, so holding this object does not keep the passed
        // Activity alive.
        this.context = context.getApplicationContext();
        this.root = new File(this.context.getFilesDir(), "persistence");
    }

    @Override
    public void saveApplication(Application application, PersistenceHandler handler) {
        write(application, file("application.xml"), handler);
    }

    @Override
    public void getApplication(PersistenceHandler handler) {
        Application application = read(Application.class, file("application.xml"), handler);
        // read has already reported any failure and returned null, so success is signalled only
        // for a loaded object.
        if (application != null) handler.onSuccessLoadApplication(application);
    }

    @Override
    public void saveTour(Tour tour, PersistenceHandler handler) {
        write(tour, file("tours/" + encode(tour.getId()) + ".xml"), handler);
    }

    @Override
    public void getTour(String tourId, PersistenceHandler handler) {
        Tour tour = read(Tour.class, file("tours/" + encode(tourId) + ".xml"), handler);
        if (tour != null) handler.onSuccessLoadTour(tour);
    }

    @Override
    public void saveTourLastModified(String tourId, String lastModified) {
        Properties properties = new Properties();
        // Properties cannot hold a null value, so a missing value is stored as an empty string.
        properties.setProperty("lastModified", lastModified == null ? "" : lastModified);
        // A null handler makes a failed write silent.
        store(properties, file("tours/" + encode(tourId) + ".properties"), null);
    }

    @Override
    public void saveSource(SourceDB source, PersistenceHandler handler) {
        Properties properties = new Properties();
        properties.setProperty("fileName", source.getFileName());
        properties.setProperty("filePath", source.getFilePath());
        properties.setProperty("filesize", String.valueOf(source.getFilesize()));
        // The record is keyed by URI, so saving the same URI again overwrites the earlier record.
        store(properties, sourceFile(source.getUri()), handler);
    }

    @Override
    public void getSourceByUri(String uri, PersistenceHandler handler) {
        SourceDB source = loadSource(uri);
        if (source != null) {
            handler.onSuccessLoadSource(source);
        } else {
            // No record and a record whose file is gone both end here, reported as an IOException.
            handler.onFailure(new IOException("No source saved for " + uri));
        }
    }

    @Override
    public boolean isSourceSaved(String uri) {
        return loadSource(uri) != null;
    }

    @Override
    public boolean areSourcesSaved(Asset asset) {
        // No source list counts as saved, and an empty list also falls through the loop to true.
        if (asset.getSourceList() == null) return true;
        for (Source source : asset.getSourceList()) {
            if (!isSourceSaved(source.getUri())) return false;
        }
        return true;
    }

    @Override
    public String[] getServerURIs() {
        return new String[]{context.getString(R.string.server_url)};
    }

    /**
     * @return the saved record of the source, or null when there is none or its file is gone
     */
    private synchronized SourceDB loadSource(String uri) {
        File file = sourceFile(uri);
        if (!file.exists()) return null;
        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(file)) {
            properties.load(input);
        } catch (IOException e) {
            return null;
        }
        String filePath = properties.getProperty("filePath");
        // A record counts only while the file it points at is still on disk.
        if (filePath == null || !new File(filePath).exists()) return null;
        // filesize falls back to 0 when the key is absent.
        return new SourceDB(uri, properties.getProperty("fileName"), filePath,
                Long.parseLong(properties.getProperty("filesize", "0")));
    }

    private File sourceFile(String uri) {
        // For example, "a/b c.mp3" encodes to "a%2Fb+c.mp3", so the whole URI becomes one file
        // name directly under sources/.
        return file("sources/" + encode(uri));
    }

    private File file(String name) {
        return new File(root, name);
    }

    private static String encode(String name) {
        try {
            // Every Java platform must support UTF-8, so the catch is not expected to run.
            return URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void write(Object object, File file, PersistenceHandler handler) {
        try {
            // Creates the root or tours/ folder on the first save, so the file can be opened.
            file.getParentFile().mkdirs();
            new Persister().write(object, file);
        } catch (Exception e) {
            if (handler != null) handler.onFailure(e);
        }
    }

    private synchronized <T> T read(Class<T> type, File file, PersistenceHandler handler) {
        try {
            // false turns off strict mode, so elements and attributes with no mapped field are
            // skipped instead of failing the read.
            return new Persister().read(type, file, false);
        } catch (Exception e) {
            handler.onFailure(e);
            return null;
        }
    }

    private synchronized void store(Properties properties, File file, PersistenceHandler handler) {
        file.getParentFile().mkdirs();
        // FileOutputStream truncates an existing file, so the whole record is replaced.
        try (OutputStream output = new FileOutputStream(file)) {
            properties.store(output, null);
        } catch (IOException e) {
            if (handler != null) handler.onFailure(e);
        }
    }
}
