/*
 * Downloads a URL either as text or into a file under external storage. downFile and downLoadFile
 * share one result code: -1 for failure, 1 when the file already exists, 0 when it was written.
 * Both first check with isInsideDir that the name resolves inside the target directory, then check
 * whether the file exists, and only then connect. downFile copies the stream itself, while
 * downLoadFile hands it to FileUtils.inputSD.
 */
package xy.fc.fcfsb;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownLoader {
	/**
	 * Overwritten by downLoadText and downLoadFile; downFile uses a local URL instead.
	 */
	private URL url = null;
	/**
	 * 根据url下载文件，前提是这个文件当中的内容是文本，函数的返回值就是文件当中的内容
	 */
	public String downLoadText(String strurl) {

		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		try {
			url = new URL(strurl);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			br = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));
			String line = "";
			while ((line = br.readLine()) != null) {
				// readLine strips line endings, so the lines are joined with nothing between them;
				// on any exception the text read so far is returned, possibly "".
				sb.append(line);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {

			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}

		}

		return sb.toString();

	}

	/**
	 * 返回值：0下载成功，-1下载失败，1文件已经存在
	 */
	public int downFile(String url, String path, String fileName)
			throws IOException {
		InputStream is = null;
		FileOutputStream FOS = null;
		FileUtils fileutils = new FileUtils();
		// Blocks names that escape the directory: with base /sdcard/fcroms/, "../a.nes" resolves
		// to /sdcard/a.nes and returns -1.
		if (!isInsideDir(fileutils.getSDPath() + path, fileName)) {
			return -1;
		}
		// The path is relative because FileUtils adds SDPath itself.
		if (fileutils.isFileExist(path + fileName)) {
			return 1;
		} else {
			try {
				URL Url = new URL(url);
				URLConnection conn = Url.openConnection();
				// 这里开启了实际的连接
				conn.connect();
				// 获取远程连接的输入流
				is = conn.getInputStream();
				// 获取远程连接的文件的大小
				int filesize = conn.getContentLength();

				// getContentLength gives -1 when the length is unknown, so only an explicit length
				// of 0 is rejected.
				if (filesize == 0) {
					return -1;

				}

				if (is == null) {
					return -1;
				}

				// The directory has to exist before FileOutputStream can create the file in it.
				fileutils.createSDDir(path);
				FOS = new FileOutputStream(
						fileutils.getSDPath() + path + fileName);
				// 构建写入到文件的输出流

				byte buf[] = new byte[1024];
				// buffer的大小设为1024
				int numread;
				while ((numread = is.read(buf)) != -1) {
					FOS.write(buf, 0, numread);
				}
				// finally still closes both streams before this result is returned.
				return 0;
			} catch (IOException e) {
				e.printStackTrace();
				// Removes the partial file, then control falls through to return -1.
				new File(fileutils.getSDPath() + path + fileName).delete();
			} finally {
				// 关闭输入流和输出流
				try {
					if (FOS != null) {
						FOS.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return -1;
		}
	}


	/**
	 * 根据url下载文件，前提是这个文件当中的内容是二进制数据，返回值：0下载成功，-1下载失败，1文件已经存在
	 */
	public int downLoadFile(String strurl, String path, String fileName) {

		InputStream inputstream = null;
		FileUtils fileutils = new FileUtils();
		if (!isInsideDir(fileutils.getSDPath() + path, fileName)) {
			return -1;
		}
		if (fileutils.isFileExist(path + fileName)) {
			return 1;
		} else {
			try {
				url = new URL(strurl);
				HttpURLConnection urlConn = (HttpURLConnection) url
						.openConnection();
				Log.d("getContentLength",
						String.valueOf(urlConn.getContentLength()));

				inputstream = urlConn.getInputStream();
				// inputSD returns null when the copy failed and has already deleted the partial
				// file.
				File resultFile = fileutils.inputSD(path, fileName, inputstream);
				if (resultFile == null) {
					return -1;
				}
				return 0;
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {

				try {
					if (inputstream != null) {
						inputstream.close();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			return -1;
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Adding the separator to the prefix rejects
	 * a sibling such as "fcroms2" and an empty name that resolves to the base itself, and any I/O
	 * error counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String fileName) {
		try {
			File base = new File(baseDir).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

}
