/*
 * Lets the user browse external storage from its root and add .txt or .zip files to the local book
 * shelf. setupFileBrowser binds a FileAdapter to the list and installs click handlers that share
 * currentDir. Tapping a directory descends, the parent-path view climbs, and tapping a file
 * registers it through appContext.readerDao unless its path is already known. loadDirectory
 * rebuilds the adapter's entries for currentDir each time and shows the up control only away from
 * rootPath. On API 23 and above, storage permission is requested after the first setup and a grant
 * runs setupFileBrowser again.
 */
package com.hl.reader;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hl.reader.adapter.BkInfo;
import com.hl.reader.ui.widget.TitleBar;
import com.hl.reader.util.ItemHolder;
import com.hl.reader.util.LogHelper;
import com.hl.reader.util.SdCardUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class LocalBookActivity extends Activity implements View.OnClickListener {
	/**
	 * One list row: a name inside currentDir, with type 1 for a directory or 2 for a book file, as
	 * set by loadDirectory.
	 */
	private class FileEntry {
		public String name;
		public int type;
	}

	private class FileAdapter extends BaseAdapter {
		/**
		 * Entries in display order; loadDirectory rebuilds them through clearEntries, addEntry and
		 * sortEntries.
		 */
		private Vector<FileEntry> entries = new Vector<FileEntry>();
		private Context context;

		public FileAdapter(Context context) {
			this.context = context;
		}

		/**
		 * num is a list position; elementAt throws ArrayIndexOutOfBoundsException outside
		 * 0..size-1.
		 */
		public FileEntry getEntry(int num) {
			return this.entries.elementAt(num);
		}

		public void sortEntries() {
			// Sorts files before directories, because comparing a directory (type 1) with a file
			// (type 2) returns 1, which places the directory later. Within one type, names compare
			// with the case-sensitive String.compareTo, so "Zed" comes before "apple".
			Collections.sort(this.entries, new Comparator<FileEntry>() {
				public int compareEntries(FileEntry first, FileEntry second) {
					if (first.type < second.type) {
						// second.type > first.type, dir > file
						return 1;
					} else if (first.type == second.type) {
						return first.name.compareTo(second.name);
					} else {
						return -1;
					}
				}

				@Override
				public int compare(FileEntry first, FileEntry second) {
					return compareEntries(first, second);
				}
			});
		}

		public void addEntry(FileEntry entry) {
			this.entries.add(entry);
		}

		public void clearEntries() {
			this.entries.clear();
		}

		@Override
		public int getCount() {
			return this.entries.size();
		}

		@Override
		public Object getItem(int position) {
			return this.getEntry(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, which is why the item click handler can look entries up
			// with (int) id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a row is inflated and a ViewHolder injected and stored as its tag
			// only when convertView is null; otherwise the tag already holds that holder.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(this.context).inflate(
						R.layout.import_file_item, null);
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleView.setText(this.getEntry(position).name);
			// Any type other than 1 gets the file icon.
			if (this.getEntry(position).type == 1) {
				// dir
				holder.iconView.setImageResource(R.mipmap.folder_image);
			} else {
				// file
				holder.iconView.setImageResource(R.mipmap.file_image);
			}
			return convertView;
		}

		/**
		 * ViewUtils.inject fills these fields from the ids in their annotations.
		 */
		class ViewHolder {
			@ViewInject(R.id.filelist_textview_item_content)
			public TextView titleView;
			@ViewInject(R.id.filelist_image_item)
			public ImageView iconView;
		}
	}

	@ViewInject(R.id.titlebar)
	private TitleBar titleBar;
	@ViewInject(R.id.local_file_path)
	private TextView pathView;
	@ViewInject(R.id.local_higher_path)
	private TextView higherPathView;
	@ViewInject(R.id.openfile_listview_file_select)
	private ListView fileListView;
	private FileAdapter fileAdapter;
	private AppContext appContext;

	/**
	 * Starting directory until setupFileBrowser replaces it with the external storage directory;
	 * the click handlers then reassign it as the user moves.
	 */
	private File currentDir = new File("/sdcard/");
	/**
	 * Path string of the storage root; loadDirectory hides the up control only when a directory's
	 * path equals this string exactly.
	 */
	private String rootPath = "";

	/**
	 * When SdCardUtils does not report storage as mounted, only a toast is shown, and the adapter,
	 * listeners and currentDir are left unset.
	 */
	private void setupFileBrowser() {
		// check sd card exist
		if (SdCardUtils.isMounted()) {
			this.currentDir = Environment.getExternalStorageDirectory();
			this.rootPath = currentDir.getPath(); // set root path

			this.fileAdapter = new FileAdapter(this);
			this.fileListView.setAdapter(this.fileAdapter);
			// Called from onCreate or the permission callback on the main thread, so the first
			// listing runs straight away.
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					loadDirectory(currentDir);
				}
			});
			this.fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Type 1 descends into the directory; any other type is treated as a book
					// file.
					if (fileAdapter.getEntry((int) id).type == 1) {
						// dir
						String dirName = fileAdapter.getEntry((int) id).name;
						// Joins the parts with "/": for example, currentDir /mnt/sdcard and entry
						// Books give /mnt/sdcard/Books/, and that File becomes the new currentDir.
						String target = currentDir.getPath() + "/" + dirName + "/";
						if (!TextUtils.isEmpty(target)) {
							currentDir = new File(target);
							loadDirectory(currentDir);
						}
					} else {
						// file
						String fileName = fileAdapter.getEntry((int) id).name;
						String filePath = currentDir.getPath() + "/" + fileName;
						// A path already registered only gets the already-exists toast, so tapping
						// the same file twice adds it once.
						if(appContext.readerDao.isNewLocalPath(filePath)){
							BkInfo bookInfo = new BkInfo();
							// The book name is the file name before its last dot, so "novel.txt"
							// becomes "novel"; a name without a dot stays whole.
							bookInfo.setBookName(fileName.lastIndexOf(".") < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf(".")));
							bookInfo.setBookPath(filePath);
							bookInfo.setBookType(1);// 本地
							//bookid按照添加顺序累加
							bookInfo.setBookId(appContext.readerDao.getLastLocalBookId()-1);

							// The lowest id is read before this insert, so each new book takes
							// the next lower id.
							appContext.readerDao.insertLocalBook(bookInfo);
							Toast.makeText(LocalBookActivity.this, R.string.bkstore_add_success, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(LocalBookActivity.this, R.string.bkstore_add_isExist, Toast.LENGTH_SHORT).show();
						}

					}
				}
			});
			this.higherPathView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This control is hidden at rootPath, so it is only offered from directories
					// below the root.
					String target = currentDir.getParent();
					currentDir = new File(target);
					loadDirectory(currentDir);
				}
			});
		} else {
			// sd card unmounted
			Toast.makeText(this, R.string.sdcard_missing, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Clears and redraws first, so the previous listing disappears and the list stays empty when
	 * dir is not a directory or listFiles returns null.
	 */
	private void loadDirectory(File dir) {
		this.fileAdapter.clearEntries();
		this.fileAdapter.notifyDataSetChanged();
		this.fileListView.postInvalidate();
		this.pathView.setText(dir.getPath());
		if (!dir.getPath().equals(this.rootPath)) {
			this.higherPathView.setVisibility(View.VISIBLE);
		} else {
			this.higherPathView.setVisibility(View.GONE);
		}
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					// Directories are listed whatever their name, hidden ones included. Files need
					// a name not starting with a dot and a book suffix.
					if (file.isDirectory()) {
						FileEntry entry = new FileEntry();
						entry.type = 1;
						entry.name = file.getName();
						this.fileAdapter.addEntry(entry);
					} else if (!file.getName().startsWith(".")
							&& isBookFile(file.getName().toLowerCase())) {
						FileEntry entry = new FileEntry();
						entry.type = 2;
						entry.name = file.getName();
						this.fileAdapter.addEntry(entry);
					}
				}
				// Sorted and redrawn once after the loop, not once per entry.
				this.fileAdapter.sortEntries();
				this.fileAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Matches only the ending, so the caller lowercases the name first and "NOTES.TXT" passes; a
	 * name such as "readtxt" with no dot also passes.
	 */
	private boolean isBookFile(String fileName){
		return (fileName.endsWith("txt")||fileName.endsWith("zip"));
	}
	
	/**
	 * Offers to open this app's details page in system settings, addressed by a package: URI built
	 * from getPackageName(), where the user can grant storage by hand; the cancel button just
	 * closes the dialog.
	 */
	private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.need_permission);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                localIntent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(localIntent);
            }
        });
        builder.create().show();
	}
	
	@Override
	public void onClick(View v) {
		// Only the title bar's left button has a case; clicks from other views that reach this
		// listener do nothing.
		switch (v.getId()) {
		case R.id.titlebar_leftbutton:
			// via user pressed back button
			Intent intent = new Intent(this, HomeActivity.class);
			// Goes to HomeActivity with extra index 2 and finishes this screen so it leaves the
			// back stack.
			intent.putExtra("index", 2);
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered so MainActivity.exitApp can finish this screen too; onDestroy removes it
		// again.
		ItemHolder.items.add(this);
		this.setContentView(R.layout.activity_import_local);
		ViewUtils.inject(this);
		this.appContext = (AppContext) this.getApplicationContext();
		this.titleBar.setLeftTitleInfo(R.string.app_import,
				R.drawable.selector_title_back, 0, this);
		// setupFileBrowser replaces this with its own up handler when storage is mounted;
		// otherwise the view just stays hidden.
		this.higherPathView.setOnClickListener(this);
		this.higherPathView.setVisibility(View.GONE);
		// Runs before any permission is granted. If listing fails here, the grant callback calls
		// setupFileBrowser again, which builds a new adapter and new listeners.
		setupFileBrowser();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE , 
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ItemHolder.items.remove(this);
	}

	/**
	 * Instance initializers run at construction, so this value is set before onCreate reads it,
	 * even though it is declared below.
	 */
	private int permissionRequestCode = 230;
	
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		LogHelper.info("LocalBookActivity", "need sd permission requestCode = " + requestCode);
		// Both permissions are checked again directly rather than read from grantResults.
		if (requestCode == permissionRequestCode) {
			// Both read and write must be granted.
			if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
				setupFileBrowser();
			}else if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			    //用户选择了不再提示。提示用户手动打开权限
                showPermissionDialog();
            }
		}
	}
}
