/*
 * Holds one eagerly created shared instance carrying a userinformation object; saveuserinformation
 * sets its user1 field and always returns 1.
 */
package com.xl;

public class information {
	
	private static information instance=new information();
	public userinformation user=new userinformation();	
	private information(){ 	
	 }		
	public static  information getInstance(){ return instance; }		
	public int saveuserinformation(int u1) {		
		user.user1=u1;		
		return 1;	
	}	
	public userinformation getuserinformation(){	
		return user; 
	}

}
