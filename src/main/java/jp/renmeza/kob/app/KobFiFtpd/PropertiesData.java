/*
 * Turns a properties source into the FTP server's settings object. The constructor fills the
 * superclass with defaults, converting seconds to milliseconds and megabytes to bytes.
 * analyzeProperties then runs the reader helpers in a fixed order. Each helper reads a key, passes
 * the object's current value as the fallback, and stores the result, often through an "Ov" setter
 * that converts units or maps a mode name to its integer code. The passive address may be picked
 * from the host's network interfaces. A user is registered only when its password, path and
 * outpath are all non-empty.
 */
package jp.renmeza.kob.app.KobFiFtpd;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.renmeza.kob.lib.KobLog;
import jp.renmeza.kob.lib.KobProcess;
import jp.renmeza.kob.lib.KobProperties;

/**
 * FTPサーバーの共通情報クラス。
 */
public class PropertiesData extends _FtpServerData {

    /**
     * LOCAL_HOST
     */
    private static final String LOCAL_HOST = "127.0.0.1";

    /**
     * サーバーのポート
     */
    private static final String PROPERTIES_KEY_SERVER_PORT = "server.port";

    /**
     * サーバーのサービスできるアクセス元IPアドレス一覧
     */
    private static final String PROPERTIES_KEY_SERVER_IP_FILTER = "server.ipfilter";

    /**
     * サーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     */
    private static final String PROPERTIES_KEY_SERVER_TIMEOUT = "server.timeout";

    /**
     * 子サーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     */
    private static final String PROPERTIES_KEY_SERVER_CHILD_TIMEOUT = "server.child.timeout";

    /**
     * SSLで使用する証明書フルパス
     * pem形式で入力しファイルはBase64のDER形式でエンコードされたコンテンツ
     */
    private static final String PROPERTIES_KEY_SSL_CSR_PATH = "ssl.csr.path";

    /**
     * SSL証明書のパスワード
     */
    private static final String PROPERTIES_KEY_SSL_PASSWORD = "ssl.csr.password";

    /**
     * パッシブサーバーのアドレス
     * 空白＝自動で判断
     */
    private static final String PROPERTIES_KEY_PASV_SERVER_ADDRESS = "pasv.server.address";

    /**
     * パッシブサーバーのポート番号一覧
     */
    private static final String PROPERTIES_KEY_PASV_PORTS = "pasv.ports";

    /**
     * パッシブサーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     */
    private static final String PROPERTIES_KEY_PASV_TIMEOUT = "pasv.timeout";

    /**
     * パッシブ子サーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     */
    private static final String PROPERTIES_KEY_PASV_CHILD_TIMEOUT = "pasv.child.timeout";

    /**
     * コマンド処理サイズ上限
     */
    private static final String PROPERTIES_KEY_CHILD_SIZE_COMMAND = "child.size.command";

    /**
     * FTPサーバーモード
     * NOMAL : 通常のFTP接続モード
     * EXPLICIT : SSLのFTP接続モード（セキュリティ通信接続後FTPコマンド）
     * IMPLICIT : SSLのFTP接続モード（最初からセキュリティ通信）
     */
    private static final String PROPERTIES_KEY_CHILD_FTP_MODE = "child.ftp.mode";

    /**
     * ユーザログインの試行回数
     */
    private static final String PROPERTIES_KEY_CHILD_TRY_COUNT = "child.try.count";

    /**
     * ユーザログインの失敗時、ユーザ試行回数を超えたらインターバルを置くためのタイム（秒）
     */
    private static final String PROPERTIES_KEY_CHILD_TRY_WAIT = "child.try.wait";

    /**
     * データ処理サイズ上限（MB）
     */
    private static final String PROPERTIES_KEY_CHILD_SIZE_DATA = "child.size.data";

    /**
     * データ処理で一度になんＭＢまで処理したら一時的に短い待ち時間をとるか？（MB）
     */
    private static final String PROPERTIES_KEY_CHILD_SIZE_SLOW = "child.size.slow";

    /**
     * データ処理で一度になんＭＢまで処理したら処理を抜けるか？（MB）
     */
    private static final String PROPERTIES_KEY_CHILD_SIZE_CLOSE = "child.size.close";

    /**
     * 子サーバーのデータ転送、送信の速度調整
     * 一定のデータ量所送信したら待ち時間を数秒とるのでその待ち時間（ミリ秒）
     */
    private static final String PROPERTIES_KEY_CHILD_SLEEP_TIME = "child.sleep.time";

    /**
     * ファイル転送時、同名ファイルが存在した時の処理
     */
    private static final String PROPERTIES_KEY_CHILD_FILE_EXISTS_MODE = "child.file.exists.mode";

    /**
     * ファイル転送時、名前変更をするフォーマットと使用する変数
     * [[[NAME]]] = ファイル名
     * [[[NO]]]   = 番号
     * [[[EXT]]]  = 拡張子
     */
    private static final String PROPERTIES_KEY_CHILD_FILE_EXISTS_NAME = "child.file.exists.name";

    /**
     * ファイル転送時、変更リネームの最大回数
     */
    private static final String PROPERTIES_KEY_CHILD_FILE_EXISTS_MAX_COUNT = "child.file.exists.max.count";

    /**
     * ファイルのダウンロード時の前に送信するメッセージ
     */
    private static final String PROPERTIES_KEY_CHILD_DOWNLOAD_FILE_MESSAGE = "child.download.file.message";

