/*
 * Builds the book-store home cards from the site's home page. refreshHomePage empties
 * appContext.cachedBooks and requests the page; on success a new thread runs parseHomePage, which
 * cuts the GB2312 HTML at fixed markers into a banner card, a ranking card and one card per
 * category menu entry, stores new cards and books through the shared DAO, and posts the list to
 * the handler. loadCachedCards fills the store adapter from the database instead.
 */
package com.hl.reader.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.hl.reader.AppContext;
import com.hl.reader.bean.BookCard;
import com.hl.reader.bean.BookContents;
import com.hl.reader.bean.BookMoreTabs;
import com.hl.reader.database.ReaderDao;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;

public class HomePageLoader{
	AppContext appContext;
	Context context;

	public HomePageLoader(Context context) {
		this.context = context;
		this.appContext = (AppContext) context.getApplicationContext();
		// Each new loader replaces the application-wide DAO, so other users of
		// appContext.readerDao get this instance from then on.
		appContext.readerDao = new ReaderDao(context);
	}

	/**
	 * synchronized so parses started by overlapping refreshes of this loader run one at a time,
	 * since each rewrites appContext.cachedBooks.
	 */
	private synchronized void parseHomePage(byte responseBody[],Handler handler){		
		try {		
			String homePage = new String(responseBody, "GB2312");
			String banner=null,paiHang=null,fenLei=null;
			String bannerItems[] = null,paiHangItems[] = null,fenleiItems[] = null;
			String[] split = homePage.split("fn-clear");
			banner=split[1]; 
			// split[1] is the text after the first "fn-clear" marker; three characters are
			// skipped, the slice ends at the next list close, and line breaks and tabs are
			// removed.
			banner=banner.substring(3, banner.indexOf("</ul>")).replaceAll("\r|\n|\t", "");
			bannerItems=banner.split("</li>");
			if(bannerItems.length>0){
				// Card 0 is the banner and card 1 the ranking; later code reads them by index, so
				// they must be added in this order.
				appContext.cachedBooks = new ArrayList<>();
				appContext.cachedBooks.add(new BookCard());
				appContext.cachedBooks.get(0).setCardName("封面推荐");
				appContext.cachedBooks.get(0).setCardType("1");
				appContext.cachedBooks.get(0).setBooks(new ArrayList<BookContents>());
				appContext.cachedBooks.get(0).setMoreTabs(new ArrayList<BookMoreTabs>());
				appContext.cachedBooks.get(0).getMoreTabs().add(new BookMoreTabs());
				appContext.cachedBooks.get(0).getMoreTabs().get(0).setTab_name(appContext.cachedBooks.get(0).getCardName());
				appContext.cachedBooks.get(0).getMoreTabs().get(0).setAction_url("http://www.wenxuemi.com/files/article/topallvote/0/1.htm");
				// The card is inserted only when the DAO reports its type as new, so repeated
				// refreshes do not add it again.
				if(appContext.readerDao.isNewCardType(appContext.cachedBooks.get(0).getCardType())){
					appContext.readerDao.insertCard(appContext.cachedBooks.get(0));
				}
			}

			for (int i = 0; i < bannerItems.length; i++) {
				BookContents item=new BookContents();
				// Fields are cut at fixed offsets: +6 skips the href opening and quote, −2 drops
				// the quote and bracket before the image tag. Any change in the markup shifts
				// these cuts.
				item.setBook_display_url(bannerItems[i].substring(bannerItems[i].indexOf("href")+6, bannerItems[i].indexOf("<img")-2));
				item.setBook_type(bannerItems[i].substring(bannerItems[i].indexOf("score")+7,bannerItems[i].indexOf("</label>")));
				item.setIcon_url(bannerItems[i].substring(bannerItems[i].indexOf("src")+5,bannerItems[i].indexOf("alt")-2));
				// The preview link is the second href in the entry: the text after the first href
				// is searched again, and the cut ends just after "html".
				item.setBook_pre_url(bannerItems[i].substring(bannerItems[i].indexOf("href")+6).substring(bannerItems[i].substring(bannerItems[i].indexOf("href")+6).indexOf("href")+6,bannerItems[i].substring(bannerItems[i].indexOf("href")+6).indexOf("html\"") + 4));
				item.setBook_name(bannerItems[i].substring(bannerItems[i].indexOf("html\"") + 6,bannerItems[i].indexOf("</a></h5>")));
				// The id and the download link are both derived from the display URL, so it must
				// be set first.
				item.setBook_id(extractBookId(item.getBook_display_url()));
				item.setBook_download_url(getDownloadUrl(item.getBook_display_url()));
				item.setType(appContext.cachedBooks.get(0).getCardType());
				appContext.cachedBooks.get(0).getBooks().add(item);
				if(appContext.readerDao.isNewBookId(item.getBook_id())){
					appContext.readerDao.insertBookDetail(item);
				}
			}

			paiHang=homePage.substring(homePage.indexOf("ultop"));
			// paiHang already starts at "ultop", so the inner indexOf is 0 and the slice runs from
			// character 13 to the first list close.
			paiHang=paiHang.substring(13,paiHang.substring(paiHang.indexOf("ultop")).indexOf("</ul>"));
			paiHangItems=paiHang.split("</li>");
			if(paiHangItems.length>0){
				appContext.cachedBooks.add(new BookCard());
				appContext.cachedBooks.get(1).setCardName("总排行");
				appContext.cachedBooks.get(1).setCardType("2");
				appContext.cachedBooks.get(1).setBooks(new ArrayList<BookContents>());
				appContext.cachedBooks.get(1).setMoreTabs(new ArrayList<BookMoreTabs>());
				appContext.cachedBooks.get(1).getMoreTabs().add(new BookMoreTabs());
				appContext.cachedBooks.get(1).getMoreTabs().get(0).setTab_name(appContext.cachedBooks.get(1).getCardName());
				appContext.cachedBooks.get(1).getMoreTabs().get(0).setAction_url("http://www.wenxuemi.com/files/article/topallvisit/0/1.htm");
				if(appContext.readerDao.isNewCardType(appContext.cachedBooks.get(1).getCardType())){
					appContext.readerDao.insertCard(appContext.cachedBooks.get(1));
				}
			}
			// The last split piece is the text after the final closing tag, not an entry, so it is
			// skipped.
			for (int i = 0; i < paiHangItems.length-1; i++) {
				BookContents item=new BookContents();
				item.setBook_display_url(paiHangItems[i].substring(paiHangItems[i].indexOf("href")+6, paiHangItems[i].indexOf("target")-2));
				item.setBook_name(paiHangItems[i].substring(paiHangItems[i].indexOf("_blank")+8, paiHangItems[i].indexOf("</a>")));
				item.setBook_id(extractBookId(item.getBook_display_url()));
				item.setBook_pre_url(getPreUrl(item.getBook_display_url()));
				item.setIcon_url(getIconUrl(item.getBook_display_url()));
				item.setBook_download_url(getDownloadUrl(item.getBook_display_url()));
				// The total click count is the text inside the first pair of parentheses in the
				// entry.
				item.setTotal_click(paiHangItems[i].substring(paiHangItems[i].indexOf("(")+1, paiHangItems[i].indexOf(")")));
				item.setType(appContext.cachedBooks.get(1).getCardType());
				appContext.cachedBooks.get(1).getBooks().add(item);
				if(appContext.readerDao.isNewBookId(item.getBook_id())){
					appContext.readerDao.insertBookDetail(item);
				}
			}

			fenLei=homePage.substring(homePage.indexOf("jieqi_menu"));
			fenLei=fenLei.substring(12, fenLei.substring(fenLei.indexOf("jieqi_menu")).indexOf("</ul>"));
			fenleiItems=fenLei.split("</li>");
			if(fenleiItems.length>0){
				// category cards start after the first two menu entries
				for (int i = 2,cardIndex=2; i < fenleiItems.length-1; i++,cardIndex++) {
					// cardIndex starts at 2 because cards 0 and 1 hold the banner and ranking.
					// The first category therefore gets type "5", and types 3 and 4 are never
					// produced here.
					appContext.cachedBooks.add(new BookCard());
					// The name is the anchor text after the closing quote and bracket; that same
					// position ends the action URL cut from the href below.
					appContext.cachedBooks.get(cardIndex).setCardName(fenleiItems[i].substring(fenleiItems[i].indexOf("\">") + 2, fenleiItems[i].indexOf("</a>")));
					appContext.cachedBooks.get(cardIndex).setCardType(""+(cardIndex+3));
					appContext.cachedBooks.get(cardIndex).setMoreTabs(new ArrayList<BookMoreTabs>());
					appContext.cachedBooks.get(cardIndex).getMoreTabs().add(new BookMoreTabs());
					appContext.cachedBooks.get(cardIndex).getMoreTabs().get(0).setTab_name(appContext.cachedBooks.get(cardIndex).getCardName());
					appContext.cachedBooks.get(cardIndex).getMoreTabs().get(0).setAction_url(fenleiItems[i].substring(fenleiItems[i].indexOf("href")+6,fenleiItems[i].indexOf("\">")));
					appContext.cachedBooks.get(cardIndex).setBooks(new ArrayList<BookContents>());
					if(appContext.readerDao.isNewCardType(appContext.cachedBooks.get(cardIndex).getCardType())){
						appContext.readerDao.insertCard(appContext.cachedBooks.get(cardIndex));
					}
				}
			}
			if(appContext.cachedBooks!=null){
				Message m=handler.obtainMessage();
				// The handler receives the live cachedBooks list rather than a copy.
				m.what=1;m.obj=appContext.cachedBooks;
				handler.sendMessage(m);
			}
		} catch (Exception e) {
			// Any mismatch in the markup ends parsing here; 4000 tells the handler, which keeps the
			// cards it already shows.
			e.printStackTrace();
			handler.sendEmptyMessage(4000);
		}
	}

