/*
 * Splits a text file into screen pages by byte offset and draws the current page on a Canvas.
 * openBook picks a charset from the byte-order mark, maps the file read-only and sets both
 * offsets. layoutPageDown reads newline-ended paragraphs forward from endPos, wraps them to
 * contentWidth and leaves endPos just past the last placed text. nextPage moves filePos up to
 * endPos before laying out, while prevPage walks whole paragraphs back from filePos through
 * layoutPageUp and then lays out forward from the new start. drawPage renders lines, the title and
 * a progress percent, and lays out a page itself when none is held.
 */
package com.hl.reader.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.hl.reader.ReadActivity;
import com.hl.reader.util.LogHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Vector;

public class BookPageFactory {
	private File bookFile = null;
	private MappedByteBuffer buffer = null;
	private int filePos = 0;
	private int width;
	private int height;
	private float contentWidth;
	private float visibleHeight;
	private int bgColor = 0xffe7ebee;
	private Bitmap bgBitmap = null;
	private int fontSize = 20;
	private int titleSize = 30;
	/**
	 * Current page entries: each wrapped text segment is stored as a blank entry followed by its
	 * text, an empty paragraph as one blank entry, and linesPerPage counts both kinds.
	 */
	private Vector<String> lines = new Vector<String>();
	private Paint paint;
	private Typeface typeface;
	private int linesPerPage;
	private boolean atBegin;
	private boolean atEnd;
	/** 缓冲区结束点位置 */
	private int endPos = 0;
	/** 文件长度 */
	private int fileLength = 0;
	/**
	 * Used for every decode and re-encode of paragraph bytes; the line readers compare it only
	 * with the two UTF-16 names, so "utf-8" and GBK both take the single-byte newline scan.
	 */
	private String charset = "GBK";
	/** 字体颜色 */
	private int fontColor =Color.rgb(28, 28, 28);

	private int paddingTop = 15, paddingLeft = 15;
	private String title;

	public BookPageFactory(int width, int height, Context context) {
		this.width = width;
		this.height = height;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(fontSize);
		paint.setColor(fontColor);
		typeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/arial.ttf");
		paint.setTypeface(typeface);
		contentWidth = this.width - paddingLeft * 2;
		visibleHeight = this.height - paddingTop * 2 ;
		// Two entries are held back from the fit: height 800 gives visibleHeight 770, 770 / 20 =
		// 38.5, truncated to 38, minus 2 leaves 36.
		linesPerPage = (int) (visibleHeight / fontSize)-2;
	}

	StringBuilder pageText;