    /**
     * ファイルのダウンロード時の後に実行するコマンド
     */
    private static final String PROPERTIES_KEY_CHILD_COMMAND_DOWNLOAD = "child.command.download";

    /**
     * フォルダ作成時の後に実行するコマンド
     */
    private static final String PROPERTIES_KEY_CHILD_COMMAND_MKDIR = "child.command.mkdir";

    /**
     * ユーザ情報
     */
    private static final String PROPERTIES_KEY_USER = "user";

    /**
     * 有効ユーザ名の管理キー
     */
    private static final String PROPERTIES_KEY_USER_LIST = "user.list";

    /**
     * ユーザ情報のパスワードキー
     */
    private static final String PROPERTIES_KEY_USER_U_PASSWORD = ".password";

    /**
     * ユーザ情報の基準パスキー
     */
    private static final String PROPERTIES_KEY_USER_U_PATH = ".path";

    /**
     * ユーザ情報の出力先のパスキー
     */
    private static final String PROPERTIES_KEY_USER_U_OUTPATH = ".outpath";

    /**
     * サーバーの取得ポートデフォルト値
     */
    private static final int PROPERTIES_DEFAULT_PORT = 15100;

    /**
     * サーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     * デフォルト
     */
    private static final int PROPERTIES_DEFAULT_SERVER_TIMEOUT = 0;

    /**
     * 子サーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     * デフォルト
     */
    private static final int PROPERTIES_DEFAULT_CHILD_TIMEOUT = 7200;

    /**
     * サーバーのサービスできるアクセス元IPアドレス一覧のデフォルト値
     */
    private static final List<String> PROPERTIES_DEFAULT_IP_FILTER = new ArrayList<String>() {
        // ArrayList is Serializable, so this anonymous subclass declares its own serialVersionUID;
        // the instance initializer below runs once, when the class is loaded.
        private static final long serialVersionUID = 1L;
        {
            // The default filter is the single entry "*", the same value setIpFilterOv stores for
            // "all". The superclass constructor copies these entries into its own list with
            // addAll, so clearing the server's filter later leaves this static list as it is.
            this.add("*");
        }
    };

    /**
     * パッシブサーバーのアドレスのデフォルト値
     */
    private static final String PROPERTIES_DEFAULT_PASV_SERVER = LOCAL_HOST;

    /**
     * パッシブサーバーのポート数
     */
    private static final int PROPERTIES_DEFAULT_PASV_PORT_MAX = 10;

    /**
     * パッシブポート番号一覧のデフォルト値
     */
    private static final List<Integer> PROPERTIES_DEFAULT_PASV_PORT = new ArrayList<Integer>() {
        // Same reason as the IP filter default: a serializable anonymous subclass whose instance
        // initializer fills the list once, at class load.
        private static final long serialVersionUID = 1L;
        {
            // Yields the ten ports 15101 to 15110, counting up after the default server port.
            for (int i = 0; i < PROPERTIES_DEFAULT_PASV_PORT_MAX ; i++) {
                // デフォルトでPORTより後ろにセット
                this.add(PROPERTIES_DEFAULT_PORT + 1 + i);
            }
        }
    };

    /**
     * パッシブサーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     */
    private static final int PROPERTIES_DEFAULT_PASV_SERVER_TIMEOUT = 10;

    /**
     * パッシブ子サーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     */
    private static final int PROPERTIES_DEFAULT_PASV_CHILD_TIMEOUT = 10;

    /**
     * デフォルトのユーザ定義
     */
    private static final Map<String, FtpUserData> PROPERTIES_DEFAULT_FTP_USER_DATA = new HashMap<>();

    /**
     * ユーザログインの試行回数
     */
    private static final int PROPERTIES_DEFAULT_TRY_PASS_COUNT = 3;

    /**
     * ユーザログインの失敗時、
     * ユーザ試行回数を超えたらインターバルを置くためのタイム（秒）
     */
    private static final int PROPERTIES_DEFAULT_TRY_PASS_WAIT = 20;

    /**
     * コマンド処理サイズ上限
     */
    private static final int PROPERTIES_DEFAULT_COMMAND_SIZE = 512;

    /**
     * データ処理サイズ上限（MB）
     */
    private static final int PROPERTIES_DEFAULT_DATA_SIZE = 8000;

    /**
     * データ処理で一度になんＭＢまで処理したら一時的に短い待ち時間をとるか？（MB）
     */
    private static final int PROPERTIES_DEFAULT_DATA_SLOW = 8000;

    /**
     * データ処理で一度になんＭＢまで処理したら処理を抜けるか？（MB）
     */
    private static final int PROPERTIES_DEFAULT_DATA_CLOSE = 8000;

    /**
     * 子サーバーのデータ転送、送信の速度調整
     * 一定のデータ量所送信したら待ち時間を数秒とるのでその待ち時間（ミリ秒）
     */
    private static final int PROPERTIES_DEFAULT_DATA_SLEEP = 500;

    /**
     * FTPサーバーモード
     * NOMAL : 通常のFTP接続モード
     * EXPLICIT : SSLのFTP接続モード（セキュリティ通信接続後FTPコマンド）
     * IMPLICIT : SSLのFTP接続モード（最初からセキュリティ通信）
     */
    private static final int PROPERTIES_DEFAULT_FTP_MODE = SOCKET_MODE_NOMAL;

