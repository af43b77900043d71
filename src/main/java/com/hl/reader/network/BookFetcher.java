/*
 * Fetches pages from a GBK-encoded mobile book site through HttpRequester, cuts the HTML apart at
 * fixed markers, and reports each outcome as a Message on the Handler given to the constructor.
 * Book lists and category cards are parsed here and sent as 2000. Chapter lists are parsed by a
 * ChapterCache that shares that Handler, and are sent as 256, or as 257 when empty. Fetched
 * articles are saved by that cache, which then sends 256 with no obj. Failed requests give 258 or
 * 4000. Category parsing runs on its own thread and replaces the shared appContext.cachedBooks
 * list.
 */
package com.hl.reader.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.hl.reader.AppContext;
import com.hl.reader.bean.BookCard;
import com.hl.reader.bean.BookContents;
import com.hl.reader.bean.BookMoreTabs;
import com.hl.reader.bean.BookOnlineDetail;
import com.hl.reader.util.LogHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class BookFetcher {

	private final String tag = getClass().getSimpleName();
	private Context context;
	private HttpRequester requester;
	private Handler handler;
	private ChapterCache cache;
	private AppContext appContext;

	public BookFetcher(Context context, Handler handler) {
		this.context = context;
		// The cast needs the application object to be an AppContext; otherwise construction throws
		// ClassCastException.
		this.appContext = (AppContext) this.context.getApplicationContext();
		requester = new HttpRequester(this.context);
		this.handler = handler;
		// Passing the same Handler means both classes report to one place: 256 arrives with a list
		// from loadChapters and with no obj from the cache's article tasks.
		this.cache = new ChapterCache(this.context, this.handler);
	}

	/**
	 * Keeps only the text between the "toptab" and "listpage" markers, then splits it at
	 * "bookbox". Piece 0 is the text before the first box, so it is skipped. If a marker is
	 * missing, no message is sent; an exception below sends 4000.
	 */
	private void parseBookList(byte[] data) {
		String content = "";

		try {
			List<BookContents> books = new ArrayList<BookContents>();
			BookContents contents = null;

			content = new String(data, "GBK");

			String[] seg = content.split("class=\"toptab\"");

			if (seg.length >= 2) {
				seg = seg[1].split("class=\"listpage\"");

				if (seg.length >= 2) {
					seg = seg[0].split("class=\"bookbox\"");

					// If no bookbox marker exists, nothing is sent, as in the missing-marker case.
					// If boxes exist but none yields an id, 2000 still goes out with an empty
					// list.
					if (seg.length > 1) {
						for (int i = 1, len = seg.length; i < len; i++) {
							contents = new BookContents();

							// Cutting at "<div" gives each check below one div's text. When two
							// divs match the same check, the later one's value overwrites the
							// earlier one.
							String[] innerSeg = seg[i].split("<div");

							for (int j = 0; j < innerSeg.length; j++) {
								// 提取图片地址和连接地址
								if (innerSeg[j].indexOf("class=\"bookimg\"") > -1) {
									// For a box holding <a href="/b/7/"><img, the +6 skips href="
									// and the -2 drops the "> before <img, giving the id /b/7/.
									// The id stays unset unless href sits after index 0 and before
									// the last <img.
									int startIndex = innerSeg[j].indexOf("href");
									int endIndex = innerSeg[j].lastIndexOf("<img");

									if (endIndex > startIndex
											&& startIndex > 0) {
										contents.setBook_id(innerSeg[j].substring(
												startIndex + 6, endIndex - 2));
									}

									// The +10 skips <img src=" and the -2 drops the quote and the
									// space before onerror, so <img src="c.jpg" onerror yields
									// c.jpg.
									startIndex = innerSeg[j].lastIndexOf("<img");
									endIndex = innerSeg[j].indexOf("onerror");

									if (endIndex > startIndex
											&& startIndex > -1) {
										contents.setIcon_url(innerSeg[j].substring(
												startIndex + 10, endIndex - 2));
									}
								}

								// 获取书籍连接地址和书籍名称
								if (innerSeg[j].indexOf("\"bookinfo\"") > -1) {
									// The link runs from just after href=" to the last "> of the
									// piece, and the name runs from that "> to "</a>". So <a
									// href="/b/7/">Name</a> gives /b/7/ and Name.
									int startIndex = innerSeg[j].indexOf("href");
									int endIndex = innerSeg[j].lastIndexOf("\">");

									if (endIndex > startIndex
											&& startIndex > -1) {
										contents.setBook_display_url(innerSeg[j]
												.substring(startIndex + 6,
														endIndex));
									}

									startIndex = innerSeg[j].lastIndexOf("\">");
									endIndex = innerSeg[j].indexOf("</a>");

									if (endIndex > startIndex
											&& startIndex > -1) {
										contents.setBook_name(innerSeg[j]
												.substring(startIndex + 2,
														endIndex));
									}

								}

								// 获取作者姓名
								if (innerSeg[j].indexOf("class=\"author\"") > -1) {
									int startIndex = innerSeg[j].lastIndexOf("\">");
									int endIndex = innerSeg[j].lastIndexOf("</div>");

									if (endIndex > startIndex
											&& startIndex > -1) {
										contents.setBook_author(innerSeg[j]
												.substring(startIndex + 2,
														endIndex));
									}

								}

								// 获取最近更新的章节和连接
								if (innerSeg[j].indexOf("class=\"update\"") > -1) {
									int startIndex = innerSeg[j].indexOf("href");
									int endIndex = innerSeg[j].lastIndexOf("\">");

									if (endIndex > startIndex
											&& startIndex > -1) {
										contents.setBook_pre_url(innerSeg[j]
												.substring(startIndex + 6,
														endIndex));
									}

									startIndex = innerSeg[j].lastIndexOf("\">");
									endIndex = innerSeg[j].lastIndexOf("</a>");

									if (endIndex > startIndex
											&& startIndex > -1) {
										contents.setUpdate_article(innerSeg[j]
												.substring(startIndex + 2,
														endIndex));
									}

								}
								// 获取书籍摘要
								if (innerSeg[j].indexOf("class=\"intro_line\"") > -1) {
									// "</span>" is seven chars long, so the summary starts right
									// after the first closing span and ends at the first "</div>".
									int startIndex = innerSeg[j].indexOf("</span>");
									int endIndex = innerSeg[j].indexOf("</div>");

									if (endIndex > startIndex
											&& startIndex > -1) {
										contents.setDesc(innerSeg[j].substring(
												startIndex + 7, endIndex));
									}
								}

							}

							// Inclusion rests on the id alone; a box missing its name or icon is
							// still added.
							if (contents.getBook_id() != null) {
								books.add(contents);
							}

						}

						Message msg = handler.obtainMessage();
						msg.what = 2000;
						msg.obj = books;
						handler.sendMessage(msg);

					}

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception here is reported with the same 4000 code that a failed request uses in
			// loadBookList.
			handler.sendEmptyMessage(4000);
		}
	}

	public void loadArticle(BookOnlineDetail bookDetail, final boolean isText) {
		// Relative article URLs get the mobile host in front; the index page's are absolute.
		// isText picks the text_area parser over the nr1 parser.
		String articleUrl = bookDetail.getPreArticleUrl();
		requester.get(articleUrl.startsWith("http") ? articleUrl : "http://m.wenxuemi.com" + articleUrl,
				null, new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] binaryData, Throwable error) {

						handler.sendEmptyMessage(258);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] binaryData) {
						// This callback sends no message; the cache task sends 256 after its
						// background write.
						if (isText) {
							cache.cacheTextArticle(binaryData, bookDetail);
						} else {
							cache.cacheNovelArticle(binaryData, bookDetail);
						}
					}
				});
	}

	/**
	 * Logs the raw response, or "fail", under the tag ddddd; nothing reaches the handler.
	 */
	public void fetchAndLog(String url) {
		requester.get(url, null, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				Log.i("ddddd", "fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] binaryData) {
				// The String constructor without a charset uses the platform default, not the GBK
				// the parsers use.
				Log.i("ddddd", new String(binaryData));

			}
		});
	}

	public void loadBookList(String url, final PullToRefreshBase pullLayout) {

		requester.get(url, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] binaryData) {
				// Parsing runs inside the callback, so its 2000 or 4000 message is sent before
				// onFinish closes the spinner and the dialog.
				parseBookList(binaryData);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				handler.sendEmptyMessage(4000);
			}

			@Override
			public void onFinish() {
				if (pullLayout != null) {
					pullLayout.onRefreshComplete();
				}
				appContext.dismissDialog();
			}
		});

	}

	/**
	 * 从文学迷服务器上获取文章列表
	 * 
	 * @param url
	 *            文章列表地址
	 * @param bookId
	 *            书籍ID 用来缓存本地列表的文件夹名称
	 * @param isNovel
	 *            是否为小说类型
	 */
	public void loadChapters(final String url, final String bookId,
			final String bookName, final PullToRefreshBase pullLayout,
			final boolean isNovel) {
		requester.get(url, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] binaryData) {
				List<BookOnlineDetail> articleDetails;

				if (isNovel) {
					articleDetails = cache.parseChapterIndex(binaryData, url,
							bookId, bookName);
				} else {
					articleDetails = cache.parseChapterList(binaryData, url,
							bookId, bookName);
				}

				// Both parsers return a non-null list and catch their own errors. A page that
				// fails to parse therefore gives 257, while 258 is kept for a failed request.
				if (articleDetails != null && articleDetails.size() > 0) {
					Message msg = handler.obtainMessage();
					msg.what = 256;
					msg.obj = articleDetails;
					handler.sendMessage(msg);

				} else {
					handler.sendEmptyMessage(257);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				handler.sendEmptyMessage(258);
			}

			@Override
			public void onFinish() {
				// Only the spinner is closed here; the app dialog is not dismissed.
				super.onFinish();
				if (pullLayout != null) {
					pullLayout.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Each response is parsed on its own new thread. synchronized makes calls on this instance, and
	 * refreshBooks, run one at a time while they fill a new appContext.cachedBooks.
	 */
	private synchronized void parseCategories(final byte[] data) {

		try {
			appContext.cachedBooks = new ArrayList<BookCard>();
			String content = new String(data, "GBK");

			String[] seg = content.split("class=\"content\">");

			if (seg.length >= 2) {
				seg = seg[1].split("class=\"footer\">");

				if (seg.length >= 2) {
					String lis[] = seg[0].split("</li>");

					// The piece after the last "</li>" is trailing markup and is skipped. k is the
					// 1-based card type. get(i) assumes cachedBooks was empty at the start, which
					// the reset above ensures, so index i is the card just added.
					for (int i = 0, k = 1; i < lis.length - 1; i++, k++) {
						appContext.cachedBooks.add(new BookCard());
						// If "\">" or "</a>" is missing, substring throws
						// StringIndexOutOfBoundsException. It is caught below: parsing stops and no
						// message is sent.
						appContext.cachedBooks.get(i).setCardName(
								lis[i].substring(lis[i].lastIndexOf("\">") + 2,
										lis[i].indexOf("</a>")));
						// k counts up from 1 alongside i, so the third category gets card type
						// "3"; a card's type depends on its position on the page.
						appContext.cachedBooks.get(i).setCardType("" + k);
						appContext.cachedBooks.get(i).setMoreTabs(
								new ArrayList<BookMoreTabs>());
						appContext.cachedBooks.get(i).getMoreTabs()
								.add(new BookMoreTabs());
						appContext.cachedBooks.get(i).getMoreTabs().get(0)
								.setTab_name(appContext.cachedBooks.get(i).getCardName());
						// For <a href="/s/2/">Name</a>, the action URL is the mobile host plus
						// /s/2/, and both the card and its single tab are named Name.
						appContext
								.cachedBooks
								.get(i)
								.getMoreTabs()
								.get(0)
								.setAction_url(
										"http://m.wenxuemi.com"
												+ lis[i]
														.substring(
																lis[i].indexOf("href") + 6,
																lis[i].lastIndexOf("\">")));
						appContext.cachedBooks.get(i).setBooks(
								new ArrayList<BookContents>());
						
						// Only card types not yet stored are inserted. For a type already stored
						// no update is made, so a renamed category keeps its old stored row.
						if(appContext.readerDao.isNewCardType(appContext.cachedBooks.get(i).getCardType())){
							appContext.readerDao.insertCard(appContext.cachedBooks.get(i));
						}
					}

					if (appContext.cachedBooks != null) {

						for (int i = 0; i < appContext.cachedBooks.size(); i++) {
							LogHelper.info("CuparseData", appContext.cachedBooks
								.get(i).toString() + "|||||||| i =" + i);
						}

						// msg.obj is the very list held in appContext.cachedBooks. This class
						// never clears it; a later refresh assigns a new list, so the list the
						// handler received is left as it was.
						Message msg = handler.obtainMessage();
						msg.what = 2000;
						msg.obj = appContext.cachedBooks;
						handler.sendMessage(msg);

					}

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized void refreshBooks(final PullToRefreshBase pullLayout, String url) {

		// The shared list is empty from here until the parse thread fills it, and it stays empty
		// after a failed request.
		appContext.cachedBooks = new ArrayList<BookCard>();
		requester.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				// onFinish can run before the parse thread below is done, so the spinner and
				// dialog may close before 2000 arrives.
				if (pullLayout != null) {
					pullLayout.onRefreshComplete();
				}
				appContext.dismissDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] binaryData) {
				new Thread() {
					public void run() {
						parseCategories(binaryData);
					};
				}.start();

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				// A failure shows a short toast and sends no handler message.
				LogHelper.info("CustHttpDo:list qingdi", "faile");
				Toast.makeText(context, "网络不畅通，请检查网络状态", Toast.LENGTH_SHORT)
						.show();
			}
		});

	}

}
