/*
 * Runs an external program with no input and captures its standard output and standard error as
 * strings. Exec starts the process, closes its stdin, drains each output stream on its own
 * InputStreamThread, waits for the process and then joins both threads. getOutput, getError and
 * getExitCode therefore give complete results only after Exec returns. The static helpers convert
 * between one command-line string and a list of arguments: makeCommand escapes and quotes
 * arguments in a form that persCommandLine splits back.
 */
package jp.renmeza.kob.lib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class KobProcess {

	/*---------------------------------------------
	内部クラス
	---------------------------------------------*/

	public class InputStreamThread extends Thread {
		/**
		 * Each thread copies one stream into a growable ByteBuffer until end of stream or an
		 * IOException; NEXT_SIZE is both the read chunk and the minimum growth step.
		 */
		private static final int NEXT_SIZE	= 16384;

		private ByteBuffer			m_ByteBuffer	= null;
		private InputStream			m_InputStream	= null;
		private DataInputStream		m_DataInputStream	= null;
		/**
		 * Set when a read throws; the loop then stops, so the captured text is only what arrived
		 * before the failure.
		 */
		private boolean				m_MyError	= false;

		public InputStreamThread( InputStream is ) {
			m_MyError	= false;
			m_InputStream = is;
			m_DataInputStream	= new DataInputStream( m_InputStream );
			m_ByteBuffer = ByteBuffer.allocate( NEXT_SIZE + 5 );
		}

		@Override
		public void run() {
			int 	iRead	= 0;
			byte[]	byteRead	= new byte[NEXT_SIZE];
			
			while ( true ) {
				try {
					iRead 	= m_DataInputStream.read( byteRead );
				} catch ( IOException e ) {
					m_MyError	= true;
					break;
				}

				if ( iRead < 0 ) {
					break;
				}

				// The buffer grows when a chunk would reach or pass the limit. Example: limit
				// 16389, position 16380 and a chunk of 16384 give a new capacity of 16389 + 16384
				// + 16384 + 5 = 49162. The old bytes are copied to offset 0, so position stays at
				// the end of the data.
				if ( m_ByteBuffer.limit() <= m_ByteBuffer.position() + iRead ) {
					ByteBuffer	byteBuffer	= ByteBuffer.allocate( m_ByteBuffer.limit() + iRead + NEXT_SIZE + 5 );
					copy( byteBuffer, m_ByteBuffer, 0, 0, m_ByteBuffer.position() );
					m_ByteBuffer	= byteBuffer;
				}

				m_ByteBuffer.put( byteRead, 0, iRead );

				try {
					Thread.sleep( 10 );
				} catch ( InterruptedException e ) {
				}
			}
		}

		/**
		 * Copies src bytes [src_start, src_end) into dest at dest_pos; clear() first opens dest to
		 * its full capacity. The position and limit of src are changed, and here the old buffer is
		 * dropped right after.
		 */
		public void copy( ByteBuffer dest, ByteBuffer src, int dest_pos, int src_start, int src_end ) {
			dest.clear();
			dest.position( dest_pos );
			src.position( src_start );
			src.limit( src_end );
			dest.put( src );
		}

		//----------------------------------------
		// 文字列取得
		//----------------------------------------
		public String getString() {
			// Decodes bytes 0..position with the platform default charset.
			return new String( m_ByteBuffer.array(), 0, m_ByteBuffer.position() );
		}

		public boolean isError() {
			return m_MyError;
		}

	}

	/*---------------------------------------------
	メンバ変数
	---------------------------------------------*/
	private OutputStream 		m_OutputStream 		= null;
	private InputStreamThread 	m_InputStreamOut 	= null;
	private InputStreamThread 	m_InputStreamError 	= null;
	private ProcessBuilder 		m_ProcessBuilder 	= null;
	private Process 			m_Process 			= null;

	/*---------------------------------------------
	コンストラクタ
	---------------------------------------------*/
	KobProcess() {
	}

	//--------------------------------------------
	// プロセスの開始
	//--------------------------------------------
	public int Exec( String strCommand  ) throws IOException, InterruptedException {
		// The whole string becomes the program name as a single argument and is not split at
		// spaces.
		return Exec( new String[]{ strCommand } );
	}
	public int Exec( List<String> listCommand ) throws IOException, InterruptedException {
		m_ProcessBuilder	= new ProcessBuilder( listCommand );
		return Exec();
	}
	public int Exec( String[] strCommand  ) throws IOException, InterruptedException {
		m_ProcessBuilder	= new ProcessBuilder( strCommand );

		return Exec();
	}
	private int Exec( ) throws IOException, InterruptedException {
		m_Process			= m_ProcessBuilder.start();

		try {
			Thread.sleep( 10 );
		} catch ( InterruptedException e ) {
		}
		
		m_OutputStream	= m_Process.getOutputStream();
		// Closing stdin gives the child an immediate end of input, so a program that reads stdin
		// does not wait for more.
		m_OutputStream.close();

		InputStream inputStreamOut		= m_Process.getInputStream();
		InputStream inputStreamError	= m_Process.getErrorStream();

		m_InputStreamOut	= new InputStreamThread( inputStreamOut );
		m_InputStreamError	= new InputStreamThread( inputStreamError );

		// Both streams are read while the process runs; reading them only after waitFor could
		// leave the child blocked on a full pipe.
		m_InputStreamOut.start();
		m_InputStreamError.start();

		m_Process.waitFor();

		m_InputStreamOut.join();
		m_InputStreamError.join();

		// Reports only read failures in the capture threads; the program's own exit status comes
		// from getExitCode.
		if ( m_InputStreamOut.isError() || m_InputStreamError.isError() ) {
			return 1;
		}

		return 0;
	}

	public int getExitCode() {
		return m_Process.exitValue();
	}

	//--------------------------------------------
	// 標準出力を取得
	//--------------------------------------------
	public String getOutput() {
		return m_InputStreamOut.getString();
	}

	//--------------------------------------------
	// 標準エラーを取得
	//--------------------------------------------
	public String getError() {
		return m_InputStreamError.getString();
	}

	//--------------------------------------------
	// コマンドライン文字列からコマンドリストを生成
	//--------------------------------------------
	public static List<String> persCommandLine( String strCommandLine ) {
		List<String> listResult 	= new ArrayList<String>();
		StringBuilder strBuf		= new StringBuilder();

		char	c;
		boolean bPreEn	= false;
		boolean bInDouble	= false;
		boolean bInSingle	= false;

		// Example: echo "a b" c yields echo, a b, an empty string and c. A closing quote ends its
		// token, so the space after it adds the empty buffer, as consecutive unquoted spaces do.
		for ( int i = 0; i < strCommandLine.length(); i++ ) {
			c 	= strCommandLine.charAt( i );
			switch ( c ) {
			case ' ':
				if ( bInDouble || bInSingle ) {
					strBuf.append( c );
				} else if ( bPreEn ) {
					strBuf.append( c );
				} else {
					listResult.add( strBuf.toString() );
					strBuf.setLength( 0 );
				}
				break;
			case '"':
				if ( bPreEn ) {
					strBuf.append( c );
				} else if ( bInSingle  ) {
					strBuf.append( c );
				} else if ( bInDouble ) {
					bInDouble	= false;
					listResult.add( strBuf.toString() );
					strBuf.setLength( 0 );
				} else {
					bInDouble	= true;
				}
				break;
			case '\'':
				if ( bPreEn ) {
					strBuf.append( c );
				} else if ( bInDouble ) {
					strBuf.append( c );
				} else if ( bInSingle ) {
					bInSingle	= false;
					listResult.add( strBuf.toString() );
					strBuf.setLength( 0 );
				} else {
					bInSingle	= true;
				}
				break;
			// A backslash sets bPreEn and skips the reset below, so the next character of any kind
			// is appended literally; a trailing backslash is dropped.
			case '\\':
				if ( bPreEn ) {
					strBuf.append( c );
					bPreEn	= false;
				} else {
					bPreEn	= true;
					continue;
				}
				break;
			default:
				strBuf.append( c );
				break;
			}
			bPreEn		= false;
		}

		if ( strBuf.length() > 0 ) {
			listResult.add( strBuf.toString() );
		}

		return listResult;
	}

	//--------------------------------------------
	// コマンドの無害化
	//--------------------------------------------
	public static String normalizeCommand( String strCommand ) {
		// Backslashes are doubled first, so the ones added for quotes and spaces are not doubled
		// again; a b'c becomes a\ b\'c.
		strCommand	= strCommand.replace( "\\", "\\\\" );
		strCommand	= strCommand.replace( "'", "\\'" );
		strCommand	= strCommand.replace( "\"", "\\\"" );
		strCommand	= strCommand.replace( " ", "\\ " );

		return strCommand;
	}

	public static String makeCommand( List<String> listCommand ) {
		String strResult	= "";

		if ( listCommand.size() >= 1 ) {
			strResult	= normalizeCommand( listCommand.get( 0 ) );
		}

		// 2番目以降は強引にくくります
		for ( int i = 1; i < listCommand.size(); i++ ) {
			// Example: [echo, a b] gives echo "a\ b", which persCommandLine splits back into echo
			// and a b.
			strResult	= strResult + " \"" + normalizeCommand( listCommand.get( i ) ) + "\"";
		}

		return strResult;
	}

}
