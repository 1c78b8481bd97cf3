/*
 * Opens a new passive data listener for the session and replies with the address and port the
 * client should connect to. Any earlier listener is released first, so the session keeps only the
 * newest one. getPasvServer fills the two StringBuilders with the ID and the address text.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

/***
 * 	PASV command
 *
 */
public class CmdPasv extends _CmdExtends{
	public CmdPasv(){
		CMD = "PASV";
	}

	@Override
	public int getCommandMode() {
		return COMMAND_MODE_LOGIN_AFTER;
	}

	@Override
	public _CmdFtpStatus Start(_CmdFtpChildData objCmdFtpChildData,_CmdFtpChildDynamicData objCmdFtpChildDynamicData,String strKey,String strValue) throws Exception{

		/** Discard the current Pasv object **/
		if(objCmdFtpChildDynamicData.getPasvServer() != null){
       		objCmdFtpChildDynamicData.getPasvServer().childClose(objCmdFtpChildDynamicData.getPasvID());
       		objCmdFtpChildDynamicData.setPasvServer(null);

       		// The old ID is cleared so a stale value is not kept if opening the new listener
       		// fails.
       		objCmdFtpChildDynamicData.setPasvID("");
		}

		StringBuilder strPasvBuf	= new StringBuilder();	//	receives the Pasv ID
		StringBuilder strPasvIP		= new StringBuilder();	//	receives XXX,XXX,XXX,XXX,PORT,PORT
		// The listener is requested for the control socket's peer address, and the session's PROT
		// flag is passed along with it.
		objCmdFtpChildDynamicData.setPasvServer(objCmdFtpChildData.getPasvServer(
				objCmdFtpChildDynamicData.getSocket().getInetAddress(),
				strPasvBuf,
				strPasvIP,
				objCmdFtpChildDynamicData.isProt()));

		if(objCmdFtpChildDynamicData.getPasvServer() == null){
			return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_OPEN,"Pasv Open Error.");
		}else{
			// LIST and RETR later use this ID to fetch the accepted data socket.
			objCmdFtpChildDynamicData.setPasvID(strPasvBuf.toString());
			return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_PASV,"Entering Passive Mode (" + strPasvIP.toString() + ").");
		}

	}

}
