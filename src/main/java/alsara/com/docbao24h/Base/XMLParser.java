/*
 * Fetches the text behind one URL off the main thread and reports the outcome back on it.
 * onPreExecute signals the start, doInBackground reads the whole body as UTF-8, and onPostExecute
 * sends a non-null string to the success callback and null to the failure one. The listener must
 * be set before execute, because onPreExecute calls it without a check. Like any AsyncTask, an
 * instance runs only once.
 */
package alsara.com.docbao24h.Base;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads a URL as UTF-8 text in the background and reports to its DataDownloadListener.
 */
public class XMLParser extends AsyncTask<Void, Void, String> {
    private URL url;
    /**
     * Receives all three callbacks on the main thread.
     */
    private DataDownloadListener dataDownloadListener;

    public interface DataDownloadListener {
        void dataStartDownload();

        void dataDownloadedSuccessfully(String data);

        void dataDownloadFailed();
    }

    // Throws when the text is not a URL, a null one included.
    public XMLParser(String url) throws MalformedURLException {
        this.url = new URL(url);
    }

    public void setDataDownloadListener(DataDownloadListener dataDownloadListener) {
        this.dataDownloadListener = dataDownloadListener;
    }

    @Override
    protected void onPreExecute() {
        dataDownloadListener.dataStartDownload();
    }

    @Override
    protected String doInBackground(Void... params) {
        // A failed connection or an error status gives null.
        try (InputStream is = url.openStream()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Reads in 8 KB chunks into a growing buffer. n is the byte count of each read, and -1
            // marks the end of the stream.
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) != -1; ) {
                data.write(buffer, 0, n);
            }
            // Decoding happens only after all bytes are collected, so a multi-byte character split
            // across two chunks still decodes whole.
            return data.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String data) {
        // An empty body is not null, so it counts as success, and the listener decides what empty
        // text means.
        if (data != null) {
            dataDownloadListener.dataDownloadedSuccessfully(data);
        } else {
            dataDownloadListener.dataDownloadFailed();
        }
    }
}
