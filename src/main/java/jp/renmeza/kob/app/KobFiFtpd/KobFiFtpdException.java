package jp.renmeza.kob.app.KobFiFtpd;

import jp.renmeza.kob.lib.KobException;

/**
 * Kob FTPサーバーエラー
 *
 */
public class KobFiFtpdException extends KobException {

	/** シリアルバージョンUID */
	private static final long serialVersionUID = 1L;

	/** エラーコード：プロパティ異常 */
	public static final int		CODE_ERROR_PROPERTIES				= 1001;

	/** エラーコード：PASVポート無し */
	public static final int		CODE_ERROR_NON_PASV_PORT			= 1002;

	/** エラーコード：PASVポート重複 */
	public static final int		CODE_ERROR_NON_PASV_PORT_DUP		= 1003;


	/**
	 * コンストラクタ
	 *
	 * @param iErrorCode				エラーコード
	 * @param strMessage				エラーメッセージ
	 */
	public KobFiFtpdException(int iErrorCode, String strMessage) {
		// The code and message go to KobException unchanged. This class defines codes 1001 to 1003
		// above.
		super(iErrorCode, strMessage);
	}

	/**
	 * コンストラクタ
	 *
	 * @param iErrorCode				エラーコード
	 * @param strMessage				エラーメッセージ
	 * @param cause						エラーオブジェクト
	 */
	public KobFiFtpdException(int iErrorCode, String strMessage, Throwable cause) {
		// Keeps the underlying error as the cause, so its stack trace is not lost.
		super(iErrorCode, strMessage, cause);
	}


}
