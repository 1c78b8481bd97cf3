/*
 * Serves one FTP control connection on its own thread. It sends a greeting, then reads lines up to
 * the configured command size and splits each line into a command word and an argument. It looks
 * the word up in a static table that all connections share, and runs the handler only if the
 * handler's mode and the session state allow it. Server-wide settings come from the child data.
 * Per-connection state, such as the socket and the logged-in user, lives in the dynamic data that
 * every handler receives. The loop ends on a null read, a status marked as end, or a read timeout,
 * and the socket is closed in every one of these cases.
 */
package jp.renmeza.kob.app.KobFiFtpd;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdAuth;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdCwd;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdList;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdMkd;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdNlst;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdNoop;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdPass;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdPasv;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdPbsz;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdProt;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdPwd;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdQuit;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdRetr;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdStor;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdStou;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdType;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdUser;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdXCwd;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdXMkd;
import jp.renmeza.kob.app.KobFiFtpd.cmd.CmdXPwd;
import jp.renmeza.kob.app.KobFiFtpd.cmd._CmdExtends;
import jp.renmeza.kob.app.KobFiFtpd.cmd._CmdFtpChildData;
import jp.renmeza.kob.app.KobFiFtpd.cmd._CmdFtpChildDynamicData;
import jp.renmeza.kob.app.KobFiFtpd.cmd._CmdFtpStatus;
import jp.renmeza.kob.app.KobFiFtpd.cmd._CmdInterface;
import jp.renmeza.kob.lib.KobLog;

/**
 * FTPサーバー 子スレッドプロセス
 *
 */
public class FtpChildServer extends Thread {

	/** コマンドチャイルドデータ */
	private _CmdFtpChildData		m_objCmdFtpChildData		= null;

	/** コマンドチャイルド可変データ */
	private _CmdFtpChildDynamicData	m_objCmdFtpChildDynamicData	= new _CmdFtpChildDynamicData();

