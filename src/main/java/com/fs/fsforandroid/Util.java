/*
 * Static helpers shared across the app: date formatting and checks, path joining, screen-based
 * text sizing, recursive text resizing, and AES string encryption with a padded key.
 * CalculateTextSize must run before TextSizeBig or TextSizeSmall are read, since both start at 0.
 * The AES helpers return an empty string on any failure instead of throwing.
 */
package com.fs.fsforandroid;

import android.app.Activity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Util{
	/**
	 * Set by CalculateTextSize; 0 until it runs.
	 */
	public static float TextSizeBig = 0;
	public static float TextSizeSmall = 0;
	public static boolean IsValidUser = false;
	
	/**
	 * Only an eight-character value is reformatted; example: 19800105 becomes 1980年1月5日, and a
	 * year of 0000 drops the year part. Other lengths or non-numeric text come back trimmed but
	 * otherwise unchanged.
	 */
	public static String ParseDateString(String DateNumberString){
		String temp = DateNumberString.trim();
		int length = temp.length();
		if(length == 8){
			String year = temp.substring(0, 4);
			String mon = temp.substring(4, 6);
			String date = temp.substring(6, 8);
			try{
				int y = Integer.parseInt(year);
				temp = (y==0?"":y+"年")+Integer.parseInt(mon)+"月"+Integer.parseInt(date)+"日";
			}catch(Exception e){
				
			}
		}
		return temp;
	}
	
	/**
	 * Adds a slash only when parent doesn't already end in one; child is appended as given.
	 */
	public static String PathCombine(String parent,String child){
		if(parent.endsWith("/"))
			return parent + child;
		else
			return parent + "/" + child;
	}
	
	/**
	 * Diagonal in inches from pixel counts and physical dpi; example: 1280x800 at 149.8 dpi per
	 * axis gives about 8.54 by 5.34 in, a diagonal near 10.1.
	 */
	public static double SizeInch(Activity v){
		DisplayMetrics dm = v.getResources().getDisplayMetrics();
		double x = dm.widthPixels/dm.xdpi;
		double y = dm.heightPixels/dm.ydpi;
		return Math.sqrt(x*x + y*y);
	}
	
	public static void CalculateTextSize(Activity v){
		double sizeInch = SizeInch(v);
		// Scaled so a 10.1-inch diagonal gives exactly 19.5 and 16; a 5-inch screen gives about
		// 9.65 and 7.92.
		TextSizeBig = (float) (19.5 * sizeInch / 10.1);
		TextSizeSmall = (float) (16 * sizeInch / 10.1);	
	}
	
	/**
	 * Walks the view tree depth first and sets each TextView's size in the default sp unit;
	 * TextView subclasses are resized too.
	 */
	public static void SetSizeOfAllTextView(View v,float size){
		if(v instanceof ViewGroup){
			ViewGroup vg = (ViewGroup)v;
			int count = vg.getChildCount();
			for(int i=0;i<count;i++){
				SetSizeOfAllTextView(vg.getChildAt(i), size);
			}
		}
		if(v instanceof TextView){
			TextView tv = (TextView)v;
			tv.setTextSize(size);
		}
	}
	
	/**
	 * Pads the key up to the next length of 16, 24 or 32 characters, appending each position index
	 * mod 10, and cuts longer keys to 32. Example: a 10-character key gets 012345 appended to
	 * reach 16; a 20-character key gets 0123 to reach 24.
	 */
	public static String GenerateKey(String rawKey){
		String k = rawKey;
		int length = k.length();
		if(length<16){	// 鍵值太短，補到一樣
			for(int i=length;i<16;i++){
				k += (i%10);
			}
			return k;
		}
		if(length<24){
			for(int i=length;i<24;i++){
				k += (i%10);
			}
			return k;
		}
		if(length<32){
			for(int i=length;i<32;i++){
				k += (i%10);
			}
			return k;
		}
		k = rawKey.substring(0,32);
		return k;
	}
	
	/**
	 * Encrypts with the provider's default AES transformation, then encodes as Base64 without line
	 * breaks; AESDecode reverses this given the same key string.
	 */
	public static String AESEncode(String key,String value){
		SecretKeySpec sks = new SecretKeySpec(GenerateKey(key).getBytes(), "AES");
		String result = "";
		try{
			Cipher cip = Cipher.getInstance("AES");
			cip.init(Cipher.ENCRYPT_MODE, sks);
			result = Base64.encodeToString(cip.doFinal(value.getBytes()),Base64.NO_WRAP);
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;	
	}
	
	public static String AESDecode(String key,String value){
		SecretKeySpec sks = new SecretKeySpec(GenerateKey(key).getBytes(), "AES");
		String result = "";
		try{
			Cipher cip = Cipher.getInstance("AES");
			cip.init(Cipher.DECRYPT_MODE, sks);
			result = new String(cip.doFinal(Base64.decode(value,Base64.NO_WRAP)));
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;	
	}
	
	/**
	 * Index 0 is a placeholder so months 1 to 12 index directly; February allows 29 here.
	 */
	private static int[] MonthDay = new int[]{0,31,29,31,30,31,30,31,31,30,31,30,31};
	public static boolean isLeapYear(int year){// 是閏年傳回true否則傳回false
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}
	/**
	 * With no year given, February 29 always passes.
	 */
	public static boolean CheckDate(int month,int day){
		if(month > 12 || month < 1)
			return false;
		if(day < 1 || day > MonthDay[month])
			return false;
		return true;
	}
	public static boolean CheckDate(int year,int month,int day){
		if(month > 12 || month < 1)
			return false;
		if(day < 1 || day > MonthDay[month])
			return false;
		// February 29 is rejected only in non-leap years; example: 1900 is not leap (divisible by
		// 100 but not 400), 2000 is.
		if(month == 2 && !isLeapYear(year)){
			if(day==29)
				return false;
		}
		return true;
	}

	/**
	 * True for anything Integer.parseInt accepts, including a leading sign; null, empty text,
	 * decimals and values beyond int range give false.
	 */
	public static boolean IsNumber(String str) {  
	   boolean result = true;
	   try{  
	       Integer.parseInt(str);  
	   }catch (Exception e) {  
			result = false;
	   } 
	   return result;
	}
}
