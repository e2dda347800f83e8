/*
 * Polls the server for new messages in an endless loop on its own thread. Each round starts a
 * GetMsgTask and sleeps in one-second steps until the task's callback sets isIdle. It then waits
 * waittime seconds before the next request. Each received message becomes an XlMessage and is sent
 * to the supplied handler with what 19.
 */
package com.xl;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessageThread extends HandlerThread{
    Handler handler=null;
    Context context=null;
    
	MessageThread(Handler handler,Context c) {
		super("");
		this.handler = handler;
		this.context=c;
	}
	
	GetMsgTask getmsgtsk;
	/**
	 * Set to false before each request. GetMsgTask sets it back to true on completion, error or
	 * timeout, which releases the wait loop in run.
	 */
	boolean isIdle=true;
	/**
	 * Pause in seconds between one reply and the next poll, so a new request goes out at least 12
	 * seconds after each reply.
	 */
	int waittime=12;
	@Override
    public void run(){
		while(true) {
			int time=0;
	    	this.isIdle=false;
	    	getmsgtsk = new GetMsgTask(context);
	    	getmsgtsk.execute(HttpAsyncTask.XL_RECV_MSG);
			while(this.isIdle==false) {//等待接收完成
				try{	Thread.sleep(1000);	} catch (Throwable t) {}
           }
			Log.i("MessageThread", "becomeidle");
		   while(time<waittime) {
				try{	Thread.sleep(1000);	time++;	} catch (Throwable t) {}
		   }
		   Log.i("MessageThread", "wait"+waittime+"s ok");
		}
    }
 
    class GetMsgTask extends HttpAsyncTask{
		GetMsgTask(Context context) {
			super(context);
		}
		
		@Override
		void onHttpProgress(byte data[], int percent){
			if(percent==100){//下载完成
				
				MessageThread.this.isIdle=true;
				try {
					JSONTokener jsonParser = new JSONTokener(new String(data));
					JSONObject jobj = (JSONObject) jsonParser.nextValue();
					String ret = jobj.getString("ret");
					// Only ret "0" carries messages; any other value, or a parse error, delivers
					// nothing.
					if(ret.equals("0")==true){ //有数据
					JSONArray msgList=jobj.getJSONArray("items");
					if(msgList!=null) {
						for(int i = 0;i<msgList.length();i++) {

							// Each message is a positional array: 0 is sender id, 2 time, 4
							// content, 5 attached, 6 nick and 7 head; indexes 1 and 3 are not
							// read.
							JSONArray msg=(JSONArray) msgList.get(i);
							
							XlMessage xlmsg=new XlMessage();
							xlmsg.senderID=msg.getString(0);
							xlmsg.time=msg.getString(2);
							xlmsg.senderNick=msg.getString(6);
							xlmsg.content=msg.getString(4);
							xlmsg.attached=msg.getString(5);							
							xlmsg.senderHead=msg.getString(7);
							
							Log.i("MessageThread", "msg"+i+":" +xlmsg.senderID+xlmsg.senderNick+xlmsg.content+xlmsg.attached+xlmsg.time);
							Message msg1=new Message();
                            msg1.obj=xlmsg;
                            // Receivers pick these up by what 19, with the XlMessage in obj.
                            msg1.what=19;    						
                            handler.sendMessage(msg1);
							}
						return;
						}
					}
				} catch (JSONException  e) {
					e.printStackTrace(); 
				} catch (Exception e) {
					e.printStackTrace(); 
				}
			}
			else if(percent==1 || percent==HttpAsyncTask.HTTP_NET_ERROR || percent==HttpAsyncTask.HTTP_TIME_OUT){
				MessageThread.this.isIdle=true;
			}
		}
	}
    
    
    /**
     * Carries one parsed message from the network callback to the handler.
     */
    public class XlMessage {
    	String senderNick="这是昵称";
    	String senderID="这是ID";
    	String senderHead="";
    	String content="这是内容";
    	String time="这是时间";
    	String attached="";
 	}
}
