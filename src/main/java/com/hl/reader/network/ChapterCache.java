/*
 * Parses chapter-list pages into BookOnlineDetail lists and saves fetched chapter text as .txt
 * files under the app cache directory. The two parsers run on the caller's thread and return a
 * list even on error. The two cache methods decode and write inside an AsyncTask, record new
 * chapters through appContext.readerDao, and then send 256 on the Handler shared with BookFetcher.
 * Files go to cacheDir/bookId/ and are named from the last segment of the chapter URL.
 */
package com.hl.reader.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.hl.reader.AppContext;
import com.hl.reader.bean.BookOnlineDetail;
import com.hl.reader.util.FileUtils;
import com.hl.reader.util.LogHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChapterCache {

	private final String tag = getClass().getSimpleName();
	private Context context;
	private Handler handler;
	private AppContext appContext;

	public ChapterCache(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.appContext = (AppContext) this.context.getApplicationContext();
	}

	/**
	 * Canonical paths resolve ".." and links, and the trailing separator stops a sibling such as
	 * cache2 from matching. An IOException counts as outside, so the write is skipped.
	 */
	private boolean isInsideCacheDir(File file) {
		try {
			String base = context.getCacheDir().getCanonicalPath()
					+ File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * 从返回的html数据中取出所有的文件名称以及文章地址
	 * 
	 * @param data
	 * @return 文章名称以及地址的list
	 */
	public List<BookOnlineDetail> parseChapterList(byte[] data, String preUrl,
			String bookId, String bookName) {

		List<BookOnlineDetail> articleDetails = new ArrayList<BookOnlineDetail>();
		BookOnlineDetail detail;

		String content = "";

		try {

			content = new String(data, "GBK");

			if (content.indexOf("class=\"chapter\"") >= 0) {
				// "class=\"chapter\"" is 15 chars, so +16 skips it and one more char. The text
				// ends 4 chars before the listpage marker; if listpage is missing, the end index
				// is negative and substring throws.
				content = content.substring(
						content.lastIndexOf("class=\"chapter\"") + 16,
						content.indexOf("class=\"listpage\"") - 4);

				if (content.length() >= 0) {
					String seg[] = content.split("</li>");

					// The piece after the last "</li>" is skipped, and pieces without href add
					// nothing.
					for (int i = 0, len = seg.length; i < len - 1; i++) {

						if (seg[i].indexOf("href") > -1) {

							detail = new BookOnlineDetail();

							detail.setBookId(bookId);
							detail.setBookName(bookName);
							detail.setPreUrl(preUrl);

							// For <a href="/12/345.html">Ch 1</a>, the name is Ch 1 and the URL is
							// /12/345.html. A field whose guard fails stays unset, but the detail
							// is still added.
							int startIndex = seg[i].lastIndexOf("\">");
							int endIndex = seg[i].indexOf("</a>");

							if (endIndex > startIndex && startIndex > -1) {
								detail.setArticleName(seg[i].substring(
										startIndex + 2, endIndex));
							}

							startIndex = seg[i].indexOf("href");
							endIndex = seg[i].lastIndexOf("\">");

							if (endIndex > startIndex && startIndex > -1) {
								detail.setPreArticleUrl(seg[i].substring(
										startIndex + 6, endIndex));
							}

							articleDetails.add(detail);
						}
					}

				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Returning in finally hands back the list built so far, even after an exception, so
			// callers never get null.
			return articleDetails;
		}

	}

	public void cacheNovelArticle(final byte[] binaryData,
			final BookOnlineDetail detail) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String content = new String(binaryData, "GBK");
					int start = 0;
					int end = 0;

					if (content.indexOf("id=\"nr1\">") > -1) {
						start = content.indexOf("id=\"nr1\">");
						end = content.lastIndexOf("class=\"nr_page\"");

						if (end > start && start > -1) {
							// The marker id="nr1"> is 9 chars long, and the text stops 5 chars
							// before the last nr_page marker. If that marker does not come after
							// the start, the whole page is kept.
							content = content.substring(start + 9, end - 5);
						}

						// 空格
						content = content.replace("&nbsp;", "");
						// 换行
						content = content.replace("<br />", "");
						// 去除div标签
						content = content.replace("<div", "");
						// 去除div标签
						content = content.replace("</div>", "");
					}

					String fileFolder = context.getCacheDir().getPath() + "/"
							+ detail.getBookId() + "/";

					String fileName = detail.getPreArticleUrl();

					// The file name is the last URL segment without its extension, so
					// "/12/345.html" gives "345.txt" and "/12/345" gives "345.txt" too.
					fileName = fileName.substring(fileName.lastIndexOf("/") + 1,
							fileName.lastIndexOf(".") > fileName.lastIndexOf("/") ? fileName.lastIndexOf(".") : fileName.length());
					fileName += ".txt";

					File file = new File(fileFolder, fileName);

					// When the path leaves the cache directory, nothing is written or recorded,
					// yet onPostExecute still sends 256.
					if (!isInsideCacheDir(file)) {
						return null;
					}

					LogHelper.info(tag, file.getPath());

					if (file.exists()) {
						file.delete();
					}

					FileUtils.appendLine(content, fileFolder, fileName);

					detail.setCachePath(file.getPath());

					// Only a new chapter URL is inserted. For a known URL, the new cachePath is
					// set on detail but not stored here.
					if (appContext.readerDao.isNewPreArticle(detail.getPreArticleUrl())) {
						appContext.readerDao.insertPreArticle(detail);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				handler.sendEmptyMessage(256);
				super.onPostExecute(result);
			}

		};

		task.execute();

	}

	/**
	 * 从文章首页中取出所有章节名称和url
	 * 
	 * @param data
	 * @return 文章名称以及地址的list
	 */
	public List<BookOnlineDetail> parseChapterIndex(byte[] data, String preUrl,
			String bookId, String bookName) {

		List<BookOnlineDetail> articleDetails = new ArrayList<BookOnlineDetail>();
		BookOnlineDetail detail;

		String content = "";

		try {
			content = new String(data, "GBK");

			// Keeps the text from the last "<dl>" to the last "</dl>"; if either is missing,
			// substring throws and an empty list is returned.
			content = content.substring(content.lastIndexOf("<dl>"),
					content.lastIndexOf("</dl>"));

			String seg[] = content.split("</dd>");

			for (int i = 0, len = seg.length; i < len; i++) {

				// Unlike parseChapterList, the final piece is checked too, and href must come
				// after index 0.
				if (seg[i].indexOf("href") > 0) {

					detail = new BookOnlineDetail();

					detail.setBookId(bookId);
					detail.setBookName(bookName);
					detail.setPreUrl(preUrl);

					// Only absolute links are read: a piece with no "http" throws here, which ends
					// the loop and keeps the entries found so far.
					String res = seg[i].substring(seg[i].indexOf("http"));

					// The URL ends after the last "html", and the name starts 6 chars later, past
					// html">. For a link ending in 7.html">Ch 7</a>, the name is Ch 7.
					detail.setPreArticleUrl(res.substring(0,
							res.lastIndexOf("html") + 4));
					detail.setArticleName(res.substring(
							res.lastIndexOf("html") + 6, res.indexOf("</a>")));

					articleDetails.add(detail);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return articleDetails;
	}

	public void cacheTextArticle(final byte[] binaryData,
			final BookOnlineDetail detail) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String content = new String(binaryData, "GBK");

					if (content.indexOf("text_area") > 0) {
						// The +11 skips "text_area" and the two characters after it. This branch
						// keeps line breaks as "\n" and &nbsp; as spaces. A page cut off before its
						// "</div>" keeps all that came.
						content = content.substring(content.indexOf("text_area")
								+ 11);
						content = content.substring(0,
								content.indexOf("</div>") > -1 ? content.indexOf("</div>") : content.length());
						// 空格
						content = content.replace("&nbsp;", " ");
						// 换行
						content = content.replace("<br />", "\n");

					} else if (content.indexOf("content\">") > 0) {
						content = content.substring(content.indexOf("content\">") + 9);
						// content"> is 9 chars long. This branch deletes &nbsp; and <br /> instead
						// of turning them into spaces and line breaks.
						content = content.substring(0,
								content.indexOf("</div>") > -1 ? content.indexOf("</div>") : content.length());
						// 空格
						content = content.replace("&nbsp;", "");
						// 换行
						content = content.replace("<br />", "");

					} else {
						// This fixed error text is written and recorded like a real chapter.
						content = "内容出错,请联系QQ";
					}

					String fileFolder = context.getCacheDir().getPath() + "/"
							+ detail.getBookId() + "/";

					String fileName = detail.getPreArticleUrl();

					fileName = fileName.substring(fileName.lastIndexOf("/") + 1,
							fileName.lastIndexOf(".") > fileName.lastIndexOf("/") ? fileName.lastIndexOf(".") : fileName.length());
					fileName += ".txt";

					File file = new File(fileFolder, fileName);

					if (!isInsideCacheDir(file)) {
						return null;
					}

					LogHelper.info(tag, file.getPath());

					if (file.exists()) {
						file.delete();
					}

					FileUtils.appendLine(content, fileFolder, fileName);

					detail.setCachePath(file.getPath());

					if (appContext.readerDao.isNewPreArticle(detail.getPreArticleUrl())) {
						appContext.readerDao.insertPreArticle(detail);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				handler.sendEmptyMessage(256);
				super.onPostExecute(result);
			}

		};

		task.execute();

	}
}
