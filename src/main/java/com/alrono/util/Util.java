/*
 * A mixed set of Android helpers. It formats numeric strings by grouping with commas, shifting an
 * implied decimal point and trimming decimals, and compares numeric strings and maps the result to
 * RGB colors. It also measures text width, stores byte arrays in app-private files, and formats
 * the current time in GMT+8 plus an adjustable millisecond margin. Other helpers check for
 * installed services or activities, turn drawables into bitmaps and restyle link spans. getDate,
 * getTime and getPhoneDateTime share and overwrite the date, cal and sb fields on every call.
 */
package com.alrono.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class Util
{
    /**
     * Reused by the date and time getters; each call resets it to the current time plus margin.
     */
    public Date             date         = new Date();         // 日期物件

    public Calendar         cal          = Calendar.getInstance(TimeZone.getTimeZone("GMT+8")); //GMT+08:00日期物件

    /**
     * Scratch buffer that the date and time getters clear before use; each returned string is a
     * copy made by toString.
     */
    private StringBuffer           sb           = new StringBuffer();

    /**
     * Millisecond offset that getDate, getTime and getPhoneDateTime add to the device clock; at 0
     * they use the device clock unchanged.
     */
    public long             margin       = 0;
    
//  產生AlertDialog builder
    public static AlertDialog.Builder getAlertBuilder(Context context)
    {
    	return new AlertDialog.Builder(context);
    }

//  去掉整數部分的前導 0, 小數為 "00" 時不附加小數
    public String reduction( String Value )
    {
        StringBuffer buf = new StringBuffer();
        String tmp = Value.substring( Value.indexOf( "." ) + 1 ); // 取小數點後字串
        for ( int i = 0; i < Value.length(); i++ )
        {
            if ( Value.charAt( i ) == '0' )
                continue;
            else
            {
                // Copies from the first non-zero char up to the dot, so "0012.50" gives "12" and
                // then "12.50". For "0.5" the first non-zero char is the dot itself, so the
                // integer part is empty and the result is ".5".
                buf.append( Value.substring( i, Value.indexOf( "." ) ) );
                break;
            }
        }
        // Only exactly "00" is dropped, so "0012.00" gives "12"; "0" or "000" after the dot are
        // still appended.
        if ( tmp.equals( "00" ) )
            ;
        else
            buf.append( "." ).append( tmp );

        return buf.toString();
    }

//  三個數字分隔
    public String separate(String value){
    	String s;
    	// null and "0" both show as "--", but "0.0" or "00" are formatted normally.
    	if(value==null || value.equals("0"))
    		s = "--";
    	else{
    		StringBuffer s_str = new StringBuffer();
    		s_str.append(value);
    		
    		boolean minus = false;
    		// A '-' found anywhere counts as the sign and the first char is removed, so the sign
    		// must come first.
    		if(s_str.toString().indexOf("-")>-1){
    			minus = true;
    			s_str.deleteCharAt(0);
    		}
    	
    		int dotPoint = s_str.toString().indexOf(".");
    		if(dotPoint<0) {
    			dotPoint = s_str.length();
    		}
    		
    		// Trace for "1234567.89": the dot is at 7, a comma goes in at 4 to give "1234,567.89",
    		// then the loop puts one at 1, giving "1,234,567.89".
    		if(dotPoint-3>0){
    			s_str.insert(dotPoint-3,",");
    			
    			// Each pass finds the leftmost comma and puts another one three chars before it,
    			// until three or fewer digits come before it.
    			while(s_str.toString().indexOf(",")-3>0){
    				s_str.insert(s_str.toString().indexOf(",")-3,",");
    			}
    		}
    		
    		if(minus)s_str.insert(0,"-");
    		
    		s=s_str.toString();
    	}
    	return s;
    }
    
//  將字串依 Offset 做位移
    public String offset(String value, int offset, int dot){
    	// Passes mark as true, so grouping commas are added.
    	return offset(value, offset, dot, true);
    }
    
//  將字串依 Offset 做位移
    public String offset(String value, int offset, int dot, boolean mark){
    	String s;
    	// null and "0" show as "--", the same as in separate.
    	if(value==null || value.equals("0"))
    		s = "--";
    	else{
			StringBuffer o_str = new StringBuffer();
			o_str.append(value);
			int newDotPoint;
			
			boolean minus = false;
			if(o_str.toString().indexOf("-")>-1){
				minus = true;
				o_str.deleteCharAt(0);
			}
			
			// The existing dot is removed and its position is kept, so offset moves the point left
			// from where it was; "12.5" with offset 1 becomes "1.25".
			int dotPoint = o_str.toString().indexOf(".");
			if(dotPoint>-1){
				o_str.deleteCharAt(dotPoint);
			}else{
				dotPoint = o_str.length();
			}
			
			// Example: "12" with offset 3 gets one leading zero and then "0.", giving "0.012".
			if(offset>=dotPoint){
				//offset 大於整數位數, 向前添0
				for(int i=0;i<offset-dotPoint;i++){
					o_str.insert(0,"0");
				}
				o_str.insert(0,"0.");
			}else{
				//插入小數點, mark 為 true 時每3位插入逗點
				o_str.insert(dotPoint-offset,".");
				if(mark){
					// Trace for "123456" with offset 2: the point goes in at 4 to give "1234.56",
					// then a comma goes in at 1 to give "1,234.56".
					if(o_str.toString().indexOf(".")-3>0){
						o_str.insert(o_str.toString().indexOf(".")-3,",");
						while(o_str.toString().indexOf(",")-3>0){
							o_str.insert(o_str.toString().indexOf(",")-3,",");
						}
					}
				}
			}
			
//			取小數後位數
			if(dot>0){
				// Extra digits are cut off, not rounded; "0.012" with dot 2 becomes "0.01". If
				// there are fewer digits than dot, nothing is cut and no zeros are added.
				newDotPoint=o_str.toString().indexOf(".")+1+dot;
				if(newDotPoint<=o_str.length()){
					o_str.delete(newDotPoint, o_str.length());
				}
			}else{
				// With dot 0 or less, everything from the point on is removed, leaving only the
				// integer part.
				o_str.delete(o_str.toString().indexOf("."), o_str.length());
			}
			
			if(minus)o_str.insert(0,"-");
			
			s=o_str.toString();
    	}
    	return s;
    }

//  去掉指定字元後面的字串
    public String cut( final String data, final String separate, final int number ){
    	// If separate is not found, data is returned unchanged. With number 0 only the text before
    	// the first separate is kept. Otherwise at most number chars are kept after it, so
    	// cut("3.14159", ".", 2) gives "3.14" and "3.1" stays as it is.
    	String tmpStr = data;
    	if(tmpStr.indexOf( separate )>=0){
	    	if ( number == 0 ) {
	            tmpStr = tmpStr.substring( 0, tmpStr.indexOf( separate ) );
	    	}else if( tmpStr.length() - ( tmpStr.indexOf( separate ) + 1 ) > number ) {
	            tmpStr = tmpStr.substring( 0, tmpStr.indexOf( separate ) + 1 + number );
	        }
    	}
    	return tmpStr;
    }
    
//  比對兩個字串
    public String compare( final String first, final String second )
    {
        String key = null;
        final float s1;
        final float s2;
        // Both strings must parse as floats: non-numeric text throws NumberFormatException and
        // null throws NullPointerException.
        s1 = Float.parseFloat( first );
        s2 = Float.parseFloat( second );

        // A NaN operand fails both tests and gives "=".
        if ( s1 < s2 )
            key = "<";
        else if ( s1 > s2 )
            key = ">";
        else
            key = "=";

        return key;
    }
    
//  比較字串大小
    public int compStrNum( String Tag, String Src )
    {
        String T_Data = Tag;
        String S_Data = Src;

        // null or empty counts as 0, so compStrNum(null, "-1") returns 1.
        if ( T_Data == null || T_Data.length() == 0 )
            T_Data = "0";
        if ( S_Data == null || S_Data.length() == 0 )
            S_Data = "0";
        float A = Float.parseFloat( T_Data );
        float B = Float.parseFloat( S_Data );
        int result;

        if ( A > B )
            result = 1;
        else if ( A == B )
            result = 0;
        else
            result = -1;

        return result;
    }
    
//  取得字串寬度
    public float GetStrWidth( String str, int textsize )
    {
        // Adds up the width of each char, measured by a new Paint with the default typeface at the
        // given size; an empty string gives 0.
        float[] Tmp = new float[ str.length() ];
        Paint tPaint = new Paint();
        tPaint.setTextSize( textsize );
        tPaint.getTextWidths( str, Tmp );
        int j;
        float width = 0;
        for ( j = 0; j < Tmp.length; j++ )
            width += Tmp[ j ];
        return width;
    }
    
//  取得字串矩陣中最大的字串寬度
    public float GetMaxInArray( String[] target, int textsize )
    {
        float Max = 0;
        Paint tPaint = new Paint();
        tPaint.setTextSize( textsize );
        for ( int i = 0; i < target.length; i++ )
        {
            // Null entries are replaced with "" in the caller's own array and measure 0; an empty
            // array returns 0.
            if ( target[ i ] == null )
                target[ i ] = "";
            float[] Tmp = new float[ target[ i ].length() ];
            tPaint.getTextWidths( target[ i ], Tmp );
            int j;
            float width = 0;
            for ( j = 0; j < Tmp.length; j++ )
                width += Tmp[ j ];
            if ( width > Max )
                Max = width;
        }
        return Max;
    }
    
//  int轉成字串
    public String converString( int number )
    {
        // Reads the int as hundredths: 12345 gives "123.45", 5 gives "0.05", -7 gives "-0.07" and
        // 0 gives "0" with no decimals.
        String s;
        if ( number == 0 )
        {
            s = "0";
            return s;
        }
        int start = 0;
        StringBuffer str = new StringBuffer();
        str.append( Integer.toString( number ) );
        if ( number < 0 )
            start = 1;
        if ( str.length() - start == 1 )
            str.insert( start, "0.0" );
        else if ( str.length() - start == 2 )
            str.insert( start, "0." );
        else
            str.insert( str.length() - 2, "." );
        s = str.toString();
        return s;
    }

//  float轉成字串
    public String converString( float number )
    {
        String s;
        if ( number == 0 )
        {
            s = "0";
            return s;
        }
        int start = 0;
        StringBuffer str = new StringBuffer();
        // The float is taken in ten-thousandths, as whole digits, like the int form's hundredths.
        str.append( Integer.toString( Math.round( number ) ) );
        if ( number < 0 )
            start = 1;
        // Math.round works first, so 12.6f becomes 13 and then "0.0013", while 0.3f rounds to 0
        // and becomes "0.0000" (only an exact 0 returns "0").
        if ( str.length() - start == 1 )
            str.insert( start, "0.000" );
        else if ( str.length() - start == 2 )
            str.insert( start, "0.00" );
        else if ( str.length() - start == 3 )
            str.insert( start, "0.0" );
        else if ( str.length() - start == 4 )
            str.insert( start, "0." );
        else
            str.insert( str.length() - 4, "." );
        s = str.toString();
        return s;
    }
    
//  儲存檔案
    public boolean saveFile(Context context, String f_name, byte[] b)
    {
        try
        {
        	// MODE_PRIVATE replaces any existing file of that name in the app's files directory;
        	// any I/O failure returns false.
        	FileOutputStream fos = context.openFileOutput(f_name, Context.MODE_PRIVATE );
        	fos.write(b);
        	fos.flush();
        	fos.close();
        	return true;
        }catch (FileNotFoundException e){
        }catch (IOException e){
        }
        return false;
    }
    
//  載入檔案
    public byte[] loadFile(Context context, String f_name)
    {
        byte[] b;
        try
        {
        	FileInputStream fis =  context.openFileInput(f_name);
        	// The array is sized from available() and filled by one read call; null means the file
        	// could not be opened or read.
        	b = new byte[fis.available()]; 
        	fis.read(b);
        	fis.close();
        	return b;
        }catch (FileNotFoundException e){
        }catch (IOException e){
        }
        return null;
    }
    
//  檔案是否存在
    public boolean exist(Context context, String f_name)
    {
    	try
    	{
    		// The test is to open the file and close it again; a missing file throws
    		// FileNotFoundException and gives false.
    		context.openFileInput(f_name).close();
    		return true;
    	}catch (FileNotFoundException e){
    	}catch (IOException e){}
    	return false;
    }
    
//  刪除檔案
    public boolean deleteFile(Context context, String f_name)
    {
    	// Returns false when nothing was deleted, for example when there is no such file.
    	return context.deleteFile(f_name);
    }
      
    
//  傳回系統日期 yyyymmdd
    public String getDate()
    {
        // The time is the device clock plus margin, read in GMT+8 because cal carries that zone.
        date.setTime( margin + System.currentTimeMillis() );
        cal.setTime( date );
        sb.delete( 0, sb.length() );
        sb.append( cal.get( Calendar.YEAR ) );
        // Calendar.MONTH counts from zero, so 1 is added; month and day are zero-padded, giving
        // eight digits for a four-digit year.
        if ( cal.get( Calendar.MONTH ) + 1 < 10 )
            sb.append( "0" );
        sb.append( Integer.toString( cal.get( Calendar.MONTH ) + 1 ) );
        if ( cal.get( Calendar.DAY_OF_MONTH ) < 10 )
            sb.append( "0" );
        sb.append( Integer.toString( cal.get( Calendar.DAY_OF_MONTH ) ) );
        return sb.toString();

    }
    
//  傳回系統時間 hh:mm:ss
    public String getTime()
    {
        date.setTime( margin + System.currentTimeMillis() );
        cal.setTime( date );
        sb.delete( 0, sb.length() );
        // HOUR_OF_DAY runs from 0 to 23, and each field is padded to two digits, so the result is
        // always 8 chars.
        if ( cal.get( Calendar.HOUR_OF_DAY ) < 10 )
            sb.append( "0" );
        sb.append( cal.get( Calendar.HOUR_OF_DAY ) ).append( ":" );
        if ( cal.get( Calendar.MINUTE ) < 10 )
            sb.append( "0" );
        sb.append( cal.get( Calendar.MINUTE ) ).append( ":" );
        if ( cal.get( Calendar.SECOND ) < 10 )
            sb.append( "0" );
        sb.append( cal.get( Calendar.SECOND ) );
        return sb.toString();
    }

//  傳回系統時間 yyyymmddhhmmss
    public String getPhoneDateTime()
    {
        // The same fields as getDate followed by getTime without colons, giving 14 digits for a
        // four-digit year.
        date.setTime( margin + System.currentTimeMillis() );
        cal.setTime( date );
        sb.delete( 0, sb.length() );
        sb.append( cal.get( Calendar.YEAR ) );
        if ( cal.get( Calendar.MONTH ) + 1 < 10 )
            sb.append( "0" );
        sb.append( Integer.toString( cal.get( Calendar.MONTH ) + 1 ) );
        if ( cal.get( Calendar.DAY_OF_MONTH ) < 10 )
            sb.append( "0" );
        sb.append( Integer.toString( cal.get( Calendar.DAY_OF_MONTH ) ) );

        if ( cal.get( Calendar.HOUR_OF_DAY ) < 10 )
            sb.append( "0" );
        sb.append( cal.get( Calendar.HOUR_OF_DAY ) );
        if ( cal.get( Calendar.MINUTE ) < 10 )
            sb.append( "0" );
        sb.append( cal.get( Calendar.MINUTE ) );
        if ( cal.get( Calendar.SECOND ) < 10 )
            sb.append( "0" );
        sb.append( cal.get( Calendar.SECOND ) );
        return sb.toString();
    }

//  傳回 UTC時間
    public long getUTC( String date )
    {
        // Needs at least 14 digits in the order year, month, day, hour, minute, second. They are
        // read as GMT+8 wall time and returned as epoch milliseconds.
        int yy = Integer.parseInt( date.substring( 0, 4 ) );
        int mm = Integer.parseInt( date.substring( 4, 6 ) );
        int dd = Integer.parseInt( date.substring( 6, 8 ) );
        int hr = Integer.parseInt( date.substring( 8, 10 ) );
        int min = Integer.parseInt( date.substring( 10, 12 ) );
        int sec = Integer.parseInt( date.substring( 12, 14 ) );
        Calendar cExpiration = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        cExpiration.set( Calendar.YEAR, yy );
        // Maps 1 to 12 onto the Calendar constants; any other mm sets nothing, so the current
        // month from getInstance stays.
        if ( mm == 1 )
            cExpiration.set( Calendar.MONTH, Calendar.JANUARY );
        else if ( mm == 2 )
            cExpiration.set( Calendar.MONTH, Calendar.FEBRUARY );
        else if ( mm == 3 )
            cExpiration.set( Calendar.MONTH, Calendar.MARCH );
        else if ( mm == 4 )
            cExpiration.set( Calendar.MONTH, Calendar.APRIL );
        else if ( mm == 5 )
            cExpiration.set( Calendar.MONTH, Calendar.MAY );
        else if ( mm == 6 )
            cExpiration.set( Calendar.MONTH, Calendar.JUNE );
        else if ( mm == 7 )
            cExpiration.set( Calendar.MONTH, Calendar.JULY );
        else if ( mm == 8 )
            cExpiration.set( Calendar.MONTH, Calendar.AUGUST );
        else if ( mm == 9 )
            cExpiration.set( Calendar.MONTH, Calendar.SEPTEMBER );
        else if ( mm == 10 )
            cExpiration.set( Calendar.MONTH, Calendar.OCTOBER );
        else if ( mm == 11 )
            cExpiration.set( Calendar.MONTH, Calendar.NOVEMBER );
        else if ( mm == 12 )
            cExpiration.set( Calendar.MONTH, Calendar.DECEMBER );
        // Calendar is lenient by default, so a day or time out of range rolls into the next unit
        // instead of failing.
        cExpiration.set( Calendar.DATE, dd );
        cExpiration.set( Calendar.HOUR_OF_DAY, hr );
        cExpiration.set( Calendar.MINUTE, min );
        cExpiration.set( Calendar.SECOND, sec );
        // Cleared so that no milliseconds of the current time from getInstance are left in the
        // result.
        cExpiration.set( Calendar.MILLISECOND, 0 );
        long time = cExpiration.getTime().getTime();
        return time;
    }
    
//  取得現在時間
    public long GetCurrentime()
    {
        // Unlike the date getters, this adds no margin.
        return System.currentTimeMillis();
    }
    
    public int checkColor( String first, String second){
//  依兩數比較結果傳回顏色
	    String key=compare( first, second);
		int checkColor;
		// The values are 24-bit RGB with no alpha byte, so as Android color ints they are fully
		// transparent unless alpha is added.
		if( key.equals( "<" ) )
			checkColor=0xff0000;		// 紅色
		else if( key.equals(">") )
			checkColor=0x00ff00;		// 綠色
		else
			checkColor=0xffff00;		// 黃色
		return checkColor;
    }
         
//  檢查符號
    public int checkColor( String flag ){
	    int checkColor;
	    // Only exact matches count; "" or any other flag falls to the last branch, and a null flag
	    // throws NullPointerException.
	    if( flag.equals( "*" ) || flag.equals( "+" ) )
	        checkColor = 0xff0000;        // 紅色
	    else if( flag.equals( "/" ) || flag.equals( "-" ) )
	        checkColor = 0x00ff00;        // 綠色
	    else
	        checkColor = 0xffff00;        // 黃色
    	return checkColor; 
    }
    
//  比較兩數    
    public int checkColor(float a,float b){
		int checkColor;
		// The white branch is reached only when a or b is NaN, since every other pair passes one
		// of the three tests.
		if( a<b)
		    checkColor = 0xff0000;        // 紅色
		else if(a>b) 
		    checkColor = 0x00ff00;        // 綠色
		else if(a==b) 
		    checkColor = 0xffff00;        // 黃色
		else
		    checkColor = 0xffffff;        // 白色
		return checkColor ;
    }
    
//  亂數
    public int Rand( int limt )
    {
        Random random = new Random( System.currentTimeMillis() );
        try
        {
            Thread.sleep( 1 );
        }
        catch ( Exception e )
        {}
        // nextInt() may be negative, so the result lies between -(limt-1) and limt-1; a limt of 0
        // throws ArithmeticException.
        return random.nextInt() % limt;
    }
   
    
//  checkInstalled
    public static boolean isInstalled(Context ctx, String strIntent, String strCategory)
    {  
        boolean result=false;  
        PackageManager pm = ctx.getPackageManager();  
        Intent intent = new Intent(strIntent);  
        if(strCategory!=null){
        	intent.addCategory(strCategory);  
        }
        // Resolves a service, not an activity, for the action and the optional category; a null
        // category matches on the action alone.
        ResolveInfo info= pm.resolveService(intent, 0);  
        if(info != null) result=true;
        
        return result;  
    }
  
  
//  isSupportAction
    public static boolean supportAction(Context ctx, String action)  
    {  
        PackageManager pm = ctx.getPackageManager();  
        Intent intent = new Intent(action);
        // True when at least one activity can handle the bare action, with no category or data
        // set.
        List<ResolveInfo> infolist=pm.queryIntentActivities(intent , 0);  
        if(infolist.size()>0) return true; else return false;  
    }  
    
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Opaque drawables use 16-bit RGB_565; all others use ARGB_8888 so alpha is kept.
        Config config =
                drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
                        : Config.RGB_565;
        // Needs a positive intrinsic width and height, since createBitmap rejects sizes below 1.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), config);
        Canvas canvas = new Canvas(bitmap);
        // The drawable draws inside its bounds, so they are set to the full bitmap first; this
        // changes the bounds of the drawable passed in.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    
    public static TextView getLinkfiedView(Context ctx, int msg)
    {
        TextView message = new TextView(ctx);
        message.setTextColor(Color.WHITE);
        // msg is a string resource id. Linkify.ALL turns web, email, phone and map addresses into
        // URLSpans, and LinkMovementMethod makes them clickable.
        SpannableString s = new SpannableString(ctx.getText(msg));
        Linkify.addLinks(s, Linkify.ALL);
        message.setText(s);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        return message;
    }
    
    public static void removeUnderline(TextView tv) {

        // The text must be Spannable, or the cast throws ClassCastException.
        Spannable spanned = (Spannable) tv.getText();
        URLSpan[] spans = spanned.getSpans(0, spanned.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = spanned.getSpanStart(span);
            int end = spanned.getSpanEnd(span);
            spanned.removeSpan(span);
            // Each span is replaced with one that has the same URL and range, so the link still
            // works but is drawn without an underline.
            span = new URLSpanNoUnderline(span.getURL());
            spanned.setSpan(span, start, end, 0);
        }
    }

    /**
     * Keeps URLSpan's link drawing, then turns off the underline after the parent has set it.
     */
    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
    
    /**
     * Styles the text between the first two copies of token and removes both tokens. With token
     * "##", "a##b##c" sets the span on "b" (3 to 4), then removes the tokens to give "abc" with
     * "b" styled.
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs)
    {
        int tokenLen = token.length();
        // When token is not found, start becomes tokenLen-1 and the end search then fails, so the
        // text is returned unchanged; the same happens when there is no closing token.
        int start = text.toString().indexOf(token) + tokenLen;
        int end = text.toString().indexOf(token, start);

        if (start > -1 && end > -1)
        {
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            for (CharacterStyle c : cs)
                ssb.setSpan(c, start, end, 0);

            // The closing token is deleted first so that the offsets of the opening token stay
            // valid.
            ssb.delete(end, end + tokenLen);
            ssb.delete(start - tokenLen, start);
            text = ssb;
        }
        return text;
    }

 
 }
