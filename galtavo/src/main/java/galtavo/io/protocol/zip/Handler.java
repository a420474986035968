/*
 * Resolves a zip URL's file part into the string a ZipFileConnection expects. A leading `file:'
 * scheme is dropped, any other prefix is handed over untouched, and the connection does the
 * splitting at `!'.
 */
package galtavo.io.protocol.zip;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

			@Override
			public URLConnection openConnection (final URL url) throws IOException {
                            final String file = url.getFile();
                            // The first colon decides the prefix. So `file:/a.zip!x' becomes
                            // `/a.zip!x', while `C:/a.zip!x' has prefix `c' and is passed on
                            // whole; a part with no colon counts as `file'.
                            final int colon = file.indexOf(':');
                            final String prefix = colon == -1
                                                ? "file"
                                                : file.substring(0,colon).toLowerCase();
                            String effFile = colon == -1
                                             ? file
                                             : file.substring(colon + 1);
                            // Only a `file:' prefix is stripped; any other prefix stays in the file part
                            switch (prefix) {
                                case "file":
                                    break;
                                default:
                                    effFile = file;
                                    break;
                            }
                            return new ZipFileConnection(url, effFile);
			}
}
