package galtavo.io.protocol.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import galtavo.io.TapInputStream;

/**
 * Stream of one zip entry that also closes its zip file when closed.
 */
public class ZipEntryInputStream extends TapInputStream {

		protected final ZipFile zip;

		public ZipEntryInputStream (final ZipFile zip, final InputStream entryIn) {
			super(entryIn, true);
			this.zip = zip;
		}

		@Override
		public void close () throws IOException {
			try {
				super.close();
			} finally {
				zip.close();
			}
		}
}
