package jp.renmeza.kob.lib;

/** 
 * アプリケーション用例外 
 * 
 */ 
public class KobException extends Exception {
    /** ユニークID */
    private static final long serialVersionUID = 1L;

    /**
     * Codes are grouped by hundreds: 1 for duplicate start, 100s for files, 200s for URLs, 1000
     * for anything else.
     */
    public static final int   ERROR_DUPLICATE       = 1;    // 多重起動エラー

    public static final int   ERROR_FILE_MAKE_DIR   = 100;  // ディレクトリファイル作成エラー
    public static final int   ERROR_FILE_DIR        = 101;  // ディレクトリファイルエラー

    public static final int   ERROR_URL_CODE        = 200;  // URLエラー

    public static final int   ERROR_OTHER = 1000;

    private int m_iErrorCode = 0;

    /** 
     * コンストラクタ
     * @param   iErrorCode      エラーコード
     * @param   string          エラーメッセージ
     */
    public KobException(int iErrorCode, String string) {
        // Only this constructor appends a newline to the message. The cause-taking one keeps the
        // message as given.
        super(string + "\n");
        m_iErrorCode = iErrorCode;
    }

    /** 
     * コンストラクタ
     * @param   iErrorCode      エラーコード
     * @param   string          エラーメッセージ
     * @param   throwable       Throwable
     */
    public KobException(int iErrorCode, String string, Throwable throwable) {
        super(string, throwable);
        m_iErrorCode = iErrorCode;
    }

    public int getErrorCode() {
        return m_iErrorCode;
    }
}
