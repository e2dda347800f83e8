/*
 * Records microphone audio into a single AMR file in the app's private files directory, lets the
 * user play it back, and then uploads it in two steps. RocrodTimer, the MediaRecorder and the
 * MediaPlayer share the isRecording and isPlaying flags, and those flags decide what each button
 * tap does. The flow runs in order: record, stop (which enables submit), submit, upload, then a
 * second request that sets the voice on the server. If that second request answers with "ret"
 * equal to "0", the activity returns the saved file name to its caller and finishes.
 */
package com.xl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VoiceRecord extends Activity {
	/**
	 * Values for the "src" intent extra read in onCreate.
	 */
	public final static int FROM_V_INFO = 1;
	public final static int FROM_OPEN_SHOP = 2;
	
	private Button m_btnrecord;
	private Button m_btnplay;
	private Button m_btnsubmit;
	private TextView iTextView; 
	private MediaRecorder iMediaRecorder;
	private MediaPlayer mPlayer;
	private File iRecAudioFile;
	private File iRecAudioDir;
	/**
	 * Base name of the only recording file, so every new take reuses "iRecorder_.amr" and
	 * overwrites the previous one.
	 */
	private String iTempFileNameString = "iRecorder_";
	private boolean isSDCardExist;
	/**
	 * Elapsed seconds shown while recording. It is reset to 0 at each start and advanced by one
	 * per RocrodTimer tick.
	 */
	int m_record_sedonds = 0;
	/**
	 * The button listeners toggle on these flags, and RocrodTimer keeps looping while isRecording
	 * is true.
	 */
	private boolean isRecording = false;
	private boolean isPlaying = false;
    private ProgressDialog progressdialog;
    private MyUploadTask m_myUploadTask = null;
    SetFileToUIDTask m_setfileuidtask;
    RocrodTimer m_timer = null;
    private int m_req_from;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing "src" extra falls back to FROM_V_INFO.
		m_req_from = intent.getIntExtra("src", FROM_V_INFO);

		setContentView(R.layout.voicerecord);
		m_btnrecord = (Button) this.findViewById(R.id.start_record);
		m_btnplay = (Button) this.findViewById(R.id.listen);
		m_btnsubmit = (Button) this.findViewById(R.id.submit_voice);
		
		// Submit stays off until onClickStopRecord turns it on after a take.
		m_btnsubmit.setEnabled(false);
		
		iTextView = (TextView)findViewById(R.id.txtrecording);
		// Only the mounted state gates recording in onClickRecord. iRecAudioDir is set from it,
		// but the take itself is written under getFilesDir().
		isSDCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断是否插入SD Card
		if (isSDCardExist) {
			iRecAudioDir = Environment.getExternalStorageDirectory();
		}
		
		m_btnrecord.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	// One button both starts and stops recording, depending on isRecording.
            	if(!isRecording)
            		onClickRecord();
            	else
            		onClickStopRecord();
            }
		});

		m_btnplay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	if(!isPlaying)
            		onClickPlay();
            	else
            		onClickStopPlay();
            }
		});

		
		m_btnsubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                onClickSubmit();
            }
		});

	}				

	void onClickRecord()
	{		
		if(isRecording) return;
		try {
			if(!isSDCardExist) {
				Toast.makeText(this, "未插入SD Card，无法录音", Toast.LENGTH_LONG).show();
				return;
			}
			// Opening with MODE_PRIVATE and closing at once creates or empties the file in the
			// private files directory. fn below names that same file for the recorder.
			FileOutputStream fos = this.openFileOutput(iTempFileNameString + ".amr", Context.MODE_PRIVATE); 
			fos.close();
			String fn = getFilesDir() + File.separator + iTempFileNameString + ".amr";
			iRecAudioFile = new File(fn);
			Log.i("Record", "record fn=" + fn);
			iMediaRecorder = new MediaRecorder();
			// MediaRecorder needs this order: source, output format, encoder, output file, then
			// prepare and start. Calling them out of order throws IllegalStateException.
			iMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); 
			iMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			iMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			iMediaRecorder.setOutputFile(fn);
			iMediaRecorder.prepare();
			iMediaRecorder.start();
			iTextView.setVisibility(View.VISIBLE);
			iTextView.setText("正在录音 00:00");
			m_btnrecord.setText("停止");
			isRecording = true;
            m_record_sedonds = 0;
            m_timer = new RocrodTimer();
            
            // Submit is off while recording so an unfinished file cannot be uploaded.
            m_btnsubmit.setEnabled(false);
            m_timer.execute(1);
		} catch (IOException e) {
			e.printStackTrace();
			// If openFileOutput or prepare fails, the recorder is released and isRecording stays
			// false, so the next tap starts over.
			if (iMediaRecorder != null) {
				iMediaRecorder.release();
				iMediaRecorder = null;
			}
		}
	}

	/**
	 * The background loop sleeps one second and publishes one tick per pass while isRecording
	 * holds. cancel(true) interrupts the sleep, the catch swallows the interruption, and the loop
	 * checks the flag again.
	 */
	class RocrodTimer extends AsyncTask<Integer, Integer, Integer> 
    {
        @Override
        protected Integer doInBackground(Integer... params)
        {
            while(isRecording)
            {
                try {
                    Thread.sleep(1000);
                    publishProgress(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }
         
        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // Runs on the UI thread, so it may touch the TextView. For 125 seconds, 125/60 = 2 and
            // 125%60 = 5, which gives "02:05".
            m_record_sedonds++;
            String str = String.format("%02d:%02d", m_record_sedonds/60, m_record_sedonds%60);
			iTextView.setText("正在录音 " + str);
        }
    }		
    
	void onClickStopRecord() {
		if(!isRecording) return;
		// The recorder must be stopped before release. Nulling it lets onStop skip it later.
		// A stop before any audio was written throws; that take holds nothing and is dropped.
		try {
			iMediaRecorder.stop();
		} catch (RuntimeException e) {
			iRecAudioFile.delete();
		}
		iMediaRecorder.release();
		iMediaRecorder = null;
		// Clearing isRecording below also ends the timer's loop, even without the cancel.
		m_timer.cancel(true);
		iTextView.setText("停止：" + iRecAudioFile.getName());
		m_btnrecord.setText("重录");
		isRecording = false;
        // Submit is enabled even if stop threw and the file was deleted, because onClickSubmit
        // checks that the file exists before uploading.
        m_btnsubmit.setEnabled(true);
        iTextView.setVisibility(View.INVISIBLE);
		m_timer.cancel(true);
	}

	void onClickPlay() {
		if(isPlaying) return;
		// Playing first ends any active recording. If nothing is recording, onClickStopRecord
		// returns at once.
		onClickStopRecord();

        // With no take yet, or a take deleted after a failed stop, nothing plays and isPlaying
        // stays false.
        if(iRecAudioFile ==null || !iRecAudioFile.exists())
            return;
        
        try {                   
            mPlayer = new MediaPlayer();
            // The player takes the descriptor, and the finally block closes the stream once
            // setDataSource returns or throws.
            FileInputStream fis = new FileInputStream(iRecAudioFile);
            try {
                mPlayer.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            mPlayer.prepare();
            mPlayer.start();
            // Clears isPlaying and releases the player when playback ends on its own, so the next
            // tap on the play button starts playback again with a new one.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    isPlaying = false;
                    mp.release();
                    mPlayer = null;
                }
            });
        } catch (IOException e) {
            Log.e("playfile", "prepare() failed");
            // mPlayer is created before anything in the try can throw, so it is not null here.
            mPlayer.release();
            mPlayer = null;
            return;
        }
        
		isPlaying = true;
	}

	void onClickStopPlay() {
		if(!isPlaying) return;

		// The completion listener may already have released the player and nulled it.
		if(mPlayer != null) {
		    mPlayer.stop();
		    mPlayer.release();
		    mPlayer = null;
		}
		
		isPlaying = false;
	}

	void onClickSubmit() {

		// Submitting needs an existing take on disk.
		if(iRecAudioFile == null || !iRecAudioFile.exists()) 
			return;

		progressdialog = new ProgressDialog(this);//进度条
		progressdialog.setMessage("正在上传语音介绍...");
		progressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//水平进度条
		// Pressing back cancels the upload task through cancel(true). The later set-voice dialog
		// has its own listener that only logs.
		progressdialog.setCancelable(true);//可按返回键取消
		progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if(m_myUploadTask != null)
                	m_myUploadTask.cancel(true);
                Log.i("myxl", "upload cancel");
            }
		});
		progressdialog.show();
		
		// uploadFile only starts the background task and returns. The outcome arrives in
		// MyUploadTask.onPostExecute, so the log below fires before the upload is done.
		uploadFile(iRecAudioFile);
		Log.i("myxl", "upload success");			
	}
		
	@Override
	protected void onStop(){
		// Repeats the stop logic of onClickStopRecord and onClickStopPlay without UI changes, so
		// leaving the screen halts recording and playback and frees both native objects. Clearing
		// isRecording also ends RocrodTimer's loop.
		if(iMediaRecorder != null && this.isRecording){
			try {
				iMediaRecorder.stop();
			} catch (RuntimeException e) {
				iRecAudioFile.delete();
			}
			iMediaRecorder.release();
			iMediaRecorder = null;
			isRecording = false;
		}
		
		if(mPlayer != null && this.isPlaying){
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			isPlaying = false;
		}	
		
		if(m_timer != null)
		    m_timer.cancel(true);
		
		super.onStop();
	}
	
	private String getMIMEType(File aFile) //判断文件MimeType的方法
    { 
        String type="";
        String fName=aFile.getName();
        /* 取得扩展名 */ 
        String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase(); 
        /* 依扩展名的类型决定MimeType */ 
        if (end.equals("mp3") || end.equals("aac")||end.equals("aac")||end.equals("amr")|| 
            end.equals("mpeg")||end.equals("mp4")) 
        { 
            type = "audio"; 
        } 
        else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || 
            end.equals("jpeg")) 
        { 
            type = "image"; 
        } 
        else{ 
            type = "*"; 
        } 
        type += "/*"; 
        return type; 
    } 
    
    /**
     * Passes the path, the name from MyAppAplication and the MD5.md5sum value for the path, in
     * that order, as the task's parameters.
     */
    public void uploadFile(File audioFile) 
    {
        Log.i("myxl", "upload start");
        try
		{
            String filename = audioFile.getAbsolutePath();
            String uid = MyAppAplication.getName();
            String md5 = MD5.md5sum(filename);
            
            m_myUploadTask = new MyUploadTask();
			m_myUploadTask.execute(filename, uid, md5);
			Log.i("myxl", "upload success");			
		}
		catch(Exception e)
		{
			// Anything thrown before execute is only logged, and the user sees no message.
			Log.i("myxl", "upload error");
			e.printStackTrace();
		}
        Log.i("myxl", "upload end");
    }
    
    private class MyUploadTask extends HttpUpload
    {
        
        @Override
        protected void onPreExecute() {
        }
 
        @Override
        protected void onProgressUpdate(Integer... values) {
            
            Log.i("Test", "values[0]=" + values[0] + ",values[1]=" + values[1]);
            // A first value of HTTP_NET_ERROR is treated as a failure signal, not a size. It closes
            // the dialog and shows the network error instead of a percentage.
            if( values[0] == HTTP_NET_ERROR ) {
                progressdialog.dismiss();
                Toast.makeText(VoiceRecord.this, "网络错误，上传文件失败!", Toast.LENGTH_SHORT).show();
            }else {
               
                int progress;
                // values[0] is read as the total and values[1] as the amount sent. For example,
                // 300 of 1200 gives 300*100/1200 = 25. A total of zero or less gives 0 instead of
                // dividing by it.
                if( values[0] > 0 )
                    progress = values[1]*100/values[0];
                else
                    progress = 0;

                progressdialog.setProgress(progress);
            }
        }
 
        @Override
        protected void onPostExecute(String result) {
            // A non-null result counts as a successful upload and starts the second request under
            // a new indeterminate dialog. A null result only shows the failure toast.
            progressdialog.dismiss();
            if( result != null ) {
                progressdialog = ProgressDialog.show(VoiceRecord.this, "提示", "正在上传语音介绍...", true);
                progressdialog.setCancelable(true);//可按返回键取消
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Log.i("myxl", "upload cancel.2");
                    }
                });
                m_setfileuidtask = new SetFileToUIDTask(VoiceRecord.this);
                // The server-side name is the md5sum of the file path plus ".amr", sent as "voc"
                // with the XL_CHG_VOICE request.
                m_setfileuidtask.addParam("voc", MD5.md5sum(iRecAudioFile.getAbsolutePath())+".amr");
                m_setfileuidtask.execute(HttpAsyncTask.XL_CHG_VOICE);
            }else {
                Toast.makeText(VoiceRecord.this, "亲，上传文件失败!", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    class SetFileToUIDTask extends HttpAsyncTask 
    {
        SetFileToUIDTask(Context context) {
            super(context);
        }

        @Override
        void onHttpProgress(byte[] data, int step) {
            // Only step 100 is handled here. Other step values do nothing.
            switch (step) {
            case 100:
                {
                    JSONTokener jsonParser = new JSONTokener(new String(data));
                try {
                    JSONObject joj = (JSONObject)jsonParser.nextValue();
                    String ret = joj.getString("ret");
                    // Success requires "ret" to be the string "0". It then copies the take through
                    // saveFileToMd5, returns its name as "fn" with RESULT_OK, and finishes. The
                    // return skips the failure lines below.
                    if(ret.equals("0")) {
                    	progressdialog.dismiss();
                    	Toast.makeText(VoiceRecord.this, "设置声音介绍OK", Toast.LENGTH_SHORT).show();
                        Intent backintent = new Intent();
                        String fn = TakePhoto.saveFileToMd5(iRecAudioFile, 0, ".amr", VoiceRecord.this);
                        backintent.putExtra("fn", fn);
                        VoiceRecord.this.setResult(RESULT_OK, backintent);
                        finish();
                        return;
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                }
                // Reached when "ret" is not "0" or is missing, when the reply is not a JSON object
                // (the cast's ClassCastException is caught as Exception), or when saving the file
                // throws.
                progressdialog.dismiss();
                Toast.makeText(VoiceRecord.this, "设置声音介绍失败!", Toast.LENGTH_SHORT).show();
                break;
            }
        }
        
    }

}
