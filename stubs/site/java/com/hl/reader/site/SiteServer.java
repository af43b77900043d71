// A stand-in for the novel site the app reads (http://www.wenxuemi.com and its mobile pages
// http://m.wenxuemi.com), which these machines cannot reach. Every page is built from the books in
// stubs/site/data/books.txt and shaped after the marker strings the app's parsers cut at.
package com.hl.reader.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Serves both sites on 127.0.0.1:80, told apart by the Host header ("m." is the mobile site). For a
 * book ID in shard S = ID / 1000, whose n-th chapter has the id C = ID * 100 + n:
 * <pre>
 * www  /                                  home: category menu, cover banner, click ranking
 *      /sortK/N.htm                       category K, page N
 *      /files/article/topNAME/0/N.htm     top lists: allvote, allvisit, monthvisit, weekvisit, lastupdate
 *      /info/S/ID.htm                     book info
 *      /html/S/ID/ (or index.html)        chapter index (index_N.html, N &gt; 1: no more chapters)
 *      /html/S/ID/C.html                  chapter
 *      /modules/article/search.php        POST (or GET) searchtype=articlename|author, searchkey (GB2312)
 *      /modules/article/packdown.php?id=ID&amp;type=txt   the whole book as GBK text (Range supported)
 * m    / and /sort.html                   categories
 *      /sortK/ and /sortK/K_N.html        category K, page N
 *      /S_ID/ and /S_ID/index_N.html      chapter list, page N
 *      /S_ID/C.html                       chapter
 * both /image/S/ID/IDs.jpg, /images/nocover.jpg   covers
 * </pre>
 * Lists show PAGE entries a page. Pages are GBK bytes; every text is checked to be GB2312 on load, so
 * the www pages, which the app decodes as GB2312, read the same.
 */
public final class SiteServer {
	static final String WWW = "http://www.wenxuemi.com";
	static final int PAGE = 3;
	static final Charset GBK = Charset.forName("GBK"), GB2312 = Charset.forName("GB2312");

	record Chapter(int id, String title, List<String> paras) {}

	record Page(int code, String type, byte[] body) {}

	static final class Book {
		int id, cat;
		String name = "", author = "", size = "", updated = "", status = "";
		final long[] clicks = new long[3]; // total, month, week
		final List<String> desc = new ArrayList<>();
		final List<Chapter> chapters = new ArrayList<>();

		String info() { return WWW + "/info/" + id / 1000 + "/" + id + ".htm"; }
		String index() { return WWW + "/html/" + id / 1000 + "/" + id + "/"; }
		String cover() { return WWW + "/image/" + id / 1000 + "/" + id + "/" + id + "s.jpg"; }
		String mBook() { return "/" + id / 1000 + "_" + id + "/"; }
		Chapter last() { return chapters.get(chapters.size() - 1); }
		String category() { return categories.get(cat); }
		String intro() { return String.join("<br />", desc); }
	}

	static final Map<Integer, String> categories = new LinkedHashMap<>();
	static final List<Book> books = new ArrayList<>();
	private static HttpServer server;

	/**
	 * Loads the data and starts serving on port 80 of the address the hosts setting gives the site
	 * (127.0.0.1); later calls in the same JVM, from any class loader, return at once.
	 */
	public static synchronized void start() {
		if (server != null || System.getProperty("site.started") != null) return;
		try {
			load(Path.of(System.getProperty("site.data", "stubs/site/data/books.txt")));
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.wenxuemi.com"), 80), 50);
			s.createContext("/", SiteServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "site-server");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			server = s;
			System.setProperty("site.started", "true");
		} catch (IOException e) {
			throw new UncheckedIOException("the stand-in site could not start on port 80", e);
		}
	}

	public static void main(String[] args) {
		start();
		System.out.println("stand-in site on 127.0.0.1:80 (www.wenxuemi.com, m.wenxuemi.com): "
				+ books.size() + " books in " + categories.size() + " categories");
	}