	public void drawPage(Canvas c) {
		pageText = new StringBuilder();
		paint.setTextSize(fontSize);
		paint.setColor(fontColor);
		paint.setTypeface(typeface);
		
		if (lines.size() == 0)
			lines = layoutPageDown();
		if (lines.size() > 0) {
			if (bgBitmap == null)
				c.drawColor(bgColor);
			else
				c.drawBitmap(bgBitmap, 0, 0, null);
			// The title baseline sits titleSize below the top padding and each body line moves
			// down one fontSize from there, so body text starts below the title slot even when no
			// title is set.
			int y = paddingTop + titleSize;
			paint.setTextSize(titleSize);
			if (!TextUtils.isEmpty(title))	c.drawText(title, paddingLeft, y, paint);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(fontSize);
			for (String strLine : lines) {
				y += fontSize;
				c.drawText(strLine, paddingLeft, y, paint);
				pageText.append(strLine);
			}
			ReadActivity.lastPageText = pageText.toString();
			pageText=null;
			float fPercent = (float) (filePos * 1.0 / fileLength);
			String strPercent = new DecimalFormat("#0.0").format(fPercent*100)
					+ "%";
			// The percent is filePos over fileLength to one decimal, e.g. 512 of 2048 shows 25.0%;
			// it is placed by the width of "999.9%" so its left edge stays fixed as the digits
			// change.
			int nPercentWidth = (int) paint.measureText("999.9%") + 1;
			LogHelper.info("BookPageFactory", "mVisibleHeight="+visibleHeight+"|m_fontSize="+fontSize+"|mCount="+linesPerPage);
			c.drawText(strPercent, width - nPercentWidth, height - 5, paint);
		}
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void openBook(String strFilePath, int nFirstPos) throws IOException {
		bookFile = new File(strFilePath);
		// 获取文件编码
		FileInputStream is = new FileInputStream(bookFile);
		BufferedInputStream in = new BufferedInputStream(is);
		// Only three bytes are read to test for a byte-order mark; an empty file reads nothing,
		// leaves zeros, and ends up as GBK.
		in.mark(4);
		byte[] first3bytes = new byte[3];
		in.read(first3bytes);// 找到文档的前三个字节并自动判断文档类型。
		in.reset();
		// EF BB BF selects UTF-8, FF FE or FE FF select little- or big-endian UTF-16, FF FF is
		// also taken as little-endian, and anything else as GBK. The mark bytes are not skipped
		// and stay at the start of the mapped text.
		if (first3bytes[0] == (byte) 0xEF && first3bytes[1] == (byte) 0xBB
				&& first3bytes[2] == (byte) 0xBF) {
			charset = "utf-8";
		} else if (first3bytes[0] == (byte) 0xFF
				&& first3bytes[1] == (byte) 0xFE) {
			charset = "UTF-16LE";
		} else if (first3bytes[0] == (byte) 0xFE
				&& first3bytes[1] == (byte) 0xFF) {
			charset = "UTF-16BE";
		} else if (first3bytes[0] == (byte) 0xFF
				&& first3bytes[1] == (byte) 0xFF) {
			charset = "UTF-16LE";
		} else {
			charset = "GBK";
		}
		in.close();
		is.close();
		// 文件长度
		long lLen = bookFile.length();
		// 保存文件长度
		fileLength = (int) lLen;

		// 建立文件流
		RandomAccessFile file = new RandomAccessFile(bookFile, "r");
		buffer = file.getChannel().map(
				FileChannel.MapMode.READ_ONLY, 0, lLen);
		// The map stays valid after the file is closed.
		file.close();
		// A negative start keeps the offsets already held; otherwise both the page start and the
		// layout point move to nFirstPos.
		if (nFirstPos >= 0) {
			// 设置开始点和结束点的位置
			filePos = nFirstPos;
			endPos = nFirstPos;
		}
	}

	public boolean isAtBegin() {
		return atBegin;
	}

	/** 读取上一段落 */
	protected byte[] readPrevLine(int pos) {
		// Returns the bytes of the paragraph ending just before pos, including its own trailing
		// newline, because a newline sitting right at pos is ignored. For single-byte "ab\ncd\n"
		// and pos 6, index 5 is skipped, index 2 matches, and the 3 bytes "cd\n" come back; the
		// loops stop above index 0, so a paragraph reaching the file start keeps begin at 0.
		int end = pos;
		int begin = 0;
		if (charset.equals("UTF-16LE")) {
			for (int i = pos - 2; i > 0; i--) {
				byte b0 = buffer.get(i);
				byte b1 = buffer.get(i + 1);
				if (b0 == 0x0a && b1 == 0x00 && i != end - 2) {
					begin = i + 2;
					break;
				}
			}
		} else if (charset.equals("UTF-16BE")) {
			for (int i = pos - 2; i > 0; i--) {
				byte b0 = buffer.get(i);
				byte b1 = buffer.get(i + 1);
				if (b0 == 0x00 && b1 == 0x0a && i != end - 2) {
					begin = i + 2;
					break;
				}
			}
		} else {
			for (int i = pos - 1; i > 0; i--) {
				byte b = buffer.get(i);
				if (b == 0x0a && i != end - 1) {
					begin = i + 1;
					break;
				}
			}
		}
		if (begin < 0)
			begin = 0;
		int n = end - begin;
		byte[] buf = new byte[n];
		for (int i = 0; i < n; i++) {
			buf[i] = buffer.get(begin + i);
		}
		return buf;
	}

	/** 当前页是否为文章结尾 */
	public boolean isAtEnd() {
		return atEnd;
	}

	/** 读取下一段落的缓冲区 */
	protected byte[] readNextLine(int pos) {
		// Returns the bytes from pos through the next newline, or to the file end if none follows:
		// "ab\ncd" from pos 0 gives the 3 bytes "ab\n", and pos at fileLength gives an empty
		// array. The UTF-16 branches step two bytes at a time, so pos must fall on a code-unit
		// boundary.
		int begin = pos;
		if (charset.equals("UTF-16LE")) {
			while (begin < fileLength - 1) {
				byte b0 = buffer.get(begin++);
				byte b1 = buffer.get(begin++);
				if (b0 == 0x0a && b1 == 0x00)
					break;
			}
		} else if (charset.equals("UTF-16BE")) {
			while (begin < fileLength - 1) {
				byte b0 = buffer.get(begin++);
				byte b1 = buffer.get(begin++);
				if (b0 == 0x00 && b1 == 0x0a)
					break;
			}
		} else {
			while (begin < fileLength) {
				byte b = buffer.get(begin++);
				if (b == 0x0a) {
					break;
				}
			}
		}
		int n = begin - pos;
		byte[] buf = new byte[n];
		for (int i = 0; i < n; i++) {
			buf[i] = buffer.get(pos + i);
		}
		return buf;
	}

	public void nextPage() throws IOException {
		if (endPos >= fileLength) {
			atEnd = true;
			return;
		} else
			atEnd = false;
		lines.clear();
		filePos = endPos;
		lines = layoutPageDown();
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		LogHelper.info("BookPageFactory", "titleSize=" + titleSize);
		// Unlike the constructor this subtracts titleSize, not the padding: height 800 and font 24
		// give 770 / 24 = 32.08, floored to 32, minus 2 leaves 30. contentWidth is not changed, so
		// the wrap width stays the same.
		visibleHeight = height - titleSize;
		linesPerPage = (int) (Math.floor(visibleHeight) / this.fontSize)-2;
	}

	public void refreshPage() throws IOException {
		// Lays out from endPos, not filePos, so redoing the shown page needs endPos moved back to
		// filePos first, for example with setEndPos.
		lines.clear();
		lines = layoutPageDown();
	}

	/** 设置页面高度 */
	public void setPageHeight(int height) {
		this.height = height;
		visibleHeight = this.height - titleSize;
		linesPerPage = (int) (Math.floor(visibleHeight) / fontSize)-2;
	}

	protected Vector<String> layoutPageDown() {
		LogHelper.info("BookPageFactory", "pageDown");
		String strParagraph = "";
		Vector<String> lines = new Vector<String>();
		byte[] paraBuf = null; // 段落buf
		paint.setTextSize(fontSize);
		paint.setColor(fontColor);
		paint.setTypeface(typeface);

		while (lines.size() < linesPerPage && endPos < fileLength) {
			paraBuf = readNextLine(endPos);
			endPos += paraBuf.length;
			try {
				strParagraph = new String(paraBuf, charset);
			} catch (UnsupportedEncodingException e) {
				Log.e("BookPageFactory", "pageDown->转换编码失败", e);
			}

			String strReturn = "";
			if (strParagraph.indexOf("\r\n") != -1) {
				strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}

			if (strParagraph.length() == 0) {
				lines.add(strParagraph);
			}
			while (strParagraph.length() > 0) {
				int nSize = paint.breakText(strParagraph, true, contentWidth,
						null);
				lines.add("");
				lines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
				if (lines.size() >= linesPerPage) {
					break;
				}
			}
			// The text that did not fit, plus its remembered terminator, is re-encoded and taken
			// off endPos so the next page starts at it. A GBK paragraph of four two-byte
			// characters and CRLF adds 10; if two characters fit, 4 + 2 = 6 come back and endPos
			// points at the third.
			if (strParagraph.length() != 0) {
				try {
					endPos -= (strParagraph + strReturn)
							.getBytes(charset).length;
				} catch (UnsupportedEncodingException e) {
					Log.e("BookPageFactory", "pageDown->记录结束点位置失败", e);
				}
			}
		}
		return lines;
	}

	public void setFilePos(int pos) {
		this.filePos = pos;
	}

	protected void layoutPageUp() {
		if (this.filePos < 0)
			this.filePos = 0;
		// Whole paragraphs are gathered backward until at least linesPerPage entries exist or the
		// file start is reached; surplus top entries are then dropped, with filePos advanced by
		// each one's encoded length, blank entries counting zero. The wrapped lines are discarded
		// and only filePos is kept, with endPos set equal to it so layoutPageDown can rebuild the
		// page forward.
		Vector<String> lines = new Vector<String>();
		String strParagraph = "";
		while (lines.size() < linesPerPage && this.filePos > 0) {
			Vector<String> paraLines = new Vector<String>();
			byte[] paraBuf = readPrevLine(this.filePos);
			this.filePos -= paraBuf.length;
			try {
				strParagraph = new String(paraBuf, charset);
			} catch (UnsupportedEncodingException e) {
				Log.e("BookPageFactory", "pageUp->转换编码失败", e);
			}
			strParagraph = strParagraph.replaceAll("\r\n", "");
			strParagraph = strParagraph.replaceAll("\n", "");

			if (strParagraph.length() == 0) {
				paraLines.add(strParagraph);
			}
			while (strParagraph.length() > 0) {
				int nSize = paint.breakText(strParagraph, true, contentWidth,
						null);
				paraLines.add("");
				paraLines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
			}
			lines.addAll(0, paraLines);
		}
		// With linesPerPage 36 and 40 gathered entries, the top four go, two blank and two text,
		// and filePos grows by the bytes of those two text lines.
		while (lines.size() > linesPerPage) {
			try {
				this.filePos += lines.get(0).getBytes(charset).length;
				lines.remove(0);
			} catch (UnsupportedEncodingException e) {
				Log.e("BookPageFactory", "pageUp->记录起始点位置失败", e);
			}
		}
		endPos = this.filePos;
	}

	public void setEndPos(int pos) {
		this.endPos = pos;
	}

	public void prevPage() throws IOException {
		// At the file start the current page is kept and only atBegin is raised; nextPage does the
		// same with atEnd at the file end.
		if (filePos <= 0) {
			filePos = 0;
			atBegin = true;
			return;
		} else
			atBegin = false;
		lines.clear();
		layoutPageUp();
		lines = layoutPageDown();
	}

	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	public int getFilePos() {
		return filePos;
	}

	public String getFirstLine() {
		return lines.size() > 0 ? lines.get(0) : "";
	}
}
