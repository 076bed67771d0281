/*
 * Manages template packages under the app's files/template directory: it downloads a package as
 * <id>.bpcts, unpacks it, builds package paths and lists entries. The expected flow is
 * downloadTemplate, then unpackTemplate on the returned file's path. Unpacking extracts the outer
 * archive into the template directory and expects a folder named after the archive without its
 * extension. It then extracts each .bpct part inside that folder and deletes the parts and the
 * outer archive.
 */
package cn.norvofen.bigcaption.utils;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.models.RemoteTemplatePackage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TemplateFiles {

    public static final String TEMPLATE_DIR = "template";
    public static final String CONFIG_FILE = "config.json";
    public static final String ICON_FILE = "icon.png";
    public static final String PACKAGE_FILE = "0.bpcts";
    public static final String PART_FILE_EXT = ".bpct";
    public static final String CONFIG_JSON = "config.json";
    public static final String ICON_PNG = "icon.png";

    public static final int DEFAULT_INT = 0;
    public static final String DEFAULT_ID = "0";
    public static final String DEFAULT_KEY = "0";

    public TemplateFiles() {
    }

    /**
     * Returns null for a null package or any IOException, including a missing template directory
     * when the output file is opened. An existing file with the same name is deleted first, but a
     * copy that fails partway is left on disk.
     */
    public static File downloadTemplate(RemoteTemplatePackage rtp) {
        if (rtp == null) {
            return null;
        }

        File templateFile = null;
        try {
            String name = rtp.getId() + ".bpcts";
            String path = Application.appContext.getFilesDir().getAbsolutePath() + "/template/";
            templateFile = new File(path, name);
            if (templateFile.exists()) {
                templateFile.delete();
            }
            URL url = new URL(rtp.getUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.connect();
                // Try-with-resources closes both streams before the finally block disconnects.
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(templateFile)) {
                    int bufferSize = 8192;
                    byte[] data = new byte[bufferSize];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            templateFile = null;
            e.printStackTrace();
        }
        return templateFile;
    }

    /**
     * Returns false, rather than creating the directory, when the template directory is missing.
     * Example: path ".../template/42.bpcts" expects the folder template/42 after extraction.
     */
    public static boolean unpackTemplate(String path) {
        try {
            long t1 = System.currentTimeMillis();
            File dest = new File(Application.appContext.getFilesDir().getAbsolutePath() + "/template/");
            if (!dest.exists() || !dest.isDirectory()) {
                return false;
            }
            File zipFile = new File(path);
            FileUtil.unzipFile(zipFile, dest);
            // A file name without a dot makes lastIndexOf return -1, so substring throws; the
            // catch turns that into false.
            String dname = zipFile.getName().substring(0, zipFile.getName().lastIndexOf("."));
            File destDir = new File(dest, dname);
            if (!destDir.exists() || !destDir.isDirectory()) {
                return false;
            }
            String files[] = destDir.list();
            if (files == null) {
                return false;
            }
            for (String file : files) {
                // Each part is extracted into the same folder and then deleted.
                if (file.endsWith(PART_FILE_EXT)) {
                    File f = new File(destDir, file);
                    FileUtil.unzipFile(f, destDir);
                    f.delete();
                }
            }
            // The outer archive is removed only after every part has been extracted.
            zipFile.delete();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Example: "42" gives <filesDir>/template/42.bpcts, matching the name downloadTemplate writes.
     */
    public static String getTemplatePath(String path) {
        return Application.appContext.getFilesDir().getAbsolutePath() + File.separatorChar + TEMPLATE_DIR + File.separatorChar + path + ".bpcts";
    }

    /**
     * Returns raw entry names, both files and folders, in the order File.list gives them, or null
     * when the directory is missing.
     */
    public static List<String> listTemplates() {
        String destDir = Application.appContext.getFilesDir() + "/template/";
        File dest = new File(destDir);
        if (dest.exists() && dest.isDirectory()) {
            List<String> names = new ArrayList();
            File f = null;
            for (String file : dest.list()) {
                f = new File(destDir + file);
                names.add(file);
            }
            return names;
        } else {
            return null;
        }
    }
}
