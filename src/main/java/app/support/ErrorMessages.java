package app.support;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import junit.framework.Assert;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ErrorMessages {

	/** 错误码信息缓存 */
	private static SparseArray<String> messageCache = new SparseArray<String>();

	/** 应用语言 */
	private static String language = Locale.getDefault().getLanguage();

	private static String defaultMessage = "unknown error";

	public static void loadXml(Context context, InputStream is,
			String defMessage) {
		// Each load replaces the shared fallback text used for unknown codes.
		defaultMessage = defMessage;

		final String UseLanguage;
		// Only Chinese selects the zh-CN elements; every other language reads the en elements.
		if (language.equals("zh") || language.equals("zh-CN")) {
			UseLanguage = "zh-CN";
		} else {
			UseLanguage = "en";
		}

		// 获得SAXParserFactory实例
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// localName, which the handler reads, is filled only by a namespace-aware parser
		factory.setNamespaceAware(true);
		try {
			// 获得SAXParser实例
			SAXParser parser = factory.newSAXParser();

			// 获得SAXReader引用,使用SAXPareser并不是直接创建SAXReader
			XMLReader reader = parser.getXMLReader();

			// 注册一个事件处理器
			reader.setContentHandler(new DefaultHandler() {

				private String errorCode = null;
				private String currentTag = null;
				private final StringBuilder text = new StringBuilder();

				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					super.characters(ch, start, length);

					// Text is kept only inside the chosen language element; a message split across
					// several characters calls is joined from all its pieces.
					if (currentTag != null) {
						Assert.assertNotNull(errorCode);
						try {
							// A non-numeric code is printed and skipped, so that entry is lost
							// rather than stopping the load.
							int err = Integer.parseInt(errorCode);
							String message = text.append(ch, start, length).toString();
							messageCache.put(err, message);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {
					super.endElement(uri, localName, qName);

					if (localName.equals("ErrorCode")) {
						errorCode = null;
					} else if (localName.equals(UseLanguage)) {
						currentTag = null;
					}
				}

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes) {
					if (localName.equals("ErrorCode")) {

						// When Number is missing errorCode falls back to the Integer attribute.
						errorCode = attributes.getValue("Number");
						if (errorCode == null) {
							errorCode = attributes.getValue("Integer");
						}

					} else if (localName.equals(UseLanguage)) {
						currentTag = localName;
						text.setLength(0);
					}
				}

			});

			// 开始解析,不用传入xml文档的地址
			reader.parse(new InputSource(is));

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

	}

	/** 加载资源文件 */
	public synchronized static void loadErrorFiles(Context context) {

		try {
			AssetManager asset = context.getAssets();
			{
				// Both files feed the same cache, so a code in the second file overrides the
				// first.
				InputStream in = asset
						.open("error_explain/error_explain.xml");
				try {
					loadXml(context, in, "unknown error");
				} finally {
					in.close();
				}
			}
			{
				InputStream in = asset
						.open("error_explain/error_explain_ex.xml");
				try {
					loadXml(context, in, "unknown error");
				} finally {
					in.close();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/** 获取错误码描述 */
	public static String describeError(int err) {
		return formatError(null, err);
	}

	/** 获取错误码描述信息 */
	public static String formatError(Context context, int err) {
		// The cache is filled lazily on first use; if loading yields nothing it is retried on
		// every call that has a context (describeError has none).
		if (messageCache.size() == 0 && context != null) {
			loadErrorFiles(context);
		}
		String text;
		if ((text = messageCache.get(err)) == null) {
			text = defaultMessage;
		}
		final String format;
		// language comes from Locale.getLanguage, which gives codes like "zh", so this branch
		// accepts "zh" as well as "zh-CN".
		if (language.equals("zh") || language.equals("zh-CN")) {
			format = "%s （%s）";
		} else {
			// %d takes the int code here, while the other format prints it through %s.
			format = "%s (%d)";
		}
		return String.format(format, text, err);
	}

	/** 格式化带有模板的错误码消息 */
	public static String formatWithTemplate(Context context, String template,
			int err) {

		if (messageCache.size() == 0) {
			loadErrorFiles(context);
		}
		// The template must hold one %s; it receives the full message with its code.
		return String.format(template, formatError(context, err));
	}

}
