package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Inflates a gzip encoded response body
 * 
 */
public final class GzipStream extends GZIPInputStream {

	public GzipStream(InputStream in) throws IOException {
		super(in);
	}
}
