/*
 * Runs a background update check for the web application's library folder and is shared through a
 * lazily built singleton. The constructor finds the application root from the classpath root, cut
 * just before WEB-INF. After checkDownLibrary starts the thread, each cycle reads a version line
 * from versionUrl and compares it with the first line of the local version file. If they differ,
 * it downloads the zip to a temporary file, writes the new version locally, unpacks the zip into
 * the library folder through CompressFile, and deletes the zip. Each cycle then sleeps for min
 * minutes. Clearing flag ends the loop and drops the singleton.
 */
package com.selledor.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class CheckLibrary {
	/**
	 * Created by getInstance and set back to null by the checking thread when flag turns false, so
	 * a later getInstance builds a fresh instance whose isStart is false.
	 */
	private static CheckLibrary c_intance = null;

	public synchronized static CheckLibrary getInstance() {
		if (c_intance == null)
			c_intance = new CheckLibrary();
		return c_intance;
	}

	private boolean isUpdated = false;// 是否更新
	/* 每隔min分钟检测一次是否更新 */
	private int min = 600;

	public void setMin(int min) {
		this.min = min;
	}

	private boolean isStart = false;// 是否启动了检测类线程

	public boolean getIsStart() {
		return isStart;
	}

	private boolean flag = true;// 启动检测类标志

	public void setFlag(boolean value) {
		flag = value;
	}

	private String filePath = "";// 当前文件所在路径
	private String netVersion = "";// 网络上版本文件的版本号

	/* 当前版本的文件名及其路径名 */
	private String LocalVerFileName = "library/version.txt";
	/* 本地临时更新文件及路径 */
	private String tmpLocalFile = "tmp/library.zip";
	/* 解压后的目标路径 */
	private String upzipLocalPath = "library";

	/* 基准路径 */
	private String baseUrl = "http://203.0.113.10:8283/tcService/";
	/**
	 * Rebuilds both download URLs from the new base, so calling it after setVersionUrl or
	 * setUpdateUrl discards the values those set.
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		this.versionUrl = baseUrl + "download/version.txt";
		this.updateUrl = baseUrl + "download/library.zip";
	}
	/* 版本更新说明文件路径 */
	private String versionUrl = baseUrl + "download/version.txt";
	public void setVersionUrl(String versionUrl) {
		this.versionUrl = versionUrl;
	}
	/* 更新升级文件路径 */
	private String updateUrl = baseUrl + "download/library.zip";
	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	private CheckLibrary() {
		System.out.println("启动检测更新版本！");
		/* 获得当前文件所在路径 */
		String tmpPath = getClass().getResource("/").toString();
		System.out.println("tmpPath:" + tmpPath);
		try {
			tmpPath = URLDecoder.decode(tmpPath,"GBK");
		} catch (UnsupportedEncodingException e) {
			System.out.println(e.toString());
		}
		// For "file:/C:/app/WEB-INF/classes/", dropping five characters gives
		// "/C:/app/WEB-INF/classes/". The ":/" test then drops the slash before the drive letter,
		// giving "C:/app/WEB-INF/classes/". The cut below leaves "C:/app/".
		if (tmpPath.indexOf("file") == 0) {
			tmpPath = tmpPath.substring(5);
			if (tmpPath.indexOf(":/") != -1) {
				tmpPath = tmpPath.substring(1);
			}
		}
		// If the path holds no WEB-INF, indexOf returns -1 and substring throws, so construction
		// and getInstance fail.
		tmpPath = tmpPath.substring(0, tmpPath.indexOf("WEB-INF"));
		filePath = tmpPath;
		System.out.println("filePath:" + filePath);
	}

	/**
	 * 检测更新动作是否启动
	 */
	public void checkDownLibrary() {
		// isStart is set before the thread starts, so later calls on the same instance start no
		// second thread.
		if (!isStart) {
			isStart = true;
			/* 加载Library */
			new Thread() {
				public void run() {
					loadUpdateLibrary();
				}
			}.start();
		}
	}

	/**
	 * 加载及启动Library。定时检查更新
	 */
	private void loadUpdateLibrary() {
		isStart = true;

		if (min <= 0) {
			return;
		}

		while (true) {
			// flag is read only at the top of each cycle, so clearing it takes effect after the
			// current sleep ends.
			if (!flag) {// 如果标志退出检测
				if (!flag)
					c_intance = null;
				return;
			}

			// 获取新文件的描述信息，主要是获取描述新版本的版本号
			URL url = null;
			InputStream is = null;
			InputStreamReader isr = null;
			BufferedReader netVer = null;

			try {
				/* 获取新的版本号 */
				url = new URL(this.versionUrl);
				is = url.openStream();
				isr = new InputStreamReader(is);
				netVer = new BufferedReader(isr);
				/* 读取服务上最版本号 */
				String netVerStr = netVer.readLine();
				/* 读取本地版本文件中的信息 */
				String localVerStr = getNowVer();
				/* 比较两者是否一致 */
				if (netVerStr.equals(localVerStr)) {
					System.out.println("当前文件是最新版本！" + netVerStr);
					isUpdated = false;
				} else {
					System.out.println("在更新文件,现在开始更新！当前版本：" + localVerStr
							+ ",更新版本号：" + netVerStr);
					isUpdated = true;
					netVersion = netVerStr;
				}
			} catch (MalformedURLException ex) {
				System.out.println("异常ex" + ex.toString());
				isUpdated = false;// 检查更新出错
			} catch (Exception ex) {
				isUpdated = false;// 检查更新出错
				System.out.println("异常ex" + ex.toString());
			} finally {
				try {
					if (netVer != null) {
						netVer.close();
					}
					if (isr != null) {
						isr.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
				}
			}

			if (isUpdated) {
				System.out.println(filePath + tmpLocalFile);
				File newFile = new File(filePath + tmpLocalFile);
				HttpURLConnection httpUrl = null;
				BufferedInputStream bis = null;
				InputStream is2 = null;
				FileOutputStream fos = null;
				boolean download = false;
				try {
					url = new URL(this.updateUrl);
					httpUrl = (HttpURLConnection) url.openConnection();
					httpUrl.connect();
					byte[] buffer = new byte[1024];
					int size = 0;
					is2 = httpUrl.getInputStream();
					bis = new BufferedInputStream(is2);
					fos = new FileOutputStream(newFile);
					System.out.println("正在从网络上下载新的更新文件!");
					try {
						while ((size = bis.read(buffer)) != -1) {
							fos.write(buffer, 0, size);
							fos.flush();
						}
					} catch (Exception ex) {
						System.out.println(ex.getMessage());
						throw ex;
					}
					System.out.println("文件下载完成!");

					// 修改版本文件
					UpdateLocalVerFile();

					download = true;
				} catch (MalformedURLException ex) {
					System.out.println("更新文件路径错误!" + ex.toString());
				} catch (Exception ex) {
					System.out.println("文件读取错误!" + ex.toString());
				} finally {
					try {
						if (fos != null)
							fos.close();
						if (bis != null)
							bis.close();
						if (is2 != null)
							is2.close();
						if (httpUrl != null)
							httpUrl.disconnect();
					} catch (IOException e) {
					}
				}
				try {
					System.out.println("解压缩，覆盖原有文件!");
					Thread.sleep(500);
					// download is true only when the download loop completed. The zip is then
					// unpacked into the library folder under filePath.
					if (download) {
						CompressFile com1 = CompressFile.getInstance();
						com1.unzip(filePath + tmpLocalFile, filePath
								+ upzipLocalPath);
						System.out.println("删除更新文件!");
						Thread.sleep(5000);
						if (newFile.exists()) {
							// This local variable shadows the field flag; it only records whether
							// the zip was removed and does not stop the loop.
							boolean flag = newFile.delete();
							System.out.println("删除更新文件" + flag);
						}
					}
				} catch (Exception ex) {
					System.out.println("覆盖文件异常" + ex.toString());
				}
				/* 版本更新结束 */
			}
			// 使线程睡眠一定时间
			try {
				// The product is int arithmetic, so min above 35791 overflows the millisecond
				// count.
				Thread.sleep(min * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 复制单个文件
	 * 
	 * @param oldFile
	 * @param newFile
	 */
	private void CopyFile(File oldFile, File newFile) {
		// oldFile is the target and newFile the source: the target is deleted first, then the
		// source bytes are copied into it in 5120-byte chunks.
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			if (oldFile.exists()) {
				// 如果原有文件存在，则先删除
				oldFile.delete();
			}
			// 复制文件
			in = new FileInputStream(newFile);
			out = new FileOutputStream(oldFile);
			byte[] buffer = new byte[5120];
			int size = 0;
			while ((size = in.read(buffer)) != -1) {
				out.write(buffer, 0, size);
				out.flush();
			}
		} catch (IOException ex) {
			System.out.println("复制文件异常" + ex.toString());
		} finally {
			try {
				out.close();
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 修改版本文件
	 */
	private void UpdateLocalVerFile() {
		FileWriter verOS = null;
		BufferedWriter bw = null;
		try {
			System.out.println(filePath + LocalVerFileName);
			verOS = new FileWriter(filePath + LocalVerFileName);
			bw = new BufferedWriter(verOS);
			// 修改当前文件的版本号
			bw.write(this.netVersion);
			bw.flush();
		} catch (Exception ex) {
			System.out.println("更新版本文件异常" + ex.toString());
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
				if (verOS != null) {
					verOS.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 读取当前Library版本号
	 * 
	 * @return
	 */
	private String getNowVer() {
		FileReader is = null;
		BufferedReader br = null;
		System.out.println(filePath + LocalVerFileName);
		File verFile = new File(filePath + LocalVerFileName);
		try {
			is = new FileReader(verFile);
			br = new BufferedReader(is);
			// readLine returns null for an empty file, and null never equals a server version, so
			// an empty file triggers an update.
			String ver = br.readLine();
			return ver;
		} catch (Exception ex) {
			System.out.println("本地版本文件读取错误\n" + ex.toString());
			return "";
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
