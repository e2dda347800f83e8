/*
 * An Android screen for topping up with a prepaid card. The user picks a card type and an amount,
 * types the card number and password, and submits them; RechargeTask posts them to the server.
 * When the server answers ret 0, the screen polls for the result: m_handler runs m_runnable, which
 * starts a QryTask, at ten-second intervals for at most six queries. GetBonusInfoTask starts in
 * onCreate and can replace the default amount labels with bonus labels in valueDisps. The shared
 * progressdialog, chargeRetTip, m_prepaid_no and m_qry_num carry state between the tasks, and
 * cancelling the progress dialog stops the tasks and any pending poll.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReChargeActivity extends Activity{
	
	private final String TAG = "ReCharge";
	/**
	 * These caps are applied as input filters; the validators separately reject anything shorter
	 * than 10 characters, so accepted lengths run from 10 to 30.
	 */
	private final int CARD_NUMBER_LENGTH=30;
	private final int CARD_PW_LENGTH=30;
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each dialog once per id, and
	 * onPrepareDialog refreshes the message of the result dialogs before each display.
	 */
	private final int DLG_CARD_NUM_ERR = 1000;
	private final int DLG_CARD_PW_ERR = 1001;
	private final int DLG_CHOOSE_CARD_TYPE = 1002;
	private final int DLG_CHOOSE_CARD_VALUE = 1003;
	private final int DLG_CHARGE_NETERR = 1004;
	private final int DLG_CHARGE_TIMEOUT = 1005;
	private final int DLG_CHARGE_ERR_CARD = 1006;
	private final int DLG_CHARGE_ERR_PW = 1007;
	private final int DLG_CHARGE_SUCCESS = 1008;
	
	private TextView m_tvCardType;
	private TextView m_tvCardValue;
	
	/**
	 * Index into cardTypes and into the R.array.cardtype1 labels, so it must stay within 0..2.
	 */
	private int m_cardtype=0;//0:移动 1:联通 2:电信
	/**
	 * Index into cardValues and the preselected row of the amount chooser; the default 2 selects
	 * 50.
	 */
	private int m_rechargeValue = 2;
	private String m_cardNumber="";
	private String m_cardPW="";
	private ProgressDialog progressdialog;
	/**
	 * Code sent as the "cardtype" parameter, picked by m_cardtype.
	 */
	private final String[] cardTypes = new String[]{
			"cm",
			"cu",
			"ct"};
	/**
	 * Amount sent as the "value" parameter; index 2 sends "50".
	 */
	private final int[] cardValues = new int[]{
			10,
			30,
			50,
			100};
	/**
	 * Bonus labels filled by GetBonusInfoTask, one per entry of cardValues; an empty entry means
	 * the default resource label is shown instead.
	 */
	private String[] valueDisps = new String[]{
			"",
			"",
			"",
			""};
	/**
	 * Message for the result dialogs; it must be set before showDialog, because onPrepareDialog
	 * copies it into the cached dialog.
	 */
	private String chargeRetTip = null;
	private TextView m_bonustxt=null;
	private ProgressBar m_bonusprogress=null;
	/**
	 * Both task references are kept so that the progress dialog's cancel listener can cancel
	 * whichever one is running.
	 */
	private RechargeTask rechargeTask = null;
	private QryTask m_QryTask=null;
	/**
	 * m_runnable is posted with a delay to start the next result query and is removed on cancel.
	 */
	private Handler m_handler=null;
	private Runnable m_runnable=null;
	/**
	 * Poll limit and interval: up to 6 queries, each posted 10000 ms after the previous step.
	 */
	private final int MAX_QRY_NUM=6;
	private final int QRY_DELAY_MS=1000*10;
	private int m_qry_num=0;
	/**
	 * Order number taken from the accepted recharge reply and sent as prepaid_no with every query.
	 */
	private String m_prepaid_no="";
	GetBonusInfoTask getbonustask=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge);
        
         m_tvCardType  = (TextView)findViewById(R.id.txtcardtype);
        m_tvCardValue = (TextView)findViewById(R.id.txtcardvalue);
        m_bonustxt = (TextView)findViewById(R.id.bonustxt);
        m_bonusprogress=(ProgressBar)findViewById(R.id.bonusprogress);
        
        // These calls run after the view lookups because both write into m_tvCardType and
        // m_tvCardValue to show the initial choice.
        onChooseCardType(m_cardtype);
        onChooseCardValue(m_rechargeValue);

         //提交充值信息到服务器
         final Button submit = (Button)findViewById(R.id.btnrechargesubmit);
         submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onClickSubmit();
			}
		});
         
         final EditText cardnumber = (EditText)findViewById(R.id.etcardnumber);
         cardnumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CARD_NUMBER_LENGTH)});
         final EditText cardpw = (EditText)findViewById(R.id.etcardpw);
         cardpw.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CARD_PW_LENGTH)});
         
         View choosecardtype = findViewById(R.id.choosecardtype);
         choosecardtype.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showDialog(DLG_CHOOSE_CARD_TYPE);
			}
		});
         View choosecardvalue = findViewById(R.id.choosecardvalue);
         choosecardvalue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Because the chooser is built on each click, labels filled in later by the bonus
				// task appear; a dialog made through showDialog is created once and then reused.
				AlertDialog.Builder builder = new AlertDialog.Builder(ReChargeActivity.this);
		        CharSequence items1[] = getResources().getStringArray(R.array.cardvalue);
		        final CharSequence[]  items = new CharSequence[valueDisps.length];
		        // A bonus label wins where it is non-empty, otherwise the default label at the
		        // same index is used, so R.array.cardvalue needs at least four entries.
		        for(int i=0;i<valueDisps.length;i++){
		        	if(!valueDisps[i].equals("")){
		        		items[i] = valueDisps[i];
		        	}else{
		        		items[i] = items1[i];
		        	}
		        }
		        builder.setTitle(getString(R.string.choosecardvalue));
		        builder.setSingleChoiceItems(items, m_rechargeValue, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int position) {
		            	onChooseCardValue(position);
		                dialog.dismiss();
		            }
		        });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
		});
         
         // The Handler is created on the UI thread, so the posted query runnable also runs there.
         m_handler = new Handler();
         m_runnable = new Runnable() {
 			@Override
 			public void run() {
 				sendReq_qry_result();
 			}
         };
         
         getbonustask = new GetBonusInfoTask(this);
         // The bonus fetch starts with the screen; its result arrives in
         // GetBonusInfoTask.onHttpProgress.
         getbonustask.execute(new String []{HttpAsyncTask.XL_BONUS_INFO});
     }
  
    int getRadioValue(int id){
    	return 0;
    }
    void setValue(int value){
    	m_rechargeValue=value;
    	Log.i(TAG, "setValue:"+m_rechargeValue);
    }
    /**
     * Reads both fields, checks the number first and the password only if the number passed, then
     * shows a cancelable progress dialog and starts RechargeTask with the four request parameters.
     */
    void onClickSubmit(){
    	String id,pw;
    	EditText cardnumber = (EditText)findViewById(R.id.etcardnumber);
    	id = cardnumber.getText().toString();
        EditText cardpw = (EditText)findViewById(R.id.etcardpw);
        pw = cardpw.getText().toString();
        Log.i(TAG,"onClickSubmit");
    	Log.i(TAG, "value="+m_rechargeValue);
    	// The validators already showed their own error dialog, so these branches do nothing more;
    	// one click produces at most one input error.
    	if(!CardNumberValidateCheck(id)){
    	}else if(!CardPWValidateCheck(pw)){
    		
    	}else{
	    	CharSequence strDialogTitle = getString(R.string.rechargingtitle);
	    	CharSequence strDialogBody = getString(R.string.rechargingcontent);
	    	progressdialog = ProgressDialog.show(this, strDialogTitle, strDialogBody);
	    	// On cancel the recharge task, any running query task and any pending delayed poll are
	    	// all stopped.
	    	progressdialog.setCancelable(true);
	    	progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Log.i(TAG,"progressdialog cancel");
					if(rechargeTask!=null){
						Log.i(TAG,"rechargeTask.cancel");
						rechargeTask.cancel(true);
					}
					if(m_QryTask!=null){
						Log.i(TAG,"m_QryTask.cancel");
						m_QryTask.cancel(true);
					}
					if(m_handler!=null){
						Log.i(TAG,"m_handler.removeCallbacks");
						m_handler.removeCallbacks(m_runnable);
					}
				}
			});
	    	
	    	//发送信息到服务器提交充值请求
	    	rechargeTask = new RechargeTask(this);
	    	// The type and amount are sent as codes looked up by the chosen indexes, not as the
	    	// displayed labels.
	    	rechargeTask.addParam("cardtype",cardTypes[m_cardtype]);
	    	rechargeTask.addParam("value", ""+cardValues[m_rechargeValue]);
	    	rechargeTask.addParam("card", id);
	    	rechargeTask.addParam("pass", pw);
	    	rechargeTask.execute(new String []{HttpAsyncTask.XL_CHARGE_URL});
    	}
    }
    /**
     * Only the length is checked: "123456789" (9 characters) fails and shows DLG_CARD_NUM_ERR,
     * while any 10-character input passes.
     */
    private boolean CardNumberValidateCheck(String number)// 检查卡号长度是否合格，合格的话返回true
    {
        Log.i(TAG, "numbercheck:"+number);
        if(number.length()<10){
        	Log.i(TAG, "lengthErr");
        	showDialog(DLG_CARD_NUM_ERR);
        	return false;
        }else
            return true;
    }
    private boolean CardPWValidateCheck(String pw)// 检查密码长度是否合格，合格的话返回true
    {
        Log.i(TAG, "pwcheck");
        if(pw.length()<10){
        	Log.i(TAG, "lengthErr");
        	showDialog(DLG_CARD_PW_ERR);
        	return false;
        }else
            return true;
    }
    /**
     * The three result dialogs take their text from chargeRetTip, which changes between displays,
     * so it is copied in here each time the cached dialog is shown again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// when dialog is about to be shown
    	Log.i(TAG, "onPrepareDialog"+id);
        if (id == DLG_CHARGE_ERR_PW||id==DLG_CHARGE_ERR_CARD||id==DLG_CHARGE_SUCCESS){
        	((AlertDialog) dialog).setMessage(chargeRetTip);
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
      // The two choice dialogs return early; every other id falls through to the final create, so
      // an unknown id yields an empty dialog.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      final Resources res = this.getResources();
      Log.i(TAG, "onCreateDialog"+id);
      if(id == DLG_CARD_NUM_ERR){
          String str = getString(R.string.recharginginputerrcard);
      	  builder.setMessage(str).setCancelable(false)
    	  .setTitle("错误")
    	  .setPositiveButton("确定",
         new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
             }
  	   });
      }else if(id == DLG_CARD_PW_ERR){
          String str = getString(R.string.recharginginputerrpw);
      	  builder.setMessage(str).setCancelable(false)
    	  .setTitle("错误")
    	  .setPositiveButton("确定",
         new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
             }
  	   });
      }else if(id == DLG_CHOOSE_CARD_TYPE){
          CharSequence items1[] = res.getStringArray(R.array.cardtype);
          builder.setTitle(getString(R.string.choosecardtype));
          builder.setSingleChoiceItems(items1, m_cardtype, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int position) {
            	  onChooseCardType(position);
                  dialog.dismiss();
              }
          });
          return builder.create();
      }else if(id == DLG_CHOOSE_CARD_VALUE){
          CharSequence items1[] = res.getStringArray(R.array.cardvalue);
          final CharSequence[]  items = new CharSequence[valueDisps.length];
          for(int i=0;i<valueDisps.length;i++){
        	  if(!valueDisps[i].equals("")){
        		  items[i] = valueDisps[i];
        	  }else{
        		  items[i] = items1[i];
        	  }
          }
          builder.setTitle(getString(R.string.choosecardvalue));
          builder.setSingleChoiceItems(items, m_rechargeValue, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int position) {
            	  onChooseCardValue(position);
                  dialog.dismiss();
              }
          });
          return builder.create();
      }else if(id == DLG_CHARGE_NETERR){
          String str = getString(R.string.chareneterr);
      	  builder.setMessage(str).setCancelable(false)
    	  .setTitle("错误")
    	  .setPositiveButton("确定",
         new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
             }
  	   });
      }else if(id == DLG_CHARGE_TIMEOUT){
          String str = getString(R.string.recharginginputerrpw);
      	  builder.setMessage(str).setCancelable(false)
    	  .setTitle("错误")
    	  .setPositiveButton("确定",
         new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
             }
  	   });
      }else if(id == DLG_CHARGE_ERR_CARD){
          // chargeRetTip is read here only the first time; later displays are updated by
          // onPrepareDialog.
          String str = chargeRetTip;
      	  builder.setMessage(str).setCancelable(false)
    	  .setTitle("错误")
    	  .setPositiveButton("确定",
         new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
             }
  	   });
      }else if(id == DLG_CHARGE_ERR_PW){
          String str = getString(R.string.chareerrpw);
      	  builder.setMessage(str).setCancelable(false)
    	  .setTitle("错误")
    	  .setPositiveButton("确定",
         new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
             }
  	   });
      }else if(id == DLG_CHARGE_SUCCESS){
          String str = chargeRetTip;
      	  builder.setMessage(str).setCancelable(false).setTitle(getString(R.string.charesuccesstitle))
    	  .setPositiveButton("确定",
         new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();
                 // Confirming the success dialog closes the recharge screen.
                 ReChargeActivity.this.finish();
             }
  	   });
      }
      
      AlertDialog alert = builder.create();
      return alert;
    }
    
    public void setCardNumber(String m_cardNumber) {
		this.m_cardNumber = m_cardNumber;
    	Log.i(TAG, "setCardNumber:"+this.m_cardNumber);
	}
	public void setCardPW(String m_cardPW) {
		this.m_cardPW = m_cardPW;
    	Log.i(TAG, "setCardPW");
	}
	
	/**
	 * Stores the index and shows the matching label from R.array.cardtype1.
	 */
	public void onChooseCardType(int typeIndex){
        CharSequence types1[] = getResources().getStringArray(R.array.cardtype1);
    	m_cardtype=typeIndex;
    	Log.i(TAG, "chargetype="+cardTypes[m_cardtype]);
        m_tvCardType.setText(types1[m_cardtype]);
    }
	/**
	 * With no bonus label, the plain label from R.array.cardvalue1 is shown; once valueDisps[2] is
	 * filled, index 2 shows the amount caption followed by that bonus label.
	 */
	public void onChooseCardValue(int valueIndex){
		m_rechargeValue=valueIndex;
    	Log.i(TAG, "chargevalue="+cardValues[m_rechargeValue]);
        CharSequence values1[] = getResources().getStringArray(R.array.cardvalue1);
        String disp = "";
        if(valueDisps[m_rechargeValue].equals("")){
        	disp=""+values1[m_rechargeValue];
        }else{
        	disp="充值金额:"+valueDisps[m_rechargeValue];
        }
        m_tvCardValue.setText(disp);
    }
    /**
     * If the reply does not parse or has no "ret", retcode stays -1 and retmsg keeps its default,
     * so the error branch shows the server-data-error text.
     */
    void parseRechargeRet(byte data[]){
    	int retcode=-1;
    	String retmsg="服务器数据错";
    	try {  
            JSONTokener jsonParser = new JSONTokener(new String(data));  
            JSONObject jobj = (JSONObject)jsonParser.nextValue();
            retcode=jobj.getInt("ret");//根据标签获得对应的int值  
            if(jobj.has("retmsg")){
            	retmsg = jobj.getString("retmsg");//根据标签获得对应的String值  
            }
            if(jobj.has("prepaid_no")){
            	m_prepaid_no = jobj.getString("prepaid_no");//根据标签获得对应的String值  
            }
        } catch (JSONException e) {  
            e.printStackTrace();  
        } catch (Exception e) {
        	e.printStackTrace();
        }
    	Log.i(this.TAG, "ret="+retcode);
    	// Acceptance resets the counter to 0 before the first poll, so start_loop_qry_result
    	// raises it to 1 for the first query.
    	if (retcode==0){//0:充值请求已接受，后台正在处理
		   	progressdialog.setMessage("充值请求已接受，正在处理...\n请耐心等待，千万不要退出!");
		   	m_qry_num = 0;
		   	start_loop_qry_result();
    	}else{
	    	progressdialog.dismiss();
	    	chargeRetTip=retmsg;
	    	showDialog(DLG_CHARGE_ERR_CARD);
    	}
    }
    /**
     * The outcome is decided in the finally block, so a reply that fails to parse still ends in
     * one of the three branches, as the pending case with retcode -1.
     */
    void parseRet_Qry(byte data[]){
    	int retcode=-1;
    	String retmsg="服务器数据错";
		Log.i(TAG, "parseRet_Qry");
    	try {  
            JSONTokener jsonParser = new JSONTokener(new String(data));  
            JSONObject jobj = (JSONObject)jsonParser.nextValue();
            retcode=jobj.getInt("ret");//根据标签获得对应的int值  
            if(jobj.has("retmsg")){
            	retmsg = jobj.getString("retmsg");//根据标签获得对应的String值  
            }
        } catch (JSONException e) {  
            e.printStackTrace();  
        } catch (Exception e) {
        	e.printStackTrace();
        }finally{
        	if (retcode==0){//0:充值成功
			    progressdialog.dismiss();
			    chargeRetTip="亲，充值已成功，请查询余额";
			    showDialog(DLG_CHARGE_SUCCESS);
	    	}else if(retcode<0){//小于0:尚未处理完，继续查询
	    		// Trace: each poll increments the count before it is posted, so after the sixth
	    		// reply m_qry_num is 6, 6 < 6 fails, and polling stops with the still-processing
	    		// message.
	    		if(m_qry_num < MAX_QRY_NUM){
	    			start_loop_qry_result();
	    		}else{
				    progressdialog.dismiss();
				    chargeRetTip="亲，充值请求已接受，系统正在处理中...请稍后再查询余额！";
				    showDialog(DLG_CHARGE_SUCCESS);	    			
	    		}
	    	}else{
		    	// A positive ret ends polling and shows the server's retmsg, or the default text
		    	// if the reply had none.
		    	progressdialog.dismiss();
		    	chargeRetTip=retmsg;
                showDialog(DLG_CHARGE_ERR_CARD);
	    	}
        }
    }
    /**
     * Callers must have set m_qry_num beforehand; the incremented value appears in the progress
     * text as the number of the query about to run.
     */
    void start_loop_qry_result(){
    	m_qry_num ++;
		Log.i(TAG, "start_loop_qry_pno:"+m_qry_num);
		progressdialog.setMessage("充值请求已接受，正在查询结果..."+m_qry_num+"\n请耐心等待，千万不要退出!");
		m_handler.postDelayed(m_runnable, QRY_DELAY_MS);
    }
    /**
     * Each query creates a new task and stores it in m_QryTask, so the cancel listener reaches the
     * current one.
     */
    void sendReq_qry_result(){
    	Log.i(TAG, "sendReq_qry_result");
    	m_QryTask = new QryTask(this);
    	m_QryTask.addParam("prepaid_no", m_prepaid_no);
    	m_QryTask.execute(new String[]{HttpAsyncTask.XL_QRY_CHARGE_URL});
    }
	/**
	 * Fetches bonus info once. On completion with ret "0" it copies labels into valueDisps, shows
	 * the description, hides the spinner and redraws the current amount; any other ret, or a
	 * network error, hides both bonus views.
	 */
	class GetBonusInfoTask extends HttpAsyncTask {
		GetBonusInfoTask(Context c){
			super(c);
		}
	 	void onHttpProgress(byte data[], int progress){
	 		if(progress == 100){
	            try {  
	                JSONTokener jsonParser = new JSONTokener(new String(data));  
	                JSONObject jobj = (JSONObject)jsonParser.nextValue();
	                String ret=jobj.getString("ret");//根据标签获得对应的String值  
	                if(ret.equals("0")){//0表示成功
	                	JSONArray barray = jobj.getJSONArray("bonus");
	                	if(barray!=null){
	                		// Only the first bonus entry is used; its "items" array holds one
	                		// inner array per amount, and the label is that array's third element.
	                		JSONObject barray0 = (JSONObject)barray.get(0);
		                	JSONArray disparray = barray0.getJSONArray("items");
		                	// Bounded by both lengths, so a shorter items array leaves the
		                	// remaining labels empty, and extra items are ignored.
		                	for(int i=0;i<valueDisps.length && i<disparray.length();i++){
		                		valueDisps[i] = disparray.getJSONArray(i).getString(2);
		                	}
		                	String dispcrition = barray0.getString("descr");
		            		m_bonustxt.setText(dispcrition);
		            		m_bonusprogress.setVisibility(View.GONE);
		            		// Redraws the amount line so the current choice picks up its new bonus
		            		// label.
		            		onChooseCardValue(m_rechargeValue);
	                	}
	                }else{
	            		m_bonustxt.setVisibility(View.GONE);
	            		m_bonusprogress.setVisibility(View.GONE);
	                }
	            } catch (JSONException e) {  
	            	// Parse errors are only printed, which leaves the bonus text and spinner as
	            	// they were.
	            	e.printStackTrace();
	            }catch(Exception e){
	            	e.printStackTrace();
	            }
	 		}else if(progress == HTTP_NET_ERROR){
        		m_bonustxt.setVisibility(View.GONE);
        		m_bonusprogress.setVisibility(View.GONE);
        	}
	 	}
	}
	int k=100;
	/**
	 * Forwards progress to the base class first, then closes the progress dialog and shows a
	 * dialog on a network error or timeout; on completion (100) it hands the body to
	 * parseRechargeRet.
	 */
	class RechargeTask extends HttpAsyncTask {
		RechargeTask(Context context){
			super(context);
		}
	 	void onHttpProgress(byte data[], int progress){
	 		super.onHttpProgress(data, progress);
	 		if(progress == HTTP_NET_ERROR){
	    		progressdialog.dismiss();
	    		showDialog(DLG_CHARGE_NETERR);
	        }else if(progress == HTTP_TIME_OUT){
	        	progressdialog.dismiss();
	    		showDialog(DLG_CHARGE_TIMEOUT);
	        }else if(progress == 100){
	            parseRechargeRet(data);
	        }
            Log.i(TAG,"onHttpProgress"+progress);
	 	}
	}
    /**
     * Reacts only to completion (100) and to a network error; other progress values leave the
     * progress dialog open.
     */
    private class QryTask extends HttpAsyncTask {
		QryTask(Context context){
			super(context);
		}
	 	void onHttpProgress(byte data[], int progress){
	 		if(progress==100||progress==HTTP_NET_ERROR){//完成或网络错误
	 			// Cleared before handling so that a later cancel does not target a query that has
	 			// already finished.
	 			m_QryTask = null;//表示已经完成了
				if(progress==100){
					parseRet_Qry(data);
				}else{
					progressdialog.dismiss();
					// A network error during polling ends the wait and reuses the
					// DLG_CHARGE_ERR_CARD dialog with a network-error message.
					chargeRetTip=getString(R.string.errmsg_net_error);
					showDialog(DLG_CHARGE_ERR_CARD);
				}
	 		}
	 	}
    }
}
