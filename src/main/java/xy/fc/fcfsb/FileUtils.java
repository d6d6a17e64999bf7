/*
 * Creates directories and files and copies streams under a base directory, which starts as the
 * external storage root followed by "/". Every method joins SDPath and its argument by plain
 * string joining, so callers pass relative paths with their own separators. inputSD chains the
 * others: it makes the directory, creates the file and copies the stream into it.
 */
package xy.fc.fcfsb;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	/**
	 * Ends in "/", so "fcroms/" + "mario.nes" resolves to root/fcroms/mario.nes.
	 */
	private String SDPath;

	public FileUtils() {
		// 得到当前外部存储设备的目录
		// /SDCARD
		SDPath = Environment.getExternalStorageDirectory() + "/";
	}

	public String getSDPath() {
		return SDPath;
	}

	public void setSDPath(String sDPath) {
		SDPath = sDPath;
	}

	/**
	 * 在SD卡上创建文件
	 * 
	 * @throws java.io.IOException
	 */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPath + fileName);

		// createNewFile's false result for an existing file is ignored, so that file is returned
		// and opening it for output truncates it.
		file.createNewFile();
		return file;
	};

	/**
	 * 在SD卡上创建目录
	 * 
	 * @param dirName
	 */
	public File createSDDir(String dirName) {
		File dir = new File(SDPath + dirName);
		// mkdir creates only the last path level and its result is ignored; the parent must
		// already exist.
		dir.mkdir();
		return dir;
	};

	/**
	 * 判断文件是否存在
	 * 
	 */
	public boolean isFileExist(String fileName) {
		File file = new File(SDPath + fileName);
		return file.exists();
	};

	/**
	 * @Description: 将一个InputStream里面的数据写入到SD卡中
	 * 
	 */
	public File inputSD(String path, String fileName, InputStream input) {

		File f = null;
		OutputStream output = null;
		try {
			createSDDir(path);
			// 创建文件
			f = createSDFile(path + fileName);
			// 创建文件的输出流
			output = new FileOutputStream(f);
			// 定义一个缓冲区
			byte[] b = new byte[4096];
			// 定义一个变量来获取读取流当中的内容
			int j = 0;
			// 循环读取
			while ((j = input.read(b)) != -1) {
				// Writes only the j bytes read, since the last read may fill just part of the
				// buffer.
				output.write(b, 0, j);
			}
			// 清空缓存
			output.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
			// Deletes the partial file and returns null, so null tells the caller the copy failed.
			if (f != null) {
				f.delete();
			}
			f = null;
		} finally {
			try {
				// 关闭文件输出流
				if (output != null) {
					output.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return f;
	}

}
