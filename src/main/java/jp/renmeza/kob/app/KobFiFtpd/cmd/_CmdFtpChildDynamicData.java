/*
 * Holds the state of one FTP control connection: the socket and its streams, the login identity,
 * the passive-mode link, the current virtual directory, transfer flags and failed-login tracking,
 * plus shared reply codes and formats. Command handlers send replies through sendFtpStatus, which
 * goes to sendln and then send, and they read requests with ReadLine. Client paths go through
 * getPath, which joins them to the current directory and checks them with isPath; isPath maps the
 * path onto the user's output directory via getRealPath and rejects anything that resolves outside
 * it. setSocket must run before any send or read, because the streams are taken there. closeSocket
 * releases the connection and clears the login fields.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import jp.renmeza.kob.app.KobFiFtpd.FtpUserData;
import jp.renmeza.kob.app.KobFiFtpd.PasvServer;
import jp.renmeza.kob.lib.KobFile;
import jp.renmeza.kob.lib.KobLog;
import jp.renmeza.kob.lib.Thread.KobServerThread;

public class _CmdFtpChildDynamicData
{
    /**
     * FTPサーバーネーム
     */
    public static final String FTP_SERVER_NAME = "KobFiFtpd";
    /**
     * FTPサーバーバージョン
     */
    public static final int FTP_SERVER_MAJOR_VERSION = 1;
    public static final int FTP_SERVER_MINOR_VERSION = 1;
    /**
     * ステータスコードPRE
     */
    public static final int FTP_STATUS_RESTATUS = 110;
    /**
     * Codes starting with 1 are FTP preliminary replies: the client should expect another reply
     * for the same command.
     */
    public static final int FTP_STATUS_SERVICE_MINUTE = 120;
    public static final int FTP_STATUS_TRUE_CONNECTION = 125;
    public static final int FTP_STATUS_OPEN = 150;

    /*-----------------*/
    /* ステータスコード */
    /*-----------------*/
    public static final int FTP_STATUS_TRUE_COMMAND = 200;
    /**
     * Codes starting with 2 are FTP completion replies: the requested action succeeded.
     */
    public static final int FTP_STATUS_NON_COMMAND = 202;
    public static final int FTP_STATUS_SYSINFO = 211;
    public static final int FTP_STATUS_DIR_LIST = 212;
    public static final int FTP_STATUS_FILEINFO = 213;
    public static final int FTP_STATUS_HELP = 214;
    public static final int FTP_STATUS_OS = 215;
    public static final int FTP_STATUS_COMMAND_TRUE = 220;
    public static final int FTP_STATUS_TRUE_CLOSE = 226;
    public static final int FTP_STATUS_PASV = 227;
    public static final int FTP_STATUS_LOGIN = 230;
    public static final int FTP_STATUS_CHANGE_SSL = 234;
    public static final int FTP_STATUS_FILE_TRUE = 250;
    public static final int FTP_STATUS_MKDIR = 257;
    /**
     * Codes starting with 3 ask the client for more input, such as a password after USER.
     */
    public static final int FTP_STATUS_PASS = 331;
    public static final int FTP_STATUS_ACCOUNT = 332;
    /**
     * Codes starting with 4 are transient failures: the client may retry the same command later.
     */
    public static final int FTP_STATUS_TIMEOUT = 421;
    public static final int FTP_STATUS_FALSE_OPEN = 425;
    public static final int FTP_STATUS_FALSE_CLOSE = 426;

    public static final int FTP_STATUS_NON_EXEC_COMMAND = 450;
    public static final int FTP_STATUS_FALSE = 451;
    public static final int FTP_STATUS_FALSE_DISK = 452;

    /**
     * Codes starting with 5 are permanent failures: the command should not be repeated unchanged.
     */
    public static final int FTP_STATUS_ERROR = 500;
    public static final int FTP_STATUS_PARAM_ERROR = 501;
    public static final int FTP_STATUS_NOT_COMMAND = 502;
    public static final int FTP_STATUS_FALSE_PROCESS_COMMAND = 503;
    public static final int FTP_STATUS_FALSE_COMMAND_PARAM = 504;
    public static final int FTP_STATUS_FALSE_LOGIN = 530;
    public static final int FTP_STATUS_ACCOUNT_DISK = 532;
    public static final int FTP_STATUS_NON_DISK = 550;
    public static final int FTP_STATUS_FALSE_COMMAND = 551;
    public static final int FTP_STATUS_FALSE_FILE = 552;
    public static final int FTP_STATUS_FALSE_FILENAME = 553;

    /**
     * BUFFER
     */
    public static final String BUFFER_NAME = "kobfiftp";

    /**
     * COMMAND EXEC STRING
     */
    public static final String REPLACE_EXEC_FULLPATH = "[[[FullPath]]]";

    /*------------------------*/
    /*      FORMAT */
    /*------------------------*/
    public static final SimpleDateFormat SIMPLE_DATETIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    public static final SimpleDateFormat SIMPLE_TIME_FORMAT = new SimpleDateFormat("HHmmssSSS");
    public static final SimpleDateFormat SIMPLE_YEAR_FORMAT = new SimpleDateFormat("yyyy");
    public static final SimpleDateFormat SIMPLE_MONTH_FORMAT = new SimpleDateFormat("MM");
    public static final SimpleDateFormat SIMPLE_DAY_FORMAT = new SimpleDateFormat("dd");
    public static final SimpleDateFormat SIMPLE_HOUR_FORMAT = new SimpleDateFormat("HH");
    public static final SimpleDateFormat SIMPLE_MIN_FORMAT = new SimpleDateFormat("mm");
    public static final SimpleDateFormat SIMPLE_SEC_FORMAT = new SimpleDateFormat("ss");
    public static final SimpleDateFormat SIMPLE_MSEC_FORMAT = new SimpleDateFormat("SSS");
    /**
     * Groups digits in threes using the default locale's grouping separator, so 1234567 is
     * formatted as 1,234,567 in an English locale.
     */
    public static final DecimalFormat DECIMAL_BYTE_FORMAT = new DecimalFormat("###,###");

    /*------------*/
    /* CHILD */
    /*------------*/
    /**
     * ソケット
     */
    private Socket m_Socket = null;

    /**
     * ソケットインプット
     */
    private InputStream m_inputStream = null;

    /**
     * ソケットアウトプット
     */
    private OutputStream m_outputStream = null;

    /**
     * ユーザ名
     */
    private String m_strUser = "";

    /**
     * ユーザーデータ(内部データ管理用
     */
    private FtpUserData m_ftpUserData = null;

    /**
     * ユーザにあったパッシブ接続クライアント
     */
    private PasvServer m_pasvServer = null;

    /**
     * パッシブID
     */
    private String m_strPasvID;

    /**
     * 現在パス
     */
    private String m_strNowPath =  "/";

    /**
     * バイナリフラグ
     */
    private boolean m_bBinary = false;

    /**
     * PROT情報
     */
    private boolean m_bProt = false;

    /**
     * 認証失敗カウント
     */
    private int m_iFailedCount = 0;

    /**
     * 認証失敗パス
     */
    private List<String> m_listErrorPass = new ArrayList<String>();

    /**
     * 動作OSのランタイム
     */
    private Runtime m_Runtime = Runtime.getRuntime();

    /**
     * @return m_Socket
     */
    public Socket getSocket() {
        return m_Socket;
    }

    /**
     * @param objSocket セットする m_Socket
     * @throws IOException
     */
    public void setSocket(Socket objSocket) throws IOException {

        // The streams are fetched again from the new socket, so later send and ReadLine calls go
        // through it; after changeSSL this routes all control traffic over TLS.
        m_Socket = objSocket;

        m_inputStream = null;
        m_outputStream = null;
        m_inputStream = m_Socket.getInputStream();
        m_outputStream = m_Socket.getOutputStream();
    }

    /**
     * @return inputStream
     */
    public InputStream getInputStream() {
        return m_inputStream;
    }

    /**
     * @return outputStream
     */
    public OutputStream getOutputStream() {
        return m_outputStream;
    }

    /**
     * @return SSLSocket
     * @throws IOException
     */
    public Socket changeSSL() throws IOException {

        // 平文接続のを変換
        SSLSocket objSock = KobServerThread.changeSSL(m_Socket);

        // A null result means the upgrade did not happen; the socket and streams stay as they
        // were, and the caller receives null.
        if (objSock == null) {
            return null;
        }

        // 成功したらインスタンス差し替えなきゃだめでしょ
        this.setSocket(objSock);

        // This is now the SSL socket that setSocket stored, so isSSLSocket returns true from here
        // on.
        return m_Socket;
    }

    /**
     * Socketを閉じてかつ初期化
     * <br />
     * @exception なし
     */
    public void closeSocket()
    {
        // 入力ストリーム
        if (m_inputStream != null) {
            // A close failure is ignored, so the rest of the cleanup still runs.
            try {
                m_inputStream.close();
            } catch (IOException e) {
            }
            m_inputStream = null;
        }

        // 出力ストリーム
        if (m_outputStream != null) {
            try {
                m_outputStream.close();
            } catch (IOException e) {
            }
            m_outputStream = null;
        }

        // ログ出力用
        if (getFtpUserData() != null) {
            // ログイン情報クリア
            KobLog.Logput(KobLog.LEVEL_INFO, "Disconnect : " + this.getUser());
            // Only a session with user data logs a disconnect; clearing both the name and the user
            // data makes the session count as logged out.
            this.setUser("");
            this.setFtpUserData(null);
        }

        // パッシブ
        if (getPasvServer() != null) {
            try {
                // Asks the passive server to release this session's entry by its ID. The reference
                // in m_pasvServer itself is kept.
                getPasvServer().childClose(getPasvID());
            } catch (IOException e) {
            }
        }


        // クローズ
        if (m_Socket != null) {
            try {
                KobLog.Logput(KobLog.LEVEL_TRACE, "Ftp Child Socket Close");
                // The socket is closed last, after its streams and the passive link have been
                // released.
                m_Socket.close();
            } catch (IOException e) {
            }
            m_Socket = null;
        }
    }

    /**
     * SSLSocketかどうか
     *
     * @return true:SSLSocket false:それ以外
     */
    public boolean isSSLSocket() {
        // True only after a successful changeSSL has replaced the plain socket.
        return (m_Socket instanceof SSLSocket);
    }

    /**
     * @return m_strUser
     */
    public String getUser() {
        return m_strUser;
    }

    /**
     * @param strUser セットする m_strUser
     */
    public void setUser(String strUser) {
        m_strUser = strUser;
    }

    /**
     * @return ftpUserData
     */
    public FtpUserData getFtpUserData() {
        return m_ftpUserData;
    }

    /**
     * @param ftpUserData セットする ftpUserData
     */
    public void setFtpUserData(FtpUserData ftpUserData) {
        m_ftpUserData = ftpUserData;
    }

    /**
     * @return pasvServer
     */
    public PasvServer getPasvServer() {
        return m_pasvServer;
    }

    /**
     * @param pasvServer セットする pasvServer
     */
    public void setPasvServer(PasvServer pasvServer) {
        m_pasvServer = pasvServer;
    }

    /**
     * @return strPasvID
     */
    public String getPasvID() {
        return m_strPasvID;
    }

    /**
     * @param strPasvID セットする strPasvID
     */
    public void setPasvID(String strPasvID) {
        m_strPasvID = strPasvID;
    }

    /**
     * @return nowPath
     */
    public String getNowPath() {
        return m_strNowPath;
    }

    /**
     * @param strPath セットする nowPath
     * @return String
     * @throws なし
     */
    public String setNowPath(String strPath) {

        // 文字列検査
        if (!"/".equals(strPath.substring(strPath.length() - 1))) {
            // Keeps the invariant that the current path ends in "/", so getPath can append a
            // relative name directly; "/pub" becomes "/pub/". An empty string throws
            // StringIndexOutOfBoundsException, because substring(-1) is invalid.
            strPath = strPath + "/";
        }
        m_strNowPath = strPath;
        return strPath;
    }

    /**
     * @return bBinary
     */
    public boolean isBinary() {
        return m_bBinary;
    }

    /**
     * @param bBinary セットする bBinary
     */
    public void setBinary(boolean bBinary) {
        m_bBinary = bBinary;
    }

    /**
     * @return bProt
     */
    public boolean isProt() {
        return m_bProt;
    }

    /**
     * @param bProt セットする bProt
     */
    public void setProt(boolean bProt) {
        m_bProt = bProt;
    }

    /**
     * @return m_iFailedCount
     */
    public int getFailedCount() {
        return m_iFailedCount;
    }

    /**
     * @param iFailedCount セットする m_iFailedCount
     */
    public void setFailedCount(int iFailedCount) {
        m_iFailedCount = iFailedCount;
    }

    /**
     * @return m_listErrorPass
     */
    public List<String> getErrorPass() {
        return m_listErrorPass;
    }

    /**
     * @param listErrorPass セットする m_listErrorPass
     */
    public void setErrorPass(List<String> listErrorPass) {
        m_listErrorPass = listErrorPass;
    }

    /**
     * @return RUNTIME
     */
    public Runtime getRuntime() {
        return m_Runtime;
    }

    /**
     * @param objRuntime セットする m_Runtime
     */
    public void setRuntime(Runtime objRuntime) {
        m_Runtime = objRuntime;
    }

    /**
     * FTPコマンド結果を返す
     *
     * @param iCode
     * @param strMessage
     * @return なし
     * @exception IOException
     */
    public void sendFtpStatus(int iCode, String strMessage) throws IOException {
        // For example, sendFtpStatus(230, "Login OK") puts "230 Login OK\r\n" on the wire.
        sendln(String.valueOf(iCode) + " " + strMessage);
    }

    /**
     * 文字列を送信する
     *
     * @param String
     * @return なし
     * @exception IOException
     */
    public void sendln(String strSend) throws IOException {
        // FTP control replies end in CRLF.
        send(strSend + "\r\n");
    }

    /**
     * 文字列を送信する
     *
     * @param String
     * @return なし
     * @exception IOException
     */
    public void send(String strSend) throws IOException {

        KobLog.Logput(KobLog.LEVEL_TRACE, "Send Command >>>>> " + (strSend.trim()));

        // getBytes() encodes with the platform default charset, and flush pushes the reply out at
        // once instead of leaving it buffered.
        m_outputStream.write(strSend.getBytes());
        m_outputStream.flush();
    }

    /**
     * 1行取り込み
     *
     * @param iReadLen 最大文字数(0以下なら無制限)
     * @return 1行分の文字列
     * @exception IOException
     */
    public String ReadLine(long iReadLen) throws IOException {

        // Reads one char per byte up to '\n', then decodes those bytes with the platform default
        // charset that send uses. The final trim drops the '\r' of CRLF and any surrounding spaces.
        StringBuilder strResult = new StringBuilder();
        long iLen = 0;
        char c = 0;

        while (true) {
            c = (char)m_inputStream.read();
            if (c < 0 || c > '\u00FF') {
                return null;
            }
            // Only '\n' ends the line. A preceding '\r' is kept in the buffer and removed by the
            // final trim.
            if (c == '\n') {
                break;
            }
            strResult.append(c);

            iLen++;
            // The '\r' counts toward the limit. With iReadLen 4, the input "ABCD\r\n" reaches iLen
            // 5 on '\r', so the rest of the line up to '\n' is read and discarded and
            // "InvalidCommand" is returned. With iReadLen 0 the length is never checked.
            if ((iLen > iReadLen) && (iReadLen > 0)) {
                while (true){
                    c = (char)m_inputStream.read();
                    if (c < 0 || c > '\u00FF') {
                        return null;
                    }
                    if (c == '\n') {
                        return "InvalidCommand";
                    }
                }
            }
        }
        // Each char holds one byte value from 0 to 255, and ISO-8859-1 turns it back into exactly
        // that byte, so multi-byte names such as UTF-8 are rebuilt intact.
        return new String(strResult.toString().getBytes(StandardCharsets.ISO_8859_1)).trim();
    }

    /**
     * ディレクトリファイルパスからリアルパスを取得する
     *
     * @param strTargetPath 検索ディレクトリ
     * @return KobFile実パス
     * @exception なし
     */
    protected KobFile getRealPath(String strTargetPath) {

        // ユーザーの情報ファイルがチェック
        if (strTargetPath.length() < getFtpUserData().getPath().length()) {
            // User data must already be set, because it is read here without a check. A virtual
            // path shorter than the user's configured path cannot lie under it.
            return null;
        }
        // Only the length of the configured path is removed; its characters are not compared. With
        // a configured path of "/", the path "/pub/a" becomes "pub/a" under the output directory.
        String strPath = strTargetPath.substring(getFtpUserData().getPath().length());

        return new KobFile(getFtpUserData().getOutPath(), strPath);
    }


    /**
     * PATHの結合(ターゲットはデフォルトをディレクトリに
     *
     * @param strPathChild
     * @return 切り替え後パス(PATHが適性でない場合は null)
     * @exception なし
     */
    protected String getPath(String strPathChild) {
        // With no flag, the target is treated as a directory and gets a trailing "/".
        return getPath(strPathChild, true);
    }

    /**
     * PATHの結合
     * @param strPathChild
     * @param bDir ディレクトリ設定なら最後に/を付加する
     * @return 切り替え後パス(PATHが適性でない場合は null)
     * @exception なし
     */
    protected String getPath(String strPathChild, boolean bDir) {

        String strPathBuf = null;

        // 絶対パスかどうか ///
        if ("/".equals(strPathChild.substring(0, 1))) {
            strPathBuf = strPathChild;
        } else {
            strPathBuf = getNowPath() + strPathChild;
        }

        // 結合
        if (bDir) {
            // Adds a trailing "/" only when one is missing, so "/pub/" is not turned into
            // "/pub//".
            if (!"/".equals(strPathBuf.substring(strPathBuf.length() - 1))) {
                strPathBuf = strPathBuf + "/";
            }
        }

        // 有効パスかチェック
        if (!isPath(strPathBuf)) {
            // Returns null for a path that is too long, that does not map to a real file, or that
            // resolves outside the user's root directory.
            return null;
        }

        // 結合パス帰る
        return strPathBuf;
    }

    /**
     * パスが有効かどうか
     *
     * @param strPath 仮想パス
     * @return true:有効 false:無効
     * @exception なし
     */
    protected boolean isPath(String strPath) {

        // 200文字を超えるパスは無効とする
        if (strPath.length() > 200) {
            // The limit is measured on the virtual path, before it is mapped to a real one.
            return false;
        }

        // 対象ディレクトリを取得
        KobFile fileReal = getRealPath(strPath);

        // getRealPath returns null for a path shorter than the user's configured path.
        if (fileReal == null) {
            return false;
        }

        File fileRealName = null;
        File fileTop = null;
        try
        {
            // The canonical form resolves ".", ".." and symbolic links, so the containment check
            // below sees the real location. The user's root is resolved the same way, so a
            // relative root such as "./upload" compares with it.
            fileRealName = fileReal.getCanonicalFile();
            fileTop = new File(getFtpUserData().getOutPath()).getCanonicalFile();
        } catch (IOException e1) {
            // Resolution failures are logged with the unresolved path and treated as invalid.
            KobLog.LogputException(e1, fileReal.getPath());
            return false;
        }
        // null ならエラー
        if (fileRealName == null) {
            return false;
        }

        // 子を付けて親を取り直し、パス文字列をそろえる
        String strRealPath;
        fileRealName = new File(fileRealName, "a");
        strRealPath = fileRealName.getParent();

        // ベースファイル
        String strTopPath = null;
        // Same normalisation for the root. "/srv/ftp" becomes "/srv/ftp/a", whose parent is
        // "/srv/ftp", while the root "/" gives "/a" with parent "/".
        File fileBuf = new File(fileTop, "a");
        strTopPath = fileBuf.getParent();

        // 文字列の範囲を超えている場合
        if (strTopPath.length() > strRealPath.length()) {
            return false;
        }

        KobLog.Logput(KobLog.LEVEL_TRACE
                , "SETTING TOP PATH : " + strTopPath
                + " / OUTPUT SELECT PATH : " + strRealPath);

        // 取得したパスが設定したパス以下か
        boolean bResult;
        // Prefix match. With root "/srv/ftp", the path "/srv/ftp/pub" passes. The path "/srv/ftpx"
        // also matches the prefix, but the next test rejects it because the character after the
        // prefix is 'x', not the separator.
        bResult = strTopPath.equals(strRealPath.substring(0, strTopPath.length()));
        // 前方一致の直後は区切り文字でなければならない
        if (bResult && strRealPath.length() > strTopPath.length()
                && !strTopPath.endsWith(File.separator)
                && strRealPath.charAt(strTopPath.length()) != File.separatorChar) {
            bResult = false;
        }
        if (!bResult) {
            // Logs every rejected attempt to leave the root at warning level, with both paths.
            KobLog.Logput(KobLog.LEVEL_WARNING, "ERROR out directory match SETTING TOP PATH : "
                    + strTopPath + " / OUTPUT SELECT PATH : " + strRealPath);
            return false;
        }

        // Reached only when the resolved path equals the root or lies below it.
        return true;
    }
}
