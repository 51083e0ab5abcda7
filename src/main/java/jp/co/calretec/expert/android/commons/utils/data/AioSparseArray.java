package jp.co.calretec.expert.android.commons.utils.data;

import android.util.Pair;
import android.util.SparseArray;

import com.annimon.stream.Stream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * シリアライズ可能なSparseArray
 */
public class AioSparseArray<T> extends SparseArray<T> implements Serializable {

    /**
     * readObject compares the first long of the stream with this, so changing it makes every stream
     * written earlier fail with IOException. Streams headed by it hold the count in one byte.
     */
    private static final long serialVersionUID = 3084433574607548995L;

    /**
     * writeObject writes this first and the count as an int, so more than 255 entries come back.
     */
    private static final long INT_SIZE_VERSION = serialVersionUID + 1;

    /**
     * デシリアライズ
     * @param is ストリーム
     * @throws IOException IOEx
     * @throws ClassNotFoundException 例外
     */
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        //バージョンの比較
        long readVersion = is.readLong();
        if (readVersion != serialVersionUID && readVersion != INT_SIZE_VERSION) {
            throw new IOException("serial version mismatch");
        }

        //個数の読み出し
        int size = readVersion == INT_SIZE_VERSION ? is.readInt() : is.read();

        //設定値読み出し
        for (int i = 0; i < size; i++) {
            int key = is.readInt();
            @SuppressWarnings("unchecked")
            T value = (T) is.readObject();
            // SparseArray is not Serializable, so its no-arg constructor runs on deserialization
            // and the array starts empty. Entries come back only through this put.
            this.put(key, value);
        }
    }

    /**
     * シリアライズ
     * @param os ストリーム
     * @throws IOException IOEx
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
        // The count goes out through writeInt() after INT_SIZE_VERSION and is read back with
        // readInt(). Those two calls must stay paired, as must key-then-value order for each entry.
        final int size = this.size();

        //バージョンの書き込み
        os.writeLong(INT_SIZE_VERSION);

        //個数の書き出し
        os.writeInt(size);

        //設定値書き出し
        for (int i = 0; i < size; i++) {
            int key = this.keyAt(i);
            os.writeInt(key);
            os.writeObject(this.get(key));
        }
    }

    /**
     * Mapに変換する
     * @return Entry(Map)
     */
    public LinkedHashMap<Integer, T> toMap() {
        LinkedHashMap<Integer, T> map = new LinkedHashMap<>(size());

        // keyAt walks keys in ascending order, so the map's iteration order is sorted by key.
        for (int i = 0; i < size(); i++) {
            int key = keyAt(i);
            T value = get(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Streamに変換する
     * @return キーと値のPairのStream
     */
    public Stream<Pair<Integer, T>> toStream() {
        List<Pair<Integer, T>> list = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            int key = keyAt(i);
            T value = get(key);
            Pair<Integer, T> pair = new Pair<>(key, value);
            list.add(pair);
        }
        return Stream.of(list);
    }

}
