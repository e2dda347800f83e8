/*
 * Shows a chain of full-screen guide dialogs. Tapping each dialog's "clickable" image dismisses
 * it, and some taps open the next dialog. Three entry points show only when the static
 * justRestered or justOpenShop flag equals 1: showTipMainPageTab leads to showTipMyXl,
 * showTipAddPhoto leads to SetTime, Info and AddFavorite, and showTipAccount leads to
 * showTipRecord. The other methods show their dialog with no check. Several layouts have a spacer
 * TextView whose height places the content. That height comes either from
 * XlMainActivity.screenWidth plus an offset or from a fixed number.
 */
package com.xl;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Tips {
	
	/**
	 * Static, so each constructor call replaces it, and every instance builds its dialogs on the
	 * most recently passed context.
	 */
	static Context context;
	/**
	 * Only the three entry points read these flags, and this class never changes them.
	 */
	static int justRestered=0;
	static int justOpenShop=0;
	Tips(Context c)
	{
		context=c;
	}
	
  public void showTipMainPageTab()
  {
	  if(justRestered==1||justOpenShop==1)
	  {
		  final Dialog dialog = new Dialog(context, R.style.dialog_fullscreen);
	      dialog.setContentView(R.layout.tip_mainpage_tab);
	      ImageView iv=(ImageView)dialog.findViewById(R.id.clickable);
	      iv.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	    	  dialog.dismiss();
	    	  showTipMyXl();
	       }
		   });
	      dialog.show();
	  }
  }
  

  public void showTipMyXl()
  {
	  final Dialog dialog = new Dialog(context, R.style.dialog_fullscreen);
      dialog.setContentView(R.layout.tip_myxl);
      ImageView iv=(ImageView)dialog.findViewById(R.id.clickable);
      iv.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {     	  
    	  dialog.dismiss();
       }
	   });
      dialog.show();
  }
  
  public void showTipAddPhoto()
  {
	  if(justRestered==1||justOpenShop==1)
	  {
		  final Dialog dialog = new Dialog(context, R.style.dialog_fullscreen);
	      dialog.setContentView(R.layout.tip_change_bg);
	      ImageView iv=(ImageView)dialog.findViewById(R.id.clickable);
	      iv.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {     	  
	    	  dialog.dismiss();
	    	  showTipSetTime();
	       }
		   });
	      dialog.show();
	  }
  }
  

  public void showTipSetTime()
  {
	  final Dialog dialog = new Dialog(context, R.style.dialog_fullscreen);
	      dialog.setContentView(R.layout.tip_settime);
	      ImageView iv=(ImageView)dialog.findViewById(R.id.clickable);
	      TextView tv=(TextView)dialog.findViewById(R.id.empty);
	      // setHeight works in pixels. On a screen 720 pixels wide this spacer is 750 pixels high.
	      tv.setHeight(XlMainActivity.screenWidth+30);
	      iv.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {     	  
	    	  // Here the next dialog opens before this one is dismissed; in the other chains the
	    	  // dismissal comes first. In both cases only a tap moves the chain forward.
	    	  showTipInfo();
	    	  dialog.dismiss();
	       }
		   });
	      dialog.show();
	 
  }
  
  public void showTipInfo()
  {
	  final Dialog dialog = new Dialog(context, R.style.dialog_fullscreen);
      dialog.setContentView(R.layout.tip_tip_info1);
      ImageView iv=(ImageView)dialog.findViewById(R.id.clickable);
      TextView tv=(TextView)dialog.findViewById(R.id.empty);
      tv.setHeight(XlMainActivity.screenWidth+100);
      iv.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {     	  
    	  showTipAddFavorite();
    	  dialog.dismiss();
       }
	   });
      dialog.show();
  }

  public void showTipAddFavorite()
  { 
	  final Dialog dialog = new Dialog(context, R.style.dialog_fullscreen);
      dialog.setContentView(R.layout.tip_add_favorite);
      ImageView iv=(ImageView)dialog.findViewById(R.id.clickable);
      TextView tv=(TextView)dialog.findViewById(R.id.empty);
      tv.setHeight(XlMainActivity.screenWidth+90);
      iv.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {     	  
    	  dialog.dismiss();
       }
	   });
      dialog.show();
  }


  public void showTipAccount()
  {
	if(justRestered==1||justOpenShop==1)
	{    
	  final Dialog dialog = new Dialog(context, R.style.dialog_fullscreen);
      dialog.setContentView(R.layout.tip_account);
      ImageView iv=(ImageView)dialog.findViewById(R.id.clickable);
      TextView tv=(TextView)dialog.findViewById(R.id.empty);
      // Fixed pixel heights such as this one and the 340 in showTipRecord do not change with
      // screen size.
      tv.setHeight(100);
      iv.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {     	  
    	  dialog.dismiss();
    	  showTipRecord();
       }
	   });
      dialog.show();
	}
  }
  
  public void showTipRecord()
  {
	  final Dialog dialog = new Dialog(context, R.style.dialog_fullscreen);
      dialog.setContentView(R.layout.tip_tip_record);
      ImageView iv=(ImageView)dialog.findViewById(R.id.clickable);
      TextView tv=(TextView)dialog.findViewById(R.id.empty);
      tv.setHeight(340);
      iv.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {     	  
    	  dialog.dismiss();
       }
	   });
      dialog.show();   
  }

}
