/*
 * Streams one HTTP response body into a file and reports each stage with local broadcasts that
 * carry the starting intent's extras. It checks the status code and the media type before writing
 * anything. It then copies in 8 KB chunks while watching cancelled, and sends progress reports no
 * more often than a set interval. A failure or a cancel deletes the target file, and the
 * connection is always disconnected.
 */
package com.brabevia.taylorswiftmp3;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). An answer that is not a success, or whose type is
 * one of UNACCEPTABLE_MIME_TYPES, is an ERROR and leaves no file.
 */
public class FileDownloader extends AudioCacheWorker
{
	// At most one PROGRESS broadcast in this time, the first one at once
	private static final long PROGRESS_INTERVAL_MILLISECS = 250;
	
	public FileDownloader()
	{
		super("FileDownloader", false);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// TO_PATH must be present; the file itself is only created when the body is copied.
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		broadcast(answer(intent, "DOWNLOADING"));
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			
			// getResponseCode sends the request; a connection that fails throws IOException, which
			// lands in the ERROR branch.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: Text/HTML; charset=utf-8 becomes text/html, so the
			// list must hold lower-case types.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable type " + type);
			
			// getContentLength is -1 when the size is unknown, so TOTAL_BYTES can be -1.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// Starting at zero makes the first chunk always send a PROGRESS broadcast; after that,
			// chunks within 250 ms of the last report send none.
			long progressTime = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				// cancelled is checked before each read, so a stop takes effect within one chunk;
				// the loop ends at the end of the stream, where read returns -1.
				for (int read; !cancelled && (read = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, read);
					progressBytes += read;
					if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL_MILLISECS)
					{
						progressTime = System.currentTimeMillis();
						broadcast(answer(intent, "PROGRESS")
								.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
								.putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
					}
				}
			}
			
			if (cancelled)
			{
				// The try-with-resources has already closed the file, so the partial file is
				// deleted here.
				file.delete();
				broadcast(answer(intent, "CANCELLED"));
			}
			else
				broadcast(answer(intent, "DOWNLOADED"));
		}
		catch (IOException e)
		{
			// Removes a partial file, or nothing when none was created.
			file.delete();
			broadcast(answer(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
