/*
 * XCWD alias that reuses CmdCwd's behaviour under another command name.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

/**
 *
 * @see <pre>XCWD : ディレクトリの移動</pre>
 */
public class CmdXCwd extends CmdCwd {

	public CmdXCwd() {
		CMD = "XCWD";
	}

}
