package jp.renmeza.kob.app.KobFiFtpd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.renmeza.kob.app.KobFiFtpd.cmd._CmdFtpChildData;

/**
 * FTPサーバーの共通情報クラス。
 */
public class _FtpServerData extends _CmdFtpChildData {

    /**
     * サーバーのポート
     */
    protected int m_iPort = 0;

    /**
     * サーバーのタイムアウト時間（ミリ秒）
     * 0はタイムアウト無し
     */
    protected int m_iServerTimeout = 0;

    /**
     * 子サーバーのタイムアウト時間（ミリ秒）
     * 0はタイムアウト無し
     */
    protected int m_iChildTimeout = 0;

    /**
     * サーバーのサービスできるアクセス元IPアドレス一覧
     */
    protected List<String> m_listIpFilter = new ArrayList<>();

    /**
     * コンストラクタ
     *
     * @param iPort サーバーのポート
     * @param iServerTimeout サーバーのタイムアウト時間（ミリ秒）
     * @param iChildTimeout 子サーバーのタイムアウト時間（ミリ秒）
     * @param listIpFilter サーバーのサービスできるアクセス元IPアドレス一覧
     * @param listPasvServerPort パッシブサーバーのポート
     * @param strPasvServer パッシブサーバーのアドレス
     * @param iPasvServerTimeout パッシブサーバーのタイムアウト
     * @param iPasvChildTimeout パッシブ子サーバーのタイムアウト
     * @param mapUser ユーザ情報
     * @param iTryPassCount ユーザログインの試行回数
     * @param iTryPassWait ユーザログインの失敗時のインターバル
     * @param iCommandSize コマンド処理サイズ上限
     * @param iDataSize データ処理サイズ上限
     * @param iDataSlow データ転送速度が決まったサイズ以上だったら、データ転送の遅延を行う
     * @param iDataClose データサイズが決まったサイズ以上だったら、接続を切断
     * @param iDataSleep データを書き出してから、次の読み込みを行うまでのスリープ時間
     * @param iFtpMode FTPサーバーモード（通常モード、SSLモード）
     * @param strDownloadMessage ファイルダウンロード時に送るダウンロードメッセージ
     * @param iExistsMode ファイル転送時に同名のファイルがあり場合の許可フラグ
     * @param strExistsName ファイル転送時、名前変更をするフォーマットと使用する変数
     * @param iExistsMaxCount ファイル転送時、変更リネームの最大回数
     * @param listCommandDownload ファイルのダウンロード＋アップロード時の後に実行するコマンド
     * @param listCommandMkdir フォルダ作成時の後に実行するコマンド
     */
    public _FtpServerData( 
            final int iPort, final int iServerTimeout, final int iChildTimeout,
            final List<String> listIpFilter, final List<Integer> listPasvServerPort, final String strPasvServer,
            final int iPasvServerTimeout, final int iPasvChildTimeout,
            final Map<String, FtpUserData> mapUser, final int iTryPassCount, final int iTryPassWait, final long iCommandSize,
            final long iDataSize, final long iDataSlow, final long iDataClose, final int iDataSleep,
            final int iFtpMode,
            final String strDownloadMessage, final int iExistsMode, final String strExistsName, final int iExistsMaxCount,
            final List<String> listCommandDownload, final List<String> listCommandMkdir
            ) {
        // Passive server, user, transfer-size, mode and command settings are held by the parent.
        super(
            listPasvServerPort, strPasvServer, iPasvServerTimeout, iPasvChildTimeout, mapUser, 
            iTryPassCount, iTryPassWait, iCommandSize, iDataSize, iDataSlow, iDataClose, iDataSleep, iFtpMode,
            strDownloadMessage, iExistsMode, strExistsName, iExistsMaxCount, listCommandDownload, listCommandMkdir
        );

        // Timeouts are stored exactly as given, in milliseconds, and 0 means no timeout.
        m_iPort = iPort;
        m_iServerTimeout = iServerTimeout;
        m_iChildTimeout = iChildTimeout;
        // The entries are copied into this instance's own list. Later changes here therefore never
        // alter the caller's list, such as the shared default.
        setIpFilter( listIpFilter );
    }

    /**
     * サーバーのポートを呼び出す
     *
     * @return サーバーのポート
     */
    public int getPort() {
        return m_iPort;
    }

    /**
     * サーバーのポートをセットする
     *
     * @param iPort サーバーのポート
     */
    public void setPort( final int iPort ) {
        m_iPort = iPort;
    }

    /**
     * サーバーのタイムアウト時間（ミリ秒）
     * 0はタイムアウト無し
     *
     * @return タイムアウト時間
     */
    public int getServerTimeout() {
        return m_iServerTimeout;
    }

    /**
     * サーバーのタイムアウト時間（ミリ秒）
     * 0はタイムアウト無し
     *
     * @param iServerTimeout タイムアウト時間
     */
    public void setServerTimeout( final int iServerTimeout ) {
        m_iServerTimeout = iServerTimeout;
    }

    /**
     * 子サーバーのタイムアウト時間（ミリ秒）
     * 0はタイムアウト無し
     *
     * @return 子サーバータイムアウト時間
     */
    public int getChildTimeout() {
        return m_iChildTimeout;
    }

    /**
     * 子サーバーのタイムアウト時間（ミリ秒）
     * 0はタイムアウト無し
     *
     * @param iChildTimeout 子サーバータイムアウト時間
     */
    public void setChildTimeout( final int iChildTimeout ) {
        m_iChildTimeout = iChildTimeout;
    }

    /**
     * サービスを許可するIPアドレスの管理リストを呼び出す
     *
     * @return IPアドレスの管理リスト
     */
    public List<String> getIpFilter() {
        // This returns the live internal list, so changes made by the caller change the filter.
        return m_listIpFilter;
    }

    /**
     * サービスを許可するIPアドレスの管理リストをクリア
     */
    public void clearIpFilter() {
        m_listIpFilter.clear();
    }

    /**
     * サービスを許可するIPアドレスの管理リストをセット
     *
     * @param listIpFilter IPアドレスの管理リスト
     */
    public void setIpFilter( final List<String> listIpFilter ) {
        m_listIpFilter.clear();
        m_listIpFilter.addAll( listIpFilter );
    }

    /**
     * サービスを許可するIPアドレスの管理リストをセット
     *
     * @param strIpFilter IPアドレスの管理リスト
     */
    public void setIpFilter( final String strIpFilter ) {
        // This leaves exactly one entry.
        m_listIpFilter.clear();
        this.addIpFilter( strIpFilter );
    }

    /**
     * サービスを許可するIPアドレスの管理リストに追加
     *
     * @param strIpFilter IPアドレスの管理リスト
     */
    public void addIpFilter( final String strIpFilter ) {
        // Entries are appended as given, with no format or duplicate check.
        m_listIpFilter.add( strIpFilter );
    }
}
