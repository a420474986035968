/*
 * Opens one entry of a zip archive named by a URL whose file part reads `<archive>!<entry>'. The
 * constructor only splits that string, and connect opens the archive and the entry stream.
 * getInputStream calls connect before wrapping both in a ZipEntryInputStream, so zip and entryIn
 * stay null until the first successful connect.
 */
package galtavo.io.protocol.zip;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileConnection extends URLConnection {

                protected final String zipFile;
		protected final String entryName;
		protected ZipFile      zip;
		protected InputStream  entryIn;

		public ZipFileConnection (final URL url, final String effFile) throws IOException {
			super(url);
                        // The first `!' splits the part, e.g. `/tmp/a.zip!dir/x.txt' gives archive
                        // `/tmp/a.zip' and entry `dir/x.txt'. Without one, noEntryRequested throws
                        // before any substring is taken.
                        final int bang = effFile.indexOf('!');
                        if (bang == -1) {
                            noEntryRequested(url);
                        }
                        this.zipFile   = effFile.substring(0,bang);
                        this.entryName = effFile.substring(bang + 1);
                        this.zip = null;
                        this.entryIn = null;
                }

		@Override
		public synchronized void connect () throws IOException {
			// A non-null zip marks a finished connect, so repeated calls reuse the open archive
			// and stream; synchronized keeps two threads from opening it twice.
			if (null != zip) {
				return;
			}
                        zip = new ZipFile(zipFile);
                        boolean done = false;
                        try {
                                ZipEntry entry = zip.getEntry(entryName);
                                if (null == entry) {
                                        cannotFindEntry();
                                }
                                entryIn = zip.getInputStream(entry);
                                done = true;
                        } finally {
                                // On a missing entry or a failing stream, zip is reset to null
                                // before the archive is closed. A later connect then starts over
                                // instead of returning early with entryIn still null, even if
                                // close itself throws.
                                if (!done) {
                                        final ZipFile failed = zip;
                                        zip = null;
                                        failed.close();
                                }
                        }
                }

		@Override
		public InputStream getInputStream () throws IOException {
			connect();
                        // connect runs first so zip and entryIn are set here; when it fails, the
                        // exception propagates and no wrapper is built.
                        return new ZipEntryInputStream(zip, entryIn);
		}

                protected static void noEntryRequested (final URL url) throws IOException {
                    throw new IOException("No entry requested at "+url+". A legal `zip:file:' url should have a file part make of the zip filename, an exclamation mark, and the requested entry name");
                }

                protected void cannotFindEntry () throws IOException {
                    throw new IOException("Cannot find entry "+entryName+" at zip file "+zipFile);
                }
}
