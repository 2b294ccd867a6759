package com.obvovio.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * プロパティを読み込みます。
 */
public class PropertyReader {
	/**
	 * プロパティ
	 */
	protected Properties prop = new Properties();

	/**
	 * コンストラクタ
	 * @param fileName ファイル名
	 */
	public PropertyReader(final String fileName) throws IOException {
		propertyRead(fileName);
	}

	/**
	 * プロパティを読み込みます。
	 * @param fileName ファイル名
	 */
	protected void propertyRead(final String fileName) throws IOException {
		// Clearing first means a reload drops keys the new file lacks.
		prop.clear();
		// getClass() is the runtime class, so a name without a leading slash resolves
		// against the subclass's package.
		InputStream inputStream = getClass().getResourceAsStream(fileName);
		if (inputStream == null) {
			throw new IOException("プロパティファイルが見つかりません: " + fileName);
		}
		try {
			prop.load(inputStream);
		} finally {
			inputStream.close();
		}
	}

	/**
	 * プロパティを取得します。
	 * @param key プロパティのキー
	 * @return プロパティの値を返します。キーがない場合は null を返します。
	 */
	public String getProperty(String key) {
		String value = prop.getProperty(key);
		return value == null ? null : value.trim();
	}
}
