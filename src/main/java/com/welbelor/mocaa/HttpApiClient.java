/*
 * Runs one HTTP exchange off the main thread through an AsyncTask and reports status, body and
 * exception to a ResponseCallback. request stores the callback and starts the task. The background
 * step logs the request, writes the body (encrypted with BodyCrypto unless ignoreBodyCrypto is
 * set), reads the response line by line and decrypts it, and onPostExecute stores the body and
 * fires the callback. setIgnoreBodyCrypto must be called before request to affect that exchange.
 */
package com.welbelor.mocaa;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Wrapping으로 HTTP 요청을 별도의 쓰레드에서 요청할 수 있도록 한다.
 *
 */
public class HttpApiClient {
    private final static String LOG_TAG = MocaaLog.LogTag.MocaaAPI.toString();

    public interface ResponseCallback {
        void onRequestResult(int statusCode, String responseBody, Exception exception);
    }

    /**
     * Outcome of the exchange: code and exception are filled in doInBackground, the body in
     * onPostExecute, and all three go to the callback together.
     */
    private HttpApiClient.ResponseCallback callback;
    private int responseCode;
    private Exception exception;
    private String responseBody;

    //true 일때 암복호화의 처리를 생략한다.
    private boolean ignoreBodyCrypto = false;

    /**
     * 입력받은 바디를 복호화 한다.
     * @param encryptedIn 암호화된 바디
     * @return 복호화된바디
     * @throws KeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws GeneralSecurityException
     * @throws IOException
     */
    private String decryptBody(String encryptedIn)
            throws KeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException,
            GeneralSecurityException,
            IOException {

        // With crypto ignored the text is returned untouched, so the server reply has to be plain
        // already.
        if (getIgnoreBodyCrypto()) {
            MocaaLog.logDebug(LOG_TAG, "Ignored Body Decrypt");
            return encryptedIn;
        } else {
            MocaaLog.logDebug(LOG_TAG, "Decrypt HttpBody");
        }

		return BodyCrypto.decrypt(encryptedIn);
    }

    private void notifyCallback() {
        callback.onRequestResult(responseCode, responseBody, exception);
    }

    private void logRequest(final HttpURLConnection conn, String dataToSend) {
	    final String url = conn.getURL().toString();
		final String method = conn.getRequestMethod();

	    // HashMap keeps no order, so the logged entries may appear in any order.
	    Map<String, String> map = new HashMap< String, String>() { {
	    	put("ServerAddress", url);
	    	put("HttpMethod", method);
	    }};

	    // getRequestProperties throws IllegalStateException once the connection is open, which is
	    // why request logs before opening the output stream.
	    Map<String, List<String>> mapP = conn.getRequestProperties();
	    Set<String> keySet = mapP.keySet();

	    for (String key : keySet) {
	    	String keyP = "HttpProperty[" + key + "]";
	    	String valP = TextUtils.join(",", mapP.get(key));
		    map.put(keyP, valP);
	    }

	    map.put(">>>>>>>>>>>>>>>>>>>> SendData", dataToSend);

	    MocaaLog.logDebug(LOG_TAG, map);
    }

    private byte[] encryptBody(String originData) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
	    String sendData;

		if (getIgnoreBodyCrypto()) {
			MocaaLog.logDebug(LOG_TAG, "Ignored Body Encrypt");
			sendData = originData;
		} else {
			MocaaLog.logDebug(LOG_TAG, "Encrypt HttpBody");
			sendData = BodyCrypto.encrypt(originData);
		}

	    // Whether encrypted or plain, the text is sent as UTF-8 bytes.
	    return sendData.getBytes("utf-8");
    }

    private void logResponse(final String data) {
		// 예외적으로 null이 있을 수 있다.
		Map<String, String> map = new HashMap<String, String>();
        // A failed exchange returns null from doInBackground, so the literal text null is logged.
        map.put(">>>>>>>>>>>>>>>>>>>> ReceivedData", (data == null) ? "null" : data);
        MocaaLog.logDebug(LOG_TAG, map);
    }

    /**
     * 생략여부를 식별
     * @return
     */
    public boolean getIgnoreBodyCrypto() {
        return ignoreBodyCrypto;
    }

    public void request(final HttpURLConnection conn,
                        final String requestBody,
                        HttpApiClient.ResponseCallback callback)
    {
        this.callback = callback;

        try {
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String remoteResponse = null;
                    try {
                        logRequest(conn, requestBody);

                        DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                        outputStream.write(encryptBody(requestBody));
                        outputStream.flush();

                        // A code of 400 or more makes getInputStream throw, so such replies reach
                        // the catch with a null body; for example, a 401 gives the callback (401,
                        // null, exception).
                        responseCode = conn.getResponseCode();
                        InputStream remoteResponseIS = conn.getInputStream();
                        InputStreamReader remoteResponseISR = new InputStreamReader(remoteResponseIS);
                        BufferedReader remoteResponseReader = new BufferedReader(remoteResponseISR);

                        StringBuilder buffer = new StringBuilder();

                        String readLine = "";
                        // readLine drops line breaks, so a reply of the two lines "ab" and "cd" is
                        // decrypted as "abcd".
                        while((readLine = remoteResponseReader.readLine()) != null){
                            buffer.append(readLine);
                        }

                        remoteResponse = buffer.toString();
                        remoteResponse = decryptBody(remoteResponse);

                        outputStream.close();
                        remoteResponseIS.close();
                        remoteResponseISR.close();
                        remoteResponseReader.close();
                    } catch(Exception ex) {
                        exception = ex;
                        try {
                            // The code is fetched again so error statuses still reach the
                            // callback; if this also throws, responseCode keeps its last value,
                            // which is 0 for a new client.
                            responseCode = conn.getResponseCode();
                        } catch (Exception ignored) {}
                    }
                    return remoteResponse;
                }

                @Override
                protected void onPostExecute(String result) {
                    // onPostExecute runs on the main thread, so the callback and the request
                    // classes' setStatus calls happen there.
                    logResponse(result);
                    responseBody = result;
                    notifyCallback();
                }
            };

            // execute returns at once, and the result arrives later through onPostExecute.
            task.execute();

        } catch (Exception ex) {
            exception = ex;
        }
    }

    /**
     * 암복호화 처리를 생략여부를 결정.
     * @param crypto 복호화를 수행 하지 않는다.
     */
    public void setIgnoreBodyCrypto(boolean crypto) {
        this.ignoreBodyCrypto = crypto;
    }
}
