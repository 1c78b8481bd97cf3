package jp.renmeza.kob.app.KobFiFtpd;

/**
 * Holds one account's login name, password, base root folder and output root folder. Every field
 * starts as "".
 */
public class FtpUserData {

	/** ユーザー */
	private String		m_strUser			= "";

	/** パスワード */
	private String		m_strPass			= "";

	/** 基本ルートフォルダ */
	private String		m_strPath			= "";

	/** 出力ルートフォルダ */
	private String		m_strOutPath		= "";


	/**
	 * コンストラクタ
	 *
	 * @param strUser					ユーザ
	 * @param strPass					パスワード
	 * @param strPath					基本ルートフォルダ
	 * @param strOutPath				出力フォルダ
	 */
	public FtpUserData(	String		strUser,
						String		strPass,
						String		strPath,
						String		strOutPath) {

		// ユーザーの設定
		setUser(strUser);

		// パスワードの設定
		setPass(strPass);

		// 基本ルートフォルダの設定
		setPath(strPath);

		// 出力ルートフォルダの設定
		setOutPath(strOutPath);
	}

	/**
	 * ユーザーの取得
	 * @return user
	 */
	public String getUser() {
		return m_strUser;
	}
	/**
	 * ユーザーの設定
	 * @param user セットする user
	 */
	public void setUser(String user) {
		// The value is stored as given. Null or empty replaces the "" default, because no setter
		// checks its input.
		this.m_strUser = user;
	}

	/**
	 * パスワードの取得
	 * @return pass
	 */
	public String getPass() {
		return m_strPass;
	}
	/**
	 * パスワードの設定
	 * @param pass セットする pass
	 */
	public void setPass(String pass) {
		this.m_strPass = pass;
	}

	/**
	 * 基本ルートフォルダの取得
	 * @return path
	 */
	public String getPath() {
		return m_strPath;
	}
	/**
	 * 基本ルートフォルダの設定
	 * @param path セットする path
	 */
	public void setPath(String path) {
		this.m_strPath = path;
	}

	/**
	 * 出力フォルダの取得
	 * @return outPath
	 */
	public String getOutPath() {
		return m_strOutPath;
	}
	/**
	 * 出力フォルダの設定
	 * @param outPath セットする outPath
	 */
	public void setOutPath(String outPath) {
		this.m_strOutPath = outPath;
	}



}
