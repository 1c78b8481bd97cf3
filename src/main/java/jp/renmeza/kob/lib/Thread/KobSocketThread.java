/*
 * Holds the listening port and, in static fields shared by every instance, the plain and SSL
 * socket factories used to open server sockets and to turn accepted sockets into server-side SSL
 * sockets. initialize must run before getSocket can return a socket: it always sets the plain
 * factory and builds the SSL factories only when a key store path is given. isSSL and isSupport
 * report on that shared setup.
 */
package jp.renmeza.kob.lib.Thread;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jp.renmeza.kob.lib.KobLog;

public class KobSocketThread extends KobThread
{
  protected int m_iPort = 0;

  public KobSocketThread( int iPort )
  {
  	m_iPort = iPort;
  }

  public int getPort()
  {
    return m_iPort;
  }

  public ServerSocket getSocket( boolean bSSL ) throws Exception
  {
  	ServerSocket s = null;

  	if( bSSL )
  	{
  		// Returns null instead of throwing when initialize has not set the matching factory;
  		// createServerSocket binds the port on all local addresses.
  		if( m_sslServersocketfactory == null ) return null;
  		s = m_sslServersocketfactory.createServerSocket( m_iPort );
  	}
  	else
  	{
  		if( m_serversocketfactory == null ) return null;
  		s = m_serversocketfactory.createServerSocket( m_iPort );
  	}

    return s;
  }

  /*-------------------------------------------------------------------------
  | 基本情報
  -------------------------------------------------------------------------*/
  private static ServerSocketFactory m_serversocketfactory = null;
  private static SSLServerSocketFactory m_sslServersocketfactory = null;
  private static SSLSocketFactory m_sslSocketfactory = null;

  /*-------------------------------------------------------------------------
  | initialize : クラスの初期化
  -------------------------------------------------------------------------*/
  synchronized public static void initialize( String strCsrPath, String strPass ) throws Exception
  {
    m_serversocketfactory = ServerSocketFactory.getDefault();
    
    // 鍵・証明書を保存しているファイル名を返す (Java1.4以降の指定)
    // JKS：Sun の Java Key Store 形式の鍵を保持する鍵ストアを示します (Java1.4以降の指定)
    if( strCsrPath != null && !"".equals( strCsrPath ) )
    {
      KobLog.Logput( KobLog.LEVEL_TRACE, "Set System Property  : javax.net.ssl.keyStore : " + strCsrPath );
      // These are process-wide properties read by the default SSL setup; strPass must not be null,
      // since System.setProperty rejects null values.
      System.setProperty( "javax.net.ssl.keyStore", strCsrPath );
  
      // 上記で読み込んだ鍵・証明書のパスワードを返す (Java1.4以降の指定)
      KobLog.Logput( KobLog.LEVEL_TRACE, "Set System Property  : javax.net.ssl.keyStorePassword : ********" );
      System.setProperty( "javax.net.ssl.keyStorePassword", strPass );
  
      KeyStore key_store = KeyStore.getInstance("JKS");
      // Read back from the property just set, so it equals strPass.
      char[] key_pass = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
  
      KobLog.Logput( KobLog.LEVEL_TRACE, "Key Store Load  : " + strCsrPath );
      // The file must be a JKS store opened by strPass; a wrong password or format makes load
      // throw, and the SSL factories keep what they held before.
      key_store.load(new FileInputStream( strCsrPath ), key_pass );
  
      KeyManagerFactory kmf = KeyManagerFactory.getInstance( "SunX509" );
      kmf.init( key_store, key_pass );
      SSLContext context = SSLContext.getInstance( "TLS" );
      // Null trust managers and random source make SSLContext use its defaults; only the key
      // managers come from the store.
      context.init( kmf.getKeyManagers(), null, null );
      KobLog.Logput( KobLog.LEVEL_TRACE, "Get ServerSocketFactory" );
      m_sslServersocketfactory = context.getServerSocketFactory();
  
      KobLog.Logput( KobLog.LEVEL_TRACE, "Get SocketFactory" );
      m_sslSocketfactory = context.getSocketFactory();
    }
  }

  /*-------------------------------------------------------------------------
  | isSupport : サポートしている暗号技術かを判定
  -------------------------------------------------------------------------*/
  public static boolean isSupport( String str )
  {
    if( m_sslSocketfactory == null ) return false;

    // Matched by substring, so isSupport("AES") is true when any default suite name contains
    // "AES"; always false before an SSL setup.
    String[] arraySupport = m_sslSocketfactory.getDefaultCipherSuites();
    for( int i = 0; i < arraySupport.length; i++ )
    {
      if( arraySupport[i].indexOf( str ) >= 0 )
      		return true;
    }

    return false;
  }

  /*-------------------------------------------------------------------------
  | isSSL : サポートしているSSLかを判定
  -------------------------------------------------------------------------*/
  public static boolean isSSL()
  {
    if( m_sslServersocketfactory != null )
    		return true;

  	return false;
  }

  /*-------------------------------------------------------------------------
  | changeSSL : Socket通信をSSL通信に変更
  -------------------------------------------------------------------------*/
  public static SSLSocket changeSSL( Socket s )
  {
    if( !isSSL() )
      return null;

  	SSLSocket sslSocket;
  	try
    {
      KobLog.Logput( KobLog.LEVEL_TRACE, "Create Socket SSL Change : " + s.getInetAddress().getHostAddress() + ":" + s.getPort() );
      // Wraps the socket that is already connected; autoClose true means closing the SSL socket
      // also closes s, and host and port are those of the peer.
      sslSocket = (SSLSocket)m_sslSocketfactory.createSocket( s, s.getInetAddress().getHostAddress(), s.getPort(), true );
  	}
  	catch( IOException e )
  	{
  		KobLog.LogputException( e, "Create Socket SSL Change Error" );
  		return null;

  	}
    // Server mode, so this side presents the key store certificate in the handshake, which starts
    // on the first read or write.
    sslSocket.setUseClientMode(false);
    return sslSocket;
  }

}
