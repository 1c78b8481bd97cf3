/*
 * Listens on one passive-mode data port and hands a single data connection back to the FTP session
 * that asked for it. startPasv gives each use a new active ID, records the control client's
 * address, clears the child socket and calls startServer. run then accepts connections until one
 * comes from that client, keeps it as the child socket and closes the listener. The session
 * fetches the socket with getChildSocket and later closes or ends it. The ID-taking methods return
 * early for any ID other than the current one, so a caller holding an ID from an earlier startPasv
 * cannot touch a newer session.
 */
package jp.renmeza.kob.app.KobFiFtpd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.renmeza.kob.lib.KobLog;
import jp.renmeza.kob.lib.Thread.KobServerThread;

/**
 *  パッシブサーバに使用するサーバ
 * 
 * pasvポートを使用したアクセスに対応するためにポートにアクセスされたら
 * アクセス元のIPアドレスをチェックして、チェック対象のセッションと、チェックするセッション
 * のIPアドレスを比較して同じなら有効なアクセスとして処理を継続する
 * 
 * 
 */
public class PasvServer extends KobServerThread{
    
    /** サーバ(IP)を文字列で保持 */
    String      m_strServer = "";
    
    /** 子ソケット  */
    volatile Socket m_socketChild = null;
    
    /** コントロールコネクションのクライアントIPアドレス  */
    InetAddress m_inetAddress = null;
    /**
     * 表記トータルカウント
     */
    int      m_iTotalCount = 0;
    /**
     * An ID is a 17-digit millisecond timestamp in this pattern followed by the counter padded to
     * four digits; counter 42, for example, gives a "0042" suffix.
     */
    static final DecimalFormat 		m_decimalFormatTotalCount = new DecimalFormat("0000");
    static final SimpleDateFormat 	m_simpleDateFormat=new SimpleDateFormat("yyyyMMddHHmmssSSS");
    
    private String m_strActiveID;
    
    /********************************************************************
     * 
     * Pasvサーバのポート・サーバ・タイムアウトを保持
     * 
     * @param iPort
     * @param strServer
     * @param iServerTimeout
     * @param iChildTimeout
     * 
     *******************************************************************/
    public PasvServer(int iPort,String strServer,int iServerTimeout,int iChildTimeout){
        super(iPort,iServerTimeout,iChildTimeout);
        m_strActiveID = "";
        //  サーバ、ポート取得
        m_strServer=strServer;
        
    }    

    /**
     * Builds a fresh instance with the same port, server string and timeouts, but with its own
     * empty ID and a counter starting at zero.
     */
    public PasvServer newPasvServer(){
        return new PasvServer(m_iPort,m_strServer,m_iServerTimeout,m_iChildTimeout);
    }
    
    /********************************************************************
     * 
     * パッシブモードで使用するソケットの準備を行う
     * 
     * 
     * @param inetAddress
     * @param bSSL
     * @param strPasvIP
     * @return
     * @throws Exception 
     * 
     *******************************************************************/
    public synchronized String startPasv(InetAddress inetAddress,boolean bSSL,StringBuilder strPasvIP) throws Exception{
        
        KobLog.LogputFunction();
        
        strPasvIP.setLength(0);
        
        // Resolution comes first, so on a failure the method returns null and leaves the ID,
        // client address and child socket as they were.
        String strPasvIPBuf=getRecvServer();
        
        
        if(null==strPasvIPBuf){
            return null;
        }
        
        //  同じタイミングで複数のリクエストが来るのでユニーク性を維持するために
        //  呼び出し元ではなく、この処理で時刻を取得して、時刻＋一意番号で
        //  リクエストを結びつける。
        //  具体的に言うとpasvコマンドは複数のクライアントからほぼ同時に呼ばれても
        //  ユニークなポートを返さないといけないため。

        Date date = new Date();
        
        m_strActiveID = m_simpleDateFormat.format(date)+m_decimalFormatTotalCount.format(m_iTotalCount);
        m_iTotalCount++;
        // The counter wraps at 10000 so it always fits the four-digit format.
        if(10000<=m_iTotalCount) m_iTotalCount=0;
        
        // The caller's builder receives the comma-form address from getRecvServer. The method
        // returns the new ID when startServer succeeds and an empty string otherwise, so callers
        // must check for both null and empty.
        strPasvIP.append(strPasvIPBuf);
        
        // run accepts data connections only from this address.
        m_inetAddress = inetAddress;
        
        //  アクセス時の子ソケット初期化
        m_socketChild=null;
        
        //  複数ポートの場合あり得るのでこの空いてるポートを使う
        return (startServer(bSSL)?m_strActiveID:"");
    }    

    private boolean isMy(String strID){
        return m_strActiveID.equals(strID);
    }
    
