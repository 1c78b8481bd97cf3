/*
 * Prevents a second concurrent run by using a directory named strPrefix + "_koblock" under
 * strTmpdir as a lock. checkStartingDuplicate tries to create that directory, and success makes
 * this instance the owner. If the directory already exists, it runs "/bin/ps auxww" through
 * KobProcess and counts the output lines that contain strPsHitName. Exactly one match is taken to
 * mean the leftover directory is stale, so it is deleted and creation is retried. The flag
 * m_bMake, shared between the check and finalize, decides whether finalize removes the directory.
 */
package jp.renmeza.kob.lib;

import java.io.File;
import java.io.IOException;

/**
 * 多重起動防止クラス<br>
 * 指定ディレクトリに同じ名称のディレクトリが存在すれば自分が多重起動したと判断する<br>
 * 多重起動防止用のディレクトリを作成できなければ自分が多重起動したと判断する<br>
 * 存在するディレクトリは再作成しようとしてそれが失敗すれば、また多重起動したと判断する<br>
 *
 */
public class KobDuplicate {

    /** テスト時にはpsを実行しない */
    boolean m_bTest = false;

    /** 多重起動防止用のディレクトリを作成したか */
    private boolean m_bMake = false;

    /** 多重起動防止用のディレクトリを作成対象 */
    private File    m_fileMyTmpdir = null;

    /**
     * コンストラクタ<br>
     */
    public KobDuplicate() {
        m_bMake = false;
    }

    /**
     * デストラクタ<br>
     *
     */
    @Override
    public void finalize () {
        System.out.print("call KobDuplicate::finalize() !!\n");
        // Only an instance that created (or, in test mode, adopted) the lock deletes it, so a
        // refused second run leaves the first run's lock in place. This runs only when the garbage
        // collector finalizes the object.
        if (m_bMake) {
            m_fileMyTmpdir.delete();
        }
    }

    /**
     * 多重起動チェック実行
     * @param strTmpdir     多重起動防止用のディレクトリを作成する領域
     * @param strPrefix     多重起動防止用のディレクトリの先頭文字列
     * @param strPsHitName  プロセス一覧にこの文字列があれば多重起動とみなす
     * @return              多重起動ではない＝true、 多重起動＝false
     */
    public boolean checkStartingDuplicate(String strTmpdir, String strPrefix, String strPsHitName) throws KobException {

        /** 多重起動防止用のディレクトリ名を作成 */
        m_fileMyTmpdir = new File(strTmpdir,(strPrefix + "_koblock"));

        // The loop goes round again only after a stale directory is deleted. Every other path
        // returns or throws.
        while (true) {
            /** ディレクトリが存在しない */
            if (!m_fileMyTmpdir.exists()) {
                try {
                    /** ディレクトリを自分で作れなければ多重起動とみなす */
                    if (!m_fileMyTmpdir.mkdir()) {
                        // mkdir failing counts as a duplicate, for example when another process
                        // creates the directory between exists() and mkdir().
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }

                /** 他に多重起動なし */
                m_bMake = true;
                return true;
            }

            /** 多重起動防止用ディレクトリが作成できない */
            if (!m_fileMyTmpdir.isDirectory()) {
                // The path exists but is not a directory, e.g. a regular file of that name. This
                // is reported as an exception rather than as a duplicate.
                throw new KobException(KobException.ERROR_DUPLICATE, "ロックディレクトリが作成できません。" + "[" + m_fileMyTmpdir + "]");
            }

            /** テストの場合の処理 */
            if (m_bTest) {
                // m_bTest is false unless something in this package sets it; when set, an existing
                // lock directory is adopted without any ps check.
                m_bMake = true ;
                return true;
            }

            /** ps 実行領域 */
            KobProcess      kobProcess = new KobProcess();
            int             iError = 0;
            String[]        strCheckProcessCommand;
            {
                strCheckProcessCommand = new String[]{"no exec"};
                try {
                    strCheckProcessCommand = new String[]{"/bin/ps","auxww"};
                    // A non-zero result from Exec means ps could not be run. ps's own exit status
                    // is checked separately below.
                    iError = kobProcess.Exec(strCheckProcessCommand);
                    if (iError != 0) {
                        throw new KobException(KobException.ERROR_DUPLICATE, "プログラムの実行に失敗しました。" + "[" + strCheckProcessCommand[0] + "]");
                    }

                /** Exec のエラーは失敗 */
                } catch (IOException e) {
                    throw new KobException(KobException.ERROR_DUPLICATE, "プログラムの実行に失敗しました。" + "[" + strCheckProcessCommand[0] + "]",e);
                } catch (InterruptedException e) {
                    throw new KobException(KobException.ERROR_DUPLICATE, "プログラムの実行に失敗しました。" + "[" + strCheckProcessCommand[0] + "]",e);
                }
            }

            /** ps の実行結果を取得 */
            int             iExitCode = kobProcess.getExitCode();
            String          strOutput = kobProcess.getOutput();

            /** ps のエラーは失敗 */
            if (iExitCode != 0) {
                throw new KobException(KobException.ERROR_DUPLICATE, "実行プログラムがエラーになりました。" + "[" + strCheckProcessCommand[0] + "]");
            }


            /** ps の出力から対象名を含む行を数える */
            String[]            strBufArray = strOutput.split("\n");
            // Counts lines that contain the name anywhere, the process's own line included. A
            // count of 1 is taken as this process alone. Both 0 and 2 or more return false.
            int                 iCount = 0;
            for (int i=0; i<strBufArray.length; i++) {
                if (strBufArray[i].indexOf(strPsHitName) >= 0) {
                    iCount++;
                }
            }
            // すでに同じもの（自分以外のもの）があります
            if (iCount != 1) {
                return false;
            }
            // 自分だけなら残っているディレクトリを削除して作成からやり直す
            m_fileMyTmpdir.delete();
        }
    }
}
