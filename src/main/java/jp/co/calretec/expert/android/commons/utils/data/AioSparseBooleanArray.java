package jp.co.calretec.expert.android.commons.utils.data;

import android.util.SparseBooleanArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * シリアライズ可能なSparseBooleanArray
 */
public class AioSparseBooleanArray extends SparseBooleanArray implements Serializable {

    /**
     * readObject compares this against the first long in the stream, so changing it rejects data
     * written earlier. Streams headed by it hold the count in one byte.
     */
    private static final long serialVersionUID = -5668810052846978003L;

    /**
     * writeObject writes this first and the count as an int, so more than 255 entries come back.
     */
    private static final long INT_SIZE_VERSION = serialVersionUID + 1;

    /**
     * deserialize
     */
    private void readObject(ObjectInputStream is) throws IOException{
        //バージョンの比較
        long readVersion = is.readLong();
        if (readVersion != serialVersionUID && readVersion != INT_SIZE_VERSION) {
            throw new IOException("serial version mismatch.");
        }

        //個数の読み出し
        int size = readVersion == INT_SIZE_VERSION ? is.readInt() : is.read();

        //設定値読み出し
        for (int i = 0; i < size; i++) {
            int key = is.readInt();
            boolean value = is.readBoolean();

            put(key, value);
        }
    }

    /**
     * serialize
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
        // Layout is INT_SIZE_VERSION, count via writeInt(), then an int key and a boolean per entry.
        // readObject must read in exactly this order.
        final int size = size();

        //バージョンの書き込み
        os.writeLong(INT_SIZE_VERSION);

        //個数の書き出し
        os.writeInt(size);

        //設定値書き出し
        for (int i = 0; i < size; i++) {
            int key = keyAt(i);
            os.writeInt(key);
            os.writeBoolean(get(key));
        }
    }
}
