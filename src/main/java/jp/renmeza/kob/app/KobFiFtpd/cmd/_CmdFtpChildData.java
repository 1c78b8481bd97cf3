/*
 * Holds the settings shared by FTP command handling: a pool of passive-mode listeners, limits and
 * timings, a template for renaming uploads that meet an existing file, external command lines for
 * downloads and mkdir, and the user table. The constructor passes every argument through its
 * setter, so derived state such as placeholder lists and command strings is built the same way as
 * on any later change. getPasvServer is synchronized and hands out the first idle listener that
 * accepts a client, replacing listener threads that have finished. No other member is
 * synchronized.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.renmeza.kob.app.KobFiFtpd.FtpUserData;
import jp.renmeza.kob.app.KobFiFtpd.PasvServer;
import jp.renmeza.kob.lib.KobProcess;

public class _CmdFtpChildData
{
	public static final int		SOCKET_MODE_NOMAL = 0;
	public static final int		SOCKET_MODE_EXPLICIT = 1;
	public static final int		SOCKET_MODE_IMPLICIT = 2;

	public static final int		FILE_EXISTS_MODE_OVERRIDE = 0;
	public static final int		FILE_EXISTS_MODE_CHANGEOWN = 1;
	public static final int		FILE_EXISTS_MODE_CHANGEEXISTING = 2;

	/**
	 * Each COUNT_n_FORMAT for n from 1 to 10 pads a counter with leading zeros to at least n
	 * digits. For example, COUNT_3_FORMAT formats 7 as 007 and 1234 as 1234, so longer numbers are
	 * not cut.
	 */
	public static final DecimalFormat	COUNT_0_FORMAT = new DecimalFormat( "" );
	public static final DecimalFormat	COUNT_1_FORMAT = new DecimalFormat( "0" );
	public static final DecimalFormat	COUNT_2_FORMAT = new DecimalFormat( "00" );
	public static final DecimalFormat	COUNT_3_FORMAT = new DecimalFormat( "000" );
	public static final DecimalFormat	COUNT_4_FORMAT = new DecimalFormat( "0000" );
	public static final DecimalFormat	COUNT_5_FORMAT = new DecimalFormat( "00000" );
	public static final DecimalFormat	COUNT_6_FORMAT = new DecimalFormat( "000000" );
	public static final DecimalFormat	COUNT_7_FORMAT = new DecimalFormat( "0000000" );
	public static final DecimalFormat	COUNT_8_FORMAT = new DecimalFormat( "00000000" );
	public static final DecimalFormat	COUNT_9_FORMAT = new DecimalFormat( "000000000" );
	public static final DecimalFormat	COUNT_10_FORMAT = new DecimalFormat( "0000000000" );

	/**
	 * Placeholder tokens that may appear in the rename template held in m_strExistsName. Each is
	 * matched as a literal substring.
	 */
	public static final String	REPLACE_EXISTS_NAME = "[[[NAME]]]";
	public static final String	REPLACE_EXISTS_EXT = "[[[EXT]]]";
	public static final String	REPLACE_EXISTS_DATETIME = "[[[DATETIME]]]";
	public static final String	REPLACE_EXISTS_DATE = "[[[DATE]]]";
	public static final String	REPLACE_EXISTS_TIME = "[[[TIME]]]";
	public static final String	REPLACE_EXISTS_YEAR = "[[[YEAR]]]";
	public static final String	REPLACE_EXISTS_MONTH = "[[[MONTH]]]";
	public static final String	REPLACE_EXISTS_DAY = "[[[DAY]]]";
	public static final String	REPLACE_EXISTS_HOUR = "[[[HOUR]]]";
	public static final String	REPLACE_EXISTS_MIN = "[[[MIN]]]";
	public static final String	REPLACE_EXISTS_SEC = "[[[SEC]]]";
	public static final String	REPLACE_EXISTS_MSEC = "[[[MSEC]]]";
	public static final String	REPLACE_EXISTS_NO = "[[[NO]]]";
	public static final String	REPLACE_EXISTS_NO0 = "[[[NO:0]]]";
	public static final String	REPLACE_EXISTS_NO1 = "[[[NO:1]]]";
	public static final String	REPLACE_EXISTS_NO2 = "[[[NO:2]]]";
	public static final String	REPLACE_EXISTS_NO3 = "[[[NO:3]]]";
	public static final String	REPLACE_EXISTS_NO4 = "[[[NO:4]]]";
	public static final String	REPLACE_EXISTS_NO5 = "[[[NO:5]]]";
	public static final String	REPLACE_EXISTS_NO6 = "[[[NO:6]]]";
	public static final String	REPLACE_EXISTS_NO7 = "[[[NO:7]]]";
	public static final String	REPLACE_EXISTS_NO8 = "[[[NO:8]]]";
	public static final String	REPLACE_EXISTS_NO9 = "[[[NO:9]]]";
	public static final String	REPLACE_EXISTS_NO10 = "[[[NO:10]]]";

	/**
	 * The non-numbered placeholders, built by an instance initializer in an anonymous ArrayList
	 * subclass. The serialVersionUID is there because ArrayList is Serializable.
	 * getOnlyReplaceExists reports matches in this list's order.
	 */
	public static final List<String>	REPLACE_EXISTS_LIST = new ArrayList<String>()
	{
		private static final long	serialVersionUID = 1L;
		{
			add( REPLACE_EXISTS_NAME );
			add( REPLACE_EXISTS_EXT );
			add( REPLACE_EXISTS_DATETIME );
			add( REPLACE_EXISTS_DATE );
			add( REPLACE_EXISTS_TIME );
			add( REPLACE_EXISTS_YEAR );
			add( REPLACE_EXISTS_MONTH );
			add( REPLACE_EXISTS_DAY );
			add( REPLACE_EXISTS_HOUR );
			add( REPLACE_EXISTS_MIN );
			add( REPLACE_EXISTS_SEC );
			add( REPLACE_EXISTS_MSEC );
		}
	};

	/**
	 * Maps each number placeholder to its padding format, and both [[[NO]]] and [[[NO:0]]] map to
	 * COUNT_0_FORMAT. Being a HashMap, its iteration order is unspecified, so callers cannot rely
	 * on the order of matches.
	 */
	public static final Map<String, DecimalFormat>	REPLACE_EXISTSNO_LIST = new HashMap<String, DecimalFormat>()
	{
		private static final long	serialVersionUID = 1L;
		{
			put( REPLACE_EXISTS_NO, COUNT_0_FORMAT );
			put( REPLACE_EXISTS_NO0, COUNT_0_FORMAT );
			put( REPLACE_EXISTS_NO1, COUNT_1_FORMAT );
			put( REPLACE_EXISTS_NO2, COUNT_2_FORMAT );
			put( REPLACE_EXISTS_NO3, COUNT_3_FORMAT );
			put( REPLACE_EXISTS_NO4, COUNT_4_FORMAT );
			put( REPLACE_EXISTS_NO5, COUNT_5_FORMAT );
			put( REPLACE_EXISTS_NO6, COUNT_6_FORMAT );
			put( REPLACE_EXISTS_NO7, COUNT_7_FORMAT );
			put( REPLACE_EXISTS_NO8, COUNT_8_FORMAT );
			put( REPLACE_EXISTS_NO9, COUNT_9_FORMAT );
			put( REPLACE_EXISTS_NO10, COUNT_10_FORMAT );
		}
	};

	/**
	 * Passive listener pool, one entry per configured port. A finished entry is removed by
	 * getPasvServer and a new instance is appended, so positions do not stay tied to the original
	 * port order.
	 */
	protected List<PasvServer>	m_listPasvServer = new ArrayList<PasvServer>();
	protected int				m_iTryPassCount = 0;
	protected int				m_iTryPassWait = 0;
	protected long				m_iCommandSize = 0;
	protected long				m_iDataSize = 0;
	protected long				m_iDataSlow = 0;
	protected long				m_iDataClose = 0;
	protected int				m_iDataSleep = 0;
	protected int				m_iFtpMode = 0;
	protected String			m_strDownloadMessage = "";
	protected int				m_iExistsMode = 0;
	protected String			m_strExistsName = "";
	protected int				m_iExistsMaxCount = 0;
	/**
	 * The two collections below are derived from m_strExistsName and are refreshed only by
	 * setExistsName.
	 */
	protected List<String>		m_listExistsReplace = new ArrayList<String>();
	protected Map<String, DecimalFormat>	m_mapExistsNoReplace = new HashMap<String, DecimalFormat>();
	/**
	 * List form and joined string form of the external commands; each pair is rebuilt together by
	 * its setter.
	 */
	protected List<String>		m_listCommandDownload = new ArrayList<String>();
	protected String			m_strCommandDownload = "";
	protected List<String>		m_listCommandMkdir = new ArrayList<String>();
	protected String			m_strCommandMkdir = "";

	protected Map<String, FtpUserData>	m_mapUser = new HashMap<String, FtpUserData>();

	/**
	 * Runs the setters instead of assigning fields, so the placeholder scan and command joining
	 * happen here too. The user entries are copied into this object's own map, so later changes to
	 * the caller's map are not seen, though the FtpUserData objects are shared.
	 */
	public _CmdFtpChildData( List<Integer> listPasvPort, String strPasvServer, int iPasvServerTimeout,
							int iPasvChildTimeout, Map<String, FtpUserData> mapUser,
							int iTryPassCount, int iTryPassWait,
							long iCommandSize, long iDataSize, long iDataSlow, long iDataClose,
							int iDataSleep, int iFtpMode, String strDownloadMessage,
							int iExistsMode, String strExistsName, int iExistsMaxCount,
							List<String> listCommandDownload, List<String> listCommandMkdir )
	{
		setPasvServer( listPasvPort, strPasvServer, iPasvServerTimeout, iPasvChildTimeout );

		setTryPassCount( iTryPassCount );
		setTryPassWait( iTryPassWait );
		setCommandSize( iCommandSize );
		setDataSize( iDataSize );
		setDataSlow( iDataSlow );
		setDataClose( iDataClose );
		setDataSleep( iDataSleep );
		setFtpMode( iFtpMode );
		setDownloadMessage( strDownloadMessage );
		setExistsMode( iExistsMode );
		setExistsName( strExistsName );
		setExistsMaxCount( iExistsMaxCount );
		setCommandDownload( listCommandDownload );
		setCommandMkdir( listCommandMkdir );

		m_mapUser.putAll( mapUser );
	}

	/**
	 * Returns which non-numbered placeholders occur anywhere in the template, in
	 * REPLACE_EXISTS_LIST order rather than template order. For example,
	 * "[[[DATE]]]_[[[NAME]]][[[EXT]]]" yields NAME, EXT, DATE. A null template throws
	 * NullPointerException from indexOf.
	 */
	public static List<String> getOnlyReplaceExists( String strExistsName )
	{
		String		strTarget = null;
		List<String>	listOnReplaceExists = new ArrayList<String>();

		for( int i = 0; i < REPLACE_EXISTS_LIST.size(); i ++ ){
			strTarget = REPLACE_EXISTS_LIST.get( i );
			if( strExistsName.indexOf( strTarget ) >= 0 ){
				listOnReplaceExists.add( strTarget );
			}
		}
		return listOnReplaceExists;
	}

	/**
	 * Same scan for number placeholders, keeping each found token with its format. Keys are tested
	 * independently and do not overlap, because "[[[NO]]]" is not a substring of "[[[NO:3]]]". So
	 * "[[[NAME]]]([[[NO:3]]])" yields only [[[NO:3]]] mapped to COUNT_3_FORMAT, and a template
	 * holding several number tokens yields all of them.
	 */
	public static Map<String, DecimalFormat> getOnlyReplaceExistsNo( String strExistsName )
	{
		String				strKey = null;
		DecimalFormat		decfValue = null;
		Map<String, DecimalFormat>	mapOnReplaceExistsNo = new HashMap<String, DecimalFormat>();

		Iterator<String>	it = REPLACE_EXISTSNO_LIST.keySet().iterator();
		while( it.hasNext() )
		{
			strKey = it.next();
			if( strExistsName.indexOf( strKey ) < 0 ){
				continue;
			}
			decfValue = REPLACE_EXISTSNO_LIST.get( strKey );

			mapOnReplaceExistsNo.put( strKey, decfValue );

		}
		return mapOnReplaceExistsNo;
	}


	/**
	 * Both builders are cleared first, so a caller sees empty ID and IP whenever null is returned.
	 * An SSL request fails at once if PasvServer reports no SSL support. Otherwise the loop skips
	 * listeners that are running, reuses NEW ones, replaces TERMINATED ones, and stops at the
	 * first whose startPasv gives a non-empty ID. With ports 5000 and 5001, where 5000 is running
	 * and 5001 is new, 5001 is started and returned. Synchronizing keeps two sessions from
	 * starting the same listener.
	 */
	public synchronized PasvServer getPasvServer( InetAddress inetAddress, StringBuilder strPasvID, StringBuilder strPasvIP, boolean bPasvSSL )
	{
		PasvServer	pasvServer = null;
		String		strID = null;

		strPasvID.setLength( 0 );
		strPasvIP.setLength( 0 );

		if( bPasvSSL && !PasvServer.isSSL() ){
			return null;
		}

		for( int i = 0; i < m_listPasvServer.size(); i ++ ){
			PasvServer pasvServerBuf = m_listPasvServer.get( i );

			try{
				if( !pasvServerBuf.isAlive() )
				{
					Thread.State state = pasvServerBuf.getState();
					// A finished thread cannot be started again, so a fresh instance from
					// newPasvServer takes its list slot, moved to the end. The index steps back so
					// the server shifted into this slot is still tried.
					if( state == Thread.State.TERMINATED ){
						m_listPasvServer.remove( i-- );
						pasvServerBuf = pasvServerBuf.newPasvServer();
						m_listPasvServer.add( pasvServerBuf );
					}else if( state != Thread.State.NEW ){
						continue;
					}

					StringBuilder strPasvIPBuf = new StringBuilder();
					// A null ID means this server refused the request, and an empty one that its
					// port could not be opened, so the loop moves on to the next port.
					strID = pasvServerBuf.startPasv( inetAddress, bPasvSSL, strPasvIPBuf );
					if( strID != null && !"".equals( strID ) ){
						pasvServer = pasvServerBuf;
						strPasvID.append( strID );
						strPasvIP.append( strPasvIPBuf );
						break;
					}
				}
			}catch( Exception e ){}
		}
		return pasvServer;
	}
	/**
	 * Returns the pool list itself, without synchronization, so callers share and can alter it.
	 */
	public List<PasvServer> getPasvServer()
	{
		return m_listPasvServer;
	}
	/**
	 * Rebuilds the pool with one new PasvServer per port, all with the same host and timeouts. A
	 * port listed twice gives two entries. Earlier entries are only dropped from the list.
	 */
	public void setPasvServer( List<Integer> listPasvServerPort, String strPasvServer,
								int iPasvServerTimeout, int iPasvChildTimeout )
	{
		int			iPasvPort = 0;
		PasvServer	pasvServer = null;

		m_listPasvServer.clear();

		for( int i = 0; i < listPasvServerPort.size(); i ++ ){
			iPasvPort = listPasvServerPort.get( i );
			pasvServer = new PasvServer( iPasvPort, strPasvServer, iPasvServerTimeout, iPasvChildTimeout );

			m_listPasvServer.add( pasvServer );
		}
	}


	public int getTryPassCount()
	{
		return m_iTryPassCount;
	}
	public void setTryPassCount( int iTryPassCount )
	{
		m_iTryPassCount = iTryPassCount;
	}

	public int getTryPassWait()
	{
		return m_iTryPassWait;
	}
	public void setTryPassWait( int iTryPassWait )
	{
		m_iTryPassWait = iTryPassWait;
	}

	public long getCommandSize()
	{
		return m_iCommandSize;
	}
	public void setCommandSize( long iCommandSize )
	{
		m_iCommandSize = iCommandSize;
	}

	public long getDataSize()
	{
		return m_iDataSize;
	}
	public void setDataSize( long iDataSize )
	{
		m_iDataSize = iDataSize;
	}


	public long getDataSlow()
	{
		return m_iDataSlow;
	}
	public void setDataSlow( long iDataSlow )
	{
		m_iDataSlow = iDataSlow;
	}


	public long getDataClose()
	{
		return m_iDataClose;
	}
	public void setDataClose( long iDataClose )
	{
		m_iDataClose = iDataClose;
	}

	public int getDataSleep()
	{
		return m_iDataSleep;
	}
	public void setDataSleep( int iDataSleep )
	{
		m_iDataSleep = iDataSleep;
	}

	public int getFtpMode()
	{
		return m_iFtpMode;
	}
	public void setFtpMode( int iFtpMode )
	{
		m_iFtpMode = iFtpMode;
	}

	public String getDownloadMessage()
	{
		return m_strDownloadMessage;
	}
	public void setDownloadMessage( String strDownloadMessage )
	{
		m_strDownloadMessage = strDownloadMessage;
	}

	public int getExistsMode()
	{
		return m_iExistsMode;
	}
	public void setExistsMode( int iExistsMode )
	{
		m_iExistsMode = iExistsMode;
	}

	public String getExistsName()
	{
		return m_strExistsName;
	}
	/**
	 * The only place the derived placeholder list and number map are refreshed. Assigning
	 * m_strExistsName any other way would leave them describing the old template.
	 */
	public void setExistsName( String strExistsName )
	{
		m_strExistsName = strExistsName;
		m_listExistsReplace.clear();
		m_listExistsReplace.addAll( getOnlyReplaceExists( strExistsName ) );

		m_mapExistsNoReplace.clear();
		m_mapExistsNoReplace.putAll( getOnlyReplaceExistsNo( strExistsName ) );
	}

	public int getExistsMaxCount()
	{
		return m_iExistsMaxCount;
	}
	public void setExistsMaxCount( int iExistsMaxCount )
	{
		m_iExistsMaxCount = iExistsMaxCount;
	}

	/**
	 * Both getters return the internal collections, not copies, so caller changes alter this
	 * object's state.
	 */
	public List<String> getExistsReplace()
	{
		return m_listExistsReplace;
	}
	public Map<String, DecimalFormat> getExistsNoReplace()
	{
		return m_mapExistsNoReplace;
	}

	public List<String> getCommandDownload()
	{
		return m_listCommandDownload;
	}
	public String getCommandDownloadString()
	{
		return m_strCommandDownload;
	}
	/**
	 * Copies the given list, then joins it with KobProcess.makeCommand. The string stays in step
	 * with the list only while the list is changed through this setter, since getCommandDownload
	 * exposes the live list.
	 */
	public void setCommandDownload( List<String> listCommandDownload )
	{
		m_listCommandDownload.clear();
		m_listCommandDownload.addAll( listCommandDownload );

		m_strCommandDownload = KobProcess.makeCommand( m_listCommandDownload );
	}

	public List<String> getCommandMkdir()
	{
		return m_listCommandMkdir;
	}
	public String getCommandMkdirString()
	{
		return m_strCommandMkdir;
	}
	/**
	 * Same copy-then-join rule as setCommandDownload, applied to the mkdir command.
	 */
	public void setCommandMkdir( List<String> listCommandMkdir )
	{
		m_listCommandMkdir.clear();
		m_listCommandMkdir.addAll( listCommandMkdir );

		m_strCommandMkdir = KobProcess.makeCommand( m_listCommandMkdir );
	}


	public Map<String, FtpUserData> getUser()
	{
		return m_mapUser;
	}
	/**
	 * Returns null for a user name that is not in the table.
	 */
	public FtpUserData getUser( String strUser )
	{
		return m_mapUser.get( strUser );
	}
	public void clearUser()
	{
		m_mapUser.clear();
	}
	/**
	 * Replaces the whole table. Because clearUser runs first, names absent from the new map are
	 * removed.
	 */
	public void setUser( Map<String, FtpUserData> mapUser )
	{
		clearUser();
		m_mapUser.putAll( mapUser );
	}
	/**
	 * Keys the entry by the object's own getUser value, so a second object with the same name
	 * replaces the first.
	 */
	public void addUser( FtpUserData objUser )
	{
		m_mapUser.put( objUser.getUser(), objUser );
	}
}
