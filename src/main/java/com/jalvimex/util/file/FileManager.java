/*
 * File-system helpers for directory deletion, existence checks, zip extraction and text read/write
 * by path, plus Context-based helpers on the app's private files directory. unzip creates the
 * target directory, streams each entry that resolves inside it to disk, and then deletes the
 * archive; it reports IO errors only by printing them. readStringFromFile skips a leading
 * byte-order mark and ends each returned line with a newline. The static read joins lines with no
 * separator and returns null on failure.
 */
package com.jalvimex.util.file;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.BOMInputStream;

public class FileManager {
	
	public void deleteDir(String pathname) throws IOException{
		FileUtils.deleteDirectory(new File(pathname));
	}
	
	public boolean exists(String pathname){
		File file = new File(pathname);
		boolean exists = file.exists();
		return exists;
	}
	
	
	public void unzip(String _zipFile, String _targetLocation){

		//create target location folder if not exist
		createDestinationDirIfNotExisting(_targetLocation);

		byte[] buffer = new byte[1024];

		try {

			//get the zip file content
			FileInputStream fis = new FileInputStream(_zipFile);
			ZipInputStream zis = new ZipInputStream(fis);
			//get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();

			while(ze != null){

				String fileName = ze.getName();
				// Entry names may contain ".." segments. The isInsideDir check below resolves the
				// path canonically and silently skips any entry that would land outside
				// _targetLocation.
				File newFile = new File(_targetLocation + File.separator + fileName);

				if (!isInsideDir(new File(_targetLocation), newFile)) {
					zis.closeEntry();
					ze = zis.getNextEntry();
					continue;
				}

				//create all non exists folders
				//else you will hit FileNotFoundException for compressed folder
				new File(newFile.getParent()).mkdirs();

				// A directory entry gets only the folders created above. A file entry is copied
				// through the 1 KB buffer until read returns -1 at the end of the entry.
				if(!ze.isDirectory()) {
					FileOutputStream fos = new FileOutputStream(newFile);             

					int len;
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}

					fos.close();
				}
				zis.closeEntry();
				ze = zis.getNextEntry();
			}
			zis.closeEntry();
			zis.close();
			fis.close();
			// Reached only when every entry was processed without an IOException, so a failed
			// extraction leaves the zip in place.
			new File(_zipFile).delete();

		}catch(IOException ex){
			ex.printStackTrace();
		}
	}

	public String readStringFromFile(String file) throws FileNotFoundException {
		BOMInputStream bomIn = new BOMInputStream(new FileInputStream(file));
		Scanner in = new Scanner(bomIn);
		String body = "";
		try {
			while (in.hasNext()) {
				String line = in.nextLine();
				body += line + "\n";
			}
		} finally {
			in.close();
		}
		return body;
	}

	public void writeStringToFile(String file, String content) throws IOException {
		FileUtils.writeStringToFile(new File(file), content);
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Appending the separator stops a sibling such as /data/outX from passing as inside
		// /data/out. The equals branch accepts the directory itself.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	private void createDestinationDirIfNotExisting(String _targetLocation) {
		File d = new File(_targetLocation);      
		if(!d.exists()){
			d.mkdirs();
		}
	}

	public void deleteIfExists(String file){
		File f = new File(file);
		// Directories are never removed here; deleteDir handles those.
		if(!f.isDirectory()&&f.exists()){
        	f.delete();
		}
	}

	public static String read(Context context, String fileName) {
		try {
			FileInputStream fis = context.openFileInput(fileName);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				while ((line = bufferedReader.readLine()) != null) {
					// readLine strips line terminators and nothing is appended back, so "a\nb"
					// comes back as "ab".
					sb.append(line);
				}
			} finally {
				bufferedReader.close();
			}
			return sb.toString();
		} catch (FileNotFoundException fileNotFound) {
			return null;
		} catch (IOException ioException) {
			return null;
		}
	}

	public static boolean create(Context context, String fileName, String jsonString){
		String FILENAME = fileName;
		FileOutputStream fos;
		try {
			fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			// With a null string the file is still created, or truncated if it exists, and left
			// empty.
			if(jsonString != null) {
				fos.write(jsonString.getBytes());
			}
			fos.close();
		}catch (FileNotFoundException fileNotFound) {
			return false;
		}catch (IOException ioException) {
			return false;
		}
		return true;
	}

	public static boolean isFilePresent(Context context, String fileName) {
		String path = context.getFilesDir().getAbsolutePath() + "/" + fileName;
		File file = new File(path);
		return file.exists();
	}
}