    /**
     * ファイルのダウンロード時の前に送信するメッセージ
     */
    private static final String PROPERTIES_DEFAULT_DOWNLOAD_MESSAGE = "Different from the usual FTP server so, please use the dedicated client access.\n";

    /**
     * ファイル転送時、同名ファイルが存在した時の処理
     */
    private static final int PROPERTIES_DEFAULT_EXISTS_MODE = FILE_EXISTS_MODE_CHANGEOWN;

    /**
     * ファイル転送時、名前変更をするフォーマットと使用する変数
     * [[[NAME]]] = ファイル名
     * [[[NO]]]   = 番号
     * [[[EXT]]]  = 拡張子
     */
    private static final String PROPERTIES_DEFAULT_EXISTS_NAME = "[[[NAME]]].[[[NO]]].[[[EXT]]]";

    /**
     * ファイル転送時、変更リネームの最大回数
     */
    private static final int PROPERTIES_DEFAULT_EXISTS_MAX_COUNT = 100;

    /**
     * ファイルのダウンロード時の後に実行するコマンド
     */
    private static final List<String> PROPERTIES_DEFAULT_COMMAND_DOWNLOAD = new ArrayList<>();

    /**
     * フォルダ作成時の後に実行するコマンド
     */
    private static final List<String> PROPERTIES_DEFAULT_COMMAND_MKDIR = new ArrayList<>();

    /**
     * 定数 秒
     */
    private static final int _SEC = 1000;

    /**
     * 定数 メガバイト（MB）
     */
    private static final int _MB = 1048576;

    /**
     * 【システム定数】FTPサーバーモードノーマル
     */
    public static final String SYSTEM_FTP_MODE_NOMAL          = "NOMAL";
    /**
     * 【システム定数】FTPサーバーモードエクスプリシット
     */
    public static final String SYSTEM_FTP_MODE_EXPLICIT       = "EXPLICIT";
    /**
     * 【システム定数】FTPサーバーインプリシット
     */
    public static final String SYSTEM_FTP_MODE_IMPLICIT       = "IMPLICIT";
    
    /**
     * 【システム定数】ファイル転送時、同名ファイルが存在した時の上書き
     */
    public static final String SYSTEM_FILE_EXISTS_MODE_OVERRIDE        = "OVERRIDE";
    /**
     * 【システム定数】ファイル転送時、同名ファイルが存在したファイルのオーナーとグループを変更
     */
    public static final String SYSTEM_FILE_EXISTS_MODE_CHANGEOWN       = "CHANGEOWN";
    /**
     * 【システム定数】ファイル転送時、同名ファイルが存在したファイルのオーナーだった場合に変更
     */
    public static final String SYSTEM_FILE_EXISTS_MODE_CHANGEEXISTING  = "CHANGEEXISTING";

    /**
     * パッシブサーバーのアドレス
     */
    private String m_strPasvServer = "";
    /**
     * パッシブサーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     */
    private int m_iPasvServerTimeout = PROPERTIES_DEFAULT_PASV_SERVER_TIMEOUT;
    /**
     * パッシブ子サーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     */
    private int m_iPasvChildTimeout = PROPERTIES_DEFAULT_PASV_CHILD_TIMEOUT;

    /**
     * SSLで使用する証明書フルパス
     * pem形式で入力しファイルはBase64のDER形式でエンコードされたコンテンツ
     */
    private String m_strCsrPath = "";

    /**
     * SSL証明書のパスワード
     */
    private String m_strCsrPass = "";

    /**
     * コンストラクタ
     */
    public PropertiesData() {
        super( 
                PROPERTIES_DEFAULT_PORT
                , PROPERTIES_DEFAULT_SERVER_TIMEOUT * _SEC
                , PROPERTIES_DEFAULT_CHILD_TIMEOUT * _SEC
                , PROPERTIES_DEFAULT_IP_FILTER
                , PROPERTIES_DEFAULT_PASV_PORT
                , PROPERTIES_DEFAULT_PASV_SERVER
                , PROPERTIES_DEFAULT_PASV_SERVER_TIMEOUT * _SEC
                , PROPERTIES_DEFAULT_PASV_CHILD_TIMEOUT * _SEC
                , PROPERTIES_DEFAULT_FTP_USER_DATA
                , PROPERTIES_DEFAULT_TRY_PASS_COUNT
                , PROPERTIES_DEFAULT_TRY_PASS_WAIT
                , PROPERTIES_DEFAULT_COMMAND_SIZE
                , (long) PROPERTIES_DEFAULT_DATA_SIZE * _MB
                , (long) PROPERTIES_DEFAULT_DATA_SLOW * _MB
                , (long) PROPERTIES_DEFAULT_DATA_CLOSE * _MB
                , PROPERTIES_DEFAULT_DATA_SLEEP
                , PROPERTIES_DEFAULT_FTP_MODE
                , PROPERTIES_DEFAULT_DOWNLOAD_MESSAGE
                , PROPERTIES_DEFAULT_EXISTS_MODE
                , PROPERTIES_DEFAULT_EXISTS_NAME
                , PROPERTIES_DEFAULT_EXISTS_MAX_COUNT
                , PROPERTIES_DEFAULT_COMMAND_DOWNLOAD
                , PROPERTIES_DEFAULT_COMMAND_MKDIR
        );
    }

