/*
 * Delivers a response body as raw bytes instead of text. sendResponseMessage is called on the
 * thread running the request. It buffers the entity into a byte array and sends either a
 * SUCCESS_BYTE_MESSAGE carrying the status and bytes, or a failure message for status 300 and
 * above. handleMessage then unpacks the message and calls onSuccess or onFailure, which subclasses
 * override.
 */
package com.jalvonex.kuaiyou.http;

import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public class ByteHttpResponseHandler extends AsyncHttpResponseHandler{
	/**
	 * Message code for byte successes; handleMessage passes every other code to the base handler.
	 */
	protected static final int SUCCESS_BYTE_MESSAGE = 100;

	public void onSuccess(byte[] byteResonse){}
    /**
     * The status form forwards to onSuccess(byte[]), so a subclass may override either one.
     */
    public void onSuccess(int statusCode, byte[] byteResonse){
    	onSuccess(byteResonse);
    }

    @Override
	public void onFailure(Throwable e, String errorResponse){};

	/**
	 * If building or sending the message throws, the same bytes are reported as a failure.
	 */
	protected void sendSuccessMessage(int statusCode, byte[] responseBody) {
        try {
            sendMessage(obtainMessage(SUCCESS_BYTE_MESSAGE, new Object[] {new Integer(statusCode), responseBody}));
        }catch(Exception e) {
            sendFailureMessage(e, responseBody);
        }
    }
	  @Override
	    protected void handleMessage(Message msg) {
	        switch(msg.what) {
	            case SUCCESS_BYTE_MESSAGE:
	                Object[] response = (Object[])msg.obj;
	                handleSuccessByteMessage(((Integer) response[0]).intValue(),  response[1]);
	                break;
	            default:
	            	super.handleMessage(msg);
	                break;
	        }
	    }
	  /**
	   * A null body counts as a success with null bytes. Any other object that is not a byte array
	   * becomes a failure with null text.
	   */
	  protected void handleSuccessByteMessage(int statusCode,  Object byteResponse) {
	        if(byteResponse == null || byteResponse instanceof byte[]){
	        	onSuccess(statusCode,  (byte[])byteResponse);
	        } else {
	            onFailure(new Exception("Unexpected type " + byteResponse.getClass().getName()),  null);
           }
	    }
	  @Override
	protected void handleFailureMessage(Throwable e, String responseBody) {
        // A null body reaches onFailure as an empty string.
        if(responseBody != null){
            onFailure(e,responseBody);
        } else{
            onFailure(e,"");
        }

    }
	  @Override
	void sendResponseMessage(HttpResponse response) {

	        StatusLine status = response.getStatusLine();
	        byte[] responseBody = null;
	        try {
	            HttpEntity entity = null;
	            HttpEntity temp = response.getEntity();
	            if(temp != null) {
	                entity = new BufferedHttpEntity(temp);
	                responseBody = EntityUtils.toByteArray(entity);
	            }
	        } catch(IOException e){
	            // A read failure is the only message sent.
	            sendFailureMessage(e, (String) null);
	            return;
	        }

	        // Statuses of 300 and above fail with an HttpResponseException carrying the code and
	        // reason phrase, along with any body read. For example, a 404 that has a body reaches
	        // the failure path with those bytes.
	        if(status.getStatusCode() >= 300) {
	            sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()),  responseBody);
	        } else {
	            sendSuccessMessage(status.getStatusCode(),  responseBody);
	        }
	    }
}
