/*
 * Shares one OkHttpClient with 4-second connect, write and read timeouts through a lazily created
 * instance. Each request method builds a request, clears serversLoadTimes and enqueues the call.
 * The callback re-enqueues the call on a timeout until maxLoadTimes is reached, then hands the
 * error to the caller's Delegate; any response goes to onSuccess. All methods except postLogin and
 * the multipart builder add the X-Token-Header read from shared strings. serversLoadTimes is one
 * field of the instance: every new request resets it and every retry counts against it.
 */
package com.belterix.home.util;

import com.belterix.home.ApplicationEx;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OkHttpHelper {

    private static OkHttpHelper helper;
    public static final String USF = "UnSupportedFormat";

    /**
     * With 1, a timed-out call is retried once: the first timeout raises serversLoadTimes from 0
     * to 1 and re-enqueues, the second fails 1 < 1 and reaches onFailure.
     */
    private int maxLoadTimes = 1 ;//最大重试次数
    private int serversLoadTimes = 0 ; // 在线开始尝试次数


    /**
     * Created on the first call and reused afterwards, so all requests share one client and one
     * retry counter.
     */
    public static OkHttpHelper getInstance() {
        if (helper == null) {
            helper = new OkHttpHelper();
        }
        return helper;
    }

    private final OkHttpClient client;

    /**
     * A call that exceeds any of these 4-second limits fails with a SocketTimeoutException, the
     * only kind of failure the callbacks retry.
     */
    private OkHttpHelper() {
        client = new OkHttpClient();
        client.setConnectTimeout(4, TimeUnit.SECONDS);
        client.setWriteTimeout(4, TimeUnit.SECONDS);
        client.setReadTimeout(4, TimeUnit.SECONDS);
    }

    /**
     * Synchronous: blocks the calling thread until the body is read and throws IOException on
     * failure, with no retry.
     */
    public String get(String url) throws IOException {
        Request request = new Request.Builder()
        		.addHeader("X-Token-Header", Utils.getSharedString(ApplicationEx.getInstance().getApplicationContext(), Utils.STRING_TOKEN))
                .url(url)
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    public void get(String url, final Delegate mDelegate) {
        Request request = new Request.Builder()
        		.addHeader("X-Token-Header", Utils.getSharedString(ApplicationEx.getInstance().getApplicationContext(), Utils.STRING_TOKEN))
                .url(url)
                .build();
        // Clears the counter just before enqueueing, so each call starts with the full retry
        // allowance.
        serversLoadTimes = 0;
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            	// Only a timeout (or a timeout cause) is retried. The same request is enqueued again with this
            	// same callback, so the retry counts against serversLoadTimes.
            	if ((e instanceof SocketTimeoutException || e.getCause() instanceof SocketTimeoutException) && (serversLoadTimes < maxLoadTimes)) {
                    serversLoadTimes ++ ;
                    client.newCall(request).enqueue(this);
                } else {
                	e.printStackTrace();
                	System.out.println("OkHttp Error");
                	mDelegate.onFailure(request, e);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // OkHttp calls onResponse for any HTTP status, so the delegate receives error
                // statuses too and must read the body itself.
                mDelegate.onSuccess(response);
            }
        });
    };


    /**
     * Same form post as post(String, Map, Delegate), but sent without the token header.
     */
    public void postLogin(String url, Map<String, String> map, final Delegate mDelegate){
    	FormEncodingBuilder formBodyBuilder = new FormEncodingBuilder();
    	// Entries with a null or empty value are skipped: {a:"1", b:""} sends only a=1.
    	for (Map.Entry<String, String> e : map.entrySet()) {
    		if (e.getValue() != null && !e.getValue().equals(""))
    			formBodyBuilder.add(e.getKey(), e.getValue());
		}
    	serversLoadTimes = 0;
    	RequestBody body = formBodyBuilder.build();
    	final Request request = new Request.Builder()
    	.url(url)
    	.post(body)
    	.build();
    	client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            	if ((e instanceof SocketTimeoutException || e.getCause() instanceof SocketTimeoutException) && (serversLoadTimes < maxLoadTimes)) {
                    serversLoadTimes ++ ;
                    System.out.println("OkHttp => 数据上传超时" + serversLoadTimes);
                    // The same request object and the same callback are reused, so the retry goes
                    // to the same delegate.
                    client.newCall(request).enqueue(this);
                } else {
                	e.printStackTrace();
                	System.out.println("OkHttp Error");
                	mDelegate.onFailure(request, e);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                System.out.println("OkHttp => 数据上传成功");
                mDelegate.onSuccess(response);
            }
        });
    }


   

    public void post(String url, Map<String, String> map, final Delegate mDelegate){
    	FormEncodingBuilder formBodyBuilder = new FormEncodingBuilder();
    	for (Map.Entry<String, String> e : map.entrySet()) {
    		if (e.getValue() != null && !e.getValue().equals(""))
    			formBodyBuilder.add(e.getKey(), e.getValue());
		}
    	serversLoadTimes = 0;
    	RequestBody body = formBodyBuilder.build();
    	final Request request = new Request.Builder()
    	.addHeader("X-Token-Header", Utils.getSharedString(ApplicationEx.getInstance().getApplicationContext(), Utils.STRING_TOKEN))
    	.url(url)
    	.post(body)
    	.build();
    	client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            	if ((e instanceof SocketTimeoutException || e.getCause() instanceof SocketTimeoutException) && (serversLoadTimes < maxLoadTimes)) {
                    serversLoadTimes ++ ;
                    System.out.println("OkHttp => 数据上传超时" + serversLoadTimes);
                    client.newCall(request).enqueue(this);
                } else {
                	e.printStackTrace();
                	System.out.println("OkHttp Error");
                	mDelegate.onFailure(request, e);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                System.out.println("OkHttp => 数据上传成功");
                mDelegate.onSuccess(response);
            }
        });
    }

    /**
     * The string is sent unchanged as a UTF-8 JSON body; nothing is filtered, unlike the form
     * posts.
     */
    public void post(String url, String json, final Delegate mDelegate) {
        RequestBody body = RequestBody.create(JSON, json);
        final Request request = new Request.Builder()
        		.addHeader("X-Token-Header", Utils.getSharedString(ApplicationEx.getInstance().getApplicationContext(), Utils.STRING_TOKEN))
                .url(url)
                .post(body)
                .build();
        serversLoadTimes = 0;
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            	if ((e instanceof SocketTimeoutException || e.getCause() instanceof SocketTimeoutException) && (serversLoadTimes < maxLoadTimes)) {
                    serversLoadTimes ++ ;
                    client.newCall(request).enqueue(this);
                } else {
                	e.printStackTrace();
                	System.out.println("OkHttp Error");
                	mDelegate.onFailure(request, e);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                mDelegate.onSuccess(response);
            }
        });
    }

    /**
     * When buildBody returns null because a file type is not handled, nothing is sent and the
     * delegate is never called.
     */
    public void post(String url, int hasImage, String fileName, List<File> filePart, Map<String, String> stringPart, final Delegate mDelegate) {
        final RequestBody requestBody = buildBody(hasImage, fileName, filePart, stringPart);
        if (requestBody != null) {
            final Request request = new Request.Builder()
            		.addHeader("X-Token-Header", Utils.getSharedString(ApplicationEx.getInstance().getApplicationContext(), Utils.STRING_TOKEN))
                    .url(url)
                    .post(requestBody)
                    .build();
            serversLoadTimes = 0;
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                	if ((e instanceof SocketTimeoutException || e.getCause() instanceof SocketTimeoutException) && (serversLoadTimes < maxLoadTimes)) {
                        serversLoadTimes ++ ;
                        client.newCall(request).enqueue(this);
                    } else {
                    	e.printStackTrace();
                    	System.out.println("OkHttp Error");
                    	mDelegate.onFailure(request, e);
                    }
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    mDelegate.onSuccess(response);
                }
            });
        }

    }

    public RequestBody buildBody(int hasImage, String fileName, List<File> filePart, Map<String, String>  stringPart) {
        final MultipartBuilder builder = new MultipartBuilder();
        builder.type(MultipartBuilder.FORM);
        // Files are attached only when hasImage is 1; this if controls the whole loop, and every
        // file uses fileName as its field name.
        if (1 == hasImage)
        for (Iterator<File> fileIter = filePart.iterator(); fileIter.hasNext();) {
            File imageFile = fileIter.next();
            // The extension is the text after the last dot of the full path, compared
            // case-insensitively, so "/sd/photo.PNG" counts as png; a path with no dot matches no
            // type and makes the method return null.
            String[] filePathArr = imageFile.getPath().split("\\.");
            if (filePathArr[filePathArr.length - 1].toLowerCase().equals("jpg")) {
                builder.addFormDataPart(fileName, imageFile.getName(), RequestBody.create(MEDIA_TYPE_JPG, imageFile));
            } else if (filePathArr[filePathArr.length - 1].toLowerCase().equals("png")) {
                builder.addFormDataPart(fileName, imageFile.getName(), RequestBody.create(MEDIA_TYPE_PNG, imageFile));
            } else if (filePathArr[filePathArr.length - 1].toLowerCase().equals("amr")) {
                builder.addFormDataPart(fileName, imageFile.getName(), RequestBody.create(MEDIA_TYPE_AMR, imageFile));
            } else {
                // unsupported file type
                return null;
            }
        }
        // Text fields are added after the files, one part per map key, including keys whose value
        // is empty.
        for (Iterator<String>  iterKey = stringPart.keySet().iterator(); iterKey.hasNext();) {
            String key = iterKey.next();
            builder.addFormDataPart(key, stringPart.get(key));
        }
        return builder.build();
    }

    /**
     * Content types for JSON bodies and for the jpg, png and amr file parts.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    private static final MediaType MEDIA_TYPE_AMR = MediaType.parse("audio/amr");
}
