/*
 * Adds an interrupt-tolerant join: myJoin(int) waits up to the given milliseconds and reports
 * whether the thread still runs, and myJoin() repeats this in one-second steps until the thread
 * ends.
 */
package jp.renmeza.kob.lib.Thread;

public class KobThread extends Thread
{
  //======================================================================
  // [ myJoin:Boolean ]
  //======================================================================
  public boolean myJoin( int iSleep )
  {
  	// スレッド待機
  	try
  	{
      // スレッドが終了するまで待機
      this.join( iSleep );
    }
    catch( InterruptedException ie )
    {
    	// iSleepミリ秒待機
    	try
    	{
        Thread.sleep( iSleep );
      }
      catch( InterruptedException se )
      {
      }
    }

    return this.isAlive();
  }

  //======================================================================
  // [ myJoin:Void ]
  //======================================================================
  public void myJoin()
  {
  	// スレッド待機
  	while( myJoin( 1000 ) )
  	{
  	}
  }

}
