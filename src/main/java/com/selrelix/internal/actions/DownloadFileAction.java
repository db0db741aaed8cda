/*
 * Fetches a URL into a temporary file in the application cache directory, sending
 * If-Modified-Since when a prior time is known. didBuildRequest first copies the url and
 * lastModified extras from the request intent into path and lastModified, and buildResponse then
 * uses both on the connection, so it depends on that order. The response always carries status,
 * url, validated and the server's last-modified time; file and signature are added only when a
 * body was written.
 */
package com.selrelix.internal.actions;

import android.content.Intent;

import com.selrelix.ActionBase;
import com.selrelix.SelreLix;
import com.selrelix.SelreLixResponse;
import com.selrelix.SelreLixService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Downloads data through a stream to a local temporary file.
 */
public class DownloadFileAction extends ActionBase {
    private static final String TAG = DownloadFileAction.class.getSimpleName();

    private static final String REQUEST_PARAM_LAST_MODIFIED = "lastModified";
    private static final String REQUEST_PARAM_URL = "url";

    private static final String FILE_PREFIX = SelreLixService.class.getSimpleName();
    private static final String FILE_SUFFIX = ".response";

    private SimpleDateFormat dateFormat;
    private long lastModified;

    public DownloadFileAction() {
        // HTTP date format in GMT, with Locale.US so day and month names stay English whatever the
        // device language.
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    protected void didBuildRequest(Intent request) throws Exception {
        if (request.hasExtra(REQUEST_PARAM_URL)) {
            path = request.getStringExtra(REQUEST_PARAM_URL);
        }
        if (request.hasExtra(REQUEST_PARAM_LAST_MODIFIED)) {
            // A zero value suppresses the header, since buildResponse checks lastModified > 0;
            // without the extra the field keeps its current value.
            lastModified = request.getLongExtra(REQUEST_PARAM_LAST_MODIFIED, 0);
        }
    }

    @Override
    public SelreLixResponse buildResponse(HttpURLConnection connection) throws Exception {
        // Set the If-Modified-Since header.
        if (lastModified > 0) {
            // Request properties must be set before getInputStream, which opens the connection.
            connection.setRequestProperty("If-Modified-Since", dateFormat.format(new Date(lastModified)));
        }

        // Get the input stream, falling back to the error stream.
        InputStream inputStream = null;
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            // getInputStream throws for error statuses such as 404; the error stream then holds
            // the body, and may be null.
            inputStream = connection.getErrorStream();
        }

        // Create the response object.
        SelreLixResponse response = new SelreLixResponse();
        response.status = connection.getResponseCode();
        response.setResultByKey("url", this.path);
        response.setResultByKey("validated", false);
        // getLastModified gives 0 when the header is missing, and 0 sent back as the lastModified
        // extra adds no header.
        response.setResultByKey("lastModified", connection.getLastModified());

        // Download and store the temporary file if valid.
        if (response.status != HttpURLConnection.HTTP_NOT_MODIFIED && inputStream != null && SelreLix.getApplication() != null) {
            File directory = SelreLix.getApplication().getCacheDir();
            // createTempFile puts a unique part between prefix and suffix, so separate downloads
            // do not overwrite each other.
            File file = File.createTempFile(FILE_PREFIX, FILE_SUFFIX, directory);
            String filePath = file.getAbsolutePath();
            FileOutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int bytesRead;

            // Read from the input stream into the buffer and write to the output stream, which is
            // closed even when the download breaks off.
            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } finally {
                outputStream.close();
            }
            SelreLix.logWithTag(TAG, "Save response for {} to {}.", this.path, filePath);

            // Set the file path.
            response.setResultByKey("file", filePath);

            // Set and validate the signature.
            String signature = connection.getHeaderField("X-SelreLix-Signature");
            if (signature != null) {
                response.setResultByKey("signature", signature);
                try {
                    // Validation reads the saved file; any failure is logged and leaves validated
                    // false.
                    response.setResultByKey("validated", validateSignature(new FileInputStream(file), signature));
                } catch (Exception e) {
                    SelreLix.logWithTag(TAG, "Unable to validate the signature.", e);
                }
            }
        }

        return response;
    }
}
