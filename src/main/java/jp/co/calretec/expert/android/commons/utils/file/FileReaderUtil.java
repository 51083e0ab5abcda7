/*
 * Reads files from disk in two ways: readCSV turns each text line into an array of comma-separated
 * cells, and loadImage decodes an image file into a Bitmap. Both check that the file exists first,
 * but readCSV throws FileNotFoundException when it is missing while loadImage returns null.
 */
package jp.co.calretec.expert.android.commons.utils.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.co.calretec.expert.android.commons.utils.LogEx;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class FileReaderUtil
{
  /**
   * CSVのロード
   * @param file ファイル
   * @param charsetName 文字コード
   * @return csv行ごとのArrayList、読み込みエラー時はnull <br>
   * TODO ダブルコーテーションで囲われたカラムに対応
   */
  public static ArrayList<String[]> readCSV(File file, String charsetName)
      throws FileNotFoundException, UnsupportedEncodingException
  {
    if (!file.exists())
    {
      throw new FileNotFoundException(file.getAbsolutePath() + " is not found.");
    }
    FileInputStream is = null;
    InputStreamReader reader = null;
    BufferedReader buf = null;
    try
    {
      is = new FileInputStream(file);
      reader = new InputStreamReader(is,charsetName);
      buf = new BufferedReader(reader);
      ArrayList<String[]> rows = new ArrayList<>();
      String line;
      try
      {
        while ((line = buf.readLine()) != null)
        {
          // splitPreserveAllTokens keeps empty cells, so "a,,b" gives ["a","","b"] and a trailing
          // comma adds an empty last cell; quotes are not parsed, so "\"x,y\"" becomes two cells.
          String[] rowArr = StringUtils.splitPreserveAllTokens(line,",");
          rows.add(rowArr);
        }
      }catch (IOException e)
      {
        LogEx.e("Error",e);
        // A read error partway through drops the rows already collected and returns null instead
        // of a partial list.
        return null;
      }
      return rows;
    }finally
    {
      IOUtils.closeQuietly(buf);
      IOUtils.closeQuietly(reader);
      IOUtils.closeQuietly(is);
    }
  }

  /** 画像ファイルをロードする。
   *
   * @param filePath ファイルのフルパスを指定する
   * @return ロードされたBitmap。ファイルが存在しない場合はnull
   */
  public static Bitmap loadImage(String filePath)
  {
    File imageFile = new File(filePath);
    if(imageFile.exists())
    {
      FileInputStream fi = null;
      try
      {
        fi = new FileInputStream(imageFile);
        // BitmapFactory.decodeStream returns null when the bytes are not a decodable image, so
        // null here also means undecodable, not only missing.
        return BitmapFactory.decodeStream(fi);
      }
      catch (FileNotFoundException e)
      {
        LogEx.e("Error", e);
        return null;
      }
      finally
      {
        jp.co.calretec.expert.android.commons.utils.IOUtils.safetyClose(fi);
      }
    }
    return null;
  }
}
