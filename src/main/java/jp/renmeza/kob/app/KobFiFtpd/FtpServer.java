/*
 * Runs the listening side of the FTP server. The constructor hands the port, the timeouts and the
 * IP filter to KobServerThread. startFtp checks the configuration and calls startServer. run then
 * accepts sockets in a loop and starts one FtpChildServer thread for each connection, all of them
 * sharing the same server data.
 */
package jp.renmeza.kob.app.KobFiFtpd;

import java.net.Socket;

import jp.renmeza.kob.app.KobFiFtpd.cmd._CmdFtpChildData;
import jp.renmeza.kob.lib.KobLog;
import jp.renmeza.kob.lib.Thread.KobServerThread;

/**
 * FTPサーバー起動プロセス
 *
 */
public class FtpServer extends KobServerThread {

	/** FTPサーバー引数用データ */
	_FtpServerData		m_objFtpServerData	= null;


	/**
	 * コンストラクタ
	 *
	 * @param objFtpServerData		FTPサーバー引数用データ
	 */
	public FtpServer(_FtpServerData		objFtpServerData) {
		super(objFtpServerData.getPort(),
			  objFtpServerData.getServerTimeout(),
			  objFtpServerData.getChildTimeout(),
			  objFtpServerData.getIpFilter());

		// FTPサーバー引数用データ
		m_objFtpServerData = objFtpServerData; 
	}


	/**
	 * FTPサーバー起動
	 * 
	 * @return					TRUE=起動成功 / FALSE=起動失敗
	 */
	public synchronized boolean startFtp() {

		// Startup is refused when no PASV server entries are configured.
		if ( m_objFtpServerData.getPasvServer().size() <= 0 ) {

			// PASVポートが無い場合はエラー
			KobLog.Logput(KobLog.LEVEL_ERROR, "PASV Port Open ZERO");
			return false;
		}

		int iFtpMode = m_objFtpServerData.getFtpMode();
		// Implicit and explicit modes both need isSSL() from the base class; the plain mode skips
		// this check.
		if ( ( iFtpMode == _CmdFtpChildData.SOCKET_MODE_IMPLICIT || iFtpMode == _CmdFtpChildData.SOCKET_MODE_EXPLICIT ) && isSSL() == false ) {

			// キーストアが存在しない場合はエラー
			KobLog.Logput(KobLog.LEVEL_ERROR, "Certificate has no definition.");
			return false;
		}

		// 待ちポート表示
		KobLog.Logput(KobLog.LEVEL_INFO,
						"PORT : " + m_iPort + " / " +
						"FTP MODE : " + (
								iFtpMode == _CmdFtpChildData.SOCKET_MODE_IMPLICIT ? "IMPLICIT" :
								iFtpMode == _CmdFtpChildData.SOCKET_MODE_EXPLICIT ? "EXPLICIT" : "NOMAL"
						) );

		// サーバー起動
		return startServer(iFtpMode == _CmdFtpChildData.SOCKET_MODE_IMPLICIT);
	}


	/**
	 * メイン処理
	 */
	@Override
	public void run() {
		KobLog.LogputFunction();
		boolean bResult = false;
		try {

			Socket	objSocket = null;
			try {

				while ( true ) {

					/*
					 * Accept処理
					 */
					KobLog.Logput(KobLog.LEVEL_TRACE,	"Ftp Accept Waite : " + m_iPort);
					// A null from myAccept is the only normal way out of the accept loop.
					if ( ( objSocket = myAccept() ) == null ) {
						break;
					}

					KobLog.Logput(KobLog.LEVEL_TRACE,	"Ftp Accept On : " + m_iPort);
					try {

						// 子スレッド起動
						// The server data is passed to each child as its _CmdFtpChildData. If one
						// child fails to build or start, the error is logged and accepting goes
						// on.
						FtpChildServer	objFtpChildServer = new FtpChildServer(objSocket, m_objFtpServerData);

						// スレッドスタート
						KobLog.Logput(KobLog.LEVEL_TRACE,	"Ftp Child Thread Start : " + m_iPort);
						KobLog.LogputMemory();
						// The child runs on its own thread, so this loop returns to accepting at
						// once.
						objFtpChildServer.start();

					} catch (Exception e) {

						// 子スレッド起動エラー
						KobLog.LogputException(e, "FTP Child Server Error : " + m_iPort);
					}
				}

			} catch (Exception e) {

				// サーバー処理のエラー
				KobLog.LogputException(	e,
										"FTP Server End : " + m_iPort);
			}

			// This is reached after either a null accept or a logged server error, because the
			// inner catch handles both.
			bResult = true;

		} finally {

			// 終了表示
			KobLog.Logput(KobLog.LEVEL_TRACE,	"End Ftp Socket : " + m_iPort);

			// The finally block logs the end of the listener whichever way the loop exits.
			KobLog.LogputFunction(bResult);
		}
	}


}
