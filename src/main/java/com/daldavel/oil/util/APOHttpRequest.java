/*
 * Runs one HTTP request on a worker thread and reports back through a Handler on the thread that
 * built the object. The caller constructs it with a URL, adds headers, form values and file paths,
 * sets a listener, then calls startRequest. The worker sends a multipart POST if any value or file
 * was added, and a GET otherwise. On HTTP 200 the body is stored and onFinished fires; any other
 * status or exception fires onFailed, after which nothing can be read back.
 */
package com.daldavel.oil.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class APOHttpRequest
{
    /**
     * Opened in the constructor and disconnected when the worker finishes, so each instance serves
     * one request.
     */
    private HttpURLConnection mConn = null;
    /**
     * Set by the worker only on HTTP 200.
     */
    private byte[] mResData = null;
    private Map<String, String> mPostParams = null;
    private Map<String, String> mPostFiles = null;

    /**
     * This class never reads it; callers can use it to tell requests apart in a shared listener.
     */
    public int tag;

    public interface OnRequestListener
    {
        void onFinished(APOHttpRequest req);
        void onFailed(APOHttpRequest req);
    }

    private OnRequestListener mOnRequestListener = null;

    /**
     * Codes carried in msg.what from the worker to mMainHandler.
     */
    private final int WB_HTTP_OK = 1;
    private final int WB_HTTP_ERROR = 2;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so listener
     * callbacks run there and that thread needs a Looper.
     */
    private Handler mMainHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case WB_HTTP_OK:
                {
                    if (mOnRequestListener != null)
                    {
                        mOnRequestListener.onFinished(APOHttpRequest.this);
                    }

                    break;
                }
                case WB_HTTP_ERROR:
                {
                    if (mOnRequestListener != null)
                    {
                        mOnRequestListener.onFailed(APOHttpRequest.this);
                    }

                    break;
                }
            }
        }
    };

    /**
     * Any exception, such as a malformed URL, is swallowed and leaves mConn null; the worker's
     * catch then reports onFailed.
     */
    public APOHttpRequest(String strUrl) {
        try {
            URL url = new URL(strUrl);
            mConn = (HttpURLConnection) url.openConnection();
            mConn.setConnectTimeout(60 * 1000);
            mConn.setReadTimeout(60 * 1000);
        } catch (Exception e) {
        }
    }

    /**
     * Call before startRequest: request properties can't be set once the connection is made.
     */
    public void addHeader(String key, String value) {
        mConn.setRequestProperty(key, value);
    }

    /**
     * Null values are dropped, and a repeated key replaces the earlier value.
     */
    public void addPostValue(String key, String value) {
        if (value != null) {
            if (mPostParams == null) {
                mPostParams = new HashMap<String, String>();
            }

            mPostParams.put(key, value);
        }
    }

    /**
     * Stores only the path; the file is read when the body is built.
     */
    public void addPostFile(String key, String filename) {
        if (mPostFiles == null) {
            mPostFiles = new HashMap<String, String>();
        }

        mPostFiles.put(key, filename);
    }

    public void setOnRequestListener(OnRequestListener listener)
    {
        mOnRequestListener = listener;
    }

    public void startRequest()
    {
        new threadStartRequest().start();
    }

    public byte[] getResponseData()
    {
        return mResData;
    }

    public String getResponseString() {
        String resString = null;

        try {
            resString = new String(mResData, "UTF-8");

        } catch (UnsupportedEncodingException e) {
        }

        return resString;
    }

    public JSONObject getResponseJson()
    {
        JSONObject json = null;

        try
        {
            String resString = new String(mResData, "UTF-8");
            json = new JSONObject(resString);
        }
        catch (Exception e)
        {

        }

        return json;
    }

    /**
     * Must run before the output stream is opened, since it sets the method and the Content-Type
     * that carries the boundary. Text parts hold UTF-8 bytes packed by bytesAsChars and file parts
     * hold raw bytes, so the result maps back to bytes through ISO-8859-1.
     */
    private StringBuffer buildPostBody() throws ProtocolException, UnsupportedEncodingException {
        // Random 32-letter boundary; the content is not scanned for it.
        final String BOUNDARY = randomString(32);
        final String LINEBREAK = "\r\n";
        mConn.setRequestMethod("POST");
        mConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

        StringBuffer requestBody = new StringBuffer();
        requestBody.append(LINEBREAK);

        /* Construct all post params/values */
        Set<Map.Entry<String, String>> entries;
        String filepath;
        if (mPostParams != null && mPostParams.size() > 0) {
            entries = mPostParams.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                requestBody.append("--");
                requestBody.append(BOUNDARY);
                requestBody.append(LINEBREAK);
                requestBody.append(bytesAsChars("Content-Disposition: form-data; name=\"" + entry.getKey() + "\""));
                requestBody.append(LINEBREAK);
                requestBody.append(LINEBREAK);
                requestBody.append(bytesAsChars(entry.getValue()));
                requestBody.append(LINEBREAK);
            }
        }

        /* Construct all post files */
        if (mPostFiles != null && mPostFiles.size() > 0) {
            entries = mPostFiles.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                filepath = entry.getValue();
                File file = new File(filepath);

                // Missing files are skipped silently; if every file is missing, the POST carries
                // only the final field.
                if(file.exists()) {
                    byte[] contents = getBytesFromFile(file);

                    requestBody.append("--");
                    requestBody.append(BOUNDARY);
                    requestBody.append(LINEBREAK);
                    requestBody.append(bytesAsChars("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\""));
                    requestBody.append(LINEBREAK);
                    requestBody.append("Content-Type: application/octet-stream");
                    requestBody.append(LINEBREAK);
                    requestBody.append(LINEBREAK);
                    // The body holds one char per byte, so the file's bytes arrive as they are.
                    requestBody.append(new String(contents, "ISO-8859-1"));
                    requestBody.append(LINEBREAK);
                }
            }
        }


        // Every body ends with a _last_param_ field of "0", after all real parts.
        requestBody.append("--");
        requestBody.append(BOUNDARY);
        requestBody.append(LINEBREAK);
        requestBody.append("Content-Disposition: form-data; name=\"_last_param_\"");
        requestBody.append(LINEBREAK);
        requestBody.append(LINEBREAK);
        requestBody.append("0");
        requestBody.append(LINEBREAK);

        // The closing delimiter ends with two dashes and no CRLF.
        requestBody.append("--");
        requestBody.append(BOUNDARY);
        requestBody.append("--");

        return requestBody;
    }

    /** The text's UTF-8 bytes, one char each, as the body holds them. */
    private static String bytesAsChars(String text) throws UnsupportedEncodingException {
        return new String(text.getBytes("UTF-8"), "ISO-8859-1");
    }

    private class threadStartRequest extends Thread
    {
        @Override
        public void run() {
            try {
                // Same test as the lazily created maps being non-empty.
                if( (mPostParams != null && !mPostParams.isEmpty()) ||
                        (mPostFiles != null && !mPostFiles.isEmpty())) {
                    mConn.setDoOutput(true);
                    mConn.setDoInput(true);
                    mConn.setUseCaches(false);

                    StringBuffer requestBody = buildPostBody();

                    DataOutputStream dataOS = new DataOutputStream(mConn.getOutputStream());
                    // ISO-8859-1 turns each char back into the one byte it came from.
                    dataOS.write(requestBody.toString().getBytes("ISO-8859-1"));
                    dataOS.flush();
                    dataOS.close();
                } else {
                    /* Start request */
                    mConn.setRequestMethod("GET");
                }

                // Only 200 counts as success; 201 or 404, for example, go to onFailed with no body
                // stored.
                if (mConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    /** 读取响应信息 */
                    InputStream is = mConn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while (true) {
                        int ch = is.read();
                        if (ch == -1) {
                            break;
                        }
                        baos.write(ch);
                    }

                    // Assigned before the OK message is sent, so onFinished can read it.
                    mResData = baos.toByteArray();
                    baos.close();

                    is.close();

                    sendMessageToMainThread(WB_HTTP_OK);
                } else {
                    sendMessageToMainThread(WB_HTTP_ERROR);
                }
            }
            catch (Exception e) {
                // Covers I/O errors and a null mConn alike.
                sendMessageToMainThread(WB_HTTP_ERROR);
            }
            finally {
                if (mConn != null) mConn.disconnect();
            }
        }
    }

    /**
     * Queues the code on mMainHandler, so the listener runs on its thread and not on the worker.
     */
    private void sendMessageToMainThread(int type)
    {
        Message msg = mMainHandler.obtainMessage();
        msg.what = type;
        mMainHandler.sendMessage(msg);
    }

    /**
     * Picks letters uniformly from a to z; 32 letters give 26^32 possible boundaries.
     */
    private String randomString(int length)
    {
        String str = "abcdefghijklmnopqrstuvwxyz";
        Random random = new Random();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int num = random.nextInt(str.length());
            buf.append(str.charAt(num));
        }

        return buf.toString();
    }

    /**
     * Sizes the array from file.length() and reads into it once; on an exception it is returned
     * with zeros where nothing was read.
     */
    private byte[] getBytesFromFile(File file)
    {
        int size = (int)file.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (Exception e) {

        }

        return bytes;
    }
}
