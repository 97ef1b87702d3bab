package com.ti.et.smartview.jsemulator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Extracts the emulator resources to a temporary location for use with this
 * application.
 *
 */
public class EmulatorResourceExtractor {

	private final File extractionDir;

	private static Logger logger = Logger.getLogger(EmulatorResourceExtractor.class.getSimpleName());
	
	private String minJsPath = "";
	
	private EmulatorResourceExtractor() {

		// The directory is created once per JVM. If creation fails this is null, and later path
		// methods would throw.
		extractionDir = createTempDirectory("SVEmu"); //$NON-NLS-1$

		logger.log(Level.INFO, "Create emu tmp folder: " + extractionDir.getAbsolutePath()); //$NON-NLS-1$
	}

	/**
	 * Holder idiom: the instance, and therefore the temp directory, is created lazily and
	 * thread-safely on the first getInstance call.
	 */
	private static final class InstanceHolder {

		static final EmulatorResourceExtractor instance = new EmulatorResourceExtractor();
	}

	/**
	 * @return the single instance of the EmulatorResourceExtractor.
	 */
	public static EmulatorResourceExtractor getInstance() {

		return InstanceHolder.instance;
	}

	// JAR file to extract files from
	private JarFile jarFile = null;

	/*
	 * Extract resources
	 */

	/**
	 * Extract the emulator resources (.js, .css, .htm and faceplate.properties
	 * entries) from the emulator JAR file to a temporary location.
	 *
	 * @return true if the extraction was successful otherwise false.
	 */
	public boolean extractEmulatorContent() {

		boolean processed = false;

		try {
			final File file = getEmulatorJarFile();

			if (null == file) {
				throw new FileNotFoundException("emulator not found.");
			}

			jarFile = new JarFile(file); // don't forget to close

			if (jarFile != null) {
				// Only script, stylesheet, page and faceplate.properties entries are kept. The
				// ".htm" test uses contains, so it matches ".html" too.
				final List<JarEntry> entries = jarFile.stream().filter(entry -> {
					if (entry.getName().endsWith(".js") || //
							entry.getName().endsWith(".css") || //
							entry.getName().contains("faceplate.properties") || //
							entry.getName().contains(".htm"))
						return true;

					return false;
				}).collect(Collectors.toList());

				processed = processEmuFiles(entries);
			}

		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Failed extracting Emu resources: " + e.getMessage(), e); //$NON-NLS-1$
		}

		finally {
			// The jar is closed on every path, including after a failure partway through
			// extraction.
			if (null != jarFile) {
				try {
					jarFile.close();
				} catch (IOException e1) {
					logger.log(Level.WARNING, //
							"Couldn't close file: " + e1.getMessage(), e1); //$NON-NLS-1$
				}
			}
		}

		return processed;
	}

	/**
	 * Returns the jar file that contains the emulator.
	 *
	 * @return the jar file, or null if its location could not be resolved.
	 */
	protected File getEmulatorJarFile() {

		File file = null;
		URI uri;

		try {
			// This resolves the jar or directory that EmulatorView was loaded from. A directory
			// location would make the JarFile constructor fail.
			uri = EmulatorView.class.getProtectionDomain().getCodeSource().getLocation().toURI();
			file = new File(uri);
		} catch (final URISyntaxException e) {
			logger.log(Level.SEVERE, "Could not find emulator location.", e);
		}

		return file;
	}

	protected String getRootPath() {

		// The package name with dots turned into slashes plus a trailing slash, for example
		// "a/b/c/". It is stripped from entry names so files land relative to the extraction
		// directory.
		Package pack = EmulatorView.class.getPackage();
		String path = pack.getName();

		// normaliser les separateurs '/' partout!
		path = path.replace(".", "/");

		// +1 pour '/'.
		path = path + "/";

		return path;
	}

	/**
	 * Process each JAR entry that was obtained when parsing the jar file: the
	 * needed sub-folders are created and the entry is extracted.
	 *
	 * @param emuJarEntries the entries.
	 *
	 * @return true if all entries were extracted, false as soon as one fails.
	 */
	protected boolean processEmuFiles(final List<JarEntry> emuJarEntries) {

		boolean allExtracted = true;

		for (final JarEntry lJarEntry : emuJarEntries) {
			final String entryName = lJarEntry.getName();
			// replace removes every occurrence of the root path, not just a leading one.
			final String entryPath = entryName.replace(getRootPath(), ""); //$NON-NLS-1$
			
			// remember the first minified script found
			if (entryPath.contains("-min.js") && minJsPath.isEmpty()) {
				minJsPath = minJsPath.concat("/").concat(entryPath);
			}
			
			if ((entryPath == null) || entryPath.isEmpty()) {
				// This is an empty path, there is nothing
				// to do.
				logger.log(Level.FINE, "Empty path."); //$NON-NLS-1$
			} else {
				// Find the last file separator.
				final int lastIndexOf = entryPath.lastIndexOf("/"); //$NON-NLS-1$

				if (lastIndexOf == -1) {
					logger.log(Level.FINE, "We don't need to create folder"); //$NON-NLS-1$
				} else {
					// Get the path component.
					String pathToCreate = entryPath.substring(0, lastIndexOf);

					final File fileDirectory = new File(extractionDir, pathToCreate);
					logger.log(Level.FINE, "Create sub-folder: " + createDirectory(fileDirectory)); //$NON-NLS-1$
				}
			}

			if (!extractEntry(lJarEntry, entryPath, extractionDir)) {
				allExtracted = false;
				// Extraction stops at the first failing entry. Files already written remain in
				// place.
				break;
			}
		}
		return allExtracted;
	}

