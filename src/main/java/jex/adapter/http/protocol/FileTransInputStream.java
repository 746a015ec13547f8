/*
 * Joins several input streams into one that reads them back to back, in the order they were added.
 * Each stream is closed as soon as it reports end of stream. Both protocol sides build one with
 * the serialised JSON header first and the file streams after it.
 */
package jex.adapter.http.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import jex.util.JexUtil;

public class FileTransInputStream extends InputStream {

    /**
     * _in is the stream now being read, and _list holds the streams still waiting in FIFO order.
     */
    private InputStream       _in   = null;
    private List<InputStream> _list = new LinkedList<InputStream>();

    public void add(InputStream in) {
        if (_in == null) {
            _in = in;
        } else {
            _list.add(in);
        }
    }

    @Override
    public int available() throws IOException {
        // The total is the sum of every remaining part, not just the current one.
        int result = _in != null ? _in.available() : 0;
        for (InputStream in : _list) {
            result += in.available();
        }
        return result;
    }

    /**
     * Only the single-byte read is overridden, so bulk reads inherited from InputStream go through
     * this method byte by byte.
     */
    public int read() throws IOException {
        int nResult = -1;
        // 1.若输入流为空,则返回-1
        if (_in == null) { return -1; }
        // 2.获取数据
        nResult = _in.read();
        // 3.若有数据则返回数据
        if (nResult != -1) {
            return nResult;
        } else {
            // 4.如果数据已经读完
            // 4.1关闭流
            try {
                _in.close();
            } catch (Throwable e) {
            }
            // For example, take a 2-byte part and then a 1-byte part. Reads 1 and 2 come from the
            // first part. Read 3 hits -1, closes it and returns the second part's byte. Read 4
            // hits -1 with nothing queued and returns -1.
            _in = null;
            // 4.2 获取下一个流
            if (_list.size() > 0) {
                _in = _list.remove(0);
            } else {
                return -1;
            }
        }
        // 5.循环处理其他的流
        while (true) { // 处理完还有流
            // 5.1读取数据
            nResult = _in.read();
            if (nResult != -1) {// 5.2如果在同一个流中读取不到数据则关闭流并继续读取
                break;
            }
            // 5.2.1关闭流
            try {
                _in.close();
            } catch (Throwable e) {
            }
            _in = null;
            // 5.2.2 获取下一个流
            if (_list.size() > 0) {
                _in = _list.remove(0);
            } else {
                nResult = -1;
                break;
            }
        }
        // Once every part is used up, _in stays null and later calls return -1 at once.
        return nResult;
    }

    /**
     * Closes the current part and every queued one, then empties the queue; it declares no
     * IOException.
     */
    public void close() {
        JexUtil.close(_in);
        for (InputStream in : _list) {
            JexUtil.close(in);
        }
        _list.clear();
    }

}