	static void load(Path file) throws IOException {
		categories.clear();
		books.clear();
		CharsetEncoder gb = GB2312.newEncoder();
		Book b = null;
		List<String> paras = null;
		for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String line = raw.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (!gb.canEncode(line)) throw new IllegalStateException("not GB2312: " + line);
			String[] kv = line.split("\\s+", 2);
			String k = kv[0], v = kv.length > 1 ? kv[1] : "";
			if (k.equals("book")) {
				books.add(b = new Book());
				b.id = Integer.parseInt(v);
				paras = null;
			} else if (b == null && k.equals("category")) {
				String[] c = v.split("\\s+", 2);
				categories.put(Integer.parseInt(c[0]), c[1]);
			} else if (b == null) {
				throw new IllegalStateException("outside a book: " + line);
			} else if (k.equals("chapter")) {
				b.chapters.add(new Chapter(b.id * 100 + b.chapters.size() + 1, v, paras = new ArrayList<>()));
			} else if (paras != null) {
				paras.add(line);
			} else switch (k) {
				case "name" -> b.name = v;
				case "author" -> b.author = v;
				case "category" -> b.cat = Integer.parseInt(v);
				case "size" -> b.size = v;
				case "updated" -> b.updated = v;
				case "status" -> b.status = v;
				case "desc" -> b.desc.add(v);
				case "clicks" -> {
					String[] c = v.split("\\s+");
					for (int i = 0; i < 3; i++) b.clicks[i] = Long.parseLong(c[i]);
				}
				default -> throw new IllegalStateException("unknown key: " + line);
			}
		}
		for (Book x : books)
			if (x.chapters.isEmpty() || !categories.containsKey(x.cat))
				throw new IllegalStateException("book " + x.id + " needs chapters and a known category");
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			Page p;
			try {
				String host = ex.getRequestHeaders().getFirst("Host"), path = ex.getRequestURI().getPath();
				Matcher m = match("/image/(\\d+)/(\\d+)/\\d+s\\.jpg|/images/nocover\\.jpg", path);
				if (m != null) {
					Book b = m.group(1) == null ? null : book(m.group(1), m.group(2));
					p = m.group(1) != null && b == null ? null : new Page(200, "image/jpeg", cover(b == null ? 0 : b.id));
				} else {
					p = host != null && host.startsWith("m.") ? mobile(path) : www(ex, path);
				}
			} catch (RuntimeException e) {
				p = html(500, "gbk", message("服务器出错：" + esc(String.valueOf(e))));
			}
			if (p == null) p = html(404, "gbk", message("页面不存在！"));
			ex.getResponseHeaders().set("Content-Type", p.type());
			if (ex.getRequestMethod().equals("HEAD")) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(p.body().length));
				ex.sendResponseHeaders(p.code(), -1);
			} else {
				ex.sendResponseHeaders(p.code(), p.body().length == 0 ? -1 : p.body().length);
				ex.getResponseBody().write(p.body());
			}
		} finally {
			ex.close();
		}
	}

	static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	/** The book with this id, if it is in that shard. */
	static Book book(String shard, String id) {
		for (Book b : books)
			if (String.valueOf(b.id).equals(id) && (shard == null || String.valueOf(b.id / 1000).equals(shard))) return b;
		return null;
	}

	static Chapter chapter(Book b, String id) {
		return b == null ? null : b.chapters.stream().filter(c -> String.valueOf(c.id()).equals(id)).findFirst().orElse(null);
	}

	static Page html(int code, String charset, String s) {
		return new Page(code, "text/html; charset=" + charset, s.getBytes(GBK));
	}

	static Page www(HttpExchange ex, String path) throws IOException {
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		Matcher m;
		String page = null;
		if (path.equals("/") || path.equals("/index.html")) {
			page = home();
		} else if ((m = match("/sort(\\d+)/(\\d+)\\.htm", path)) != null) {
			int c = Integer.parseInt(m.group(1));
			if (categories.containsKey(c))
				page = paged(categories.get(c), inCategory(c), WWW + "/sort" + c + "/", Integer.parseInt(m.group(2)));
		} else if ((m = match("/files/article/top(\\w+)/0/(\\d+)\\.htm", path)) != null && top(m.group(1)) != null) {
			page = paged(TOPS.get(m.group(1)), top(m.group(1)), WWW + "/files/article/top" + m.group(1) + "/0/",
					Integer.parseInt(m.group(2)));
		} else if ((m = match("/info/(\\d+)/(\\d+)\\.htm", path)) != null) {
			Book b = book(m.group(1), m.group(2));
			page = b == null ? null : info(b);
		} else if ((m = match("/html/(\\d+)/(\\d+)/(?:index(?:_(\\d+))?\\.html)?", path)) != null) {
			Book b = book(m.group(1), m.group(2));
			page = b == null ? null : index(b, m.group(3) == null ? 1 : Integer.parseInt(m.group(3)));
		} else if ((m = match("/html/(\\d+)/(\\d+)/(\\d+)\\.html", path)) != null) {
			Book b = book(m.group(1), m.group(2));
			Chapter c = chapter(b, m.group(3));
			page = c == null ? null : chapterPage(b, c);
		} else if (path.equals("/modules/article/search.php")) {
			if (ex.getRequestMethod().equals("POST"))
				q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
			page = search(q.getOrDefault("searchkey", "").strip(), "author".equals(q.get("searchtype")));
		} else if (path.equals("/modules/article/packdown.php")) {
			return download(ex, q);
		}
		return page == null ? null : html(200, "gb2312", page);
	}

	static Map<String, String> form(String s) {
		Map<String, String> f = new HashMap<>();
		if (s != null)
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) f.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), GB2312));
			}
		return f;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static List<Book> inCategory(int c) {
		return books.stream().filter(b -> b.cat == c).toList();
	}

	static final Map<String, String> TOPS = Map.of("allvote", "总推荐榜", "allvisit", "总点击榜",
			"monthvisit", "月点击榜", "weekvisit", "周点击榜", "lastupdate", "最近更新");

	/** A top list: allvote keeps the data's recommendation order; null for an unknown name. */
	static List<Book> top(String name) {
		Comparator<Book> c = switch (name) {
			case "allvisit" -> Comparator.comparingLong(b -> -b.clicks[0]);
			case "monthvisit" -> Comparator.comparingLong(b -> -b.clicks[1]);
			case "weekvisit" -> Comparator.comparingLong(b -> -b.clicks[2]);
			case "lastupdate" -> Comparator.comparing((Book b) -> b.updated).reversed();
			default -> null;
		};
		return name.equals("allvote") ? books : c == null ? null : books.stream().sorted(c).toList();
	}

	static int pages(List<?> all) {
		return Math.max(1, (all.size() + PAGE - 1) / PAGE);
	}

	/** Page n (from 1) of a list; past the end it is empty. */
	static <T> List<T> slice(List<T> all, int n) {
		return all.subList(Math.min(all.size(), Math.max(0, n - 1) * PAGE), Math.min(all.size(), Math.max(0, n) * PAGE));
	}

	static String head(String title, String charset) {
		return "<!DOCTYPE html>\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charset
				+ "\" /><title>" + title + "_文学迷</title></head><body>\n";
	}

	static String home() {
		StringBuilder s = new StringBuilder(head("首页", "gb2312"));
		s.append("<div class=\"nav\"><ul class=\"jieqi_menu\"><li><a href=\"" + WWW + "/\">首页</a></li><li><a href=\"" + WWW
				+ "/files/article/topallvisit/0/1.htm\">排行榜</a></li>");
		categories.forEach((id, n) -> s.append("<li><a href=\"" + WWW + "/sort" + id + "/1.htm\">" + n + "</a></li>"));
		// The banner after "fn-clear" must hold nothing but the items and line breaks.
		s.append("\n</ul></div>\n<div class=\"focus\"><ul class=\"fn-clear\">\n");
		for (Book b : books.subList(0, Math.min(4, books.size())))
			s.append("<li><a href=\"" + b.info() + "\"><img src=\"" + b.cover() + "\" alt=\"" + b.name
					+ "\" /></a><label class=\"score\">" + b.category() + "</label><h5><a href=\"" + b.index()
					+ "index.html\">" + b.name + "</a></h5></li>\n");
		// The ranking's first item starts 13 characters after "ultop"; a line break follows the last.
		s.append("</ul></div>\n<div class=\"rank\"><h2>总排行</h2><ul class=\"ultop\">\n\t\t\t\t\t");
		for (Book b : top("allvisit"))
			s.append("<li><a href=\"" + b.info() + "\" target=\"_blank\">" + b.name + "</a><span>(" + b.clicks[0]
					+ ")</span></li>\n");
		return s + "</ul></div>\n</body></html>\n";
	}

	/** Page n of a www list, with links to its other pages under base (N.htm). */
	static String paged(String caption, List<Book> all, String base, int n) {
		if (n < 1) return null;
		int last = pages(all);
		StringBuilder links = new StringBuilder("<a href=\"" + base + "1.htm\" class=\"first\">1</a>");
		if (n > 1) links.append("<a href=\"" + base + (n - 1) + ".htm\" class=\"prev\">&lt;</a>");
		if (n < last) links.append("<a href=\"" + base + (n + 1) + ".htm\" class=\"next\">&gt;</a>");
		links.append("<a href=\"" + base + last + ".htm\" class=\"last\">" + last + "</a>");
		return list(caption, slice(all, n), n + "/" + last, links.toString());
	}

	/** A www book table, read by ListActivity and BookSearchResultActivity. */
	static String list(String caption, List<Book> rows, String stats, String links) {
		StringBuilder s = new StringBuilder(head(caption, "gb2312"));
		s.append("<div id=\"centerm\"><div id=\"content\">\n<table class=\"grid\" align=\"center\"><caption>" + caption
				+ "</caption>\n<tr align=\"center\"><th>文章名称</th><th>最新章节</th><th>作者</th><th>字数</th><th>更新</th><th>状态</th></tr>\n");
		for (Book b : rows)
			s.append("<tr><td class=\"odd\"><a href=\"" + b.info() + "\">" + b.name + "</a></td><td class=\"even\"><a href=\""
					+ b.index() + b.last().id() + ".html\" target=\"_blank\">" + b.last().title() + "</a></td><td class=\"odd\">"
					+ b.author + "</td><td class=\"even\">" + b.size + "</td><td class=\"odd\" align=\"center\">" + b.updated
					+ "</td><td class=\"even\">" + b.status + "</td></tr>\n");
		return s + "</table>\n<div class=\"pages\"><div class=\"pagelink\" id=\"pagelink\"><em id=\"pagestats\">" + stats
				+ "</em>" + links + "</div></div>\n</div></div>\n</body></html>\n";
	}

	/** The book info page, read by DetailActivity and, as a one-book search result, BookSearchResultActivity. */
	static String info(Book b) {
		Chapter last = b.last();
		return head(b.name, "gb2312") + "<div id=\"centerm\"><div id=\"content\">\n<table class=\"grid\">\n"
				+ "<tr><td><table><tr><td align=\"center\"><span style=\"font-size:16px; font-weight:bold; color:#FF0000\">"
				+ b.name + "</span></td></tr></table></td></tr>\n<tr><td><table>\n<tr><td>类别：" + b.category()
				+ "</td><td>作者：" + b.author + "</td><td>状态：" + b.status + "</td><td>字数：" + b.size
				+ "</td><td>最后更新：" + b.updated + "</td></tr>\n<tr><td>总点击：" + b.clicks[0] + "</td><td>月点击："
				+ b.clicks[1] + "</td><td>周点击：" + b.clicks[2] + "</td></tr>\n</table></td></tr>\n"
				+ "<tr><td><a class=\"btnlink\" href=\"" + b.index() + "\">点击阅读</a> <a class=\"btnlink\" href=\"" + WWW
				+ "/modules/article/packdown.php?id=" + b.id + "&amp;type=txt\">TXT下载</a></td></tr>\n"
				+ "<tr><td><span class=\"hottext\">最新章节：</span><a href=\"" + b.index() + last.id() + ".html\">"
				+ last.title() + "</a><br />\n<span class=\"hottext\">内容简介：</span><br />" + b.intro()
				+ "<span class=\"hottext\"><br />作品分类：" + b.category() + "</span></td></tr>\n</table>\n</div></div>\n</body></html>\n";
	}

	static String index(Book b, int n) {
		StringBuilder s = new StringBuilder(head(b.name + "最新章节", "gb2312"));
		s.append("<div id=\"maininfo\"><div id=\"info\"><h1>" + b.name + "</h1><p>作者：" + b.author + "</p><p>最后更新："
				+ b.updated + "</p></div></div>\n<div class=\"box_con\"><div id=\"list\"><dl>\n<dt>《" + b.name + "》正文</dt>\n");
		if (n == 1)
			for (Chapter c : b.chapters)
				s.append("<dd><a href=\"" + b.index() + c.id() + ".html\">" + c.title() + "</a></dd>\n");
		return s + "</dl></div></div>\n</body></html>\n";
	}

	static String chapterPage(Book b, Chapter c) {
		int i = b.chapters.indexOf(c);
		String prev = i > 0 ? b.index() + b.chapters.get(i - 1).id() + ".html" : b.index();
		String next = i < b.chapters.size() - 1 ? b.index() + b.chapters.get(i + 1).id() + ".html" : b.index();
		return head(c.title() + "_" + b.name, "gb2312") + "<div class=\"bookname\"><h1>" + c.title()
				+ "</h1></div>\n<div id=\"text_area\">" + c.paras().stream().map(p -> "&nbsp;&nbsp;&nbsp;&nbsp;" + p)
				.collect(Collectors.joining("<br /><br />")) + "</div>\n<div class=\"bottem\"><a href=\"" + prev
				+ "\">上一章</a> <a href=\"" + b.index() + "\">章节目录</a> <a href=\"" + next + "\">下一章</a></div>\n</body></html>\n";
	}

	/** One hit: its info page; several: a book table; none: a message. */
	static String search(String key, boolean byAuthor) {
		if (key.isEmpty()) return message("请输入搜索关键字！");
		List<Book> hits = books.stream().filter(b -> (byAuthor ? b.author : b.name).contains(key)).toList();
		if (hits.isEmpty()) return message("对不起，没有找到与“" + esc(key) + "”相关的小说！");
		return hits.size() == 1 ? info(hits.get(0)) : list("搜索结果", hits, "1/1", "");
	}

	static String message(String text) {
		return head("出现错误！", "gb2312") + "<div class=\"block\"><div class=\"blocktitle\">出现错误！</div>"
				+ "<div class=\"blockcontent\"><br />" + text
				+ "<br /><br /><a href=\"javascript:history.back(1)\">返回上一页</a></div></div>\n</body></html>\n";
	}

	/** The book's text: title, author, then each chapter's title and indented paragraphs, CRLF lines. */
	static String text(Book b) {
		StringBuilder s = new StringBuilder("《" + b.name + "》\r\n作者：" + b.author + "\r\n");
		for (Chapter c : b.chapters) {
			s.append("\r\n" + c.title() + "\r\n\r\n");
			for (String p : c.paras()) s.append("　　" + p + "\r\n");
		}
		return s.toString();
	}

	static Page download(HttpExchange ex, Map<String, String> q) {
		Book b = book(null, q.get("id"));
		if (b == null || !q.getOrDefault("type", "txt").equals("txt")) return null;
		byte[] all = text(b).getBytes(GBK);
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + b.id + ".txt\"");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher r = range == null ? null : match("bytes=(\\d+)-(\\d*)", range.strip());
		if (r != null && Long.parseLong(r.group(1)) < all.length) {
			int from = Integer.parseInt(r.group(1));
			int to = r.group(2).isEmpty() ? all.length - 1 : (int) Math.min(Long.parseLong(r.group(2)), all.length - 1L);
			if (to >= from) {
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
				return new Page(206, "text/plain; charset=gbk", Arrays.copyOfRange(all, from, to + 1));
			}
		}
		return new Page(200, "text/plain; charset=gbk", all);
	}

	/** A plain cover, its colour taken from the book id (grey for none). */
	static byte[] cover(int id) {
		BufferedImage img = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
		int rgb = id == 0 ? 0xBBBBBB : (int) ((id * 2654435761L) & 0x7F7F7F) + 0x404040;
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 90; x++) img.setRGB(x, y, y > 90 && y < 100 ? 0xFFFFFF : rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	static Page mobile(String path) {
		Matcher m;
		String page = null;
		if (path.equals("/") || path.equals("/sort.html")) {
			StringBuilder s = new StringBuilder(head("小说分类", "gbk") + "<div class=\"header\">文学迷手机版</div>\n<div class=\"content\"><ul>\n");
			categories.forEach((id, n) -> s.append("<li><a href=\"/sort" + id + "/\">" + n + "</a></li>\n"));
			page = s + "</ul></div>\n<div class=\"footer\">文学迷手机版</div>\n</body></html>\n";
		} else if ((m = match("/sort(\\d+)/(?:\\d+_(\\d+)\\.html)?", path)) != null
				&& categories.containsKey(Integer.parseInt(m.group(1)))) {
			int c = Integer.parseInt(m.group(1)), n = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
			List<Book> all = inCategory(c);
			StringBuilder s = new StringBuilder(head(categories.get(c), "gbk") + "<div class=\"header\">文学迷手机版</div>\n"
					+ "<div class=\"toptab\"><span>" + categories.get(c) + "</span></div>\n");
			for (Book b : slice(all, n))
				s.append("<div class=\"bookbox\"><div class=\"p10\"><div class=\"bookimg\"><a href=\"" + b.mBook() + "\"><img src=\""
						+ b.cover() + "\" onerror=\"this.src='/images/nocover.jpg'\" /></a></div>\n<div class=\"bookinfo\">"
						+ "<h4 class=\"bookname\"><a href=\"" + b.mBook() + "\">" + b.name + "</a></h4>\n<div class=\"author\">"
						+ b.author + "</div>\n<div class=\"update\"><span>更新：</span><a href=\"" + b.mBook() + b.last().id()
						+ ".html\">" + b.last().title() + "</a></div>\n<div class=\"intro_line\"><span>简介：</span>" + b.intro()
						+ "</div></div></div></div>\n");
			page = s + mPager("/sort" + c + "/" + c + "_", n, pages(all));
		} else if ((m = match("/(\\d+)_(\\d+)/(?:index(?:_(\\d+))?\\.html)?", path)) != null && book(m.group(1), m.group(2)) != null) {
			Book b = book(m.group(1), m.group(2));
			int n = m.group(3) == null ? 1 : Integer.parseInt(m.group(3));
			StringBuilder s = new StringBuilder(head(b.name, "gbk") + "<div class=\"header\">文学迷手机版</div>\n<div class=\"cover\"><p>"
					+ b.name + "</p><p>作者：" + b.author + "</p><p>分类：" + b.category() + "</p></div>\n<ul class=\"chapter\">\n");
			for (Chapter c : slice(b.chapters, n))
				s.append("<li><a href=\"" + b.mBook() + c.id() + ".html\">" + c.title() + "</a></li>\n");
			page = s + "</ul>\n" + mPager(b.mBook() + "index_", n, pages(b.chapters));
		} else if ((m = match("/(\\d+)_(\\d+)/(\\d+)\\.html", path)) != null) {
			Book b = book(m.group(1), m.group(2));
			Chapter c = chapter(b, m.group(3));
			if (c != null) {
				int i = b.chapters.indexOf(c);
				page = head(c.title() + "_" + b.name, "gbk") + "<div id=\"nr_title\">" + c.title() + "</div>\n<div id=\"nr\"><div id=\"nr1\">"
						+ c.paras().stream().map(p -> "&nbsp;&nbsp;&nbsp;&nbsp;" + p).collect(Collectors.joining("<br />\n<br />\n"))
						+ "</div></div>\n<div class=\"nr_page\"><a href=\"" + b.mBook()
						+ (i > 0 ? b.chapters.get(i - 1).id() + ".html" : "") + "\">上一章</a> <a href=\"" + b.mBook()
						+ "\">目录</a> <a href=\"" + b.mBook() + (i < b.chapters.size() - 1 ? b.chapters.get(i + 1).id() + ".html" : "")
						+ "\">下一章</a></div>\n</body></html>\n";
			}
		}
		return page == null ? null : html(200, "gbk", page);
	}

	/** The m site's pager: page k is at prefix + k + ".html". */
	static String mPager(String prefix, int n, int last) {
		return "<div class=\"listpage\"><span class=\"left\">" + (n > 1 ? "<a href=\"" + prefix + (n - 1) + ".html\">上一页</a>" : "")
				+ "</span><span class=\"middle\">" + n + "/" + last + "</span><span class=\"right\">"
				+ (n < last ? "<a href=\"" + prefix + (n + 1) + ".html\">下一页</a>" : "") + "</span></div>\n</body></html>\n";
	}
}