	/**
	 * This method is used to obtain an InputStream for the entry that it is passed.
	 *
	 * @param emuJarEntry the jar entry to extract.
	 *
	 * @return an InputStream to the entry.
	 *
	 * @throws IOException if an issue occurs.
	 */
	protected InputStream getStreamForEntry(final JarEntry emuJarEntry) throws IOException {

		return jarFile.getInputStream(emuJarEntry);
	}

	/**
	 * Extract the entry here.
	 *
	 * @param aEntry        the entry.
	 * @param aFileName     the generated file name for the entry.
	 * @param aExtractTo    the extraction location for the entry.
	 *
	 * @return true if extracted otherwise false.
	 */
	private boolean extractEntry(final JarEntry aEntry, //
			final String aFileName, //
			final File aExtractTo) {

		// Set only after every byte has been copied.
		boolean extracted = false;

		InputStream stream = null;
		OutputStream resourceOutputStream = null;

		try {
			stream = getStreamForEntry(aEntry);

			if (stream == null) {
				throw new Exception("Couldn't get the resource \"" + aEntry.getName() + "\" from JAR file."); //$NON-NLS-1$ //$NON-NLS-2$
			}

			logger.log(Level.FINE, "Extracting: " + aEntry.getName() + " to " + aExtractTo); //$NON-NLS-1$//$NON-NLS-2$

			final File resourceToWrite = new File(aExtractTo.getAbsolutePath(), aFileName);
			final byte[] buf = new byte[4096];
			int len;

			resourceOutputStream = new FileOutputStream(resourceToWrite.getPath());
			// read returns -1 at end of stream, so the copy loop ends on any value that is not
			// positive.
			while ((len = stream.read(buf)) > 0) {
				resourceOutputStream.write(buf, 0, len);
			}
			// deleteOnExit runs in reverse registration order, so files registered here are
			// removed before their folders, which are registered earlier.
			resourceToWrite.deleteOnExit();
			extracted = true;

		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Failed extracting the files content: " + e.getMessage(), e); //$NON-NLS-1$
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}

				if (resourceOutputStream != null) {
					resourceOutputStream.close();
				}
			} catch (final IOException e) {
				logger.log(Level.WARNING, //
						"Failed closing resources: " + e.getMessage(), e); //$NON-NLS-1$
			}
		}

		return extracted;
	}

	private static boolean createDirectory(final File aFolderToCreate) {

		boolean fileCreated = false;

		if (aFolderToCreate.exists()) {
			logger.log(Level.FINE, "Folder already exists."); //$NON-NLS-1$
			fileCreated = true;
			// An existing folder is still registered for deletion, so shared sub-folders are
			// removed on exit as well.
			aFolderToCreate.deleteOnExit();
		} else {
			try {
				// Missing parent folders are created and registered first, so they are deleted
				// after their content on exit.
				final File parentFolder = aFolderToCreate.getParentFile();
				if ((parentFolder != null) && !parentFolder.exists()) {
					createDirectory(parentFolder);
				}
				fileCreated = aFolderToCreate.mkdirs();
				aFolderToCreate.deleteOnExit();
			} catch (final SecurityException e) {
				logger.log(Level.WARNING, "Directory creation failed", e); //$NON-NLS-1$
			}
		}

		return fileCreated;
	}

	private static File createTempDirectory(final String template) {
		File file = null;

		try {
			final Path tempDirectory = Files.createTempDirectory(template);
			file = tempDirectory.toFile();
			file.deleteOnExit();
		} catch (final IOException e) {
			logger.log(Level.SEVERE, "Create Temp Folder failed", e); //$NON-NLS-1$
		}

		return file;
	}

	/**
	 * Get the temporary location to the emulator HTML file.
	 *
	 * @return the temporary location of the emulator html file.
	 */
	public String getEmulatorHTML() {

		// Backslashes are normalised to "/" so the result can be used as a URL-style path on every
		// OS.
		final String fileSeparator = "/"; //$NON-NLS-1$
		String emuFilePath = extractionDir.getPath().replace("\\", fileSeparator); //$NON-NLS-1$
		emuFilePath = (emuFilePath + fileSeparator + "index.htm"); //$NON-NLS-1$
		return emuFilePath;
	}

	/**
	 * If no minified script was found, this returns only the extraction directory path.
	 */
	protected String getEmulatorMinFilePath() {

		final String fileSeparator = "/"; //$NON-NLS-1$
		String emuFilePath = extractionDir.getPath().replace("\\", fileSeparator); //$NON-NLS-1$
		return emuFilePath.concat(minJsPath);
	}
	
}
