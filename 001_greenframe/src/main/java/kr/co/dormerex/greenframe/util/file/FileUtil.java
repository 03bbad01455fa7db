package kr.co.dormerex.greenframe.util.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kr.co.dormerex.greenframe.util.bundle.BundleUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;

/**
 * This is a static Utility class form FileDirectory access.
 * 
 *
 */
public class FileUtil {
	private static Log log = LogFactory.getLog(FileUtil.class.getName());

	/**
	 * Writes a String to a file creating the file if it does not exist.
	 *
	 * @param file
	 *            the file to write
	 * @param data
	 *            the content to write to the file
	 * @param encoding
	 *            the encoding name (not applied, the platform default is used)
	 * @throws IOException
	 *             in case of an I/O error
	 */
	public static void writeStringToFile(File file, String data, String encoding)
			throws IOException {
		if (encoding == null) {
			encoding = "UTF-8";
		}
		// The false argument truncates any existing content instead of appending to it.
		BufferedWriter  output = new BufferedWriter(new FileWriter(file, false));
		try {
			output.append(data);
			output.flush();
		} finally {
			// close() runs even if append throws, so the file handle is released on error.
			output.close();
		}
	}

	/**
	 * Get the list of files that are located on the input dir.
	 * 
	 * @param fileDir -
	 *            directory path
	 * @param filtername -
	 *            file name suffix to accept
	 * @param watchInnerDirs -
	 *            whether need check the file that located in subdirs or not.
	 * @return List<File>
	 * @throws Exception
	 */
	public static List<File> getFileList(File fileDir, String filtername,
			boolean watchInnerDirs) throws Exception {

		// filter name changed to upper case.
		filtername = filtername.toUpperCase();

		// A plain file is returned alone if its name matches, giving a list of zero or one.
		// Anything that is not a file is walked as a directory. A null filtername throws
		// NullPointerException at the upper-casing above.
		if (fileDir.isFile()) {
			List<File> list = new ArrayList<File>();
			addFile(fileDir, filtername, list);
			return list;
		} else {
			return getFilesInDirectory(fileDir, filtername, watchInnerDirs);

		}
	}

	/**
	 * Get the list of files that are located on the input bundle resource dir.
	 * 
	 * @param bundle -
	 *            bundle
	 * @param dir -
	 *            resource dir
	 * @param filtername -
	 *            file name suffix to accept
	 * @param watchInnerDirs -
	 *            whether need check the file that located in subdirs or not.
	 * @return List<File>
	 * @throws Exception
	 */
	public static List<File> getFileList(Bundle bundle, String dir,
			String filtername, boolean watchInnerDirs) throws Exception {

		File file = BundleUtil.getBundleResource(bundle, dir);

		// filter name changed to upper case.
		filtername = filtername.toUpperCase();

		if (file.isFile()) {
			List<File> list = new ArrayList<File>();
			addFile(file, filtername, list);
			return list;
		} else {
			return getFilesInDirectory(file, filtername, watchInnerDirs);
		}
	}

	/**
	 * Like getFileList for a bundle, but returns bare names without their directories. Matches
	 * from different subdirectories can therefore repeat.
	 */
	public static List<String> getFileNameList(Bundle bundle, String dir,
			String filtername, boolean watchInnerDirs) throws Exception {

		File file = BundleUtil.getBundleResource(bundle, dir);

		// filter name changed to upper case.
		filtername = filtername.toUpperCase();

		// A missing bundle resource yields an empty list instead of an exception.
		if (file == null) {
			return new ArrayList<String>();
		} else {

			if (file.isFile()) {
				List<String> list = new ArrayList<String>();
				addFileName(file, filtername, list);
				return list;
			} else {
				return getFileNamesInDirectory(file, filtername, watchInnerDirs);
			}
		}
	}

	/**
	 * Depth-first walk. Each subdirectory's matches are inserted where that directory appears in
	 * listFiles order, and the platform does not sort that order.
	 */
	private static List<File> getFilesInDirectory(File aStartingDir,
			String filtername, boolean watchInnerDirs) {

		List<File> list = new ArrayList<File>();
		filtername = filtername.toUpperCase();

		File[] filesAndDirs = aStartingDir.listFiles();

		List<File> filesDirs = Arrays.asList(filesAndDirs);
		Iterator<File> iter = filesDirs.iterator();

		while (iter.hasNext()) {
			File file = iter.next();

			if (file.isFile()) {
				addFile(file, filtername, list);
			} else {
				// must be a directory
				// recursive call!
				if (watchInnerDirs) {
					List<File> deeperList = getFilesInDirectory(file, filtername,
							watchInnerDirs);
					list.addAll(deeperList);
				} else {
					continue;
				}
			}
		}
		return list;
	}

	/**
	 * Mirror of getFilesInDirectory that collects names only. Keep the two in step.
	 */
	private static List<String> getFileNamesInDirectory(File aStartingDir,
			String filtername, boolean watchInnerDirs) {

		List<String> list = new ArrayList<String>();
		filtername = filtername.toUpperCase();

		File[] filesAndDirs = aStartingDir.listFiles();

		List<File> filesDirs = Arrays.asList(filesAndDirs);
		Iterator<File> iter = filesDirs.iterator();

		while (iter.hasNext()) {
			File file = iter.next();

			if (file.isFile()) {
				addFileName(file, filtername, list);
			} else {
				// must be a directory
				// recursive call!
				if (watchInnerDirs) {
					List<String> deeperList = getFileNamesInDirectory(file, filtername,
							watchInnerDirs);
					list.addAll(deeperList);
				} else {
					continue;
				}
			}
		}
		return list;
	}

	private static void addFile(File file, String afiltername, List<File> list) {
		if (isFileName(file, afiltername)) {
			list.add(file);
		}
	}

	/**
	 * Repeats the test in isFileName. Change both if the matching rule changes.
	 */
	private static void addFileName(File file, String afiltername, List<String> list) {
		if (file.getName().toUpperCase().endsWith(afiltername)) {
			list.add(file.getName());
		}
	}

	private static boolean isFileName(File file, String afiltername) {
		// Both sides are upper-cased, so matching ignores case: with filter "xml", both "a.XML"
		// and "b.xml" match. An empty filter matches every file.
		return file.getName().toUpperCase().endsWith(afiltername);
	}

	/**
	 * Creates missing directories and overwrites fileName. It reports any failure by returning
	 * false instead of throwing.
	 */
	public static boolean writeFile(String path, String fileName, String content) {
		try {
			File file = new File(path);
			if (file.exists() == false) {
				// The mkdirs result is not checked. A failure surfaces as an IOException from the
				// writer below, and the method returns false.
				file.mkdirs();
			}

			// Overwrites, not appends, and uses the platform default charset.
			BufferedWriter writer = new BufferedWriter(new FileWriter(path + java.io.File.separator + fileName));
			try {
				writer.write(content);
			} finally {
				writer.close();
			}

			file = null;

			// Path and name are joined without a separator: "/tmp" and "a.txt" log as
			// "File(/tmpa.txt)".
			String msg = "Completed : File(%s%s)";
			msg = String.format(msg, path, fileName);
			log.info(msg);

			return true;
		} catch (IOException ie) {
			String msg = "Failed : File(%s%s)";
			msg = String.format(msg, path, fileName);
			log.error(msg);
			return false;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

}
