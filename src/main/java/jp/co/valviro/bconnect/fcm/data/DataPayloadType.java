/*
 * Enumerates payload kinds, each tied to the string used in incoming data; getByValue maps such a
 * string back to its constant and returns null for null or unknown input.
 */
package jp.co.valviro.bconnect.fcm.data;

import org.apache.commons.lang3.StringUtils;

/**
 * アプリ用のFcmから送付されるデータのペイロードの種別
 */
public enum DataPayloadType {
  Default("default");///< 標準のタイプ

  private String mValue;

  DataPayloadType(String value) {
    mValue = value;
  }

  public static DataPayloadType getByValue(String value) {
    if (value == null) {
      return null;
    }
    for (DataPayloadType type : values()) {
      if (StringUtils.equals(type.getValue(), value)) {
        return type;
      }
    }

    return null;
  }

  public String getValue() {
    return mValue;
  }
}