    /********************************************************************
     * 
     * データコネクションを待ち受け、コントロールコネクションと
     * 同じクライアントからの接続を子ソケットとして保持する
     * 
     *******************************************************************/
    @Override
    public void run(){
        
        KobLog.LogputFunction();

        // Reset at thread start because getChildSocket polls this field to see whether a
        // connection has been kept.
        m_socketChild = null;
        
        boolean bResult=true;
        Socket s = null;
        try{
            
            //  子ソケットの要求待ち
            for(;;){
                // A null accept is turned into an IOException so the catch and finally paths
                // handle it like any other accept failure.
                s=myAccept();
                if(null==s){
                    throw new IOException();
                }
                //  コントロールコネクションを使用しているクライアントか？
                InetAddress inetAddressControl= InetAddress.getByName(m_inetAddress.getHostAddress());
                InetAddress inetAddressData= InetAddress.getByName(s.getInetAddress().getHostAddress());
                KobLog.Logput(KobLog.LEVEL_TRACE, 
                        "PASV PORT Access : Control("+inetAddressControl.getHostAddress()
                        +") : DATA("+inetAddressData.getHostAddress()+")");
                if(inetAddressData.equals(inetAddressControl)){
                    break;
                }
                // When either side is loopback, the connection is also accepted if either address
                // equals the local host's own address, which covers a client on the same machine.
                if(inetAddressControl.isLoopbackAddress()||inetAddressData.isLoopbackAddress()){
                    //  ローカルマシンからアクセスがあった場合、
                    //  自身のホストでLocathostを使用しているとループバックのネットワークになり
                    //  ホストのアドレスが127.0.0.1になっているときは、取得してみる
                    InetAddress inetAddressLocal= InetAddress.getLocalHost();
                    if(inetAddressControl.getHostAddress().equals(inetAddressLocal.getHostAddress())||
                            inetAddressData.getHostAddress().equals(inetAddressLocal.getHostAddress())){
                        break;
                    }
                }
                // A connection from any other address is closed and logged, and the loop keeps
                // waiting.
                s.close();
                //  どこからともなくやってきた
                KobLog.Logput(KobLog.LEVEL_WARNING, 
                        "Accept others for the data session : "+m_iPort
                        +" : Control("+inetAddressControl.getHostAddress()
                        +") : DATA("+inetAddressData.getHostAddress()+")");
            }
            m_socketChild=s;
        }catch(Exception e){
          
            // The accepted socket is closed only if it was not handed over as the child socket.
            if(null!=s&&m_socketChild!=s){
                try {
                    s.close();
                } catch (IOException ex) {
                }
            }
            bResult=false;
            KobLog.LogputException(e,"PASV Server End : "+m_iPort);
        }finally{
            
            try {
                // The listener is closed once a connection is kept or accepting fails; passing the
                // current ID makes the guard pass.
                myClose(m_strActiveID);
            } catch (IOException ex) {
            }
            KobLog.Logput(KobLog.LEVEL_TRACE, "End PASV Socket : "+m_iPort);
            KobLog.LogputFunction(bResult);
        }
        KobLog.LogputMemory();
        
   }
    /********************************************************************
     * 
     * ほかのスレットが終了するまで待つ
     * 
     * @param iSleep 
     * 
     *******************************************************************/
    public boolean myJoin(int iSleep,String strID){

        // Returns false for a stale ID; otherwise it returns the result of the inherited timed
        // join.
        if(!isMy(strID)){
            return false;
        }
        return myJoin(iSleep);
    }    
    
    
    public void myJoin(String strID){
        if(!isMy(strID)) return;
        
        myJoin();
    }
    
    public synchronized void myClose(String strID) throws IOException{

        if(!isMy(strID)) return;
        
        myClose();
    }
    
    
    public synchronized void end(String strID){
        
        if(!isMy(strID)) return;
        
        end();
            
    }
    
    /********************************************************************
     * 
     * 子ソケットを閉じる
     * 
     *******************************************************************/
    public synchronized void childClose(String strID) throws IOException{

        if(!isMy(strID)) return;
        
        if(null!=m_socketChild){
            m_socketChild.close();
        }
        m_socketChild=null;
    }    
    
    /********************************************************************
     * 
     * PasvThreadServerが取得した子ソケットを返します
     * 
     * @return 
     *
     *******************************************************************/
    public Socket getChildSocket(String strID){

        if(!isMy(strID)) return null;
        
        //  pasvコマンド後にある未定のタイミングで接続してくるクライアントを
        //  捕まえるので、このメソッドは接続されるタイミングより先に
        //  呼ばれる可能性がある。よってその場合はある程度待つ
        for(int i=0;i<100&&null==m_socketChild;i++){
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
        
        if(null==m_socketChild){
            end(strID);
            return null;
        }
        return m_socketChild;
    }
    /********************************************************************
     * 
     * 保持しているサーバ文字列を返す
     * 
     * @return 
    * 
    *******************************************************************/
    public String getServer(){
        
        return m_strServer;
    }       

    public String getRecvServer(){
        
        KobLog.LogputFunction();
        
        String strResult=getServer();
        
        int    iPort=getPort();
        
        InetAddress inetAddress;
        
        try {
            inetAddress= InetAddress.getByName(strResult);
            strResult=inetAddress.getHostAddress();
        } catch (UnknownHostException ex) {
            KobLog.LogputException(ex, "PASV Server IP Get Error : "+strResult);
            return null;
        }
        
        strResult=strResult.replace(".", ",");
        // Appends the port as its high and low bytes: port 50001 adds ",195,81", since 50001 =
        // 195*256 + 81.
        strResult+=","+(iPort/256)+","+(iPort%256);
        
        KobLog.LogputFunction(true);
        
        return strResult;
    }
    

}
