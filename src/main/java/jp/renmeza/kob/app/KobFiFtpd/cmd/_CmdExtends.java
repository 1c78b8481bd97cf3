/*
 * Base for the commands. It holds the command-mode constants and the CMD name returned by getCmd,
 * which the subclasses shown here set in their constructors.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

public abstract class _CmdExtends implements _CmdInterface {

	public static int COMMAND_MODE_FREE = 1;
	public static int COMMAND_MODE_LOGIN_BEFORE = 2;
	public static int COMMAND_MODE_LOGIN = 3;
	public static int COMMAND_MODE_LOGIN_AFTER = 0;

	protected String CMD = "";
	@Override
	public String getCmd() { return CMD; }
}