    /**
     * サーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     *
     * @return タイムアウト時間
     */
    public int getServerTimeoutOv() {
        // Integer division truncates: 1500 ms reads back as 1 second. Values set through
        // setServerTimeoutOv are whole multiples of 1000, so they round-trip exactly.
        return this.getServerTimeout() / _SEC;
    }

    /**
     * サーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     *
     * @param iServerTimeout タイムアウト時間
     */
    public void setServerTimeoutOv( final int iServerTimeout ) {
        // The multiplication is done in int, so the value in seconds must stay at or below
        // 2,147,483 to fit. 0 stays 0, meaning no timeout.
        this.setServerTimeout( iServerTimeout * _SEC );
    }

    /**
     * 子サーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     *
     * @return タイムアウト時間
     */
    public int getChildTimeoutOv() {
        // Truncating division, as in getServerTimeoutOv. The default 7,200,000 ms reads back as
        // 7200.
        return this.getChildTimeout() / _SEC;
    }

    /**
     * 子サーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     *
     * @param iChildTimeout タイムアウト時間
     */
    public void setChildTimeoutOv( final int iChildTimeout ) {
        // int multiplication, so the same 2,147,483-second bound applies.
        this.setChildTimeout( iChildTimeout * _SEC );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPasvServer( final List<Integer> listPasvServerPort, final String strPasvServer,
                                final int iPasvServerTimeout, final int iPasvChildTimeout ) {
        // The three values are stored here in seconds before the superclass call. The getters
        // below return these seconds values, while the superclass receives milliseconds.
        m_strPasvServer = strPasvServer;
        m_iPasvServerTimeout = iPasvServerTimeout;
        m_iPasvChildTimeout = iPasvChildTimeout;
        // The fields set just above feed this call. Each timeout is multiplied by _SEC, so a pasv
        // timeout of 10 seconds reaches the superclass as 10,000 ms. The port list is passed
        // through as received.
        super.setPasvServer( listPasvServerPort, m_strPasvServer, m_iPasvServerTimeout * _SEC, m_iPasvChildTimeout * _SEC );
    }

    /**
     * パッシブサーバーのアドレスを呼び出す
     *
     * @return パッシブサーバーのアドレス
     */
    public String getPasvServerAddress() {
        return m_strPasvServer;
    }

    /**
     * パッシブサーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     *
     * @return タイムアウト時間
     */
    public int getPasvServerTimeout() {
        // Returns seconds as stored by setPasvServer, not the millisecond value the superclass
        // holds.
        return m_iPasvServerTimeout;
    }

    /**
     * パッシブ子サーバーのタイムアウト時間（秒）
     * 0はタイムアウト無し
     *
     * @return タイムアウト時間
     */
    public int getPasvChildTimeout() {
        // Seconds, like getPasvServerTimeout.
        return m_iPasvChildTimeout;
    }

    /**
     * データ処理サイズ上限（MB）を呼び出す
     *
     * @return データ処理サイズ
     */
    public int getDataSizeOv() {
        // TODO : MBとKBのオーバーフローは今はまだ気にしない
        return (int) ( getDataSize() / _MB ); 
    }

    /**
     * データ処理サイズ上限（MB）をセットする
     *
     * @param iDataSize データ処理サイズ
     */
    public void setDataSizeOv( final int iDataSize ) {
        // TODO : MBとKBのオーバーフローは今はまだ気にしない
        setDataSize( (long) iDataSize * _MB );
    }

    /**
     * データ処理で一度になんＭＢまで処理したら一時的に短い待ち時間をとる（MB）を呼び出す
     *
     * @return データ処理サイズ
     */
    public int getDataSlowOv() {
        // TODO : MBとKBのオーバーフローは今はまだ気にしない
        return (int) ( getDataSlow() / _MB ); 
    }

    /**
     * データ処理で一度になんＭＢまで処理したら一時的に短い待ち時間をとる（MB）をセットする
     *
     * @param iDataSlow データ処理サイズ
     */
    public void setDataSlowOv( final int iDataSlow ) {
        // TODO : MBとKBのオーバーフローは今はまだ気にしない
        setDataSlow( (long) iDataSlow * _MB );
    }

    /**
     * データ処理で一度になんＭＢまで処理したら処理を抜ける（MB）を呼び出す
     *
     * @return データ処理サイズ
     */
    public int getDataCloseOv() {
        // TODO : MBとKBのオーバーフローは今はまだ気にしない
        return (int) ( getDataClose() / _MB ); 
    }

    /**
     * データ処理で一度になんＭＢまで処理したら処理を抜ける（MB）をセットする
     *
     * @param iDataClose データ処理サイズ
     */
    public void setDataCloseOv( final int iDataClose ) {
        // TODO : MBとKBのオーバーフローは今はまだ気にしない
        setDataClose( (long) iDataClose * _MB );
    }

    /**
     * FTPサーバーアクセスモードを文字で取り出す
     *
     * @return FTPサーバーモード
     */
    public String getFtpModeOv() {

        // Starts from "NOMAL", so any mode code other than EXPLICIT or IMPLICIT is reported as the
        // normal mode.
        String strMode = SYSTEM_FTP_MODE_NOMAL;

        int iFtpMode = this.getFtpMode();
        if ( iFtpMode == SOCKET_MODE_EXPLICIT ) {
            strMode = SYSTEM_FTP_MODE_EXPLICIT;
        } else if ( iFtpMode == SOCKET_MODE_IMPLICIT ) {
            strMode = SYSTEM_FTP_MODE_IMPLICIT;
        }

        return strMode;
    }

    /**
     * FTPサーバーアクセスモードを文字でセットする
     *
     * @param strFtpMode FTPサーバーモード
     */
    public void setFtpModeOv( final String strFtpMode ) {
        
        // Starts from the normal mode. Any string other than "EXPLICIT" or "IMPLICIT" selects it,
        // including "NOMAL", an empty string or a misspelling. The comparison ignores case, so
        // "implicit" works. A null argument throws NullPointerException, since equalsIgnoreCase is
        // called on it.
        int iFtpMode = SOCKET_MODE_NOMAL;

        if ( strFtpMode.equalsIgnoreCase(SYSTEM_FTP_MODE_EXPLICIT) ) {
            iFtpMode = SOCKET_MODE_EXPLICIT;
        } else if ( strFtpMode.equalsIgnoreCase(SYSTEM_FTP_MODE_IMPLICIT) ) {
            iFtpMode = SOCKET_MODE_IMPLICIT;
        }
        // The string form read by GetChildServerData ends here as an integer code. getFtpModeOv
        // maps it back, so the two methods round-trip the three known names.
        this.setFtpMode( iFtpMode );
    }

    /**
     * SSLで使用する証明書フルパス
     * pem形式で入力しファイルはBase64のDER形式でエンコードされたコンテンツ
     *
     * @return 証明書フルパス
     */
    public String getCsrPath() {
        return m_strCsrPath;
    }

    /**
     * SSLで使用する証明書フルパス
     * pem形式で入力しファイルはBase64のDER形式でエンコードされたコンテンツ
     *
     * @param strCsrPath 証明書フルパス
     */
    public void setCsrPath( final String strCsrPath ) {
        // Stored as given; nothing here checks that the path exists.
        m_strCsrPath = strCsrPath;
    }

    /**
     * SSL証明書のパスワード
     *
     * @return 証明書のパスワード
     */
    public String getCsrPass() {
        return m_strCsrPass;
    }

    /**
     * SSL証明書のパスワード
     *
     * @param strCsrPass 証明書のパスワード
     */
    public void setCsrPass( final String strCsrPass ) {
        // Held only in this subclass's field and read back through getCsrPass.
        m_strCsrPass = strCsrPass;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDownloadMessage( String strDownloadMessage ) {
        // Turns the two-character escape texts backslash-r and backslash-n into real line feeds.
        // The combined backslash-r-backslash-n pair must be replaced first. For example, take "a"
        // followed by backslash, r, backslash, n, then "b". In this order it becomes "a", one LF,
        // "b". If the lone backslash-n were replaced first, the result would be "a", LF, LF, "b".
        // Every escape ends as LF, never CR.
        strDownloadMessage = strDownloadMessage.replace( "\\r\\n", "\n" );
        strDownloadMessage = strDownloadMessage.replace( "\\n", "\n" );
        strDownloadMessage = strDownloadMessage.replace( "\\r", "\n" );
        // The fallback GetChildServerData passes is the already converted message. That text holds
        // real line feeds and no backslash escapes, so running it through these replacements again
        // leaves it unchanged.
        super.setDownloadMessage( strDownloadMessage );
    }    

    /**
     * ファイル転送時、同名ファイルが存在した時の処理モードを文字で呼び出す
     *
     * @return モードを文字
     */
    public String getExistsModeOv() {

        // Any code other than OVERRIDE or CHANGEEXISTING is reported as "CHANGEOWN", the default
        // mode.
        String strMode = SYSTEM_FILE_EXISTS_MODE_CHANGEOWN;

        int iExistsMode = this.getExistsMode();
        if ( iExistsMode == FILE_EXISTS_MODE_OVERRIDE ) {
            strMode = SYSTEM_FILE_EXISTS_MODE_OVERRIDE;
        } else if ( iExistsMode == FILE_EXISTS_MODE_CHANGEEXISTING ) {
            strMode = SYSTEM_FILE_EXISTS_MODE_CHANGEEXISTING;
        }

        return strMode;
    }

    /**
     * ファイル転送時、同名ファイルが存在した時の処理モードを文字でセットする
     *
     * @param strExistsMode モードを文字
     */
    public void setExistsModeOv( final String strExistsMode ) {
        // Unknown strings fall back to CHANGEOWN. Matching ignores case, and a null argument
        // throws NullPointerException.
        int iExistsMode = FILE_EXISTS_MODE_CHANGEOWN;

        if ( strExistsMode.equalsIgnoreCase(SYSTEM_FILE_EXISTS_MODE_OVERRIDE) ) {
            iExistsMode = FILE_EXISTS_MODE_OVERRIDE;
        } else if ( strExistsMode.equalsIgnoreCase(SYSTEM_FILE_EXISTS_MODE_CHANGEEXISTING) ) {
            iExistsMode = FILE_EXISTS_MODE_CHANGEEXISTING;
        }
        this.setExistsMode( iExistsMode );
    }

    /**
     * サービスを許可するIPアドレスの管理リストをセット
     * 特殊文字
     * all : 全て
     * none : クリア
     *
     * @param listIpFilter IPアドレスの管理リスト
     */
    public void setIpFilterOv( final List<String> listIpFilter ) {
        this.clearIpFilter();
        for ( int i=0; i < listIpFilter.size(); i++ ) {
            String str = listIpFilter.get(i);
            // 未入力は無視
            if ( "".equals(str) ) {
                // An empty string between commas, as in "a,,b", adds nothing.
                continue;
            } else if ( "none".equalsIgnoreCase(str) ) {
                this.clearIpFilter();
            } else if ( "all".equalsIgnoreCase(str) ) {
                this.setIpFilter( "*" );
            } else {
                this.addIpFilter( str );
            }
        }
    }

    /**
     * ファイルのダウンロード時の後に実行するコマンドをストリングで
     *
     * @param strCommandDownload コマンドライン
     */
    public void setCommandDownload( final String strCommandDownload ) {
        // The text goes through KobProcess.persCommandLine, and the result goes to the List
        // overload inherited from the superclass. GetCommand reads this value with
        // getCommandDownloadString as its fallback.
        this.setCommandDownload( KobProcess.persCommandLine(strCommandDownload) );
    }

    /**
     * フォルダ作成時の後に実行するコマンドをストリングで
     *
     * @param strCommandMkdir コマンドライン
     */
    public void setCommandMkdir( final String strCommandMkdir ) {
        // Same path as setCommandDownload, for the command run after a folder is created.
        this.setCommandMkdir( KobProcess.persCommandLine(strCommandMkdir) );
    }

    /**
     * 設定ファイルから必要な情報を切り出す
     *
     * @param properties プロパティクラス
     * @return FTPサーバーパラメータクラス
     * @throws KobFiFtpdException 独自の例外
     * @throws SocketException ソケット例外
     */
    public static PropertiesData analyzeProperties( final KobProperties properties ) throws KobFiFtpdException, SocketException {

        // A fresh object supplies the defaults, since every helper passes the current value as its
        // fallback. The helpers run in this fixed order. A SocketException from enumerating
        // interfaces in GetPasvData ends the call before GetCommand and GetUserData run, so no
        // partly filled object is returned.
        PropertiesData objFtpServerData = new PropertiesData();

        // システムデータ取得
        GetSystemData( properties, objFtpServerData );

        // サーバーデータ取得
        GetServerData( properties, objFtpServerData );

        // 子サーバーデータ取得
        GetChildServerData( properties, objFtpServerData );

        /// パッシブデータ取得
        GetPasvData( properties, objFtpServerData );

        // コマンド取得
        GetCommand( properties, objFtpServerData );

        /// ユーザーデータ取得
        GetUserData( properties, objFtpServerData );

        // Returns the object built from defaults plus every key found.
        return objFtpServerData;
    }

    /**
     * Reads no keys and leaves the object unchanged. analyzeProperties calls it first.
     */
    private static void GetSystemData( final KobProperties properties, PropertiesData objFtpServerData ) {
        // 取得する項目なし
    }

    /**
     * Reads the port, the two timeouts in seconds, the certificate path and password, and the
     * comma-separated IP filter. The timeouts go through the Ov setters, so a value of 30 in the
     * file is held as 30,000 ms. The IP filter has no fallback argument; whatever getPropertyArray
     * returns replaces the constructor's "*" through setIpFilterOv.
     */
    private static void GetServerData( final KobProperties properties, PropertiesData objFtpServerData ) throws SocketException {
        // サーバーのポート
        objFtpServerData.setPort( properties.getProperty(PROPERTIES_KEY_SERVER_PORT, objFtpServerData.getPort()) );
        // サーバーのタイムアウト時間（秒）
        objFtpServerData.setServerTimeoutOv(
                properties.getProperty(PROPERTIES_KEY_SERVER_TIMEOUT, objFtpServerData.getServerTimeoutOv())
        );
        // 子サーバーのタイムアウト時間（秒）
        objFtpServerData.setChildTimeoutOv(
                properties.getProperty(PROPERTIES_KEY_SERVER_CHILD_TIMEOUT, objFtpServerData.getChildTimeoutOv())
        );

        // SSLで使用する証明書フルパス
        // pem形式で入力しファイルはBase64のDER形式でエンコードされたコンテンツ
        objFtpServerData.setCsrPath( properties.getProperty(PROPERTIES_KEY_SSL_CSR_PATH, objFtpServerData.getCsrPath()) );
        // SSL証明書のパスワード
        objFtpServerData.setCsrPass( properties.getProperty(PROPERTIES_KEY_SSL_PASSWORD, objFtpServerData.getCsrPass()) );

        // サービスを許可するIPアドレスの管理リスト
        objFtpServerData.setIpFilterOv(
                properties.getPropertyArray(PROPERTIES_KEY_SERVER_IP_FILTER, ",")
        );
    }

    /**
     * Reads the login retry, size, sleep, mode, message and rename settings, each using the
     * current value as fallback. Size limits are read in MB and stored in bytes through the Ov
     * setters, so 100 becomes 104,857,600. The sleep time is taken as milliseconds with no
     * conversion. The mode strings pass through the name-to-code mapping. The download message
     * passes through the escape conversion in setDownloadMessage.
     */
    private static void GetChildServerData( final KobProperties properties, PropertiesData objFtpServerData ) {
        // ユーザログインの試行回数
        objFtpServerData.setTryPassCount(
                properties.getProperty( PROPERTIES_KEY_CHILD_TRY_COUNT, objFtpServerData.getTryPassCount() ) );

        // ユーザログインの失敗時、
        // ユーザ試行回数を超えたらインターバルを置くためのタイム（秒）
        objFtpServerData.setTryPassWait(
                properties.getProperty( PROPERTIES_KEY_CHILD_TRY_WAIT, objFtpServerData.getTryPassWait() ) );

        // コマンド処理サイズ上限
        objFtpServerData.setCommandSize(
                properties.getProperty( PROPERTIES_KEY_CHILD_SIZE_COMMAND, objFtpServerData.getCommandSize() ) );

        // データ処理サイズ上限（MB）
        objFtpServerData.setDataSizeOv(
                properties.getProperty( PROPERTIES_KEY_CHILD_SIZE_DATA, objFtpServerData.getDataSizeOv() ) );

        // データ処理で一度になんＭＢまで処理したら一時的に短い待ち時間をとるか？（MB）
        objFtpServerData.setDataSlowOv(
                properties.getProperty( PROPERTIES_KEY_CHILD_SIZE_SLOW, objFtpServerData.getDataSlowOv() ) );

        // データ処理で一度になんＭＢまで処理したら処理を抜けるか？（MB）
        objFtpServerData.setDataCloseOv(
                properties.getProperty( PROPERTIES_KEY_CHILD_SIZE_CLOSE, objFtpServerData.getDataCloseOv() ) );
        // 子サーバーのデータ転送、送信の速度調整
        // 一定のデータ量所送信したら待ち時間を数秒とるのでその待ち時間（ミリ秒）
        objFtpServerData.setDataSleep(
                properties.getProperty( PROPERTIES_KEY_CHILD_SLEEP_TIME, objFtpServerData.getDataSleep() ) );

        // FTPサーバーアクセスモード（通常FTP、ＳＳＬ）
        objFtpServerData.setFtpModeOv(
                properties.getProperty( PROPERTIES_KEY_CHILD_FTP_MODE, objFtpServerData.getFtpModeOv() ) );

        // ファイルのダウンロード時の前に送信するメッセージ
        objFtpServerData.setDownloadMessage(
                properties.getProperty( PROPERTIES_KEY_CHILD_DOWNLOAD_FILE_MESSAGE, objFtpServerData.getDownloadMessage() ) );

        // ファイル転送時、同名ファイルが存在した時の処理モード
        objFtpServerData.setExistsModeOv(
                properties.getProperty( PROPERTIES_KEY_CHILD_FILE_EXISTS_MODE, objFtpServerData.getExistsModeOv() ) );

        // ファイル転送時、名前変更をするフォーマットと使用する変数
        objFtpServerData.setExistsName(
                properties.getProperty( PROPERTIES_KEY_CHILD_FILE_EXISTS_NAME, objFtpServerData.getExistsName() ) );

        // ファイル転送時、変更リネームの最大回数
        objFtpServerData.setExistsMaxCount(
                properties.getProperty( PROPERTIES_KEY_CHILD_FILE_EXISTS_MAX_COUNT, objFtpServerData.getExistsMaxCount() ) );
    }

    /**
     * Reads the passive address and both timeouts, logs every interface address, and picks an
     * address when none is configured. It then hands the ports, address and timeouts to
     * setPasvServer, which converts the timeouts to milliseconds. The timeouts stay in seconds up
     * to that call.
     */
    private static void GetPasvData( final KobProperties properties, PropertiesData objFtpServerData ) throws SocketException {
        // パッシブサーバーのアドレス
        String strPasvAddress = properties.getProperty( PROPERTIES_KEY_PASV_SERVER_ADDRESS,
                objFtpServerData.getPasvServerAddress() );
        // パッシブサーバーのタイムアウト時間（秒）
        int iPasvTimeout = properties.getProperty( PROPERTIES_KEY_PASV_TIMEOUT, objFtpServerData.getPasvServerTimeout() );
        // パッシブ子サーバーのタイムアウト時間（秒）
        int iPasvChildTimeout = properties.getProperty( PROPERTIES_KEY_PASV_CHILD_TIMEOUT, objFtpServerData.getPasvChildTimeout() );

        // 可能性のあるパッシブアドレスをLog出力
        StringBuilder strNet = new StringBuilder();
        // These two variables are reused across the interface loop and hold only the latest
        // values.
        InetAddress address = null;
        Enumeration<InetAddress> enuAddrs = null;
        // Maps each interface name to the first address it reports. Later addresses are logged but
        // never considered as passive candidates.
        Map<String, InetAddress> mapSearchIP = new HashMap<>();
        Enumeration<NetworkInterface> enuNetworkInterface = NetworkInterface.getNetworkInterfaces();
        // getNetworkInterfaces can return null when no interfaces are found. In that case both the
        // log and the candidate map stay empty.
        if ( enuNetworkInterface != null ) {
            while ( enuNetworkInterface.hasMoreElements() ) {
                NetworkInterface networkInterface = enuNetworkInterface.nextElement();
                strNet.append( "\n\t" + networkInterface.getName() + " / " + networkInterface.getDisplayName() );

                String strName = networkInterface.getName();
                // 複数アドレスありな場合は全て
                enuAddrs = networkInterface.getInetAddresses();
                // Records only the first address of each interface as its candidate.
                if ( enuAddrs.hasMoreElements() ) {
                    address = enuAddrs.nextElement();
                    mapSearchIP.put( strName, address );
                    strNet.append( "\n\t\t" + address.toString() );
                }
                // Drains the remaining addresses into the log text only.
                while ( enuAddrs.hasMoreElements() ) {
                    address = enuAddrs.nextElement();
                    strNet.append( "\n\t\t" + address.toString() );
                }
            }
        }
        // Logs "none" when no interface was listed.
        KobLog.Logput( KobLog.LEVEL_TRACE, "NetworkInterface Info : " + (( strNet.length() == 0 ) ? "none" : strNet.toString()) );
        // FTPのパッシブ接続先指定が入っているならそのアドレスでサーバーを建てる。
        if ( "".equals(strPasvAddress) ) {
            // 指定がない場合は、パッシブサーバーを自サーバーとして設定
            try {
                // Iteration follows HashMap key order, which is unspecified. When several
                // non-loopback interfaces pass the check, which one wins is not fixed between
                // runs.
                InetAddress inetAddress = null;
                for ( String strKey: mapSearchIP.keySet() ) {
                    InetAddress inetAddressBuf = mapSearchIP.get( strKey );
                    // ループバックアドレスは除外
                    if ( inetAddressBuf.isLoopbackAddress() ) {
                        continue;
                    } else {
                        // 名前解決で返ってくるか確認
                        try {
                            // getHostName does a reverse lookup. If the lookup yields nothing, it
                            // returns the textual IP, and getByName accepts that literal, so such
                            // an address is still chosen. Only a lookup that throws skips to the
                            // next candidate.
                            InetAddress.getByName( inetAddressBuf.getHostName() );
                            inetAddress = inetAddressBuf;
                        } catch ( Exception e ) {
                            continue;
                        }
                        // Stops at the first candidate that passed the lookup.
                        break;
                    }
                }
                // null here means every candidate was loopback, none passed the lookup, or there
                // were no interfaces; each case falls back to 127.0.0.1.
                if ( inetAddress == null ) {
                    strPasvAddress = LOCAL_HOST;
                } else {
                    // ホスト名を取得
                    strPasvAddress = inetAddress.getHostName();
                }
            } catch ( Exception e ) {
                // Any error while choosing is logged, and the loopback address is used instead.
                KobLog.LogputException( e, "Pasv Server localhost" );
                strPasvAddress = LOCAL_HOST;
            }
        }
        String strAddressBuf = strPasvAddress;
        try {
            InetAddress inetAddress = InetAddress.getByName( strPasvAddress );
            strAddressBuf = inetAddress.toString();
        } catch ( Exception e ) {
            strAddressBuf = strPasvAddress;
        }
        // Logged after selection, so the line shows the configured address or the auto-detected
        // one.
        KobLog.Logput( KobLog.LEVEL_TRACE, "PASV Server Address : " + strAddressBuf );

        // パッシブポート設定 
        objFtpServerData.setPasvServer( properties.getPropertyArrayInt( PROPERTIES_KEY_PASV_PORTS, "," ),
                strPasvAddress, iPasvTimeout,iPasvChildTimeout );
    }

    /**
     * Both commands use the String overloads defined in this class. Their fallback is the current
     * command in string form, so an absent key passes the default back through persCommandLine.
     */
    private static void GetCommand( 
            final KobProperties properties, PropertiesData objFtpServerData ) {

        // ファイルのダウンロード時の後に実行するコマンド
        objFtpServerData.setCommandDownload(
                properties.getProperty(
                        PROPERTIES_KEY_CHILD_COMMAND_DOWNLOAD, objFtpServerData.getCommandDownloadString()
        ) );

        // フォルダ作成時で実行するコマンド
        objFtpServerData.setCommandMkdir(
                properties.getProperty(
                        PROPERTIES_KEY_CHILD_COMMAND_MKDIR, objFtpServerData.getCommandMkdirString()
        ) );
    }

    /**
     * Users come only from names listed under "user.list". Each name's three fields are read from
     * keys built from that name.
     */
    private static void GetUserData( final KobProperties properties, PropertiesData objFtpServerData ) {
        // 有効なユーザ名を検索してからそのユーザのデータを取得
        List<String> listUser = properties.getPropertyArray( PROPERTIES_KEY_USER_LIST, "," );
        // Clears users before the loop, so only users listed in the properties remain.
        objFtpServerData.clearUser();
        for ( int i=0; i < listUser.size(); i++ ) {
            String strUser = listUser.get( i );
            // 個別にユーザ情報を算出
            String strPass = properties.getProperty( PROPERTIES_KEY_USER + "." + strUser + PROPERTIES_KEY_USER_U_PASSWORD, "" );
            String strPath = properties.getProperty( PROPERTIES_KEY_USER + "." + strUser + PROPERTIES_KEY_USER_U_PATH, "" );
            String strOutPath = properties.getProperty( PROPERTIES_KEY_USER + "." + strUser + PROPERTIES_KEY_USER_U_OUTPATH, "" );

            // 未入力の項目があるユーザは登録しない
            if ( "".equals(strPass) || "".equals(strPath) || "".equals(strOutPath) ) {
                // A user missing any of the three fields is skipped silently and never registered.
                continue;
            }
            // Password, base path and output path are passed exactly as read from the properties.
            objFtpServerData.addUser( new FtpUserData(strUser, strPass, strPath, strOutPath) );
        }
    }
}
