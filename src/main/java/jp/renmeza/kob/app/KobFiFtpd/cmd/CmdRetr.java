/*
 * Answers RETR by sending the configured download message over the passive data connection,
 * whatever file name was requested. It follows the same order as LIST: require a PASV listener,
 * fetch the accepted data socket by ID, send the opening status on the control connection, then
 * write and close the data stream. The listener is then released and cleared from the session.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

import java.io.OutputStream;
import java.net.Socket;

/***
 * 	RETR command: always sends the configured download message.
 *
 */
public class CmdRetr extends _CmdExtends{
	public CmdRetr(){
		CMD = "RETR";
	}

	@Override
	public int getCommandMode() {
		return COMMAND_MODE_LOGIN_AFTER;
	}

	@Override
	public _CmdFtpStatus Start(_CmdFtpChildData objCmdFtpChildData,_CmdFtpChildDynamicData objCmdFtpChildDynamicData,String strKey,String strValue) throws Exception{

		if(objCmdFtpChildDynamicData.getPasvServer() == null){
			return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_PROCESS_COMMAND,"Not Process.");
		}

		_CmdFtpStatus objCmdFtpStatus = null;

		Socket socket = null;

		try{

			socket	= objCmdFtpChildDynamicData.getPasvServer().getChildSocket(objCmdFtpChildDynamicData.getPasvID());
			if(socket == null){
	       		//	Close the Pasv/Port object
	       		objCmdFtpChildDynamicData.getPasvServer().end(objCmdFtpChildDynamicData.getPasvID());
	       		return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_CLOSE,"Connection Error Close.");
			}

			// The size given here is the byte length of the same bytes written below, so the
			// announced count matches what is sent.
			objCmdFtpChildDynamicData.sendFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_OPEN,"Opening BINARY mode data connection for shutdown.log ("+ objCmdFtpChildData.getDownloadMessage().getBytes().length +"bytes).");

			OutputStream outputStream = null;

			try{

				outputStream = socket.getOutputStream();

				outputStream.write(objCmdFtpChildData.getDownloadMessage().getBytes());
				outputStream.flush();

				// Set only after the write and flush succeed; if either throws, the exception
				// leaves Start after cleanup.
				objCmdFtpStatus = new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_TRUE_CLOSE,"File send OK.");

			}finally{

				if(outputStream != null){
					try{outputStream.close();}catch(Exception e){}
					outputStream = null;
				}
			}

		}finally{
       		//	Close the Pasv/Port object
       		objCmdFtpChildDynamicData.getPasvServer().childClose(objCmdFtpChildDynamicData.getPasvID());
       		// As with LIST, each PASV serves one transfer.
       		objCmdFtpChildDynamicData.setPasvServer(null);

	       	if(socket != null && !socket.isClosed()){
	       		socket.close();
	    	}
		}

		return objCmdFtpStatus;
	}
}