	/** 対応コマンド */
	private static final Map<String, _CmdInterface> COMMAND_LIST = new HashMap<String, _CmdInterface>() {
		// The anonymous HashMap subclass is Serializable, so it carries its own serial version.
		private static final long serialVersionUID = 1L;

		{
			// Each handler is keyed by its own getCmd() value and is shared by every child thread;
			// Start gets the per-connection data as arguments. Because lookup upper-cases the
			// client word, only keys equal to that upper-cased form can ever match.
			_CmdInterface objCmd = null;
			objCmd = new CmdQuit(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdNoop(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdAuth(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdPbsz(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdProt(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdUser(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdPass(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdPwd(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdXPwd(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdCwd(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdXCwd(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdMkd(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdXMkd(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdType(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdPasv(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdList(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdNlst(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdStor(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdStou(); this.put(objCmd.getCmd(), objCmd);
			objCmd = new CmdRetr(); this.put(objCmd.getCmd(), objCmd);
		}
	};


	/**
	 * コンストラクタ
	 *
	 * @param objSocket					ソケット
	 * @param objCmdFtpChildData		コマンドチャイルドデータ
	 * @throws IOException				IOエラー
	 */
	public FtpChildServer(Socket				objSocket,
						  _CmdFtpChildData		objCmdFtpChildData) throws IOException {

		// コマンドチャイルドデータ
		m_objCmdFtpChildData = objCmdFtpChildData;

		// ソケットの設定
		m_objCmdFtpChildDynamicData.setSocket(objSocket);

	}


	/**
	 * メイン処理
	 */
	@Override
	public void run() {
		KobLog.LogputFunction();
		boolean bResult = false;
		try {
			try {
				try {

					// 接続応答の送信
					KobLog.LogputMemory();
					// The greeting goes out before any command is read, so the client sees a reply
					// as soon as it connects.
					m_objCmdFtpChildDynamicData.sendFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_COMMAND_TRUE, "(KobFiFtpd 1.1)");

					String	strReadLine = null;
					// A null from ReadLine leaves the loop without sending any reply.
					while ( (strReadLine = m_objCmdFtpChildDynamicData.ReadLine(m_objCmdFtpChildData.getCommandSize())) != null ) {

						// コマンドの受信
						KobLog.LogputMemory();
						KobLog.Logput(KobLog.LEVEL_TRACE, "Recv Command <<<<< " + strReadLine);
						// The whole line is compared, so a client that literally sends this word
						// gets the same error reply.
						if ( "InvalidCommand".equals(strReadLine) ) {

							// 受信データが変換できなく不正なコマンド引数となった場合
							m_objCmdFtpChildDynamicData.sendFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_ERROR, "Invalid Command.");
							continue;
						}

						String			strCmd = null;
						String			strArg = null;
						// The limit of 2 keeps any spaces inside the argument: "STOR my file.txt"
						// gives "STOR" and "my file.txt". An empty line gives [""], so the command
						// is "" and the lookup below answers "Not Command.".
						String[]		strParam = strReadLine.split(" ", 2);
						if ( strParam.length == 0 ) {

							// コマンドが無い為、次の受信へ
							continue;

						} else {

							// コマンドと引数を分離
							strCmd = strParam[0].trim();
							// The argument defaults to "", so handlers and log lines never receive
							// null for it.
							strArg = "";
							if ( strParam.length != 1 ) {

								// 引数が有る場合
								strArg = strParam[1].trim();
							}
						}

						// Only handler and reply errors are caught here; a timeout from ReadLine
						// is thrown outside this block and reaches the SocketTimeoutException
						// handler instead.
						try {

							// 対応コマンドの取得
							_CmdInterface	objCmd = COMMAND_LIST.get(strCmd.toUpperCase());
							// If a handler returns null, nothing more is sent for that command.
							_CmdFtpStatus	objCmdFtpStatus = null;
							if ( objCmd == null ) {

								// 未対応コマンドの場合
								m_objCmdFtpChildDynamicData.sendFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_NOT_COMMAND, "Not Command.");
								// The unknown word and argument are logged with the current user,
								// and the session goes on.
								KobLog.Logput(KobLog.LEVEL_WARNING, "Requests that do not support the requested : " +
										m_objCmdFtpChildDynamicData.getUser() + " [" + strCmd + " " + strArg + "]");
								continue;

							} else {

								// 自由なタイミングで実行可能なコマンドの場合
								if ( objCmd.getCommandMode() == _CmdExtends.COMMAND_MODE_FREE ) {

									// コマンドの実行
									objCmdFtpStatus = objCmd.Start(m_objCmdFtpChildData, m_objCmdFtpChildDynamicData, strCmd, strArg);

								// ログイン前に実行可能なコマンドの場合
								} else if ( objCmd.getCommandMode() == _CmdExtends.COMMAND_MODE_LOGIN_BEFORE ) {

									// コマンドの実行
									objCmdFtpStatus = objCmd.Start(m_objCmdFtpChildData, m_objCmdFtpChildDynamicData, strCmd, strArg);

								// それ以外のコマンドの場合
								} else {

									// EXPLICITモードで暗号化されていない場合
									if ( m_objCmdFtpChildData.getFtpMode() == _CmdFtpChildData.SOCKET_MODE_EXPLICIT && m_objCmdFtpChildDynamicData.isSSLSocket() == false ) {

										// 認証エラー
										m_objCmdFtpChildDynamicData.sendFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_PROCESS_COMMAND, "Please SSL authentication.");
										// This check comes before the login branch, so in explicit
										// mode even login commands are refused until isSSLSocket
										// reports true.
										continue;

									// ログイン処理のコマンドの場合
									} else if ( objCmd.getCommandMode() == _CmdExtends.COMMAND_MODE_LOGIN ) {

										// コマンドの実行
										objCmdFtpStatus = objCmd.Start(m_objCmdFtpChildData, m_objCmdFtpChildDynamicData, strCmd, strArg);

									// ログイン後に実行可能なコマンドの場合
									} else {

										// Non-null user data is the only login test applied here.
										if ( m_objCmdFtpChildDynamicData.getFtpUserData() == null ) {

											// ログインしていない為
											m_objCmdFtpChildDynamicData.sendFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_LOGIN, "Login incorrect.");
											continue;

										} else {

											// コマンドの実行
											objCmdFtpStatus = objCmd.Start(m_objCmdFtpChildData, m_objCmdFtpChildDynamicData, strCmd, strArg);
										}
									}
								}
							}

							// コマンド処理が何も返さなかった場合
							if ( objCmdFtpStatus == null ) {

								// 返すものなし
								continue;
							}

							// ステータスを返す
							m_objCmdFtpChildDynamicData.sendFtpStatus(objCmdFtpStatus.getCode(), objCmdFtpStatus.getMessage());

							// 終了の場合
							if ( objCmdFtpStatus.isEnd() ) {

								// while文を抜けてFTP通信を終了する
								break;
							}

						} catch (Exception e) {

							// コマンド処理でエラーが発生した場合、サービス異常とする
							m_objCmdFtpChildDynamicData.sendFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_COMMAND, "Server Panic.");
							// A failing command gets a "Server Panic." reply and the loop keeps
							// reading. If the reply itself throws, the exception escapes to the
							// outer catch.
							KobLog.LogputException(	e, "Request Error : " + m_objCmdFtpChildDynamicData.getUser() + " [" + strArg + "]");
							continue;
						}
					}

					// This runs only when the loop ends by a null read or an end status, not after
					// a timeout.
					if ( m_objCmdFtpChildDynamicData.getFtpUserData() != null ) {

						// ログアウト処理の表示
						KobLog.Logput(KobLog.LEVEL_INFO, "Logout : " + m_objCmdFtpChildDynamicData.getUser());
					}

				} catch ( SocketTimeoutException e ) {

					// クライアントがタイムアウトした場合
					KobLog.Logput(KobLog.LEVEL_TRACE, "Client Timeout : " + m_objCmdFtpChildDynamicData.getUser());

					// サービスを停止する応答
					m_objCmdFtpChildDynamicData.sendFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_TIMEOUT, "Timeout.");

				} finally {

					// コネクションクローズ
					m_objCmdFtpChildDynamicData.closeSocket();
				}

				// The result is still true after a handled timeout. It stays false only when
				// another exception escapes, for example from the greeting or from closeSocket.
				bResult = true;

			} catch ( Exception e ) {

				// その他のエラー
				KobLog.LogputException(	e, "Ftp Child Thread Error");
			}

		} finally {
			// This runs on every exit path, so each thread logs its memory state and result.
			KobLog.LogputMemory();
			KobLog.LogputFunction(bResult);
		}
	}

}
