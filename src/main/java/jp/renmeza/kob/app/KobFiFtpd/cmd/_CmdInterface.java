package jp.renmeza.kob.app.KobFiFtpd.cmd;

/**
 * One FTP command handler. getCmd names the command word that Start handles with the given
 * argument.
 */
public abstract interface _CmdInterface {

    /**
     * コマンドを返す
     *
     * @param なし
     * @return コマンド
     * @exception なし
     */
    public abstract String getCmd();
    public abstract int getCommandMode();

    /**
     * コマンド処理メイン処理
     *
     * @param objFtpCData _CmdFtpChildData
     * @param objFtpUData _CmdFtpChildDynamicData
     * @param strCmd コマンド
     * @param strValue コマンドに対し引数値
     * @return _CmdFtpStatus 処理結果
     * @exception Exception
     */
    public abstract _CmdFtpStatus Start(
            _CmdFtpChildData objFtpCData
            ,_CmdFtpChildDynamicData objFtpUData
            , String strCmd
            , String strValue
    ) throws Exception ;
}
