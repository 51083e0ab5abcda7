/*
 * Room type converter that maps a login URL String to bytes and back. Both directions pass the
 * data through EncryptUtil.encrypt with the key built by get() and use the platform default
 * charset.
 */
package jp.co.valviro.bconnect.architecture.repository.db.dao;

import androidx.room.TypeConverter;

import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.utils.EncryptUtil;
import jp.co.valviro.bconnect.utils.SPrefUtils;

public class LoggedInFacilityTypeConverter
{
    @TypeConverter
    public byte[] encryptLoginUrl(String loginUrlStr)
    {
        return EncryptUtil.encrypt(loginUrlStr.getBytes(), get());
    }

    @TypeConverter
    public String decryptLoginUrl(final byte[] loginUrlStrBytes)
    {
        return new String(EncryptUtil.encrypt(loginUrlStrBytes, get()));
    }

    /**
     * 2つの配列の値を交互に並べて鍵文字列を組み立てる
     */
    public static String get()
    {
        StringBuilder sb = new StringBuilder();
        // Alternates between the two arrays, taking even indices from BConnectApplication.VALUE
        // and odd ones from SPrefUtils.VALUE, in the order A0, B0, A1, B1.
        for(int i=0; i < BConnectApplication.VALUE.length + SPrefUtils.VALUE.length; i++){
            sb.append((char)(i%2==0 ? BConnectApplication.VALUE[i/2] : SPrefUtils.VALUE[i/2]));
        }
        return sb.toString();
    }
}
