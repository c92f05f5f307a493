/*
 * Uploads one file plus optional text fields in a single multipart POST to the server's Admin
 * endpoint. uploadFile and uploadSound share the same upload routine. It writes the text parts,
 * the file part's header, the raw file bytes and the closing boundary in that order, then reads
 * the reply. It returns true only when the reply's JSON result equals "success", and logs every
 * error and turns it into false.
 */
package com.braremex.plantprotection.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * 以 multipart/form-data 上传文件(图片、语音)和表单字段到服务器
 */
public class UploadImage {
	private static final String LINE_END = "\r\n";
	private static final int TIMEOUT = 10000;

	/** 上传图片; 服务器回复的 result 为 "success" 时返回 true。在后台线程调用。 */
	public static boolean uploadFile(String filePath, Map<String, String> formValues,
			String fileFieldName, Context context) {
		return upload(filePath, formValues, fileFieldName);
	}

	/** 上传语音文件, 与上传图片相同 */
	public static boolean uploadSound(String filePath, Map<String, String> formValues,
			String fileFieldName, Context context) {
		return upload(filePath, formValues, fileFieldName);
	}

	private static boolean upload(String filePath, Map<String, String> formValues,
			String fileFieldName) {
		// The timestamp makes the boundary differ per request; the boundary text must not appear
		// in the file bytes.
		String boundary = "----PlantBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		InputStream fileIn = null;
		try {
			File file = new File(filePath);
			// The file is opened before connecting, so a missing file fails before any request is
			// made.
			fileIn = new FileInputStream(file);
			conn = (HttpURLConnection) new URL(EntitySp.SERVER + "Admin").openConnection();
			conn.setConnectTimeout(TIMEOUT);
			// Reads get 30 seconds, three times the connect limit.
			conn.setReadTimeout(TIMEOUT * 3);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			StringBuilder fields = new StringBuilder();
			if (formValues != null) {
				for (Map.Entry<String, String> entry : formValues.entrySet()) {
					// Each field part is a boundary line, its headers, an empty line, then the
					// value. A null value is sent as empty text.
					fields.append("--").append(boundary).append(LINE_END);
					fields.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
							.append("\"").append(LINE_END);
					fields.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
					fields.append(LINE_END);
					fields.append(entry.getValue() == null ? "" : entry.getValue()).append(LINE_END);
				}
			}
			fields.append("--").append(boundary).append(LINE_END);
			fields.append("Content-Disposition: form-data; name=\"").append(fileFieldName)
					.append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
			fields.append("Content-Type: application/octet-stream").append(LINE_END);
			fields.append(LINE_END);
			// Part headers and values are encoded as UTF-8, so non-ASCII names and values are sent
			// intact.
			out.write(fields.toString().getBytes("UTF-8"));
			byte[] buffer = new byte[4096];
			int len;
			while ((len = fileIn.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// The leading CRLF ends the file part, and the boundary followed by "--" closes the
			// whole body.
			out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
			out.flush();
			out.close();
			// Any status other than 200 fails without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			String result = body.toString("UTF-8");
			Log.i("msg", result);
			// A body that isn't JSON throws, and the catch turns that into false.
			return "success".equals(new JSONObject(result).optString("result"));
		} catch (Exception e) {
			Log.i("msg", "上传失败: " + e);
			return false;
		} finally {
			// Closed on every path, including early returns; an error while closing is ignored.
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