	public String getDownloadUrl(String displayUrl) {
		// For a display URL ending in /7520.htm this requests id 7520 in txt form.
		return "http://www.wenxuemi.com/modules/article/packdown.php?id=" + extractBookId(displayUrl)
		+ "&type=txt";
	}

	public void loadCachedCards() {
		// The DAO result replaces the cached list; if it is null the adapter keeps its items.
		// bookStoreFragment must already be set, and the call belongs on the main thread because
		// it notifies the adapter.
		appContext.cachedBooks=appContext.readerDao.loadCards();
		if (appContext.cachedBooks != null) {
			appContext.bookStoreFragment.bookAdapter.setItems(appContext.cachedBooks);
			appContext.bookStoreFragment.bookAdapter.notifyDataSetChanged();
		}
	}

	public synchronized  void refreshHomePage(final PullToRefreshBase pullToRefresh,final Handler handler) {
		// While the request runs, and after a failure, cachedBooks holds no cards.
		appContext.cachedBooks = new ArrayList<>();
		sendRequest("http://www.wenxuemi.com/", null, new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				if (pullToRefresh != null) {
					// onFinish runs after success or failure alike, so the pull indicator and the
					// dialog close on errors too; it can run before the parse thread ends.
					pullToRefresh.onRefreshComplete();
				}
				appContext.dismissDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Parsing runs off the callback thread. The cards reach the caller only through
				// the handler, with what=1; a page that cannot be parsed sends 4000.
				new Thread() {
					public void run() {
						parseHomePage(responseBody,handler);
					};
				}.start();
				// The flag is cleared once the response arrives, before parsing is known to
				// succeed.
				appContext.bookInfoPrefs.edit().putBoolean("firstDownload", false).commit();
			}

			@Override
			public void onFailure(int mStatusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(context,"网络不畅通，请检查网络状态", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void sendRequest(String url, RequestParams params,
			AsyncHttpResponseHandler handler) {
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.setTimeout(8000);
		asyncHttpClient.get(context, url, params, handler);
	}

	public String extractBookId(String bookUrl) {
		// Example: for a URL ending in /7520.htm the id is 7520, taken from after the last slash
		// up to one character before the first "htm", so "htm" must not appear earlier in the URL.
		return bookUrl.substring(bookUrl.lastIndexOf("/") + 1,
				bookUrl.indexOf("htm") - 1);
	}

	public String getPreUrl(String displayUrl) {
		// Every "info" becomes "html" and ".htm" becomes "/index.html": /info/7/7520.htm turns
		// into /html/7/7520/index.html.
		return displayUrl.replace("info", "html").replace(".htm",
				"/index.html");
	}

	public String getIconUrl(String displayUrl) {
		// The same path gives /image/7/7520/7520s.jpg.
		return displayUrl.replace("info", "image").replace(".htm",
				"/" + extractBookId(displayUrl) + "s.jpg");
	}
}
