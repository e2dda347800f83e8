/*
 * Uploads one file as a multipart POST to XL_UPLOAD_URL on a background thread, returning the
 * server's response text or null on failure. doInBackground builds a CustomMultiPartEntity whose
 * writeTo wraps the connection stream in a CountingOutputStream. Each write then reports the
 * running byte count through ProgressListener, which publishes (m_totalSize, doneSize). Progress
 * and the result are only logged here. The HttpClient's connection manager is shut down after
 * every attempt.
 */
package com.xl;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpUpload extends AsyncTask<String, Integer, String> {
        /**
         * Mutable and static, so a change affects every later upload.
         */
        public static String XL_UPLOAD_URL = HttpAsyncTask.UPLOAD_FILE_URL; 
        private final String TAG = "Upload";
        /**
         * Same value as HttpAsyncTask.HTTP_NET_ERROR, published as the first progress value when
         * an upload fails.
         */
        public static final int  HTTP_NET_ERROR = 0x0FFFFFF0;
        public static final int MS_CONNECT_TIMEOUT = 30000;
        public static final int MS_READ_TIMEOUT = 30000;
        /**
         * Full entity length, set before execute so progress callbacks during the write see it.
         */
        private int m_totalSize = 0;
       

        @Override
        protected void onPreExecute() {
        	Log.i(TAG, "onPreExecute");
        }
 
        /**
         * Expects args as file path, uid and MD5 in that order; fewer than three throws before the
         * try block is reached.
         */
        @Override 
        protected String doInBackground(String... args) {
        	String filename = args[0];//文件完整路径+名字
        	String uid = args[1]; //用户uid
        	String md5 = args[2];//图片MD5
        	Log.i(TAG, "filename="+filename + ",uid="+uid +",md5="+md5);

        	HttpParams httpParams = new BasicHttpParams();
        	HttpConnectionParams.setConnectionTimeout(httpParams, MS_CONNECT_TIMEOUT);
        	HttpConnectionParams.setSoTimeout(httpParams, MS_READ_TIMEOUT);
        	HttpClient httpClient = new DefaultHttpClient(httpParams);
        	HttpContext httpContext = new BasicHttpContext();
        	HttpPost httpPost = new HttpPost(XL_UPLOAD_URL);
        	Log.i(TAG, "url=" + XL_UPLOAD_URL);

        	try
        	{
        		// The listener runs on the thread writing the entity, and publishProgress hands
        		// each count to onProgressUpdate on the UI thread.
        		CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new ProgressListener() {
				
					@Override
					public void transferred(int doneSize) {
		        		publishProgress(m_totalSize, doneSize);
						
					}
        		});
        		multipartContent.addPart("myfile", new FileBody(new File(filename)));
        		multipartContent.addPart("username", new StringBody(uid));
        		multipartContent.addPart("md5orsha1", new StringBody(md5));
        		// Measured after all three parts are added, since the length covers every part;
        		// narrowed to int.
        		m_totalSize = (int)multipartContent.getContentLength();
        		
        		Log.i(TAG, "totalSize="+m_totalSize);
        		httpPost.setEntity(multipartContent);
        		
        		HttpResponse response = httpClient.execute(httpPost, httpContext);
        		// The body is read into a string here, before finally shuts the connection manager
        		// down.
        		String result = EntityUtils.toString(response.getEntity());
        		Log.i(TAG, "result="+result);
        		return result;
        	} catch (MalformedURLException e) {
        		Log.e(TAG, "MalformedURLException");
        		e.printStackTrace();
        		// Every failure path publishes the marker and falls through to return null.
        		publishProgress(HTTP_NET_ERROR,0);
        	} catch (IOException e) {
        		Log.e(TAG, "IOException");
        		e.printStackTrace();
        		publishProgress(HTTP_NET_ERROR,0);
        	}
        	catch (Exception e) {
        		Log.e(TAG, "Exception");
        		e.printStackTrace();
        		publishProgress(HTTP_NET_ERROR,0);
        	}
        	finally {
        		// Runs on success and on failure, so no connection outlives the task.
        		httpClient.getConnectionManager().shutdown();
        	}
        	Log.i(TAG, "result\ufffd\ufffdnull");
        	return null;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
        	Log.i(TAG, "onProgressUpdate: values[0]="+values[0] +",values[1]="+values[1]);

        }
        @Override
        protected void onPostExecute(String result) {
        	Log.i(TAG, "onPostExecute: result="+result);
        	
        }
        
        public interface ProgressListener {
        	void transferred(int doneSize);
        }

        /**
         * Non-static inner class, so it can only be created with an HttpUpload instance, as
         * doInBackground does.
         */
        public class CustomMultiPartEntity extends MultipartEntity {
        	
        	private final ProgressListener listener;

        	public CustomMultiPartEntity(final ProgressListener listener) {
        		super();
        		this.listener = listener;
        	}

        	public CustomMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
        		super(mode);
        		this.listener = listener;
        	}

        	public CustomMultiPartEntity(final HttpMultipartMode mode, final String boundary, final Charset charset,
        			final ProgressListener listener) {
        		super(mode, boundary, charset);
        		this.listener = listener;
        	}
        	
        	/**
        	 * Every byte the multipart writer emits passes through the counting wrapper; a fresh
        	 * wrapper per call restarts the count at 0.
        	 */
        	@Override
        	public void writeTo(final OutputStream outstream) throws IOException {
        		super.writeTo(new CountingOutputStream(outstream, this.listener));
        	}
        }
        
        /**
         * Counts cumulative bytes and reports the total after each write; e.g. writes of 4096 and
         * then 100 bytes report 4096, then 4196.
         */
        public static class CountingOutputStream extends FilterOutputStream {

        	private final ProgressListener listener;
        	private int doneBytes;

        	public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
        		super(out);
        		this.listener = listener;
        		this.doneBytes = 0;
        	}

        	public void write(byte[] b, int off, int len) throws IOException {
        			// Write directly: super.write(byte[], int, int) delegates to write(int) and would double-count.
        			out.write(b, off, len);
        			this.doneBytes += len;
        			this.listener.transferred(this.doneBytes);
        	}
        	

        	/**
        	 * Single-byte writes count one each.
        	 */
        	public void write(int b) throws IOException {
        		out.write(b);
        		this.doneBytes++;
        		this.listener.transferred(this.doneBytes);
        	}
        }
}
