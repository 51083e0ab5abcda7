/*
 * Extracts every file entry of a zip archive into the directory that holds the archive and returns
 * the files written. Directory entries and entries whose canonical path falls outside that
 * directory are skipped. Existing files are replaced, and parent folders are created as needed. A
 * missing source gives an empty list; I/O errors are logged and rethrown.
 */
package jp.co.calretec.expert.android.commons.utils.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.calretec.expert.android.commons.utils.LogEx;

public class ZipUtil
{
  /** ZIPファイルを同じディレクトリに解凍する
   */
  public static List<File> extractZip(File source) throws IOException
  {
    if (source.exists())
    {
      try (ZipFile zipFile = new ZipFile(source))
      {
        List<File> zipFiles = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements())
        {
          ZipEntry entry = entries.nextElement();
          // The entry name may contain subfolders or ".." segments; it is resolved against the
          // archive's folder and checked further down.
          File outputFile = new File(source.getParentFile(), entry.getName());
          LogEx.d("[extract zip] outputFile#path = " + outputFile.getAbsolutePath());
          // ディレクトリの場合は以下の処理をスキップする
          if (entry.isDirectory())
          {
            // Directory entries create nothing themselves, so an empty directory in the archive is
            // not recreated; folders appear only through mkdirs for files inside them.
            continue;
          }

          // 解凍先ディレクトリの外を指すエントリはスキップする
          String baseDirPath = source.getAbsoluteFile().getParentFile().getCanonicalPath() + File.separator;
          // The trailing separator stops a sibling folder with the same prefix from passing, e.g.
          // base "/data/a/" rejects "/data/ab/x", and "../x" canonicalizes to a path above the
          // base.
          if (!outputFile.getCanonicalPath().startsWith(baseDirPath))
          {
            LogEx.d("[extract zip] skip entry outside of target directory: " + entry.getName());
            continue;
          }

          BufferedInputStream bis = null;
          BufferedOutputStream bos = null;
          try
          {
            bis = new BufferedInputStream(zipFile.getInputStream(entry));
            if (outputFile.exists())
            {
              //存在したら一度消す
              outputFile.delete();
            }
            // サブフォルダ内のエントリは解凍先のフォルダを作成する
            outputFile.getAbsoluteFile().getParentFile().mkdirs();
            bos = new BufferedOutputStream(new FileOutputStream(outputFile));

            byte[] bytes = new byte[8192];
            int readLength = 0;
            while ((readLength = bis.read(bytes)) != -1)
            {
              bos.write(bytes, 0, readLength);
            }
            // The file is recorded only after its full copy; any failure rethrows, so the list is
            // never returned half-built.
            zipFiles.add(outputFile);
          } catch(FileNotFoundException e)
          {
            LogEx.e("extractZIP", e);
            throw e;
          }
          catch (IOException e)
          {
            LogEx.e("extractZIP", e);
            throw e;
          }finally
          {
            if (bis != null)
            {
              bis.close();
            }
            if (bos != null)
            {
              // Closing the buffered output stream flushes its last buffered bytes to the file.
              bos.close();
            }
          }
        }
        return zipFiles;
      }catch (Exception e)
      {
        LogEx.e("Error",e);
        throw e;
      }
    }
    // A missing source is not an error: the caller gets an empty list.
    return new ArrayList<>(0);
  }
}
