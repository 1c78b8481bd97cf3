/*
 * Runs a listening socket on its own thread. startServer opens a plain or SSL server socket
 * through the factories held by KobSocketThread and starts the thread once. myAccept hands out
 * connections whose address passes the filter list, and end closes the socket and waits for the
 * thread to finish. Closing the server socket makes a blocked accept fail with a "closed" message,
 * which myAccept turns into a null return, so that is how its caller learns to stop. Filter
 * entries are IP prefixes, host name suffixes, "*" and "!"-negated forms.
 */
package jp.renmeza.kob.lib.Thread;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import jp.renmeza.kob.lib.KobLog;

public class KobServerThread extends KobSocketThread
{
  // --------------------------------------
  // <検疫所>
  // 
  // IP Address Filter
  //   If “!” Then Reverse filtering.
  //   For example,
  //   1.2.3.4 - accept only 1.2.3.4.
  //   !1.2.3.4 - quarantine is only 1.2.3.4.
  //   host.example - accept only host.example
  //
  private static final List<String> IP_FILTER = new ArrayList<String>()
  {
		private static final long serialVersionUID = 1L;

	{
  	// The default list holds only "*", so every address is accepted.
  	this.add( "*" );  	
  }};

  boolean m_bImplicit = false;
  protected SSLContext m_Context = null;
  /**
   * Set by startServer and cleared by myClose; myAccept needs it set.
   */
  protected ServerSocket m_serversocket = null;

  List<String> m_listIpFilter = null;

  // timeout
  protected int m_iServerTimeout = 0;
  /**
   * Milliseconds: the server timeout bounds each accept wait, the child timeout is set on each
   * accepted socket, and 0 means no limit, as in java.net.
   */
  protected int m_iChildTimeout = 0;

  /*-------------------------------------------------------------------------
  | new : コンストラクタ
  -------------------------------------------------------------------------*/
  public KobServerThread( int iPort, int iServerTimeout, int iChildTimeout )
  {
    // Uses the shared default list, which accepts everyone.
    this( iPort, iServerTimeout, iChildTimeout, IP_FILTER );
  }
  
  public KobServerThread( int iPort, int iServerTimeout, int iChildTimeout, List<String> listIpFilter )
  {
    super( iPort );

    m_iServerTimeout = iServerTimeout;
    m_iChildTimeout = iChildTimeout;

    // Kept by reference, so later changes made by the caller alter filtering.
    m_listIpFilter = listIpFilter;
  }

  /*-------------------------------------------------------------------------
  | startServer : スレッドの作成
  -------------------------------------------------------------------------*/
  synchronized public boolean startServer( boolean bSSL )
  {
  	KobLog.LogputFunction();

  	boolean bResult = false;

    try
    {
    	if( this.isAlive() )
      {
        return false;
      }

    	Thread.State state = this.getState();
    	// A thread can be started only once; after it ends its state is TERMINATED, not NEW, so a
    	// second start is refused here instead of throwing.
    	if( state != Thread.State.NEW )
      {
        return false;
      }
      
      // SSL needs initialize to have loaded a key store; without one the call fails here.
      if( bSSL && !this.isSSL() )
      {
        return false;
      }
      
      // Server Socket の生成
      KobLog.Logput( KobLog.LEVEL_TRACE, "Open Socket : " + m_iPort + ( ( bSSL ) ? " SSL" : "" ) );
      // getSocket returns null when initialize has not built the requested factory.
      m_serversocket = getSocket( bSSL );

      // Socket作成エラー
      if( m_serversocket == null )
      {
      	KobLog.Logput( KobLog.LEVEL_ERROR, "Make Socket Error : " + m_iPort );
        return false;
      }

      // サーバソケットのtimeout設定
      m_serversocket.setSoTimeout( m_iServerTimeout );
    	KobLog.Logput( KobLog.LEVEL_TRACE, "Open Socket Success : " + m_iPort + " : timeout : " + m_iServerTimeout );

      // スレッドスタート
      KobLog.Logput( KobLog.LEVEL_TRACE, "Server Thread Start : " + m_iPort );
      this.start();
      KobLog.Logput( KobLog.LEVEL_TRACE, "Server Thread Success : " + m_iPort );

      bResult = true;
    }
    catch( FileNotFoundException fe )
    {
    	KobLog.LogputException( fe, "Open Socket Error : " + m_iPort );
      return false;
    }
    catch( IOException e )
    {
    	KobLog.LogputException( e, "Open Socket Error : " + m_iPort );
      return false;
    }
    catch( Exception e )
    {
    	KobLog.LogputException( e, "Server Error : " + m_iPort );
      return false;
    }
    finally
    {
    	KobLog.LogputFunction( bResult );
    }

  	// Every failure already returned false inside the try; the finally only logs bResult.
  	return true;
  }

