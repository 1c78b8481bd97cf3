/*
 * Sends HTTP GET or POST requests through HttpURLConnection and keeps the cookies each response
 * sets, so later requests to the same host carry them. sendRequest encodes the query and form
 * fields, asks getCookie for a Cookie header before the connection opens, reads the whole body
 * into a growing ByteBuffer, then lets setCookie record the Set-Cookie values and splits type and
 * charset out of Content-Type. Everything lands in a KobUrlResult, and sendRequestToString turns
 * its bytes into text with that charset. m_mapCookie, keyed host, then path, then cookie name, is
 * the only state kept from one call to the next.
 */
package jp.renmeza.kob.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KobUrl
{
  /**
   * Size of each read chunk, and part of the margin added each time the receive buffer grows.
   */
  private static final int NEXT_SIZE = 10;

  /**
   * One response: status code, declared length (-1 from HttpURLConnection when the server sends
   * none), type and charset taken from Content-Type (null when that header is absent), all
   * headers, and the body bytes.
   */
  class KobUrlResult
  {
    int m_iResponseCode = 0;
    int m_iContentLength = 0;
    String m_strContentType = "";
    String m_strCharset = "";
    Map<String, List<String>> m_mapHeader = new HashMap<String,List<String>>();
    byte[] m_byteResult = new byte[0];

    public KobUrlResult( int iResponseCode, int iContentLength, String strContentType, String strCharset, Map<String, List<String>> mapHeader, byte[] byteResult )
    {
      m_iResponseCode   = iResponseCode;
      m_iContentLength  = iContentLength;
      m_strContentType  = strContentType;
      m_strCharset      = strCharset;

      // Each header list is copied into a new ArrayList, so the result keeps lists of its own, and
      // every name and value is printed to standard output; HttpURLConnection reports the status
      // line under a null key, which HashMap accepts.
      Iterator<String> it = mapHeader.keySet().iterator();
      while( it.hasNext() )
      {
      	String strKey = it.next();
      	List<String> listValue = mapHeader.get( strKey );
      	List<String> listNew = new ArrayList<String>();
      	m_mapHeader.put( strKey, listNew );

      	System.out.println( strKey + ":" );

      	String strBuf;
      	for( int i = 0; i < listValue.size(); i++ )
      	{
      		strBuf = listValue.get( i );
        	listNew.add( strBuf );
      	  System.out.println( "\t" + strBuf );
      	}
      }

      // The array is kept as passed; sendRequest passes a copy cut to the bytes actually read.
      m_byteResult = byteResult;
    }
  }

//----------------------------------------------------------------------
// Cookie保存領域
//  ホスト名, パス, Key, Value
//----------------------------------------------------------------------
Map<String, Map<String, Map<String, String>>> m_mapCookie = new HashMap<String, Map<String, Map<String, String>>>();
//----------------------------------------------------------------------

  private String m_UserAgent = "KobUrl Methdo";

//----------------------------------------------------------------------
// [ sendRequest ] ... 未実装 (常に空文字を返す)
//----------------------------------------------------------------------
  public String sendRequest( String strMethod, String strUrl, Map<String, String> mapGet, Map<String, String> mapPost, Map<String, File> mapFile ) throws IOException
  {
    return "";
  }

//----------------------------------------------------------------------
// [ sendRequestToString ] ... HTMLだけ取得する
//----------------------------------------------------------------------
  public int sendRequestToString( String strMethod, String strUrl, Map<String, String> mapGet, Map<String, String> mapPost, StringBuilder strResult ) throws KobException, IOException
  {
    // All the work is done by the four-argument sendRequest; an I/O failure or an HTTP error
    // status arrives here as an exception, and then nothing is appended.
    KobUrlResult result = sendRequest( strMethod, strUrl, mapGet, mapPost );

    // Decodes with the Content-Type charset, for example "UTF-8", and uses the platform default
    // when there is none; an unknown charset name throws UnsupportedEncodingException, which is an
    // IOException.
    if( result.m_strCharset != null && !"".equals( result.m_strCharset ) )
      strResult.append( new String( result.m_byteResult, result.m_strCharset ) );
    else
      strResult.append( new String( result.m_byteResult ) );

    // Only the status code is returned; the text is appended to the caller's StringBuilder after
    // whatever it already holds.
    return result.m_iResponseCode;
  }

//----------------------------------------------------------------------
// [ setCookie ] ... クッキーを編集する
//----------------------------------------------------------------------
  private void setCookie( HttpURLConnection urlConnection )
  {
    // クッキーを取得
    Map<String, List<String>> mapHeader = urlConnection.getHeaderFields();
    // Header names are case-insensitive, so a server's "Set-cookie" counts as well.
    List<String> listSetCookie = null;
    for( String strKey : mapHeader.keySet() )
      if( "Set-Cookie".equalsIgnoreCase( strKey ) ) listSetCookie = mapHeader.get( strKey );

    // クッキーが存在しないときは破棄!
    if( listSetCookie == null || listSetCookie.size() <= 0  )
      return ;

    // ホスト名
    URL url = urlConnection.getURL();
    // Cookies are filed by host name without the port, so one host on two ports shares a single
    // set.
    String strHost = url.getHost();
    Map<String, Map<String, String>> mapPath = null;

    // クッキー保存エリアにホスト名がないとき作成する
    mapPath = m_mapCookie.get( strHost );
    if( mapPath == null )
    {
      mapPath = new HashMap<String, Map<String, String>>();
      m_mapCookie.put( strHost, mapPath );
    }

// ex.
// Set-Cookie=[JSESSIONID=...; Path=/apl; HttpOnly]

String[] strSetCookieArray;
String strSetCookie = "";
String[] strCookieArray;
String strCookieKey;
String strCookieValue;
Map<String, String> mapCookie = null;
String strPath;

    // クッキーの数だけループ
    for( int i = 0; i < listSetCookie.size(); i++ )
    {
      strSetCookie = listSetCookie.get( i );
      // Example "JSESSIONID=abc; Path=/apl; HttpOnly" splits into the name-value pair and its
      // attributes; of the attributes only Path is read.
      strSetCookieArray = strSetCookie.split( ";" );
      if( strSetCookieArray == null || strSetCookieArray.length <= 0 )
        continue;
      
      // Limit 2 keeps any "=" inside the value, so "k=a=b" still gives the name "k".
      strCookieArray = strSetCookieArray[0].split( "=" ,2 );
      if( strCookieArray == null || strCookieArray.length <= 0 )
        continue;

      strCookieKey     = strCookieArray[0].trim();
      // The whole trimmed pair, for example "JSESSIONID=abc", is stored as the value, because
      // getCookie joins stored values straight into the Cookie header.
      strCookieValue   = strSetCookieArray[0].trim();
      strPath = null;
      
      // 続きの配列でパスを取り出す
      for( int j = 1; j < strSetCookieArray.length; j++ )
      {
      	strCookieArray = strSetCookieArray[j].split( "=" ,2 );
      	if( strCookieArray == null || strCookieArray.length <= 0 )
          continue;

        strCookieArray[0] = strCookieArray[0].trim();
        // The "path" attribute is matched ignoring case, and the first one ends the scan.
        if( "path".equalsIgnoreCase( strCookieArray[0] ) )
        {
        	// "Path" with no "=" or with an empty value falls back to "/".
        	if( strCookieArray.length == 1 )
        	{
        		strPath = "/";
        		break;
        	}
        	strCookieArray[1] = strCookieArray[1].trim();
        	if( "".equals( strCookieArray[1] ) )
        	{
        		strPath = "/";
        		break;
        	}

          strPath = strCookieArray[1].trim();
          break;
        }
      }
      
    	// With no Path attribute the cookie goes under "/", which getCookie matches for every
    	// request to the host.
    	if( strPath == null ) strPath = "/";

      // クッキー保存エリアにパスがないとき作成する
      // A cookie with the same host, path and name replaces the earlier one.
      mapCookie = mapPath.get( strPath );
      if( mapCookie == null )
      {
        mapCookie = new HashMap<String, String>();
        mapPath.put( strPath, mapCookie );
      }

      // 該当KEYへクッキー値を保存する
      mapCookie.put( strCookieKey, strCookieValue );
    }
  }

//----------------------------------------------------------------------
// [ getCookie ] ... クッキーを編集して取得する
//----------------------------------------------------------------------
  private String getCookie( HttpURLConnection urlConnection )
  {
    // ホスト名
    URL url = urlConnection.getURL();
    // Same host key as setCookie, so the port is ignored here too.
    String strHost = url.getHost();

    // ホスト名ごとのクッキーを取得
    // A URL with no path, such as "http://host", asks for "/".
    String strPath = "".equals( url.getPath() ) ? "/" : url.getPath();
    Map<String, Map<String, String>> mapHost = m_mapCookie.get( strHost );
    // No cookies for the host gives an empty string, and sendRequest then sets no Cookie header.
    if( mapHost == null ) return "";

    StringBuilder strResult = new StringBuilder();

    String strToken = "";

    // クッキーの数だけループ
    Iterator<String> itHost = mapHost.keySet().iterator();
    while( itHost.hasNext() )
    {
      // Example: a request for "/apl/list" gets the cookies filed under "/apl" and "/", but not
      // those under "/other".
      String strPathKey = itHost.next();
      Map<String, String> mapPathValue = mapHost.get( strPathKey );
      // パスが前方一致するクッキーだけ送る
      if( !strPath.startsWith( strPathKey ) ) continue;

      Iterator<String> it = mapPathValue.keySet().iterator();
      while( it.hasNext() )
      {
      	String strKey = it.next();
        String strValue = mapPathValue.get( strKey );

      	// strToken is empty before the first entry and "; " after it, so two cookies give "a=1;
      	// b=2"; the order follows HashMap iteration.
      	strResult.append( strToken );
      	strResult.append( strValue );
      	strToken = "; ";
      }
    }

    return strResult.toString();
  }

//----------------------------------------------------------------------
// [ sendRequest ] ... 最終HTMLだけ取得する
//----------------------------------------------------------------------
  public KobUrlResult sendRequest( String strMethod, String strUrl, Map<String, String> mapGet, Map<String, String> mapPost ) throws KobException, IOException
  {
    // 最終的に返却する変数
    KobUrlResult urlResult = null;

    // 取得したデータを溜めるバッファー
    ByteBuffer byteBuffer = ByteBuffer.allocate( 15 );

    // コネクション
    HttpURLConnection urlConnection = null;

    // 出力・入力ストリーム
    OutputStream outputStream = null;
    InputStream inputStream = null;

    // Post 判別
    boolean bPost = "post".equals( strMethod.toLowerCase() );

try
{
    String strToken= "?";
    Iterator<String> it = mapGet.keySet().iterator();
    while( it.hasNext() )
    {
    	String strKey = it.next();
      String strValue = mapGet.get( strKey );
      strValue = URLEncoder.encode( strValue, "UTF-8" );

    	strUrl += strToken + strKey + "=" + strValue;
    	strToken = "&";
    }
    
    URL url = new URL( strUrl );

// openConnection does not connect yet, so request properties can still be set; setRequestProperty
// on an opened connection throws IllegalStateException.
urlConnection = (HttpURLConnection)url.openConnection();

urlConnection.setDoOutput( bPost );

urlConnection.setRequestProperty( "User-Agent", m_UserAgent );

urlConnection.setRequestMethod( bPost ? "POST" : "GET" );
urlConnection.setRequestProperty( "Host", url.getAuthority() );

// getCookie needs only the URL of the unopened connection, and must run before getOutputStream or
// getInputStream opens it.
String strCookie = getCookie( urlConnection );
if( strCookie != null && !"".equals( strCookie ) )
    urlConnection.setRequestProperty( "Cookie", strCookie );

String strPost = "";
strToken= "";
it = mapPost.keySet().iterator();
while( it.hasNext() )
{
  String strKey = it.next();
  String strValue = mapPost.get( strKey );
  strValue = URLEncoder.encode( strValue, "UTF-8" );

  strPost += strToken + strKey + "=" + strValue;
  strToken = "&";
}

// The length is that of the encoded form body; URL-encoded text is plain ASCII, so bytes equal
// characters. For GET the body is empty and the header says 0.
urlConnection.setRequestProperty( "Content-Length", String.valueOf( strPost.getBytes().length ) );

    if( bPost )
    {
    	// 出力ストリーム取得
    	outputStream = urlConnection.getOutputStream();

    	// データの送信
    	outputStream.write( strPost.getBytes() );
    	
    	// 出力ストリームを閉じる
    	outputStream.close();
    	// Clearing the reference stops the finally block from closing the stream a second time.
    	outputStream = null;
    }

    // 入力ストリームを取得
    inputStream = urlConnection.getInputStream();

    // getInputStream has sent the request by now and the status was below 400; for an error status
    // it throws IOException, and the method leaves through finally with no cookies stored.
    int iRead = 0;
    byte[] byteRead = new byte[ NEXT_SIZE ];

    // 入力ストリームを読み込んでバッファに溜める
    while( true )
    {
    	// 次を取得
      iRead = inputStream.read( byteRead );
      // read returns -1 at end of stream; the loop also ends on 0.
      if( iRead <= 0 ) break;

    	// バッファが一杯なら足りなくなる分だけ大きくする
    	if( byteBuffer.limit() <= ( byteBuffer.position() + iRead ) )
    	{
    	  // Grows when the next chunk would reach the limit, to limit + chunk + 15. Trace from 15:
    	  // the first 10-byte read fits (10 < 15), position 10; the second gives 15 <= 20, so a
    	  // 40-byte buffer takes the first 10 bytes, then the new 10, position 20.
    	  ByteBuffer byteBufferBuf = ByteBuffer.allocate( byteBuffer.limit() + iRead + NEXT_SIZE + 5 );
        // copy leaves the new buffer positioned just past the copied bytes, so the put below
        // appends.
        copy( byteBufferBuf, byteBuffer, 0, 0, byteBuffer.position() );
        byteBuffer = byteBufferBuf;
      }

      // 次をバッファに溜める
      byteBuffer.put( byteRead, 0, iRead );

      try
      {
        // Pauses 10 ms after each chunk; an interrupt is swallowed and reading goes on.
        Thread.sleep( 10 );
      }
      catch( InterruptedException ie )
      {
      }
    }

// Cookies are recorded only after the whole body has been read without error.
setCookie( urlConnection );

    int iResponseCode = urlConnection.getResponseCode();
    int iContentLength = urlConnection.getContentLength();

    String strContentTypeBuf = urlConnection.getContentType();
String strContentType = null;
String strCharset = null;
    // Example: "text/html; charset=UTF-8" gives type "text/html" and charset "UTF-8". The first
    // bare token is the type, the first charset parameter wins, and the name match ignores case.
    // With no Content-Type header both stay null.
    String[] strBufArray = ( strContentTypeBuf == null ) ? new String[0] : strContentTypeBuf.split( ";" );

String[] strSubBufArray;
for( int i = 0; i < strBufArray.length; i++ )
{
	strSubBufArray = strBufArray[i].split( "=" ,2 );
	if( strSubBufArray == null || strSubBufArray.length <= 0 ) continue;
	
	strSubBufArray[0] = strSubBufArray[0].trim();
	if( strSubBufArray.length == 1 )
	{
		if( strContentType == null )
		{
	  	strSubBufArray[0] = strSubBufArray[0].trim();
	  	if( "".equals( strSubBufArray[0] ) ) continue;
			strContentType = strSubBufArray[0];
		}
	}
	else
	{
		if( "charset".equals( strSubBufArray[0].toLowerCase() ) && strCharset == null )
		{
			strCharset = strSubBufArray[1].trim();
		}
	}
}

    Map<String, List<String>> mapHeader = urlConnection.getHeaderFields();

    urlResult =
    	new KobUrlResult( iResponseCode, iContentLength, strContentType, strCharset, mapHeader, Arrays.copyOf( byteBuffer.array(), byteBuffer.position() ) );
    
    return urlResult;
}
finally
{
    // 入力ストリームを閉じる
    if( inputStream != null )
    {
    	// Runs on every path, after the return value is built, so streams close and the connection
    	// is released even on failure.
    	inputStream.close();
    }
  
    // 出力ストリーム
    if( outputStream != null )
    {
      outputStream.close();
    }

      // 接続を閉じる
      if( urlConnection != null )
      {
        urlConnection.disconnect();
      }
}

  }

//----------------------------------------------------------------------
//
// [ copy ] ... コピー関数
//
//----------------------------------------------------------------------
  public void copy( ByteBuffer dest, ByteBuffer src, final int dest_pos, final int  src_start, final int src_end )
  {
		// clear resets dest to position 0 and limit to capacity, dropping any earlier limit,
		// before it moves to dest_pos.
		dest.clear();
  	dest.position( dest_pos );

  	// src is narrowed to [src_start, src_end) and left with position src_end, so the caller's
  	// buffer is changed; put throws BufferOverflowException if dest lacks room.
  	src.position( src_start );
  	src.limit( src_end );

    dest.put( src );
  }

}
