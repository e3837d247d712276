/*
 * Runs one HTTP request on a worker thread and reports start, result and finish through an
 * AsyncHttpResponseHandler. run sends a start message, then calls makeRequestWithRetries, which
 * calls makeRequest until it succeeds or the client's retry handler gives up, then sends a finish
 * message. Before each attempt addKey rebuilds the request. It takes a timestamp in seconds,
 * collects the query parameters sorted by name in a TreeMap with the timestamp under "e", signs
 * them through Utils.signatureURL, and swaps the result in as the new query before executing a new
 * GET or POST. So the request field is replaced on every attempt, and a POST body survives the
 * rebuild only when it is passed to the second constructor.
 */
package com.jalvonex.kuaiyou.http;

import android.util.Log;

import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.Utils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Internal class, representing the HttpRequest, done in asynchronous manner
 */
class AsyncHttpRequest implements Runnable {
    private final AbstractHttpClient client;
    private final HttpContext context;
    private HttpUriRequest request;
    private final AsyncHttpResponseHandler responseHandler;
    /**
     * Set when the handler is a BinaryHttpResponseHandler, so run reports IO failures with a null
     * byte array rather than a null string.
     */
    private boolean isBinaryRequest;
    /**
     * Attempts so far, counted up before each call to the retry handler.
     */
    private int executionCount;
	/**
	 * Body for a rebuilt POST. Only the second constructor sets it, so requests from the first
	 * constructor are re-sent without a body.
	 */
	private HttpEntity httpEntity;

    public AsyncHttpRequest(AbstractHttpClient client, HttpContext context, HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
        this.client = client;
        this.context = context;
        this.request = request;
        this.responseHandler = responseHandler;
        if(responseHandler instanceof BinaryHttpResponseHandler) {
            this.isBinaryRequest = true;
        }
    }
    
    public AsyncHttpRequest(AbstractHttpClient client, HttpContext context, HttpUriRequest request, AsyncHttpResponseHandler responseHandler,HttpEntity entity) {
        this.client = client;
        this.context = context;
        this.request = request;
        this.responseHandler = responseHandler;
        this.httpEntity=entity;
        if(responseHandler instanceof BinaryHttpResponseHandler) {
            this.isBinaryRequest = true;
        }
    }

    @Override
    public void run() {
        try {
            if(responseHandler != null){
                responseHandler.sendStartMessage();
            }

            makeRequestWithRetries();

            if(responseHandler != null){
                responseHandler.sendFinishMessage();
            }
        } catch (IOException e) {
            if(responseHandler != null){
                // When every retry fails, the finish message goes out before the failure message.
                responseHandler.sendFinishMessage();
                if(this.isBinaryRequest) {
                    responseHandler.sendFailureMessage(e, (byte[]) null);
                } else {
                    responseHandler.sendFailureMessage(e, (String) null);
                }

            }
        }
    }

    /**
     * The interrupt flag is checked before sending and again before reporting, so the reply of an
     * interrupted thread is dropped without any message.
     */
    private void makeRequest() throws IOException {
        if(!Thread.currentThread().isInterrupted()) {
            HttpResponse response = addKey();
            if(!Thread.currentThread().isInterrupted()){
                if(responseHandler!= null){
                    responseHandler.sendResponseMessage(response);
                }
            }
        }
    }

    
    private HttpResponse addKey() throws MalformedURLException, IOException, ClientProtocolException{
    	/**介此方法作加密使用*/
    	LogUtil.e("AsyncHttpRequest", "加密");
		Map<String,String> requestMap=new TreeMap<String,String>();
		//获取时间戳
		long ld=0;
		// The timestamp comes from the Date header of a time server, with short timeouts. Any
		// error falls back to the device clock in seconds.
		URL url = new URL("http://www.bjtime.cn");
		try {
			URLConnection uc=url.openConnection();
			uc.setConnectTimeout(10);
			uc.setReadTimeout(10);
			uc.connect();
			ld=uc.getDate()/1000;
		}  catch (Exception e) {
			ld=System.currentTimeMillis()/1000;
			Log.e("AsyncHttpRequest", e.getMessage());
		}
		// getDate gives 0 when the reply has no Date header, which also falls back to the device
		// clock.
		if(ld == 0 ) {
			ld=System.currentTimeMillis()/1000;
		}
			String query = request.getURI().getQuery();//获取参数
			if(!Utils.isEmpty(query)){
				String [] paramlist=query.split("&");
				requestMap.put("e", String.valueOf(ld));
				for (String par : paramlist) {
					// Any incoming e or key value is dropped, so e always holds the fresh
					// timestamp.
					if(par.startsWith("e=")||par.startsWith("key=")){
						continue;
					}
					// Only the first '=' separates. For example, "q=x=y" gives key q and value "x=y",
					// and "q=x,y" gives value "x,y".
					String [] str=par.split("=", 2);//只按第一个=分割，以防数据中包含等号
					if(str.length==1||str[1].length()==0){
						// A parameter with no value maps to "&". For example, "p=" gives "p" and an
						// empty value.
						requestMap.put(str[0], "&");//防止&& 的情况，str.length=1的情况，考虑到最坏情况
					}else{
						requestMap.put(str[0], str[1]);	
					}
					
				}
			}else{
				// With no query string, the map holds only e.
				requestMap.put("e", String.valueOf(ld));
			}
			
			String urlTEMP = request.getURI().toString();//获取URL
			LogUtil.i("AsyncHttpRequest", "url加密前："+urlTEMP);
			String keyToURL;
		
			try {
				// Requests to two specific addresses are signed with their own key; every other
				// URL uses getKey.
				if(urlTEMP.contains("http://report.alpha.example/users/newuser")||urlTEMP.contains("http://s.beta.example/status")){//两个协议例外
					keyToURL=Utils.signatureURL("", requestMap, "<SPECIAL_SIGNING_KEY>");
				}else{
					keyToURL=Utils.signatureURL("", requestMap, getKey(urlTEMP));
				}
				
				LogUtil.i("AsyncHttpRequest", "e和key======" + keyToURL);
			} catch (Exception e) {
				// If signing throws, the original query is used unchanged.
				keyToURL=query;
				Log.i("AsyncHttpRequest", e.getMessage());
			}
			
			// Everything after the first ? is replaced by the signed query, and a URL without one
			// gets it appended.
			if(urlTEMP.contains("?")){
				urlTEMP=new StringBuilder(urlTEMP.substring(0, urlTEMP.indexOf("?"))).append("?").append(keyToURL).toString();
			}else{
				urlTEMP=new StringBuilder(urlTEMP).append("?").append(keyToURL).toString();
			}
			LogUtil.i("AsyncHttpRequest", "url加密处理后："+urlTEMP);
			
		// Any method other than GET is rebuilt as a POST, with httpEntity as its body when it is
		// set.
		if(request.getMethod()!="GET"&&!"GET".equals(request.getMethod())){
			request = addEntityToRequestBase( new HttpPost(urlTEMP) ,  httpEntity );
			LogUtil.i("AsyncHttpRequest", "post");
		}else{
			request = new HttpGet(urlTEMP);//new一个新的
			LogUtil.i("AsyncHttpRequest", "get");
		}
			
		return client.execute(request, context);
		}
    
