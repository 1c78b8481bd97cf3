package jp.renmeza.kob.app.KobFiFtpd.cmd;

/**
 *
 * @see <pre>STOU : Store File Uniquely : ユニークなファイル名でファイルアップロード</pre>
 */
public class CmdStou extends CmdStor {

	/**
	 * Same upload handling as STOR; only the command name differs.
	 */
	public CmdStou() {
		CMD = "STOU";
	}

}
