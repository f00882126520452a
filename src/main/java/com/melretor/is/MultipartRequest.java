package com.melretor.is;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * A utility class to handle <tt>multipart/form-data</tt> requests,
 * the kind of requests that support file uploads.
 *
 * @see MultipartParser To learn the format of uploaded files.
 */

class MultipartRequest {

    /**
     * A parameter can repeat, so each name maps to all of its values in arrival order.
     */
    private Hashtable parameters = new Hashtable();  // name - Vector of values
    private Hashtable files = new Hashtable();       // name - UploadedFile


    /**
     * Constructs a new MultipartRequest to handle the specified request,
     * saving any uploaded files to the given directory.
     */
    MultipartRequest(HttpServletRequest req, String savedir, int maxsize)
            throws IOException {
        // By default a ".$$$" lock file is used to keep uploads from overwriting each other.
        this(req, savedir, maxsize, false);
    }

    /**
     * Constructs a new MultipartRequest to handle the specified request,
     * saving any uploaded files to the given directory.
     *
     * @throws IllegalArgumentException If the save directory isn't writable.
     * @throws IOException              If there's a problem reading or parsing the request.
     */
    MultipartRequest(HttpServletRequest req, String savedir, int maxsize, boolean skipLocking)
            throws IOException {
        // The save directory is checked before parsing, so nothing is read from a request that
        // cannot be saved.
        File dir = new File(savedir);
        if (!dir.canWrite())
            throw new IllegalArgumentException(savedir + " is not writable");

        // Parse the incoming multipart, storing files in the dir provided,
        // and populate the parameters and files tables.
        MultipartParser parser = new MultipartParser(req, maxsize);
        Part part;
        while ((part = parser.readNextPart()) != null) {
            String name = part.getName();
            if (part.isParam()) {
                // It's a parameter part, add it to the vector of values
                ParamPart pt = (ParamPart) part;
                String v = pt.getStringValue();
                Vector ev = (Vector) parameters.get(name);
                if (ev == null) {
                    ev = new Vector();
                    parameters.put(name, ev);
                }
                ev.addElement(v);
            } else if (part.isFile()) {
                // It's a file part
                FilePart ft = (FilePart) part;
                String fn = ft.getFileName();
                if (fn != null) {
                    // Only the last path segment is kept, so a client path cannot choose the
                    // target folder.
                    fn = baseName(fn);
                    String Extension = "";
                    String namePart = "";
                    // Splits off the extension at the last dot. For example, "a.b.txt" gives the
                    // name "a.b" and the extension "txt".
                    int p = fn.lastIndexOf('.');
                    if (p > -1) {
                        Extension = fn.substring(p + 1);
                        namePart = fn.substring(0, p);
                    } else
                        namePart = fn;
                    // Without locking, an existing name gets a random suffix, for example
                    // "a_123456.txt", and is not checked again.
                    if (skipLocking) {
                        File f = new File(savedir + "/" + fn);
                        if (f.exists()) {
                            fn = namePart + "_" + (int) (Math.random() * 1000000);
                            if (Extension.length() > 0)
                                fn += "." + Extension;
                        }
                    } else {
                        int step = 1;
                        boolean flFileLocked = true;
                        // With locking, a name is taken again only when its ".$$$" lock file is
                        // missing. Otherwise it tries "a_1.txt", "a_2.txt" and so on; the counter
                        // is added to the base name and does not pile up.
                        while (flFileLocked) {
                            File f = new File(savedir + "/" + fn);
                            if (f.exists()) {
                                File fl = new File(f.getAbsolutePath() + ".$$$");
                                if (fl.exists()) {
                                    // locked, try the next name
                                    fn = namePart + "_" + step;
                                    if (Extension.length() > 0)
                                        fn += "." + Extension;
                                    step++;
                                } else flFileLocked = false;
                            } else flFileLocked = false;
                        }
                    }
                    // writing file
                    ft.writeTo(new File(savedir + "/" + fn));
                    if (!skipLocking) {
                        File fl = new File(savedir + "/" + fn + ".$$$");
                        // Creates the lock file so that later uploads with the same name pick
                        // another name.
                        fl.createNewFile();
                    }
                    // A repeated file field keeps only the last file.
                    files.put(name, new UploadedFile(dir.toString(), fn, ft.getContentType()));
                }
            } else {
                // It's an empty part, the user chose an empty file
                files.put(name, new UploadedFile(null, null, null));
            }
        }

        // Copies each parameter's last value into the request attributes, so later code can read
        // them from the request.
        Enumeration enk = parameters.keys();
        while (enk.hasMoreElements()){
            String k = (String) enk.nextElement();
            String v = getParameter(k);
            req.setAttribute(k, v);
        }
    
    
    }

    /**
     * Returns the last path segment of the given file name.
     */
    private static String baseName(String fn) throws IOException {
        // Handles both '/' and '\' separators; if neither is present, p is -1 and the whole name
        // is kept.
        int p = Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\'));
        String n = fn.substring(p + 1);
        // Empty, "." or ".." names would point at the directory itself or its parent, so they are
        // rejected.
        if (n.length() == 0 || n.equals(".") || n.equals(".."))
            throw new IOException("Invalid file name: " + fn);
        return n;
    }

    /**
     * Returns a list of parameters names.
     */
    Enumeration getParameterNames() {
        return parameters.keys();
    }

    /**
     * Returns the parameter value, or null.
     */
    String getParameter(String name) {
        try {
            Vector v = (Vector) parameters.get(name);
            if (v == null || v.size() == 0) {
                return null;
            }
            // With repeated values, the last one wins.
            String value = (String) v.elementAt(v.size() - 1);
            return value;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the names of the file parts.
     */
    Enumeration getFileNames() {
        return files.keys();
    }

    /**
     * Returns the filesystem name of the file uploaded, or null.
     */
    String getFileSystemName(String name) {
        try {
            UploadedFile uf = (UploadedFile) files.get(name);
            // An unknown name gives null here through the caught exception.
            return uf.getFileSystemName();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the content type of the file uploaded, or null.
     */
    String getContentType(String name) {
        try {
            UploadedFile uf = (UploadedFile) files.get(name);
            return uf.getContentType();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a File object for the file uploaded, or null,
     * using the file system name.
     */
    File getFile(String name) {
        try {
            UploadedFile uf = (UploadedFile) files.get(name);
            return uf.getFile();
        }
        catch (Exception e) {
            return null;
        }
    }

}
