/*
 * Builds one HTTP request (query parameters, form parameters, headers, body or file) and runs it
 * synchronously through dai/fai or asynchronously through vai. Each call goes getActionWithParams,
 * then the subclass getUri, then getJson, then the subclass handleResponse and proc. The async
 * path may first post a result read from the cache and then the network result, all on the main
 * thread. The callback and pendingRequest are shared between the background task, the main-thread
 * runnables and cancelRequest.
 */
package com.brirenex.cavagrande;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;

import com.brirenex.cavagrande.utils.NetUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseDo<T> {

    /**
     * Holds the running AsyncTask; it is cleared when the task finishes or is cancelled, so
     * cancelRequest only acts on a live task.
     */
    AsyncTask pendingRequest;
    String action = "";
    /**
     * Parameters sent with the request itself; getPar holds the ones appended to the URL query
     * string.
     */
    ArrayMap<String, String> par = new ArrayMap<>();
    ArrayMap<String, String> getPar = new ArrayMap<>();
    ArrayMap<String, String> headers = new ArrayMap<>();

    protected NetUtils.Method method =
            NetUtils.Method.POST;
    protected NetUtils.Origin origin =
            NetUtils.Origin.CACHE_OR_WEB;
    private NetUtils.RequestListener callback;
    private JSONObject response;
    private String body;
    private InputStream file;
    private String file_name;
    private String file_param;
    private NetUtils.UploadProgressListener uploadProgressListener;

    private int responseStatusCode;
    private Map<String, List<String>> responseHeaders;
    /**
     * Set by cancelRequest and never reset, so a cancelled instance still reports true if it is
     * reused.
     */
    boolean cancelled = false;

    /**
     * extraParam runs inside this constructor, so a subclass override executes before that
     * subclass's own field initializers.
     */
    public BaseDo(String action) {
        this.action = action;
        extraParam();
    }

    protected NetUtils.RequestListener getCallback() {
        return callback;
    }

    /**
     * A repeated "[]" key is renamed so earlier values are kept. For example, put("ids[]","a")
     * stores "ids[]"; a second put("ids[]","b") finds "ids[1]" free and stores it there; a third
     * one stores "ids[2]".
     */
    public BaseDo<T> put(String par, String value) {
        if (par.endsWith("[]") && this.par.containsKey(par)) {
            int i = 1;
            while (this.par.containsKey(par.replace("[]", "[" + i + "]")))
                i++;

            par = par.replace("[]", "[" + i + "]");
        }

        this.par.put(par, value);
        return this;
    }

    public BaseDo<T> putGet(String par, String value) {
        if (par.endsWith("[]") && this.getPar.containsKey(par)) {
            int i = 1;
            while (this.getPar.containsKey(par.replace("[]", "[" + i + "]")))
                i++;

            par = par.replace("[]", "[" + i + "]");
        }

        this.getPar.put(par, value);
        return this;
    }

    public BaseDo<T> putHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    /**
     * Linear scan over the form parameters; returns null when the key is absent.
     */
    public String get(String par) {
        for (int i = 0; i < this.par.size(); i++)
            if (this.par.keyAt(i).equals(par))
                return this.par.valueAt(i);

        return null;
    }

    public ArrayMap<String, String> getParams() {
        return par;
    }

    public String getBody() {
        return body;
    }

    public ArrayMap<String, String> getHeaders() {
        return headers;
    }

    public BaseDo<T> setMethod(NetUtils.Method method) {
        this.method = method;
        return this;
    }

    public T fai() {
        return fai(NetUtils.Origin.CACHE_OR_WEB);
    }

    public T fai(NetUtils.Origin origin, NetUtils.Method method) {
        setMethod(method);
        return fai(origin);
    }

    /**
     * Synchronous variant that catches every exception, logs it, and returns null instead of
     * throwing.
     */
    public T fai(NetUtils.Origin origin) {
        this.origin = origin;
        T ris = null;
        try {
            ris = dai(origin);
        } catch (Exception e) {
            e.printStackTrace();
            L.e("err: " + e.getLocalizedMessage());
        }
        return ris;
    }

    public void vai() {
        vai(null);
    }

    /**
     * The default async mode is CACHE_AND_WEB, so a cached result may arrive before the network
     * one.
     */
    public void vai(NetUtils.RequestListener<T> callback) {
        vai(NetUtils.Origin.CACHE_AND_WEB, callback);
    }

    /**
     * Cancella la richiesta. Nessun listener verrà notificato.
     */
    public void cancelRequest() {
        // Posted runnables read callback at run time, so setting it to null here also silences
        // runnables that were already queued.
        if (pendingRequest != null)
            pendingRequest.cancel(true);
        callback = null;
        cancelled = true;
    }

    /**
     * Restituisce un booleano che indica se la richiesta è stata cancellata
     *
     * @return Un booleano, il quale è true solo se la richiesta è stata precedente cancellata
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Stores the listener, and a BaseDo.RequestListener gets this request as its req, so the
     * listener can reach the request from its callbacks.
     */
    public void vai(final NetUtils.Origin cached, NetUtils.RequestListener<T> callback) {
        this.callback = callback;
        if (this.callback instanceof RequestListener)
            ((RequestListener) this.callback).req = this;

        pendingRequest = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                NetUtils.Origin cachedOrigin = cached;

                // Prima chiamata in cache se prevista, poi in remoto
                if (cached != NetUtils.Origin.MANUAL) {
                    if (cached != NetUtils.Origin.WEB_NO_CACHE && toCache(action, par)) {
                        // fai swallows errors, so a cache miss or failure gives null, and
                        // onComplete is then skipped for the cache pass.
                        final T t = fai(NetUtils.Origin.CACHE);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (BaseDo.this.callback != null) {
                                    BaseDo.this.callback.setOrigin(NetUtils.Origin.CACHE);
                                    BaseDo.this.callback.onPreExecute(NetUtils.Origin.CACHE);
                                    if (t != null)
                                        BaseDo.this.callback.onComplete(t);
                                }
                            }
                        });
                    }
                    // After the cache pass the network call uses WEB, or WEB_NO_CACHE when that
                    // mode was asked for.
                    cachedOrigin = cached == NetUtils.Origin.WEB_NO_CACHE ? NetUtils.Origin.WEB_NO_CACHE : NetUtils.Origin.WEB;
                }
                // Poi chiamata remota con callbacks
                T t = null;
                // Copied into a final local so the anonymous runnables can capture it.
                final NetUtils.Origin finalCachedOrigin = cachedOrigin;
                try {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (BaseDo.this.callback != null)
                                BaseDo.this.callback.onPreExecute(finalCachedOrigin);
                        }
                    });
                    // dai throws the request's own errors, so they reach onFail below.
                    t = dai(cachedOrigin);
                } catch (final Exception e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (BaseDo.this.callback != null) {
                                BaseDo.this.callback.setOrigin(finalCachedOrigin);
                                BaseDo.this.callback.onFail(e);
                            }
                        }
                    });
                }

                final T finalT = t;
                // Runnables posted to the main looper run in the order they were posted, so
                // listeners see onPreExecute before this onComplete.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (BaseDo.this.callback != null) {
                            BaseDo.this.callback.setOrigin(finalCachedOrigin);
                            BaseDo.this.callback.onComplete(finalT);
                        }
                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                pendingRequest = null;
            }

            @Override
            protected void onCancelled() {
                pendingRequest = null;
            }
        };
        // From Honeycomb on, plain execute runs tasks one at a time; the thread-pool executor lets
        // several requests run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pendingRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            pendingRequest.execute((Void[]) null);
        }
    }

    public void vai(NetUtils.Origin cached, NetUtils.Method method, NetUtils.RequestListener<T> callback) {
        this.method = method;
        vai(cached, callback);
    }

    /**
     * Unlike fai, the dai variants throw, and the default origin bypasses the cache.
     */
    public T dai() throws Exception {
        return dai(NetUtils.Origin.WEB_NO_CACHE);
    }

    public T dai(NetUtils.Origin origin, NetUtils.Method method) throws Exception {
        setMethod(method);
        return dai(origin);
    }

    private JSONObject setResponse(JSONObject response) {
        return this.response = response;
    }

    public T dai(NetUtils.Origin origin) throws Exception {

        // Cache modes are downgraded when the subclass refuses caching. For example, CACHE_OR_WEB
        // with toCache false becomes WEB_NO_CACHE.
        if (origin != NetUtils.Origin.MANUAL && !toCache(action, par) && (origin == NetUtils.Origin.CACHE_AND_WEB || origin == NetUtils.Origin.CACHE_OR_WEB))
            origin = NetUtils.Origin.WEB_NO_CACHE;
        this.origin = origin;
        // An empty action short-circuits to null without a request.
        if ("".equals(getActionWithParams()))
            return null;
        // MANUAL needs no URI, because getJson sends it to manualJSON.
        URI uri = origin != NetUtils.Origin.MANUAL ? getUri(getActionWithParams()) : null;
        // The raw JSON is stored for getResponse before handleResponse and proc transform it.
        return proc(handleResponse(setResponse(getJson(uri, origin))));
    }

    /**
     * Example: action "api/list?" with getPar page=2 and q="a b" loses its bare "?", gains "?"
     * again, then gets "page=2&q=a+b&" and the trailing "&" is removed, giving
     * "api/list?page=2&q=a+b". Only values are URL-encoded; keys are appended as they are.
     */
    protected String getActionWithParams() {
        //add GET params to the url
        String action = this.action;
        if (action != null && !action.isEmpty()) {
            if (action.endsWith("?") && !action.contains("="))
                action = action.substring(0, action.length() - 1);

            action += action.contains("?") ? "&" : "?";
            for (int i = 0; i < getPar.size(); i++) {
                String key = getPar.keyAt(i);
                String value = getPar.valueAt(i);
                try {
                    action += key + "=" + (value == null ? "" : URLEncoder.encode(value, "UTF-8")) + "&";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Removes the trailing "&", or the lone "?" left when getPar is empty.
            if (action.endsWith("&") || action.endsWith("?"))
                action = action.substring(0, action.length() - 1);
        }
        return action;
    }

    public BaseDo<T> putBody(String body) {
        this.body = body;
        return this;
    }

    public BaseDo<T> putFile(String file_name, String file_param, InputStream file) {
        putFile(file_name, file_param, file, null);
        return this;
    }

    public BaseDo<T> putFile(String file_name, String file_param, InputStream file, NetUtils.UploadProgressListener uploadProgressListener) {
        this.file_name = file_name;
        this.file_param = file_param;
        this.file = file;
        this.uploadProgressListener = uploadProgressListener;
        return this;
    }

    protected JSONObject getJson(URI uri, NetUtils.Origin origin) throws Exception {
        if (origin == NetUtils.Origin.MANUAL)
            return manualJSON(getAction(), getParams());
        // A file upload goes multipart and ignores method, body and origin. Only the doRequest
        // path records the status code and response headers.
        return file != null ? NetUtils.doMultipart(uri, file, file_name, file_param, getHeaders(), getParams(), uploadProgressListener)
                : NetUtils.doRequest(secure(), method, uri, getHeaders(), getParams(), body, origin, new NetUtils.RequestHeaderResponseListener() {
            @Override
            public void onHeaders(Map<String, List<String>> headers) {
                responseHeaders = headers;
            }

            @Override
            public void onStatus(int code) {
                responseStatusCode = code;
            }

            @Override
            public void onBody(String body) {
            }
        });
    }

    public int getResponseHttpStatusCode() {
        return responseStatusCode;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    protected abstract URI getUri(String action);

    protected void extraParam() {
    }

    public String getAction() {
        return action;
    }

    /**
     * The default returns null, so MANUAL without an override passes null to handleResponse and
     * proc.
     */
    protected JSONObject manualJSON(String action, ArrayMap<String, String> params) throws Exception {
        return null;
    }

    /**
     * Decides per action and parameters whether cache modes apply; returning false downgrades them
     * in dai and skips the async cache pass.
     */
    protected abstract boolean toCache(String action, ArrayMap<String, String> params);

    public JSONObject getResponse() {
        return response;
    }

    protected abstract JSONObject handleResponse(JSONObject response);

    protected abstract boolean secure();

    protected abstract T proc(JSONObject jsonObject);



    /**
     * Listener variant that starts with origin CACHE_OR_WEB, and whose req is filled in by vai.
     */
    public static abstract class RequestListener<T> extends NetUtils.RequestListener<T> {

        {
            origin = NetUtils.Origin.CACHE_OR_WEB;
        }
        BaseDo<T> req;

        public NetUtils.Origin getOrigin() {
            return origin;
        }

        public BaseDo<T> getReq() {
            return req;
        }
    }
}
