// Stand-in for com.imgzip.picture.MultipartFormHandle (a picture-upload library no registry
// serves), with the members PictureUpload calls: it reads the multipart form through
// commons-fileupload, keeps the plain fields, and saves each uploaded picture, compressed to
// JPEG, as <dir>/_<rdid>.JPG.
package com.imgzip.picture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class MultipartFormHandle {
	private static final MultipartFormHandle instance = new MultipartFormHandle();

	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	private final Map<String, String> files = new LinkedHashMap<String, String>();

	public static MultipartFormHandle getInstance() {
		return instance;
	}

	public void init(String dirName, HttpServletRequest request) throws Exception {
		clear();
		String enc = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
		List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
		for (FileItem item : items)
			if (item.isFormField())
				fields.put(item.getFieldName(), item.getString(enc));
		for (FileItem item : items) {
			if (item.isFormField() || item.getSize() == 0)
				continue;
			BufferedImage img = ImageIO.read(item.getInputStream());
			if (img == null)
				continue;
			String name = "_" + getProgramValue("rdid") + ".JPG";
			new File(dirName).mkdirs();
			writeJpeg(img, new File(dirName, name));
			files.put(item.getFieldName(), name);
		}
	}

	private static void writeJpeg(BufferedImage img, File out) throws Exception {
		BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		rgb.getGraphics().drawImage(img, 0, 0, null);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(0.75f);
		out.delete();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(rgb, null, null), param);
		} finally {
			ios.close();
			writer.dispose();
		}
	}

	public String getProgramValue(String name) {
		return fields.get(name);
	}

	// The form's fields as name=value&..., the saved pictures (name=_<rdid>.JPG&) last.
	public String getForwardProgramParam() {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> m : new Map[] { fields, files })
			for (Iterator<Map.Entry<String, String>> it = m.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> e = it.next();
				sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		return sb.toString();
	}

	public void clear() {
		fields.clear();
		files.clear();
	}
}
