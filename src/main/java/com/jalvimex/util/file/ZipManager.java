/*
 * Zips a list of files into one archive, or extracts an archive into a base directory, depending
 * on which constructor configured the instance. zip() needs the String[] constructor, which sets
 * _files. unzip() needs the base-directory constructor, which sets _baseDir. zip() stores every
 * file flat under its name after the last "/". unzip() writes each entry that resolves inside the
 * base directory and returns the absolute paths written, or null if anything throws.
 */
package com.jalvimex.util.file;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipManager {

    private static final int  BUFFER = 2048;

    private String _zipFile; 
    private String _baseDir;
    private String [] _files; 

    public ZipManager(String[] files, String zipFile) { 
        _files = files; 
        _zipFile = zipFile; 
    } 

    public ZipManager(String base, String zipFile) {
        _baseDir = base;
        _zipFile = zipFile;
    } 

    public void zip() throws IOException {
        try  { 
            BufferedInputStream origin = null; 
            FileOutputStream dest = new FileOutputStream(_zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest)); 
            byte data[] = new byte[BUFFER];

            for(int i = 0; i < _files.length; i++) { 
                Log.v("Compress", "Adding: " + _files[i]); 
                FileInputStream fi = new FileInputStream(_files[i]); 
                origin = new BufferedInputStream(fi, BUFFER); 

                // For example, "/sdcard/a/b/log.txt" becomes entry "log.txt". A path with no "/"
                // gives lastIndexOf -1, so the whole string is used as the entry name.
                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) { 
                    out.write(data, 0, count); 
                } 
                origin.close(); 
            } 

            out.close(); 
        } catch(Exception e) { 
            e.printStackTrace(); 
            // The exception is printed and then rethrown, so callers still see the failure.
            throw e;
        } 

    } 

    public List<String> unzip() { 
        try  { 
            List<String> result = new ArrayList<String>();
            BufferedOutputStream dest = null;
            // ZipFile reads the archive's central directory, so each entry's stream can be opened
            // directly as it is enumerated.
            ZipFile zipFile = new ZipFile(_zipFile);
            Enumeration zipFileEntries = zipFile.entries();
            while (zipFileEntries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)zipFileEntries.nextElement();
                System.out.println("Extracting: " +entry); 
                BufferedInputStream is = new 
                BufferedInputStream(zipFile.getInputStream(entry)) ;
                int currentByte;
                // establish buffer for writing file
                byte data[] = new byte[BUFFER];

                // write the current file to disk
                File destFile = new File(_baseDir, entry.getName());
                // A null _baseDir is checked against the canonical path of the working directory.
                // This matches how new File(null, name) resolves the entry relative to it.
                if (!isInsideDir(new File(_baseDir == null ? "" : _baseDir), destFile)) {
                    is.close();
                    continue;
                }
                // Any existing file at that path is removed first. Parent folders are not created
                // here, so FileOutputStream needs them to exist already.
                destFile.delete();
                FileOutputStream fos = new FileOutputStream(destFile);

                dest = new 
                BufferedOutputStream(fos, BUFFER);

                // read and write until last byte is encountered 
                while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, currentByte);
                }
                dest.flush();
                dest.close();
                is.close();
                // Only files actually written are reported; skipped entries are not in the
                // returned list.
                result.add(destFile.getAbsolutePath());
            } 
            return result;
        } catch(Exception e) { 
            e.printStackTrace(); 
        } 
        return null;
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

}
