/*
 * Network helpers that first check for an active connection, then fetch a URI with a short connect
 * and read timeout. The result is either decoded into a Bitmap or copied into the caller's stream.
 * Failures are swallowed and reported as null or 0.
 */
package com.fenvera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

public class NetUtil {
	// http 연결시도 timeout값 (초)
	private final static int nTimeOut = 3;

	// network가 연결되어 있는지 체크
	public final static boolean isNetworkConnected(Context con) {
		try {
			// 인터넷 가용 체크한다.
			ConnectivityManager connect = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connect.getActiveNetworkInfo();
			// Any active network counts as connected, whether or not it can reach the host; an
			// exception during the lookup also yields false.
			if (null != netInfo) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	// uri의 이미지를 Bitmap으로 다운로드 (실패시 null)
	public final static Bitmap downloadBitmap(Context con, URI uri) {
		Bitmap bm = null;
		try {
			// 인터넷 가용 체크한다.
			if (isNetworkConnected(con)) {
				URL url = uri.toURL();
				URLConnection conn = url.openConnection();
				// nTimeOut is in seconds, so 3 becomes 3000 ms, applied separately to connecting
				// and to each read.
				conn.setConnectTimeout(nTimeOut * 1000);
				conn.setReadTimeout(nTimeOut * 1000);
				InputStream is = conn.getInputStream();
				bm = BitmapFactory.decodeStream(is);
				is.close();
			}
		} catch (Exception e) {
		}
		return bm;
	}

	// uri의 내용을 os에 기록하고 기록한 바이트 수를 반환 (실패시 0)
	public final static int downloadFile(Context con, URI uri, OutputStream os) {
		int size = 0;
		InputStream is = null;
		try {
			if (!isNetworkConnected(con))
				return 0;

			URL url = uri.toURL();
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(nTimeOut * 1000);
			conn.setReadTimeout(nTimeOut * 1000);
			is = conn.getInputStream();

			final int BUF_SIZE = 1024 * 100;
			byte[] buf = new byte[BUF_SIZE];
			int numBytesRead;
			// Copies in chunks of up to 102400 bytes until read returns -1 at the end of the
			// stream, adding each chunk to the running count.
			do {
				numBytesRead = is.read(buf);
				if (numBytesRead > 0) {
					os.write(buf, 0, numBytesRead);
					size += numBytesRead;
				}
			} while (numBytesRead > 0);
		} catch (Exception e) {
			// Any failure reports 0, even if some bytes were already written to os, so a zero
			// result covers both failures and empty content.
			size = 0;
		} finally {
			try { if (is != null) is.close(); } catch (Exception e) {}
		}
		return size;
	}
}
