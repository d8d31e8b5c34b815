/*
 * Runs one of two jobs, chosen by the kind set in its constructor: kind 0 performs a blocking HTTP
 * request and reports to a callback, and any other kind forwards an error report to a handler.
 * Both constructors reuse the same generic fields for differently typed values, so run casts them
 * back according to kind. For a request, the URL is opened, and a task wrapping the connection is
 * registered on the callback's dispatcher when one exists. Headers and timeouts are then set, an
 * optional POST body is written, and the whole response body is read before the callback gets a
 * response or a failure. The connection is disconnected whenever it was opened.
 */
package unnamed;

import android.util.Pair;

import j$.util.Objects;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

public final class HttpRequestTask implements Runnable {

    /**
     * Selects the branch in run: 0 is an HTTP request, and every other value takes the
     * error-delivery branch.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object extra;
    public final Object callback;
    public final Serializable body;
    public final boolean doOutput;

    /**
     * When doOutput is true the request becomes a POST that writes body; a null contentType leaves
     * out the Content-Type header.
     */
    public HttpRequestTask(RequestConfig config, String url, HttpCallback callback, boolean doOutput, String contentType, byte[] body) {
        this.kind = 0;
        this.target = config;
        this.payload = url;
        this.callback = callback;
        this.doOutput = doOutput;
        this.extra = contentType;
        this.body = body;
    }

    /**
     * The result must be a Pair of an Integer code and a ResponseData, because run casts its parts
     * to those types.
     */
    public HttpRequestTask(RequestContext context, Pair result, RequestInfo2 requestInfo, ResponseInfo respInfo, IOException exception, boolean didWrite) {
        this.kind = 1;
        this.target = context;
        this.payload = result;
        this.extra = requestInfo;
        this.callback = respInfo;
        this.body = exception;
        this.doOutput = didWrite;
    }

    @Override
    public void run() {
        boolean doOutput = this.doOutput;
        Object callbackValue = this.callback;
        Object payloadValue = this.payload;
        Object targetValue = this.target;
        int kind = this.kind;
        Serializable bodyValue = this.body;
        Object extraValue = this.extra;
        switch (kind) {
            case 0: {
                RequestConfig config = (RequestConfig) targetValue;
                String url = (String) payloadValue;
                HttpCallback httpCallback = (HttpCallback) callbackValue;
                String contentType = (String) extraValue;
                byte[] requestBody = (byte[]) bodyValue;
                HttpURLConnection connection = null;
                try {
                    // A malformed URL throws here and reaches onFailure through the Throwable
                    // catch below.
                    connection = (HttpURLConnection) URI.create(url).toURL().openConnection();

                    Objects.requireNonNull(connection);
                    ConnectionTask task = new ConnectionTask(29, connection);
                    ExecutorService executor = config.executor;
                    Dispatcher dispatcher = httpCallback.dispatcher;
                    // The connection task is registered, with the config's executor, only when the
                    // callback has a dispatcher.
                    if(dispatcher != null) {
                        dispatcher.addListener(task, executor);
                    }

                    connection.setRequestProperty("User-Agent", config.userAgent);
                    // The timeout is narrowed to int, and that one value limits both connecting
                    // and reading.
                    int timeout = (int) config.timeout;
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);

                    // Without doOutput the connection keeps its default GET method and sends no
                    // body.
                    if(doOutput) {
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        if(contentType != null) {
                            connection.setRequestProperty("Content-Type", contentType);
                        }

                        OutputStream outputStream = connection.getOutputStream();
                        // Closing the buffered stream flushes the body into the connection before
                        // the response code is requested.
                        try (OutputStream bufferedStream = new BufferedOutputStream(outputStream)) {
                            bufferedStream.write(requestBody);
                        }
                    }

                    // This call sends the request if needed and blocks until the status line
                    // arrives.
                    int responseCode = connection.getResponseCode();
                    byte[] responseBody;

                    // Error responses are read from the error stream, which may be missing.
                    try (InputStream stream = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            // An absent stream gives a zero-length body, so the callback still
                            // receives a response carrying the status code.
                            if(stream == null) {
                                responseBody = new byte[0];
                            } else {
                                // Reads in 4096-byte chunks until read returns -1; for example, a
                                // 10000-byte body arrives as 4096, 4096 and 1808 bytes.
                                byte[] buffer = new byte[4096];

                                while(true) {
                                    int read = stream.read(buffer);
                                    if(read == -1) {
                                        responseBody = output.toByteArray();
                                        break;
                                    }

                                    output.write(buffer, 0, read);
                                }
                            }
                        }
                    }

                    httpCallback.onResponse(new HttpResponse(responseBody, responseCode));
                } catch (SocketTimeoutException e) {
                    // Rewraps the timeout as a TimeoutException whose message is the prefix
                    // followed by the original message; a null message gives "Timeout: null".
                    StringBuilder message = new StringBuilder(9);
                    message.append("Timeout: ");
                    message.append(e.getMessage());
                    httpCallback.onFailure(new TimeoutException(message.toString()));
                } catch (Throwable e) {
                    httpCallback.onFailure(e);
                } finally {
                    // The connection stays null if opening failed, so disconnect is skipped in
                    // that case.
                    if(connection != null) {
                        connection.disconnect();
                    }
                }
                return;
            }
            default: {
                // Unpacks the Pair stored by the second constructor and hands every stored value
                // to the handler of the context's owner.
                Pair result = (Pair) payloadValue;
                int code = (Integer) result.first;
                ResponseData response = (ResponseData) result.second;
                RequestHandler handler = (RequestHandler) ((RequestContext) targetValue).owner.handler;
                handler.onError(code, response, (RequestInfo2) extraValue, (ResponseInfo) callbackValue, (IOException) bodyValue, doOutput);
                return;
            }
        }
    }

}