    private HttpEntityEnclosingRequestBase addEntityToRequestBase(HttpEntityEnclosingRequestBase requestBase, HttpEntity entity) {
        if(entity != null){
        	requestBase.setEntity(entity);
        }

        return requestBase;
    }
    /**
     * For a 400 reply, signs the request's query again with a fresh server timestamp and sends it
     * once more as a GET. Any other status returns the response unchanged.
     */
    private HttpResponse if400(HttpResponse response) throws MalformedURLException, IOException, ClientProtocolException{
    	StatusLine status=response.getStatusLine();
    	HttpUriRequest currentReq = (HttpUriRequest)context.getAttribute("http.request");
    	if(status.getStatusCode()==400){
    		LogUtil.e("AsyncHttpRequest", "400");
    		LogUtil.e("request.getMethod()", request.getMethod());
    		
    		URL urlTime = new URL("http://www.bjtime.cn");
			URLConnection uc=urlTime.openConnection();
			uc.connect();
			long ld=uc.getDate()/1000;
			
			String query = request.getURI().getQuery();
			if(!Utils.isEmpty(query)){
				String [] paramlist=query.split("&");
				Map<String,String> requestMap=new TreeMap<String,String>();
				requestMap.put("e", String.valueOf(ld));
				for (String par : paramlist) {
					if(par.startsWith("e=")||par.startsWith("key=")){
						continue;
					}else{
						String [] str=par.split("=", 2);
						requestMap.put(str[0], str[1]);
					}
					
				}
				String urlTEMP = request.getURI().toString();
				LogUtil.i("AsyncHttpRequest", "url加密前："+urlTEMP);
				String keyToURL;
				try {
					keyToURL=Utils.signatureURL("", requestMap, getKey(urlTEMP));
					LogUtil.i("AsyncHttpRequest", "url加密处理后："+urlTEMP);
				} catch (Exception e) {
					keyToURL=query;
				}
				urlTEMP=new StringBuilder(urlTEMP.substring(0, urlTEMP.indexOf("?"))).append("?").append(keyToURL).toString();
				LogUtil.i("AsyncHttpRequest", "url加密处理后："+urlTEMP);
				
				request = new HttpGet(urlTEMP);
				return client.execute(request, context);
			}
    	}
    	return response;
    }
    
    /**
     * Returns the same key whatever the URL.
     */
    private String getKey(String url){/*目前服务端的key  全部是一致的*/
    	return "<SIGNING_KEY>";
    }
    

    
    /**
     * Socket errors are reported at once and end the call without retrying or throwing. Other IO
     * errors and NullPointerExceptions ask the client's retry handler, and when it declines, the
     * last cause is thrown wrapped in a ConnectException.
     */
    private void makeRequestWithRetries() throws ConnectException {
        boolean retry = true;
        IOException cause = null;
        HttpRequestRetryHandler retryHandler = client.getHttpRequestRetryHandler();
        while (retry) {
            try {
                makeRequest();
                return;
            } catch (UnknownHostException e) {
                // UnknownHostException is a subtype of IOException, so this catch has to stay
                // ahead of the general one. It reports once and returns without retrying.
                if(responseHandler != null){
                    responseHandler.sendFailureMessage(e, "can't resolve host");
                }
                return;
            } catch (SocketException e){
                // Added to detect host unreachable
                if(responseHandler != null){
                    responseHandler.sendFailureMessage(e, "can't resolve host");
                }

                return;
            } catch (IOException e) {
                cause = e;
                retry = retryHandler.retryRequest(cause, ++executionCount, context);
            }catch (NullPointerException e) {
                // an NPE from HttpClient is treated as a retryable IO error
                cause = new IOException("NPE in HttpClient" + e.getMessage());
                retry = retryHandler.retryRequest(cause, ++executionCount, context);
            }
        }
        
        // Reached only when the retry handler declines; run turns this into a finish message
        // followed by a failure message.
        ConnectException ex = new ConnectException();
        ex.initCause(cause);
        throw ex;
    }
}
