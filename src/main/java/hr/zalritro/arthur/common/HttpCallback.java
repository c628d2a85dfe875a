/*
 * Wraps an Apache HttpClient request behind an XMLHttpRequest-like interface and reports progress
 * to an IHttpResponder. open builds the request and a fresh client and reports OPENED; then
 * setRequestHeader can add headers. send attaches a POST body, derives the target host from the
 * URI and starts a thread around SendRequestTask. doSendRequest executes the stored request
 * against that host and passes the response to onResponse, or reports DONE on failure. With
 * forceData(true), each doSendRequest first disconnects Wi-Fi so traffic goes over mobile data,
 * and reconnects Wi-Fi afterwards.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpCallback {
    /**
     * Of these states, this class itself reports only UNSENT, OPENED and DONE.
     */
    public static final short HTTP_STATE_UNSENT = 0;
    public static final short HTTP_STATE_OPENED = 1;
    public static final short HTTP_STATE_HEADERS_RECEIVED = 2;
    public static final short HTTP_STATE_LOADING = 3;
    public static final short HTTP_STATE_DONE = 4;
    
    /**
     * Number of one-second polls in waitForConnect, so a network switch is awaited for about 20
     * seconds at most.
     */
    private static final int CONNECTION_TIMEOUT = 20;
    
    /**
     * onResponse gets the live response before doSendRequest aborts the request, so a responder
     * has to finish reading the entity inside that callback.
     */
    public interface IHttpResponder {
        void onResponse(HttpCallback sender, HttpResponse response);

        void onStateChange(HttpCallback sender, short newState);
    }
    
    private final IHttpResponder responder;
    
    private HttpRequestBase request;
    private HttpResponse response;
    private HttpHost host;
    private DefaultHttpClient client;
    
    private String proxyAddress;
    private int proxyPort;
    private boolean forceFlag = false;
    
    public long self = 0;
    
    private Thread asyncThread = null;
    /**
     * True only while forceMobileConnection has disconnected an enabled or enabling Wi-Fi, so
     * closeMobileConnection reconnects only in that case.
     */
    private boolean wasWifi=false;
    
    public HttpCallback(IHttpResponder responder) {
        this.responder = responder;
    }
    
    /**
     * The abort runs on its own thread so the caller does not block, and the field is cleared at
     * once so this object no longer uses the old request.
     */
    private void asyncAbort() {
        if (this.request != null) {
            HttpRequestBase oldR = this.request;
            Thread thr = new Thread(new AbortRequestTask(this, oldR));
            thr.start();
            this.request = null;
        }
    }
    /**
     * Clearing wasWifi first makes any second call return true without acting. It returns false
     * only when the WifiManager is missing or Wi-Fi does not reach CONNECTED within the wait.
     */
    private boolean closeMobileConnection() {
        if (wasWifi) {
            wasWifi = false;

            Context ctx = App.getInstance();
            WifiManager wm = (WifiManager)	ctx.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return false;
            }
            wm.reconnect();
            return waitForConnect(ctx, ConnectivityManager.TYPE_WIFI);
        }
        return true;
    }

    /**
     * Returns true with no change when there is no WifiManager or Wi-Fi is off. Otherwise it
     * disconnects Wi-Fi and returns whether mobile data is connecting or becomes connected in
     * time.
     */
    private boolean forceMobileConnection() {
        // remember whether wifi is active and disconnect from it
        wasWifi = false;

        Context ctx = App.getInstance();

        WifiManager wm = (WifiManager)	ctx.getSystemService(Context.WIFI_SERVICE);
        if (wm== null) {
            return true;
        }
        int wifiState = wm.getWifiState();
        wasWifi = (wifiState == WifiManager.WIFI_STATE_ENABLED)
                || (wifiState == WifiManager.WIFI_STATE_ENABLING);
        if (wasWifi) {
            wm.disconnect();
            return waitForConnect(ctx, ConnectivityManager.TYPE_MOBILE);
        }
        return true;
    }

	/**
	 * Both factories return the instance typed as Object; the no-argument one pairs it with a new
	 * ResponseDispatcher.
	 */
	public static Object create(IHttpResponder responder) {
	    return new HttpCallback(responder);
	}

    public static Object create() {
        return new HttpCallback(new ResponseDispatcher());
    }

    /**
     * Clears the thread reference and the response and reports DONE; a worker thread already
     * started is not stopped here.
     */
    public void abort() {
        asyncAbort();
        this.asyncThread = null;
        this.invalidateResponse();
    }

    public void forceData(boolean mode) {
        this.forceFlag = mode;
    }

    public String getAllResponseHeaders() {
        if (this.response == null) {
            return null;
        }

        // Joins headers as name=value pairs, each ending in CRLF. For example, Content-Type:
        // text/plain and Content-Length: 5 become Content-Type=text/plain\r\nContent-Length=5\r\n.
        // A response without headers gives an empty string.
        Header[] headers = this.response.getAllHeaders();
        StringBuffer allHeadersBuffer = new StringBuffer();
        for (Header header : headers) {
            allHeadersBuffer.append(header.getName());
            allHeadersBuffer.append('=');
            allHeadersBuffer.append(header.getValue());
            allHeadersBuffer.append("\r\n");
        }
        return allHeadersBuffer.toString();
    }

    public String getResponseHeader(String headerName) {
        if (this.response == null) {
            return null;
        }

        String headerValue = null;
        Header header = this.response.getFirstHeader(headerName);
        if (header != null)
            headerValue = header.getValue();
        return headerValue;
    }

    /**
     * Returns 0 before any response, and again after a failure or abort has cleared it.
     */
    public int getStatus() {
        if (this.response == null)
            return 0;

        return this.response.getStatusLine().getStatusCode();
    }

    public String getStatusText() {
        if (this.response == null)
            return null;

        return this.response.getStatusLine().getReasonPhrase();
    }

    public boolean open(String method, String url, boolean async,
            String username, String password)
    {
        // A previous request is aborted in the background before the new one replaces it.
        if (this.request != null) {
            asyncAbort();
        }

        try {
            // Accepts only GET, POST, PUT and HEAD, in any letter case. Any other method, or a
            // constructor that throws (for example on a URL that is not a valid URI), reports
            // UNSENT and returns false before a client is built.
            if (method.equalsIgnoreCase("GET")) {
                this.request = new HttpGet(url);
            } else if (method.equalsIgnoreCase("POST")) {
                this.request = new HttpPost(url);
            } else if (method.equalsIgnoreCase("PUT")) {
                this.request = new HttpPut(url);
            } else if (method.equalsIgnoreCase("HEAD")) {
                this.request = new HttpHead(url);
            } else {
                responder.onStateChange(this, HTTP_STATE_UNSENT);
                return false;
            }
        } catch (Exception e) {
            responder.onStateChange(this, HTTP_STATE_UNSENT);
            return false;
        }
        
        // Each open builds a new scheme registry, connection manager and client. https goes
        // through TlsSocketFactory on port 443 and http on port 80; these ports apply when the URL
        // gives none.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https",  new TlsSocketFactory(), 443));
        schemeRegistry.register(new Scheme("http",	PlainSocketFactory.getSocketFactory(), 80));

        HttpParams params = new BasicHttpParams();
        // With expect-continue off, a POST sends its body at once instead of waiting for a 100
        // Continue reply.
        params.setBooleanParameter("http.protocol.expect-continue", false);
        SingleClientConnManager cm = new SingleClientConnManager(params, schemeRegistry);

        HttpConnectionParams.setSocketBufferSize(params, 8192);
        this.client = new DefaultHttpClient(cm, params);

        if (username != null && username.length() > 0) {
            // AuthScope(null, -1) matches any host, port and realm, so the credentials answer any
            // server that challenges.
            AuthScope scope = new AuthScope(null, -1);
            UsernamePasswordCredentials creds = 
                    new UsernamePasswordCredentials(username, password);
            this.client.getCredentialsProvider().setCredentials(scope, creds);
        }

        this.responder.onStateChange(this, HTTP_STATE_OPENED);
        
        return true;
    }

    /**
     * Splits at the first colon only: "Accept: a:b" gives name Accept and value a:b. The name
     * keeps surrounding spaces, while the value is trimmed. Text without a colon returns false.
     * Needs a successful open first, since it writes to the current request.
     */
    public boolean setRequestHeader(String header) {
        String[] data = header.split(":", 2);
        if (data.length < 2)
            return false;
        this.request.setHeader(data[0], data[1].trim());
        return true;
    }
    
    final void doSendRequest() {
        // If forcing mobile data fails, Wi-Fi is restored at once; the call in finally then finds
        // wasWifi cleared and does nothing more.
        if (this.forceFlag) {
            if (!forceMobileConnection()) {
                closeMobileConnection();
            }
        }

        // Applied on every send, so a setProxy call between sends takes effect on the same client.
        this.fillProxyParameters();

        try {
            try {
            	HttpRequestBase sent = this.request;
            	HttpResponse lastResponse = this.client.execute(this.host, sent);

                if (lastResponse == null) {
                    this.responder.onStateChange(this, HTTP_STATE_DONE);
                } else {
                    this.response = lastResponse;
                    this.responder.onResponse(this, this.response);
                    // Aborting after onResponse returns releases the single connection of
                    // SingleClientConnManager.
                    sent.abort();
                }
            } catch (Throwable e) {
                // Any failure, including one thrown from the responder's onResponse, clears the
                // response and reports DONE.
                this.invalidateResponse();
            }
        } finally {
            if (this.forceFlag) {
                closeMobileConnection();
            }
        }
    }

    private void fillProxyParameters() {
        if ((this.proxyAddress == null) || (this.proxyAddress.length() == 0)) {
            if (this.client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY)
                    != null) {
                this.client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            }
            return;
        }

        HttpHost proxy = new HttpHost(this.proxyAddress, this.proxyPort);
        this.client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, 
                proxy);
    }

    /**
     * Needs a prior successful open. Only a POST gets data as its body; other methods ignore it.
     */
    public void send(String data) {
        this.response = null;

        if (this.request instanceof HttpPost) {
            try {
                // StringEntity(String) encodes with its default charset; if that encoding fails,
                // DONE is reported and nothing is sent.
                StringEntity e = new StringEntity(data);
                HttpPost h = (HttpPost) this.request;
                h.setEntity(e);
            } catch (UnsupportedEncodingException e) {
                this.responder.onStateChange(this, HTTP_STATE_DONE);
                return;
            }
        }

        // getPort gives -1 when the URL has no port, and the scheme registry then supplies 443 or
        // 80.
        this.host = new HttpHost(this.request.getURI().getHost(),
                this.request.getURI().getPort(), 
                this.request.getURI().getScheme());

        asyncThread = new Thread(new SendRequestTask(this));
        asyncThread.start();
   }

    /**
     * A null or empty host turns the proxy off at the next send.
     */
    public void setProxy(String proxyHost, int proxyPort) {
        this.proxyAddress = proxyHost;
        this.proxyPort = proxyPort;
    }
    /**
     * Every failure path ends here, so DONE is also what a caller sees on error.
     */
    private void invalidateResponse() {
        this.response = null;
        this.responder.onStateChange(this, HTTP_STATE_DONE);
    }
    // polls the network state once a second until it is connected or the timeout runs out
    private static boolean waitForConnect(Context ctx, int socketType) {
		// Fails at once without a ConnectivityManager or without information for the requested
		// network type. A network already CONNECTED or still CONNECTING counts as success without
		// polling, but inside the loop only CONNECTED ends the wait early.
		ConnectivityManager connectivity =
				(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		}
		NetworkInfo info = connectivity.getNetworkInfo(socketType);
		if (info == null) {
			return false;
		}
		NetworkInfo.State s = info.getState();
		if ((s.compareTo(NetworkInfo.State.CONNECTED) == 0)
				|| (s.compareTo(NetworkInfo.State.CONNECTING) == 0))
		{
			return true;
		}
		for (int i = 0; i < CONNECTION_TIMEOUT; i++) {
			try {
				s = connectivity.getNetworkInfo(socketType).getState();
				if (s.compareTo(NetworkInfo.State.CONNECTED) == 0) {
					break;
				}
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt ends the wait, and the result is the last state read.
				break;
			}
		}
		return s.compareTo(NetworkInfo.State.CONNECTED) == 0;
	}
}
