/*
 * Rebuilds an ear so that the agent web application inside it carries job-specific settings. main
 * reads a credential line from standard input and positional arguments. It extracts the root
 * zenteto.war from the source ear to a working file, then rewrites parameter values in that war's
 * WEB-INF/web.xml while copying every other entry. Last, it writes a new ear in which only
 * zenteto.war is swapped for the rebuilt file. Each step reads the file the previous one wrote, so
 * they must run in that order. I/O failures in these steps go through failJob, which prints a
 * message and exits the JVM with status -1.
 */
package oracle.sysman.e2e.model.ad4j.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class RebuildWar {

	private static String WEBLOGIC_SESSION_HELPER = "weblogic.deploy.api.tools.SessionHelper";

	final public static String EAR_NAME = "javadiagnosticagent";

	/**
	 * 1024 * 32 = 32768 bytes; this is the chunk size for every stream copy and the initial
	 * scratch buffer handed to readAll.
	 */
	private final static int BUFFER_LEN = 1024 * 32;

	/*
	 * Extracts the agent war from the ear, rewrites web.xml inside the war
	 * and puts the rebuilt war back into a new ear.
	 */
	public static void main(String[] args) {

		// <username>,<password> read from standard input
		String data = "";

		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		try {
			data = br.readLine();
		} catch (IOException ioe) {
			failJob("Exception while reading username,password from Input Stream");
		}

		// The split is at the first comma only, so the username cannot contain a comma, while the
		// password keeps any later commas; for example "u,p,q" gives username "u" and password
		// "p,q".
		int commaIndex = data.indexOf(",");
		if (commaIndex == -1) {
			failJob("username/password not passed from Input Stream");
		}

		String username = data.substring(0, commaIndex);
		String password = data.substring(commaIndex + 1);

		// The length check comes before any args[] access, so a short array ends the job with a
		// message rather than an index error.
		if (args == null || args.length < 16) {
			failJob("Please pass 16 arguments to the RebuildWar in job. Invalid number of arguments and the total number of argument passed is "
					+ args.length);
		}

		// Both working wars live in the directory given by args[1]: the extracted copy is read by
		// recreate, and the rebuilt copy is read by updateWarInEar.
		String agentWarPathAfterExtraction = args[1] + File.separator + "zenteto_orig.war";
		String compiledZenteToWar = args[1] + File.separator + "zenteto.war";

		createWarFile(args[2], agentWarPathAfterExtraction);
		// This picks the nine-argument overload. It maps args[7] to host, args[9] to port,
		// args[12] to secureCommunication, args[13] to owner, args[14] to isPaasMode and args[15]
		// to the whitelist id; main reads no other indices beyond 1, 2 and 3.
		recreate(args[1], agentWarPathAfterExtraction, compiledZenteToWar, args[7], args[9], args[12],
				args[13], args[14], args[15]);

		// args[2] is the source ear and args[3] the new ear; only the root zenteto.war entry is
		// replaced.
		updateWarInEar(compiledZenteToWar, args[2], args[3]);

		// Reached only when every step returned, since each failure path calls failJob, which
		// exits.
		System.out.println("Updation procedure completed successfully");
		System.out.flush();
	}

	/**
	 * Never returns, because System.exit ends the JVM. Statements that follow a failJob call
	 * therefore run only when its guarding check passed.
	 */
	private static void failJob(String msg) {
		System.out.println("");
		System.out.println("Ad4j Job failed::" + msg);
		System.out.println("");
		System.out.flush();
		System.exit(-1);
	}

	/**
	 * Copies the war at source to target without META-INF entries. It splices host, port, group
	 * id, jvm id and pool (plus secure flag and wallet password when enabled) into web.xml. When
	 * secureCommunication is "1", it appends WEB-INF/ewallet.p12 read from walletDir.
	 */
	public static void recreate(String dir, String walletDir, String source, String target, String host,
			String port, String pool, String jvmId, String secureCommunication, String walletPassword,
			String groupId) {

		if (!walletDir.endsWith(File.separator))
			walletDir = walletDir + File.separator;

		JarOutputStream out = null;
		JarEntry entry = null;
		int indx = -1;
		byte[] b = new byte[BUFFER_LEN];
		int count = 0;

		try {
			// Passing a Manifest makes the stream write META-INF/MANIFEST.MF as its first entry.
			out = new JarOutputStream(new FileOutputStream(target), new Manifest());
		} catch (IOException ioex) {
			System.err.println(ioex.getMessage());
			failJob("IOException while creating OutputStream on " + target);
		}

		InputStream walletIn = null;

		JarFile jsrc = null;
		InputStream in = null;
		try {
			jsrc = new JarFile(source);
			Enumeration list = jsrc.entries();
			while (list.hasMoreElements()) {
				entry = (JarEntry) list.nextElement();
				// Skipping source META-INF entries avoids a second MANIFEST.MF, which the zip
				// stream would reject as a duplicate entry. Any name containing META-INF anywhere
				// is dropped.
				if (entry.getName().contains("META-INF"))
					continue;
				in = jsrc.getInputStream(entry);

				// Only the name is carried over, so the source entry's size, time and compression
				// method are not copied.
				out.putNextEntry(new JarEntry(entry.getName()));

				if (!entry.isDirectory()) {

					if (entry.getName().equals("WEB-INF/web.xml")) {
						// The whole entry is read into b. Indexes into strWebXml serve as byte
						// offsets into b, since ISO-8859-1 decodes each byte to one character.
						b = readAll(in, b);
						count = b.length;

						String strWebXml = new String(b, 0, count, "ISO-8859-1");
						int conshostStartIndex = strWebXml.indexOf("<param-name>jamconshost</param-name>");
						// 13 is the length of "<param-value>", so indx points at the first byte of
						// the old value; for example, a tag starting at offset 200 gives indx 213.
						indx = strWebXml.indexOf("<param-value>", conshostStartIndex) + 13;

						int conshostEndIndex = strWebXml.indexOf("</param-value>", indx);
						// Copies everything up to and including the opening value tag. The old
						// value between indx and conshostEndIndex is never written, so host
						// replaces it.
						out.write(b, 0, indx);

						out.write(host.getBytes(), 0, host.length());

						int consportStartIndex = strWebXml.indexOf("<param-name>jamconsport</param-name>");

						indx = strWebXml.indexOf("<param-value>", consportStartIndex);
						// Each copy runs from the previous closing tag up to just past the next
						// opening tag. The parameters must therefore be present in web.xml in
						// exactly this order: jamconshost, jamconsport, groupidprop, jvmidprop,
						// jampool, then the secure ones.
						out.write(b, conshostEndIndex, indx + 13 - conshostEndIndex);
						out.write(port.getBytes(), 0, port.length());

						int consportEndIndex = strWebXml.indexOf("</param-value>", indx + 13);
						int groupIdIndx = strWebXml.indexOf("<param-name>oracle.ad4j.groupidprop</param-name>");
						groupIdIndx = strWebXml.indexOf("<param-value>", groupIdIndx) + 13;

						out.write(b, consportEndIndex, groupIdIndx - consportEndIndex);
						out.write(groupId.getBytes(), 0, groupId.length());

						int groupIdEndIndex = strWebXml.indexOf("</param-value>", groupIdIndx);

						// A null jvmId writes an empty value, keeping the tags but clearing the
						// old content.
						jvmId = (jvmId == null) ? "" : jvmId;
						int jvmIndx = strWebXml.indexOf("<param-name>oracle.ad4j.jvmidprop</param-name>");
						jvmIndx = strWebXml.indexOf("<param-value>", jvmIndx) + 13;

						out.write(b, groupIdEndIndex, jvmIndx - groupIdEndIndex);
						out.write(jvmId.getBytes(), 0, jvmId.length());

						int jvmIdEndIndex = strWebXml.indexOf("</param-value>", jvmIndx);

						// A null or empty pool is written as "Default".
						pool = (pool == null || "".equals(pool)) ? "Default" : pool;
						int poolIndx = strWebXml.indexOf("<param-name>jampool</param-name>");
						poolIndx = strWebXml.indexOf("<param-value>", poolIndx) + 13;

						out.write(b, jvmIdEndIndex, poolIndx - jvmIdEndIndex);
						out.write(pool.getBytes(), 0, pool.length());
						int poolEndIndex = strWebXml.indexOf("</param-value>", poolIndx);

						// Both the flag "1" and a non-empty wallet password are needed to rewrite
						// jamsecureCommunication and jamwalletPassword. Otherwise the else branch
						// copies the rest of the file from poolEndIndex, leaving those two values
						// as they were in the source.
						if ("1".equals(secureCommunication) && walletPassword != null
								&& !"".equals(walletPassword)) {
							int secureCommIndx = strWebXml.indexOf("<param-name>jamsecureCommunication</param-name>");
							secureCommIndx = strWebXml.indexOf("<param-value>", secureCommIndx) + 13;
							out.write(b, poolEndIndex, secureCommIndx - poolEndIndex);
							out.write(secureCommunication.getBytes(), 0, secureCommunication.length());

							int secureCommEndIndex = strWebXml.indexOf("</param-value>", secureCommIndx);
							int walletPasswordIndx = strWebXml.indexOf("<param-name>jamwalletPassword</param-name>");
							walletPasswordIndx = strWebXml.indexOf("<param-value>", walletPasswordIndx) + 13;
							out.write(b, secureCommEndIndex, walletPasswordIndx - secureCommEndIndex);
							out.write(walletPassword.getBytes(), 0, walletPassword.length());

							int walletPasswordEndIndex = strWebXml.indexOf("</param-value>", walletPasswordIndx);
							// count is the full web.xml length, so this writes the tail from the
							// old password's closing tag to the end of the file.
							out.write(b, walletPasswordEndIndex, count - walletPasswordEndIndex);
						} else {
							out.write(b, poolEndIndex, count - poolEndIndex);
						}
					} else {
						// Every entry other than web.xml is streamed through unchanged in
						// 32768-byte chunks.
						byte[] buffer = new byte[BUFFER_LEN];
						int byteCount;
						while ((byteCount = in.read(buffer)) >= 0)
							out.write(buffer, 0, byteCount);
					}
					// close the content
					in.close();
				}
			} // end while

			// Write ewallet
			if ("1".equals(secureCommunication)) {
				// This check tests only the flag, so the wallet entry is added even when
				// walletPassword was empty and web.xml kept its old secure settings.
				System.out.println("communication between ad4j agent and manager will be secure");

				entry = new JarEntry("WEB-INF/ewallet.p12");
				out.putNextEntry(entry);

				// b now holds the web.xml contents, sized to that file, so a fresh scratch buffer
				// is made for the wallet copy.
				b = new byte[BUFFER_LEN];
				String filePath = walletDir + File.separator + "ewallet.p12";
				File walletFile = new File(filePath);
				// A missing wallet ends the job before any bytes of the entry are written.
				if (walletFile.exists() == false)
					failJob("wallet does not exist at expected location " + filePath + ".Exiting");

				walletIn = new FileInputStream(filePath);

				int byteCount;
				while ((byteCount = walletIn.read(b)) >= 0)
					out.write(b, 0, byteCount);
			}

		} catch (IOException ioex) {
			ioex.printStackTrace();
			failJob("IOException while reading from source WAR " + source + " and writing to final WAR "
					+ target);
		} finally {
			if (walletIn != null) {
				try {
					walletIn.close();
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
			if (jsrc != null) {
				try {
					jsrc.close();
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}

		try {
			if (out != null) {
				// Closing writes the zip central directory; without it the target war is
				// unreadable, so a close failure ends the job.
				out.close();
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
			failJob("Error while closing output stream of file " + target);
		}

		System.out.println("Rebundling of Jvm Diagnostics Agent War is Done.");
	}// recreate end

	/**
	 * This is the variant main calls. It splices host, port, whitelist id, PaaS mode flag, secure
	 * flag and owner into web.xml in that fixed order and adds no wallet. All five value strings
	 * must be non-null, because each is converted with getBytes.
	 */
	public static void recreate(String dir, String source, String target, String host, String port,
			String secureCommunication, String owner, String isPaasMode, String oneToManyLbrWhitelistId) {

		if (!dir.endsWith(File.separator))
			dir = dir + File.separator;

		JarOutputStream out = null;
		JarEntry entry = null;
		int indx = -1;
		byte[] b = new byte[BUFFER_LEN];
		int count = 0;

		try {
			out = new JarOutputStream(new FileOutputStream(target), new Manifest());
		} catch (IOException ioex) {
			System.err.println(ioex.getMessage());
			failJob("IOException while creating OutputStream on " + target);
		}

		JarFile jsrc = null;
		InputStream in = null;
		try {
			jsrc = new JarFile(source);
			Enumeration list = jsrc.entries();
			while (list.hasMoreElements()) {
				entry = (JarEntry) list.nextElement();
				if (entry.getName().contains("META-INF"))
					continue;
				in = jsrc.getInputStream(entry);

				out.putNextEntry(new JarEntry(entry.getName()));

				if (!entry.isDirectory()) {

					if (entry.getName().equals("WEB-INF/web.xml")) {
						// The whole entry is read into b. Indexes into strWebXml serve as byte
						// offsets into b, since ISO-8859-1 decodes each byte to one character.
						b = readAll(in, b);
						count = b.length;

						String strWebXml = new String(b, 0, count, "ISO-8859-1");
						int conshostStartIndex = strWebXml.indexOf("<param-name>jamconshost</param-name>");
						indx = strWebXml.indexOf("<param-value>", conshostStartIndex) + 13;

						int conshostEndIndex = strWebXml.indexOf("</param-value>", indx);
						out.write(b, 0, indx);

						out.write(host.getBytes(), 0, host.length());

						int consportStartIndex = strWebXml.indexOf("<param-name>jamconsport</param-name>");

						indx = strWebXml.indexOf("<param-value>", consportStartIndex);
						out.write(b, conshostEndIndex, indx + 13 - conshostEndIndex);
						out.write(port.getBytes(), 0, port.length());

						// Start jamWhitelistId(one to many lbr whitelist id)
						int consportEndIndex = strWebXml.indexOf("</param-value>", indx + 13);
						// The same splice pattern continues. jamWhitelistId must follow
						// jamconsport in web.xml, and jamIsPaasMode, jamsecureCommunication and
						// jamOwner must come after it in that order.
						int oneToManyLbrWhitelistIdIndx = strWebXml
								.indexOf("<param-name>jamWhitelistId</param-name>");
						oneToManyLbrWhitelistIdIndx = strWebXml.indexOf("<param-value>",
								oneToManyLbrWhitelistIdIndx) + 13;
						out.write(b, consportEndIndex, oneToManyLbrWhitelistIdIndx - consportEndIndex);
						out.write(oneToManyLbrWhitelistId.getBytes(), 0, oneToManyLbrWhitelistId.length());

						// jamIsPaasMode
						int whitelistIdEndIndex = strWebXml.indexOf("</param-value>", oneToManyLbrWhitelistIdIndx);
						int jamIsPaasModeIndx = strWebXml.indexOf("<param-name>jamIsPaasMode</param-name>");
						jamIsPaasModeIndx = strWebXml
								.indexOf("<param-value>", jamIsPaasModeIndx) + 13;
						out.write(b, whitelistIdEndIndex, jamIsPaasModeIndx - whitelistIdEndIndex);
						out.write(isPaasMode.getBytes(), 0, isPaasMode.length());

						// jamsecureCommunication
						int paasModeEndIndex = strWebXml.indexOf("</param-value>", jamIsPaasModeIndx);
						int secureCommIndx = strWebXml
								.indexOf("<param-name>jamsecureCommunication</param-name>");
						secureCommIndx = strWebXml.indexOf("<param-value>", secureCommIndx) + 13;
						out.write(b, paasModeEndIndex, secureCommIndx - paasModeEndIndex);
						out.write(secureCommunication.getBytes(), 0, secureCommunication.length());

						// jamOwner
						int secureCommEndIndex = strWebXml.indexOf("</param-value>", secureCommIndx);
						int ownerIndx = strWebXml.indexOf("<param-name>jamOwner</param-name>");
						ownerIndx = strWebXml.indexOf("<param-value>", ownerIndx) + 13;
						out.write(b, secureCommEndIndex, ownerIndx - secureCommEndIndex);
						out.write(owner.getBytes(), 0, owner.length());

						int ownerEndIndex = strWebXml.indexOf("</param-value>", ownerIndx);
						// Copies the rest of web.xml after the owner's closing tag, so any
						// parameters that follow are kept unchanged.
						out.write(b, ownerEndIndex, count - ownerEndIndex);
					} else {
						byte[] buffer = new byte[BUFFER_LEN];
						int byteCount;
						while ((byteCount = in.read(buffer)) >= 0)
							out.write(buffer, 0, byteCount);
					}
					// close the content
					in.close();
				}
			} // end while

		} catch (IOException ioex) {

			ioex.printStackTrace();
			failJob("IOException while reading from source WAR " + source + " and writing to final WAR "
					+ target);
		} finally {

			if (jsrc != null) {
				try {
					jsrc.close();
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}

		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
			failJob("Error while closing output stream of file " + target);
		}

		System.out.println("Rebundling of Jvm Diagnostics Agent War is Done.");
	}

	/**
	 * Adds to names the relative paths of files under dir, joined with the platform separator. A
	 * directory that cannot be listed, where listFiles returns null, adds nothing.
	 */
	static void recurseDirectory(String dir, String path, Vector names) {
		String tmpPath = dir;
		if (!path.equals("")) {
			tmpPath = tmpPath + File.separator + path;
		}
		File flist = new File(tmpPath);
		File[] files = flist.listFiles();
		if (files != null) {
			for (int j = 0; j < files.length; j++) {
				if (files[j].isDirectory()) {
					if (path.equals(""))
						recurseDirectory(dir, files[j].getName(), names);
					else recurseDirectory(dir, path + File.separator + files[j].getName(), names);
				} else {
					// Files lying directly in dir are skipped, since path is empty there; only
					// files in subdirectories are added, for example "a/x.txt" but not "x.txt".
					if (!path.equals("")) names.addElement(path + File.separator + files[j].getName());
				}
			}
		}
	} // end recurseDirectory

	/** The rest of the stream, copied through buffer. */
	private static byte[] readAll(InputStream in, byte[] buffer) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		int count;
		// The caller's buffer is only scratch and its contents are overwritten. The returned array
		// is sized exactly to the stream, so a 5000-byte web.xml yields length 5000.
		while ((count = in.read(buffer)) >= 0)
			all.write(buffer, 0, count);
		return all.toByteArray();
	}

	/**
	 * Returns true only when target did not exist and the whole source was copied. An existing
	 * target returns false without writing, and an IOException during the copy returns false.
	 */
	private static boolean copyFile(String source, String target) {
		byte[] buffer = new byte[BUFFER_LEN];
		InputStream in = null;
		OutputStream out = null;
		File fTgt = null;
		boolean success = false;
		try {
			fTgt = new File(target);
			boolean ret = fTgt.createNewFile();
			if (!ret) return false;
			int tmpCount = 0;
			in = new FileInputStream(source);
			out = new FileOutputStream(target);

			while ((tmpCount = in.read(buffer)) != -1)
				out.write(buffer, 0, tmpCount);
			success = true;
		} catch (IOException ioex) {
			success = false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioex) {
					// ignore
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioex) {
					ioex.printStackTrace();
					// A failure to close the output ends the job rather than returning false,
					// since the copied file may be incomplete.
					failJob("IOException while closing output stream of file " + target);
				}
			}
		}
		return success;
	}// copyFile end

	/**
	 * Copies every ear entry as it is, META-INF included, since no manifest is passed to the
	 * output; only the root zenteto.war takes its content from the rebuilt war file.
	 */
	public static void updateWarInEar(String war, String source, String target) {
		JarOutputStream out = null;
		byte[] b = new byte[BUFFER_LEN];

		try {
			// No manifest is passed here, so the ear's own META-INF entries can be copied without
			// a duplicate entry.
			out = new JarOutputStream(new FileOutputStream(target));
		} catch (IOException ioex) {
			System.err.println(ioex.getMessage());
			failJob("IOException while creating OutputStream on " + target);
		}

		InputStream parsedWar = null;
		JarFile jsrc = null;

		try {
			jsrc = new JarFile(source);
			Enumeration list = jsrc.entries();
			while (list.hasMoreElements()) {
				JarEntry entry = (JarEntry) list.nextElement();
				// Only the exact root name matches, so a zenteto.war in a subfolder is copied from
				// the ear as it stands.
				if (entry.getName().equals("zenteto.war")) parsedWar = new FileInputStream(war);
				else parsedWar = jsrc.getInputStream(entry);

				// A new entry with only the name is written, so each ear entry is recompressed
				// with the stream's defaults.
				out.putNextEntry(new JarEntry(entry.getName()));
				byte[] buffer = new byte[BUFFER_LEN];
				int byteCount;
				while ((byteCount = parsedWar.read(buffer)) >= 0)
					out.write(buffer, 0, byteCount);
				parsedWar.close();
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
			failJob("IOException while reading from source EAR " + source + " and writing to final EAR "
					+ target);
		} finally {
			try {
				if (out != null) {
					// The output is closed before the source jar, and a close failure ends the job
					// because the ear's central directory would be missing.
					out.close();
				}
			} catch (IOException ioex) {
				ioex.printStackTrace();
				failJob("Error while closing output stream of file " + target);
			}
			try {
				if (parsedWar != null) {
					parsedWar.close();
				}
			} catch (IOException ioex) {}

			if (jsrc != null) {
				try {
					jsrc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("Rebundling of Ear is Done. Starting the Deployment.");
	}

	/**
	 * Prints every entry name and extracts only the root zenteto.war. An error ends the job, so no
	 * war left by an earlier run is rebuilt in its place.
	 */
	public static void createWarFile(String ear, String warPath) {
		// Writes the root zenteto.war entry of ear to warPath. An ear without that entry writes
		// nothing, but the success message is still printed.
		JarFile jar = null;
		try {
			jar = new JarFile(ear);
			Enumeration list = jar.entries();
			while (list.hasMoreElements()) {
				JarEntry entry = (JarEntry) list.nextElement();
				System.out.println(entry.getName());
				if (entry.getName().equals("zenteto.war")) {
					File war = new File(warPath);
					InputStream is = jar.getInputStream(entry);
					FileOutputStream fos = new FileOutputStream(war);
					// Copies one byte at a time for as long as the entry stream reports bytes
					// available.
					while (is.available() > 0) {
						fos.write(is.read());
					}
					fos.close();
					is.close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			failJob("Exception while extracting zenteto.war from EAR " + ear + " to " + warPath);
		} finally {
			try {
				// jar is set by the time this runs, because a failed open leads to failJob, whose
				// System.exit does not return into this finally.
				jar.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println("Zenteto War is copied to the source location at " + warPath);
	}

}
