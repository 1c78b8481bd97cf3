/*
 * Holds key=value settings in which each key maps to every value it was given, in the order read,
 * and converts them on demand. load parses text lines into these lists; loadMerge appends another
 * stream's values and loadChange replaces the lists of the keys that stream contains. Scalar
 * getters take a key's first or last value, depending on m_bFirst. They parse it and fall back to
 * the caller's default on a missing key, a parse failure or an out-of-range result. List getters
 * return every value, optionally split by a regular expression, and the numeric list getters
 * expand low-high ranges.
 */
package jp.renmeza.kob.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class KobProperties extends HashMap<String, List<String>> {

	//------------------------------------------------
	// メンバ変数
	//------------------------------------------------
	private static final long serialVersionUID = 1L;

	/**
	 * When true, scalar getters use the first value of a repeated key, otherwise the last; the
	 * no-argument constructor chooses the last.
	 */
	private boolean				m_bFirst			= false;

	//------------------------------------------------
	// コンストラクタ
	//------------------------------------------------
	public KobProperties() {
		m_bFirst	= false;
	}

	public KobProperties( boolean bFirst ) {
		m_bFirst	= bFirst;
	}

	public String getProperty( String strKey ) {
		return getProperty( strKey, null );
	}

	public String getProperty( String strKey, String strDefault ) {
		return getPropertyString( strKey, strDefault );
	}

	public String getPropertyString( String strKey, String strDefault ) {
		List<String>	listBuf	= getPropertyArray( strKey );
		String	strResult	= _getProperty( listBuf );
		// Null means the key has no values at all; an empty value "" is returned as is, not
		// replaced by the default.
		if ( strResult == null ) {
			return strDefault;
		}

		return strResult;
	}

	public List<String> getPropertyArray( String strKey ) {
		return getPropertyArray( strKey, null );
	}

	/**
	 * Returns a new list, so changing it leaves the map untouched; a missing key gives an empty
	 * list. strToken is a regular expression for String.split and every piece is trimmed, e.g.
	 * values "1, 2" and "3" with token "," give 1, 2 and 3.
	 */
	public List<String> getPropertyArray( String strKey, String strToken ) {
		List<String> listOrg	= this.get( strKey );
		List<String> listBuf	= null;
		
		if ( listOrg == null ) {
			listBuf	= new ArrayList<String>();
		} else {
			listBuf	= new ArrayList<String>( listOrg );
		}

		if ( strToken == null ) {
			return listBuf;
		}

		List<String>	listResult	= new ArrayList<String>();
		for ( int i = 0; i < listBuf.size(); i++ ) {
			String strBuf = listBuf.get( i );
			String[] arrayStringBuf	= strBuf.split( strToken );
			for ( int j = 0; j < arrayStringBuf.length; j++ ) {
				listResult.add( arrayStringBuf[j].trim() );
			}
		}

		return listResult;
	}

	//------------------------------------------------
	// getPropertyArrayInt()
	//------------------------------------------------
	public List<Integer> getPropertyArrayInt( String strKey ) {
		return getPropertyArrayInt( strKey, null, -1, -1 );
	}
	public List<Integer> getPropertyArrayInt( String strKey, int iMin, int iMax ) {
		return getPropertyArrayInt( strKey, null, iMin, iMax );
	}
	public List<Integer> getPropertyArrayInt( String strKey, String strToken ) {
		return getPropertyArrayInt( strKey, strToken, -1, -1 );
	}
	/**
	 * Each element is a number or a range split at "-", using only the first and last pieces:
	 * "3-6" gives 3, 4, 5, 6, "1-2-5" gives 1 to 5 and "6-3" gives nothing. A failed parse skips
	 * that element alone; a leading minus leaves an empty first piece, so "-5" is skipped.
	 */
	public List<Integer> getPropertyArrayInt( String strKey, String strToken, int iMin, int iMax ) {
		List<String>	listTarget	= getPropertyArray( strKey, strToken );
		List<Integer>	listResult	= new ArrayList<Integer>();

		for ( int i = 0; i < listTarget.size(); i++ ) {
			String strBuf	= listTarget.get( i );
			String[] arrayBuf = strBuf.split( "-" );
			try {
				if ( arrayBuf.length == 1 ) {
					int iBuf	= Integer.parseInt( strBuf );

					// Passing -1 for either bound turns the bound check off; otherwise a number
					// outside [iMin, iMax] is dropped.
					if ( iMin == -1 || iMax == -1 || ( iBuf >= iMin && iBuf <= iMax ) ) {
						listResult.add( iBuf );
					}
				} else if ( arrayBuf.length > 0 ) {
					int	iMiniBuf	= Integer.parseInt( arrayBuf[0] );
					int	iMaxBuf	= Integer.parseInt( arrayBuf[ arrayBuf.length - 1 ] );

					// A range is kept whole only if both ends lie within the bounds; with bounds
					// 1..10, "2-5" is kept and "8-12" is dropped entirely.
					if ( iMin == -1 || iMax == -1 || ( iMiniBuf >= iMin && iMiniBuf <= iMax && iMaxBuf >= iMin && iMaxBuf <= iMax ) ) {
						// The j >= iMiniBuf guard ends the loop when j++ wraps past
						// Integer.MAX_VALUE to a negative value, so a range ending at MAX_VALUE
						// terminates.
						for ( int j = iMiniBuf; j <= iMaxBuf && j >= iMiniBuf; j++ ) {
							listResult.add( j );
						}
					}
				}
			} catch ( Exception ex ) {
			}
		}

		return listResult;
	}

	//------------------------------------------------
	// getPropertyArrayLong()
	//------------------------------------------------
	public List<Long> getPropertyArrayLong( String strKey ) {
		return getPropertyArrayLong( strKey, null, -1, -1 );
	}
	public List<Long> getPropertyArrayLong( String strKey, long iMin, long iMax ) {
		return getPropertyArrayLong( strKey, null, iMin, iMax );
	}
	public List<Long> getPropertyArrayLong( String strKey, String strToken ) {
		return getPropertyArrayLong( strKey, strToken, -1, -1 );
	}
	/**
	 * Same rules as getPropertyArrayInt with long parsing and bounds, including -1 turning the
	 * bound check off.
	 */
	public List<Long> getPropertyArrayLong( String strKey, String strToken, long iMin, long iMax ) {
		List<String>	listTarget	= getPropertyArray( strKey, strToken );
		List<Long>	listResult	= new ArrayList<Long>();

		for ( int i = 0; i < listTarget.size(); i++ ) {
			String strBuf	= listTarget.get( i );
			String[] arrayBuf = strBuf.split( "-" );
			try {
				if ( arrayBuf.length == 1 ) {
					long iBuf	= Long.parseLong( strBuf );

					if ( iMin == -1 || iMax == -1 || ( iBuf >= iMin && iBuf <= iMax ) ) {
						listResult.add( iBuf );
					}
				} else if ( arrayBuf.length > 0 ) {
					long	iMiniBuf	= Long.parseLong( arrayBuf[0] );
					long	iMaxBuf	= Long.parseLong( arrayBuf[ arrayBuf.length - 1 ] );

					if ( iMin == -1 || iMax == -1 || ( iMiniBuf >= iMin && iMiniBuf <= iMax && iMaxBuf >= iMin && iMaxBuf <= iMax ) ) {
						for ( long j = iMiniBuf; j <= iMaxBuf && j >= iMiniBuf; j++ ) {
							listResult.add( j );
						}
					}
				}
			} catch ( Exception ex ) {
			}
		}

		return listResult;
	}

	//------------------------------------------------
	// getPropertyArrayShort()
	//------------------------------------------------
	public List<Short> getPropertyArrayShort( String strKey ) {
		return getPropertyArrayShort( strKey, null, (short)-1, (short)-1 );
	}
	public List<Short> getPropertyArrayShort( String strKey, short iMin, short iMax ) {
		return getPropertyArrayShort( strKey, null, iMin, iMax );
	}
	public List<Short> getPropertyArrayShort( String strKey, String strToken ) {
		return getPropertyArrayShort( strKey, strToken, (short)-1, (short)-1 );
	}
	/**
	 * Same rules as getPropertyArrayInt; the counter is a short, and the j >= iMiniBuf guard also
	 * catches wraparound past Short.MAX_VALUE.
	 */
	public List<Short> getPropertyArrayShort( String strKey, String strToken, short iMin, short iMax ) {
		List<String>	listTarget	= getPropertyArray( strKey, strToken );
		List<Short>	listResult	= new ArrayList<Short>();

		for ( int i = 0; i < listTarget.size(); i++ ) {
			String strBuf	= listTarget.get( i );
			String[] arrayBuf = strBuf.split( "-" );
			try {
				if ( arrayBuf.length == 1 ) {
					short iBuf	= Short.parseShort( strBuf );

					if ( iMin == -1 || iMax == -1 || ( iBuf >= iMin && iBuf <= iMax ) ) {
						listResult.add( iBuf );
					}
				} else if ( arrayBuf.length > 0 ) {
					short	iMiniBuf	= Short.parseShort( arrayBuf[0] );
					short	iMaxBuf	= Short.parseShort( arrayBuf[ arrayBuf.length - 1 ] );

					if ( iMin == -1 || iMax == -1 || ( iMiniBuf >= iMin && iMiniBuf <= iMax && iMaxBuf >= iMin && iMaxBuf <= iMax ) ) {
						for ( short j = iMiniBuf; j <= iMaxBuf && j >= iMiniBuf; j++ ) {
							listResult.add( j );
						}
					}
				}
			} catch ( Exception ex ) {
			}
		}

		return listResult;
	}

	//------------------------------------------------
	// getProperty
	//------------------------------------------------
	public int getProperty( String strKey, int iDefault, int iMin, int iMax ) {
		// The type of the default selects the overload: getProperty(k, 5) is int, 5L long, 5.0
		// double, 5.0f float, and a short default needs a cast.
		return getPropertyInt( strKey, iDefault, iMin, iMax );
	}

	public int getProperty( String strKey, int iDefault ) {
		return getPropertyInt( strKey, iDefault );
	}

	public long getProperty( String strKey, long iDefault, long iMin, long iMax ) {
		return getPropertyLong( strKey, iDefault, iMin, iMax );
	}

	public long getProperty( String strKey, long iDefault ) {
		return getPropertyLong( strKey, iDefault );
	}

	public short getProperty( String strKey, short iDefault, short iMin, short iMax ) {
		return getPropertyShort( strKey, iDefault, iMin, iMax );
	}

	public short getProperty( String strKey, short iDefault ) {
		return getPropertyShort( strKey, iDefault );
	}

	public double getProperty( String strKey, double iDefault, double iMin, double iMax ) {
		return getPropertyDouble( strKey, iDefault, iMin, iMax );
	}

	public double getProperty( String strKey, double iDefault ) {
		return getPropertyDouble( strKey, iDefault );
	}

	public float getProperty( String strKey, float iDefault, float iMin, float iMax ) {
		return getPropertyFloat( strKey, iDefault, iMin, iMax );
	}

	public float getProperty( String strKey, float iDefault ) {
		return getPropertyFloat( strKey, iDefault );
	}

	public boolean getProperty( String strKey, boolean bDefault ) {
		return getPropertyBoolean( strKey, bDefault );
	}

	public boolean getPropertyBoolean( String strKey, boolean bDefault ) {
		// With default true, every value except a case-insensitive "false", including a missing
		// key, gives true; with default false only "true" gives true, so "yes" or "1" yield the
		// default either way.
		String strBuf = getProperty( strKey );
		if ( bDefault ) {
			return !"false".equalsIgnoreCase( strBuf );
		}
		
		return "true".equalsIgnoreCase( strBuf );
	}

	public int getPropertyInt( String strKey, int iDefault, int iMin, int iMax ) {
		// An out-of-range result returns iDefault without checking it against the range; with
		// range 1..10 a value of 20 returns the default even if that is 0.
		int	iResult	= getPropertyInt( strKey, iDefault );
		if ( iResult < iMin || iResult > iMax ) {
			return iDefault;
		}

		return iResult;
	}

	public int getPropertyInt( String strKey, int iDefault ) {
		try {
			// Values are trimmed at load, so " 5 " parses; any exception, such as for "5.0" or an
			// overflowing number, returns iDefault.
			String strBuf	= getProperty( strKey );
			if ( strBuf == null ) {
				return iDefault;
			}

			return Integer.parseInt( strBuf );
		} catch ( Exception e ) {
			return iDefault;
		}
	}

	public short getPropertyShort( String strKey, short iDefault, short iMin, short iMax ) {
		short	iResult	= getPropertyShort( strKey, iDefault );
		if ( iResult < iMin || iResult > iMax ) {
			return iDefault;
		}

		return iResult;
	}

	public short getPropertyShort( String strKey, short iDefault ) {
		try {
			String strBuf	= getProperty( strKey );
			if ( strBuf == null ) {
				return iDefault;
			}

			return Short.parseShort( strBuf );
		} catch ( Exception e ) {
			return iDefault;
		}
	}

	public long getPropertyLong( String strKey, long iDefault, long iMin, long iMax ) {
		long	iResult	= getPropertyLong( strKey, iDefault );
		if ( iResult < iMin || iResult > iMax ) {
			return iDefault;
		}

		return iResult;
	}

	public long getPropertyLong( String strKey, long iDefault ) {
		try {
			String strBuf	= getProperty( strKey );
			if ( strBuf == null ) {
				return iDefault;
			}

			return Long.parseLong( strBuf );
		} catch ( Exception e ) {
			return iDefault;
		}
	}

	public double getPropertyDouble( String strKey, double iDefault, double iMin, double iMax ) {
		// "NaN" parses to NaN, which fails both comparisons, so it passes the range check and is
		// returned.
		double	iResult	= getPropertyDouble( strKey, iDefault );
		if ( iResult < iMin || iResult > iMax ) {
			return iDefault;
		}

		return iResult;
	}

	public double getPropertyDouble( String strKey, double iDefault ) {
		try {
			String strBuf	= getProperty( strKey );
			if ( strBuf == null ) {
				return iDefault;
			}

			return Double.parseDouble( strBuf );
		} catch ( Exception e ) {
			return iDefault;
		}
	}

	public float getPropertyFloat( String strKey, float iDefault, float iMin, float iMax ) {
		float	iResult	= getPropertyFloat( strKey, iDefault );
		if ( iResult < iMin || iResult > iMax ) {
			return iDefault;
		}

		return iResult;
	}

	public float getPropertyFloat( String strKey, float iDefault ) {
		try {
			String strBuf	= getProperty( strKey );
			if ( strBuf == null ) {
				return iDefault;
			}

			return Float.parseFloat( strBuf );
		} catch ( Exception e ) {
			return iDefault;
		}
	}

	// 同じキーが複数ある場合、m_bFirst なら最初の値、そうでなければ最後の値
	private String _getProperty( List<String> l ) {
		if ( l.size() == 0 ) {
			return null;
		}

		if ( m_bFirst ) {
			return l.get( 0 );
		}

		return l.get( l.size() - 1 );
	}

	public synchronized void loadMerge( InputStream inStream ) throws IOException {
		// A key new to this map takes over the temporary instance's list; an existing key gets the
		// new values appended, so a=1 followed by a merged a=2 gives [1, 2] and getProperty
		// returns 2 unless m_bFirst is set.
		KobProperties p	= new KobProperties();
		p.load( inStream );
		Iterator<String> it 	= p.keySet().iterator();

		while ( it.hasNext() ) {
			String strKey	= it.next();
			List<String>	listAddBuf	= p.get( strKey );
			List<String>	listBuf		= super.get( strKey );
			if ( listBuf == null ) {
				super.put( strKey, listAddBuf );
				continue;
			}

			for ( int i = 0; i < listAddBuf.size(); i++ ) {
				listBuf.add( listAddBuf.get( i ) );
			}
		}
	}

	public synchronized void loadChange( InputStream inStream ) throws IOException {
		// Each key in the stream has its whole list replaced by the stream's values; keys absent
		// from the stream keep their old values.
		KobProperties p	= new KobProperties();
		p.load( inStream );
		Iterator<String> it 	= p.keySet().iterator();

		while ( it.hasNext() ) {
			String strKey	= it.next();
			List<String>	listAddBuf	= p.get( strKey );
			super.put( strKey, listAddBuf );
		}
	}

	/**
	 * Reads with the platform default charset; because values are appended to existing lists,
	 * loading twice into the same instance accumulates values.
	 */
	public synchronized void load( InputStream in ) throws IOException, NumberFormatException, StringIndexOutOfBoundsException {
		InputStreamReader 	isr		= null;
		BufferedReader 		br		= null;

		try {
			String 		strLine 	= null;
			String[] 	strSplitArray 	= null;
			String 		strKey 		= null;
			String 		strValue 	= null;
			
			isr		= new InputStreamReader( in );
			br		= new BufferedReader( isr );

			while ( ( strLine = br.readLine() ) != null ) {
				// Trimming before the checks makes indented "#" lines comments and whitespace-only
				// lines blank.
				strLine 	= strLine.trim();

				if ( strLine.length() <= 0 ) {
					// 長さが０
					continue;
				} else if ( strLine.charAt( 0 ) == '#' ) {
					// コメント行
					continue;
				} else {
					// Splits at the first "=" only, so url=a=b gives key url and value a=b, and
					// key= gives an empty value that still counts as a value.
					strSplitArray = strLine.split( "=", 2 );

					if ( strSplitArray.length <= 1 ) {
						continue;	// 区切りが存在しない不正な行
					}
					
					strKey 		= strSplitArray[0].trim();
					strValue 	= strSplitArray[1].trim();

					List<String> listBuf	= super.get( strKey );
					if ( listBuf == null ) {
						listBuf	= new ArrayList<String>();
						super.put( strKey, listBuf );
					}

					listBuf.add( strValue );
				}
			}
		} finally {
			// Closing the reader also closes the wrapped stream, so the caller's InputStream is
			// closed when load returns; errors on close are ignored.
			if ( isr != null ) {
				try {
					isr.close();
				} catch ( Exception ex ) {
				}
			}

			if ( br != null ) {
				try {
					br.close();
				} catch ( Exception ex ) {
				}
			}
		}
	}

}
