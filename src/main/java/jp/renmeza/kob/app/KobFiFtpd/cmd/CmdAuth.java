package jp.renmeza.kob.app.KobFiFtpd.cmd;

import java.io.IOException;
import java.io.OutputStream;

import jp.renmeza.kob.lib.KobLog;
import jp.renmeza.kob.lib.Thread.KobServerThread;

/***
 * 	AUTH command: switches the control connection to SSL.
 *
 */
public class CmdAuth extends _CmdExtends{
	public CmdAuth(){
		CMD = "AUTH";
	}


	@Override
	public int getCommandMode() {
		return COMMAND_MODE_LOGIN_BEFORE;
	}


	/**
	 * Replies are normally returned for the caller to send. On success the 234 is written here
	 * directly and null is returned.
	 */
	@Override
	public _CmdFtpStatus Start(_CmdFtpChildData objCmdFtpChildData,_CmdFtpChildDynamicData objCmdFtpChildDynamicData,String strKey,String strValue) throws Exception{

		if(objCmdFtpChildData.getFtpMode() == _CmdFtpChildData.SOCKET_MODE_IMPLICIT){
			return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_PROCESS_COMMAND,"SSL is the mode already.");
		}

		if (!KobServerThread.isSupport(strValue)){
			return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_PROCESS_COMMAND,"SSL is the mode already.");
		}

		// Taken before changeSSL so the 234 reply goes out on the stream that existed before the
		// switch.
		OutputStream outputStream	= objCmdFtpChildDynamicData.getOutputStream();

		// A null from changeSSL means the switch failed. The client then gets 530 and nothing is
		// written here.
		if (objCmdFtpChildDynamicData.changeSSL() == null){
			return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_LOGIN,"Error SSL.");
		}

		sendFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_CHANGE_SSL,"Proceed with negotiation.",outputStream);

		// The reply has already been sent on the original stream
		return null;
	}


	/**
	 * Sends an FTP status line to the given stream.
	 * @param iCode -FTP status code
	 * @param strMessage -FTP status message
	 * @param outputStream -OutputStream
	 * @throws IOException
	 */
	public void sendFtpStatus(int iCode,String strMessage,OutputStream outputStream) throws IOException{

		// Builds "<code> <message>", e.g. 234 gives "234 Proceed with negotiation.".
		StringBuilder sb = new StringBuilder();
		sb.append(iCode);
		sb.append(" ");
		sb.append(strMessage);

		sendln(sb.toString(),outputStream);

	}

	/**
	 * Sends a line terminated by CRLF to the given stream.
	 * @param strSend -text to send
	 * @param outputStream -OutputStream
	 * @throws IOException
	 */
	public void sendln(String strSend,OutputStream outputStream) throws IOException{
		StringBuilder sb = new StringBuilder();
		sb.append(strSend);
		sb.append("\r\n");

		send(sb.toString(),outputStream);

	}
	/**
	 * Sends the text as is to the given stream.
	 * @param strSend -text to send
	 * @param outputStream -OutputStream
	 * @throws IOException
	 */
	public void send(String strSend,OutputStream outputStream) throws IOException{
		KobLog.Logput(KobLog.LEVEL_TRACE,"Send Command >>>>> "+strSend.trim());
		// getBytes uses the platform default charset. The flush keeps the reply from waiting in a
		// buffer.
		outputStream.write(strSend.getBytes());
		outputStream.flush();
	}

}