  /*-------------------------------------------------------------------------
  | isTrueConnect : アクセス許可判定
  -------------------------------------------------------------------------*/
  public boolean isTrueConnect( Socket s )
  {
    boolean bResult = false;

    String strBuf;
    boolean bNot = false;
    InetAddress inetAddress;
    String strIp;
    String strIpBuf;
    String strName;
    String strNameBuf;
    String[] arrayString;
    boolean bIp;

    for( int i = 0; i < m_listIpFilter.size(); i++ )
    {
    	try
    	{
        strBuf = m_listIpFilter.get( i );
        
        if( "*".equals( strBuf ) )
        {
          bResult = true;
          continue;
        }
  
        // An empty entry makes substring throw and is skipped by the catch below.
        bNot = false;
        // 否定
        if( "!".equals( strBuf.substring( 0, 1 ) ) )
        {
        	bNot = true;
        	strBuf = strBuf.substring( 1, strBuf.length() );
        }
        
        // 数値だけの4要素以下ならIP、それ以外はName
        arrayString = strBuf.split( "\\." );
        // An entry counts as an IP prefix when it has at most four dot-separated parts that all
        // parse as integers, such as "192.168" or "10."; "host.example" fails the parse and is
        // handled as a name.
        bIp = false;
        if( arrayString.length <= 4 )
        {
          bIp = true;
          for( int j = 0; j < arrayString.length; j++ )
          {
          	try
          	{
          	  Integer.parseInt( arrayString[j] );
          	}
          	catch( Exception e )
          	{
              bIp = false;
          		break;
          	}
          }
        }

        inetAddress = s.getInetAddress();

        // IP
        if( bIp )
        {
          strIp = inetAddress.getHostAddress();
          strIpBuf = strIp.substring( 0, strBuf.length() );
          if( strBuf.equals( strIpBuf )
              && ( strIp.length() == strBuf.length()
                   || strBuf.endsWith( "." )
                   || strIp.charAt( strBuf.length() ) == '.' ) )
          {
            if( bNot )
              bResult = false;
            else
              bResult = true;
          }
        }
        // Name
        else
        {
          strName = inetAddress.getHostName();
          // Names are compared against the canonical host name, which may need a reverse DNS
          // lookup.
          strName = inetAddress.getCanonicalHostName();
          strNameBuf = strName.substring( strName.length() - strBuf.length() );
          if( strBuf.equals( strNameBuf )
              && ( strName.length() == strBuf.length()
                   || strBuf.startsWith( "." )
                   || strName.charAt( strName.length() - strBuf.length() - 1 ) == '.' ) )
          {
            if( bNot )
              bResult = false;
            else
              bResult = true;
          }
        }
      }
    	catch( Exception e )
      {
    	  // A failure inside one entry skips only that entry.
    	  continue;
      }
    }

  	return bResult;
  }

  /*-------------------------------------------------------------------------
  | myAccept : Accept
  | 
  | ソケットがcloseされたらnullを返す
  -------------------------------------------------------------------------*/
  public Socket myAccept() throws IOException
  {
    Socket s;

  	try
  	{
  	  // 通信できるようになるまで待機
    	KobLog.Logput( KobLog.LEVEL_TRACE, "Accept Wait : " + m_iPort + " : timeout : " + m_iServerTimeout );
    	// A refused connection is logged and closed, and the loop waits for the next one, each
    	// wait bounded again by the server timeout.
    	for(;;)
    	{
      	s = m_serversocket.accept();

        // アクセス許可判定
        if( isTrueConnect( s ) )
        	break;

        // 接続元情報を取得
        try
        {
          InetAddress inetAddress = s.getInetAddress();
          KobLog.Logput( KobLog.LEVEL_WARNING, "Accept Unauthorized access : " + m_iPort + " : " + inetAddress.toString() );
        }
        catch( Exception e )
        {
          KobLog.Logput( KobLog.LEVEL_WARNING, "Accept Unauthorized access : " + m_iPort + " : ?????/??????" );
        }
    		s.close();
    	}
    	KobLog.Logput( KobLog.LEVEL_TRACE, "Accept Came : " + m_iPort );
  	}
    // 復路用ソケットのcloseで起こった例外は無視.
  	catch( IOException e )
  	{
  	  String strMessage = e.getMessage();
  		// A message containing "closed", as when myClose closes the socket during accept, yields
  		// null; any other IOException, an accept timeout among them, is rethrown.
  		if( strMessage.indexOf( "closed" ) < 0 )
      {
    	  KobLog.Logput( KobLog.LEVEL_TRACE, "Socket Close : " + m_iPort );
  			throw e;
      }

    	KobLog.Logput( KobLog.LEVEL_TRACE, "Socket Error : " + m_iPort );

      // エラーのときはNULLで処理
      return null;
  	}

  	// timeoutが0、つまり、なしの時は勝手に放置
  	s.setSoTimeout( m_iChildTimeout );
  	KobLog.Logput( KobLog.LEVEL_TRACE, "Child Socket Timeout Setting : " + m_iPort + " : timeout : " + m_iChildTimeout );

    return s;
  }

  /*-------------------------------------------------------------------------
  | myClose : ソケットクローズ
  -------------------------------------------------------------------------*/
  synchronized public void myClose() throws IOException
  {
    if( m_serversocket != null )
    {
      m_serversocket.close();
    }
    // With the field cleared, a second call does nothing.
    m_serversocket = null;
  }

  /*-------------------------------------------------------------------------
  | end : 終了
  -------------------------------------------------------------------------*/
  synchronized public void end()
  {
    KobLog.LogputFunction();

    boolean bResult = false;

    try
    {
      // Closing first wakes a thread blocked in accept, so myJoin, which waits until the thread
      // ends, can return; if close throws, the join is skipped.
      myClose();
      myJoin();

      bResult = true;
    }
    catch( IOException e )
    {
      KobLog.Logput( KobLog.LEVEL_EXCEPTION, "Close Error : " + m_iPort );
    }
    finally
    {
      KobLog.LogputFunction( bResult );
    }
  }
}
