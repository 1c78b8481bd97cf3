package jp.renmeza.kob.app.KobFiFtpd.cmd;

/**
 * Result of one command: the reply code and message to send, and an end flag.
 */
public class _CmdFtpStatus {

    /**
     * ステータスコード
     */
    private int m_iCode = 0;

    /**
     * メッセージ
     */
    private String m_strMessage = "";

    /**
     * 終了フラグ
     */
    private boolean m_bEnd = false;

    /**
     * 終了フラグ
     * <br />
     * @param なし
     * @return 終了フラグ
     * @exception なし
     */
    public boolean isEnd() {
        return m_bEnd;
    }

    /**
     * 終了フラグ
     * <br />
     * @param bEnd 終了フラグ
     * @return なし
     * @exception なし
     */
    public void setEnd(boolean bEnd) {
        m_bEnd = bEnd;
    }

    /**
     * コンストラクタ
     *
     * @param iCode FTPステータスコード
     * @param strMessage
     * @exception なし
     */
    public _CmdFtpStatus(int iCode, String strMessage) {
        // The end flag defaults to false.
        this(iCode, strMessage, false);
    }

    /**
     * コンストラクタ
     *
     * @param iCode FTPステータスコード
     * @param strMessage
     * @param bEnd 終了フラグ
     * @exception なし
     */
    public _CmdFtpStatus(int iCode, String strMessage, boolean bEnd) {
        m_iCode = iCode;
        m_strMessage = strMessage;
        m_bEnd = bEnd;
    }

    /**
     * @return m_iCode
     */
    public int getCode() {
        return m_iCode;
    }

    /**
     * @param iCode セットする m_iCode
     */
    public void setCode(int iCode) {
        // Code and message stay mutable, so a handler can adjust its reply after constructing the
        // status.
        m_iCode = iCode;
    }

    /**
     * @return strMessage
     */
    public String getMessage() {
        return m_strMessage;
    }

    /**
     * @param strMessage セットする m_strMessage
     */
    public void setMessage(String strMessage) {
        m_strMessage = strMessage;
    }
}
