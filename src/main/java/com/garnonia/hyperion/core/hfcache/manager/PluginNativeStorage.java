/*
 * Installs and updates one plugin's local web-resource cache. Zips are unpacked from the app's
 * assets on first launch, or from downloaded files later, and their contents are moved from a
 * temporary directory into the plugin's cache directory. unzipCache and replacePlugin only check
 * their arguments and start an AsyncTask, so the work in initPluginCache, replaceCache and
 * replaceManifest runs on a worker thread, and the listeners are called there. Both tasks read and
 * write persistent flags through CacheUtils, mainly the per-plugin updated flag, which makes later
 * tasks for that plugin return early. The usual order is: unzip into the temp directory, replace
 * the cache folder, then promote the temp manifest.
 */
package com.garnonia.hyperion.core.hfcache.manager;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfcache.CacheMemento;
import com.garnonia.hyperion.core.hfcache.CacheUtils;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheDownloadListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheReplaceListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheUnzipCacheListener;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfendecrypt.AESCoder;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 插件的本地资源管理类
 */
public class PluginNativeStorage {

  private static final String TAG = PluginNativeStorage.class.getSimpleName();
  /**
   * Plugin that initPluginCache, toCachePath and UnzipTask work on; replaceCache and
   * replaceManifest instead look up the plugin whose id they are given in the memento.
   */
  private HFCachePlugin plugin;
  private Context context;

  /**
   * Neither argument is checked here; a null context or plugin is caught later by each public
   * method.
   */
  public PluginNativeStorage(Context context, HFCachePlugin plugin) {
    this.plugin = plugin;
    this.context = context;
  }

  /**
   * 安装插件缓存
   *
   */
  public void unzipCache(CacheMemento cacheMemento, WebView webView,
      HFCacheUnzipCacheListener unzipListener) {
    if (context == null) {
      HFLogger.e(TAG, "context is null");
      return;
    }

    if (cacheMemento == null) {
      HFLogger.e(TAG, "cacheMemento is null");
      return;
    }

    // Returns at once; success or failure is reported only through unzipListener, from the task's
    // worker thread.
    new UnzipTask(context, cacheMemento, webView, unzipListener).execute();
  }

  /**
   * 替换或者解压插件
   *
   */
  public void replacePlugin(final CacheMemento cacheMemento , WebView webView,
                            final String pluginId, final String zipPath, boolean saveMemento,
                            boolean force, final boolean replaceAfter, final HFCacheDownloadListener downloadListener,
                            final HFCacheReplaceListener replaceListener) {
    if (context == null) {
      HFLogger.e(TAG, "context is null");
      // Every failure reported in this class uses the same error code -5, so listeners cannot tell
      // the causes apart.
      notifyDownloadFailure(pluginId, downloadListener, -5);
      return;
    }
    if (cacheMemento == null) {
      HFLogger.e(TAG, "cacheMemento is null");
      notifyDownloadFailure(pluginId, downloadListener, -5);
      return;
    }
    // saveMemento is passed on to the task, whose constructor does not keep it.
    new ReplaceTask(context, cacheMemento, webView,
        pluginId, zipPath, saveMemento,
        force, replaceAfter, downloadListener,
        replaceListener).execute();
  }

  /**
   * The notify helpers let callers pass a null listener; with null the event is dropped.
   */
  private void notifyDownloadFailure(String pluginId,
                                     HFCacheDownloadListener downloadListener, int errCode) {
    if (downloadListener != null) {
      downloadListener.onDownloadFailure(pluginId, errCode);
    }
  }

  private void notifyReplaceFailure(String pluginId, HFCacheReplaceListener replaceListener, int errCode) {
    if (replaceListener != null) {
      replaceListener.onReplaceFailure(pluginId, errCode);
    }
  }

  private void notifyDownloadSuccess(String pluginId, HFCacheDownloadListener downloadListener) {
    if (downloadListener != null) {
      downloadListener.onDownloadSuccess(pluginId);
    }
  }

  private void notifyReplaceFinish(String pluginId, HFCacheReplaceListener replaceListener) {
    if (replaceListener != null) {
      replaceListener.onReplaceFinished(pluginId);
    }
  }

  /**
   * 初始化插件缓存
   */
  public boolean initPluginCache(Context context, CacheMemento cacheMemento,
      WebView webView) {
    // Overwritten at the end by the unzip result, so the manifest copy only affects the outcome
    // through its early returns.
    boolean success = false;
    if (context == null) {
      HFLogger.e(TAG, "context is null");
      return false;
    }
    if (cacheMemento == null) {
      HFLogger.e(TAG, "cacheMemento is null");
      return false;
    }
    HFLogger.d(TAG, "initPluginCache");

    if (plugin == null) {
      return success;
    }

    // 初始化目录
    String cacheDirPath = CacheUtils.getPluginCacheDir(this.context, this.plugin.getPluginId());
    String tmpDirPath = CacheUtils.getPluginTmpDir(this.context, this.plugin.getPluginId());
    File cacheDir = new File(cacheDirPath);
    File tmpDir = new File(tmpDirPath);
    // The temp directory must already exist, even when the zip is later unpacked straight into the
    // cache directory.
    if (!tmpDir.exists()) {
      return success;
    }

    // 复制 assets 中的 plugin manifest
    boolean isUnzipManifest = false;
    // Only the first launch copies the manifest and zip shipped in assets under "pluginCache";
    // later launches go straight to unpacking downloaded zips.
    if (CacheUtils.isFirstLaunch(this.context)) {

      try {
        AssetManager assetManager = this.context.getAssets();
        String manifestPath = "pluginCache" + File.separator + this.plugin.getManifest();
        HFLogger.d("首次启动，则需要复制 assets 目录下的 manifest 文件：" + manifestPath);

        // A missing cache directory ends the first-launch install with false; it is not created
        // here.
        if (cacheDir.exists() && cacheDir.list() != null) {
          String[] lst = cacheDir.list();
          // lst cannot be null after the check above, so this branch means the directory has
          // entries and the versions decide. Example: cache 3 and assets 5 go on with
          // isUnzipManifest false, so the zip is staged in the temp directory; cache 5 and assets
          // 5 return false and keep the cache.
          if (lst == null || lst.length != 0) {
            float cacheVersion = readVersion(
                CacheUtils.getManifestFile(this.context, plugin));
            float manifestVersion = readVersion(
                assetManager, manifestPath);
            // An unreadable cache manifest counts as a broken cache: the directory is deleted and
            // the assets zip is unpacked straight into the cache directory.
            if(cacheVersion == -1) {
              HFFileUtils.delete(cacheDirPath);
              isUnzipManifest = true;
            } else if(manifestVersion == -1){
              HFLogger.d(TAG, "assets 中的 manifest 文件读取失败，assets 缓存可能不完整。不复制缓存");
              return false;
            }else if(cacheVersion >= manifestVersion) {
              HFLogger.d(TAG, "缓存目录中的插件版本比 assets 中的新，不复制缓存");
              return false;
            }

          } else {
            HFLogger.d(TAG, "缓存目录为空，直接解压到缓存目录");
            isUnzipManifest = true;
          }
          // Reached for an empty cache, a deleted unreadable one, or one older than assets. The
          // assets manifest is written directly over the formal manifest file, which is why the
          // first-launch path later skips replaceManifest.
          InputStream manifestStream = assetManager.open(manifestPath);
          String manifestFilePath = CacheUtils.getManifestFile(this.context, plugin).getAbsolutePath();
          HFLogger.i(TAG, "复制插件" + this.plugin.getPluginId() + "的manifest");
          File tmpManifest = HFFileUtils.newFileWithPath(manifestFilePath);
          if (tmpManifest == null) {
            return false;
          }
          FileOutputStream fos = new FileOutputStream(tmpManifest);
          byte[] b = HFIOUtils.readAllBytes(manifestStream);
          fos.write(b);
          manifestStream.close();
          fos.close();
        } else {
          HFLogger.e(TAG, "错误: 缓存目录不存在, 解压失败");
          return false;
        }
        // Any exception in the copy is logged and leaves success false, but execution still goes
        // on to unpack the zip below.
        success = true;
      } catch (Exception e) {
        success = false;
        HFLogger.d(TAG, "从 assets 复制插件 " + this.plugin.getPluginId() + " 的 Manifest 文件失败：catch " + e);
      }
    } else {
      success = true;
    }

    // 解压 zip
    boolean zipSuccess = false;
    try {
      String tmpDirForUnzip;
      // The target is the cache directory itself when the cache was empty or broken, so no swap is
      // needed; otherwise files are staged in the temp directory and swapped in by replaceCache.
      if (!isUnzipManifest) {
        tmpDirForUnzip = CacheUtils.getPluginTmpDir(context, this.plugin.getPluginId());
      } else {
        tmpDirForUnzip = CacheUtils.getPluginCacheDir(context, this.plugin.getPluginId());
      }

      File file = new File(tmpDirForUnzip);
      if (!file.exists()) {
        return false;
      }

      // The asset zip is named after the plugin id, e.g. "pluginCache/news.zip" for id "news".
      if (CacheUtils.isFirstLaunch(context)) { // zip 文件在 assets 中
        String zipFilePath = "pluginCache" + File.separator + plugin.getPluginId()
            + ".zip";
        HFLogger.d(TAG, "首次启动，从 assets 目录解压 zip 包: " + zipFilePath);
        zipSuccess = unzip(context.getAssets().open(zipFilePath), tmpDirForUnzip);
      } else { // 手动更新，zip 文件在插件缓存目录中
        HFLogger.d(TAG, "zip 更新，将所有以 appid 开头，后缀为 .zip 的文件解压到 temp 目录");

        // Downloaded zips sit in the directory HFDeviceUtils.getPluginCacheDir returns for
        // "pluginCache", so this plugin's files are picked by name.
        File filePluginCache = HFDeviceUtils.getPluginCacheDir(context, "pluginCache");
        boolean zipFileExist = false;
        if (filePluginCache != null && filePluginCache.isDirectory()
            && filePluginCache.listFiles() != null) {
          File[] files = filePluginCache.listFiles();

          if (filePluginCache.listFiles() != null) {
            for (File packageFile : files) {
              // The match is a plain prefix, so for id "news" both "news_2.zip" and "newsfeed.zip"
              // are unpacked.
              if (packageFile.getName().startsWith(plugin.getPluginId()) && packageFile
                  .getName().endsWith(".zip")) { // 只要以appid开头，后缀为.zip的文件
                zipFileExist = true;
                InputStream fileInputStream = new FileInputStream(packageFile);
                // Several matching zips are unpacked one after another into the same directory,
                // later files overwriting earlier ones. zipSuccess keeps the result of the last
                // one, and each zip is deleted only after its own unpack succeeds.
                zipSuccess = unzip(fileInputStream, tmpDirForUnzip);
                if (zipSuccess) {
                  packageFile.delete();
                }
              }
            }
          }
        }
        // 如果 zip 文件不存在，则解压失败
        if (!zipFileExist) {
          zipSuccess = false;
        }
      }

      // 解压 zip 成功
      if (zipSuccess && !isUnzipManifest) {  //初始化时分为两种解压情况
        // Only staged files need a swap; a zip unpacked straight into the cache directory is
        // already in place.
        HFLogger.d(TAG, "替换" + this.plugin.getPluginId() + "插件的原有缓存");
        // The && chain runs replaceManifest only after replaceCache succeeds, and only when this
        // is not the first launch, since the first launch already wrote the formal manifest. force
        // is false, so a visible current plugin is not swapped. The swap result only sets the
        // updated flag; it does not change the returned value.
        boolean isReplaceSuccess = replaceCache(this.plugin.getPluginId(), cacheMemento, webView, false)
            && (CacheUtils.isFirstLaunch(context) || replaceManifest(this.plugin.getPluginId(), cacheMemento));
        if (isReplaceSuccess) {
          CacheUtils.setPluginUpdated(context, this.plugin.getPluginId(), true);
        }
        HFLogger.d(TAG, "解压copy文件====结束 zipSuccess=" + zipSuccess);
      }
    } catch (Exception e) {
      HFLogger.d(TAG, "解压插件" + plugin.getPluginId() + "zip包失败：catch " + e);
      zipSuccess = false;
    }
    // 结果以解压 zip 的结果为准
    success = zipSuccess;
    // The temp directory is removed only when it has no entries left; one still holding staged
    // files stays in place.
    if (tmpDir.exists() && tmpDir.isDirectory() && tmpDir.listFiles() != null
        && tmpDir.listFiles().length == 0) {
      tmpDir.delete();
    }
    return success;
  }


  /**
   * 替换缓存
   */
  public boolean replaceCache(String pluginId, CacheMemento cacheMemento, WebView webView,
                              boolean force) {
    if (context == null) {
      HFLogger.e(TAG, "context is null");
      return false;
    }
    if (cacheMemento == null) {
      HFLogger.e(TAG, "cacheMemento is null");
      return false;
    }
    boolean success = false;
    // The plugin must be listed in the memento; an unknown id returns false without touching
    // files.
    HFCachePlugin cachePlugin = cacheMemento.findPluginById(pluginId);
    if (cachePlugin == null) {
      HFLogger.d(TAG, "不存在插件" + pluginId);
      return false;
    }
    HFCachePlugin curPlugin = cacheMemento.getCurrentPlugin();
    // A plugin shown in a visible WebView is not swapped under it unless force is set. Instead the
    // plugin is flagged as updated and false is returned, with the staged files left in the temp
    // directory.
    if (webView != null && webView.isShown() && curPlugin != null && pluginId.equals(curPlugin.getPluginId()) && !force) {
      HFLogger.d(TAG, pluginId + "为当前插件，等切换插件再尝试替换");
      CacheUtils.setPluginUpdated(context, pluginId, true);
      return false;
    }
    // tempRawInfo gives the parsed temp manifest; a null result means it could not be read, and
    // its incremental field chooses how the staged files are merged.
    CachePlugin tmpPlugin = cachePlugin.tempRawInfo(context);
    if(tmpPlugin == null) {
      HFLogger.e(TAG, "插件 " + pluginId + " manifest 读取失败");
      success = false;
    } else {
      String pluginDir = CacheUtils.getPluginCacheDir(context, pluginId);
      String tmpDir = CacheUtils.getPluginTmpDir(context, pluginId);
      File pluginDirFile = new File(pluginDir);
      File tmpDirFile = new File(tmpDir);
      boolean backupSuccess;
      // Incremental update: staged files are copied over the existing cache, so files missing from
      // the update stay. Example: the cache holds a.js and b.js and the temp directory holds b.js;
      // afterwards the cache has the old a.js and the new b.js, and the temp directory is gone.
      if(tmpPlugin.incremental) {
        try {
          HFLogger.i(TAG, "属于增量更新, 复制覆盖文件夹");
          backupSuccess = true;
          // No return value is checked here; only an IOException marks the copy as failed.
          HFFileUtils.copyFolder(tmpDirFile, pluginDirFile);
          HFFileUtils.deleteDirectory(tmpDir);
        } catch (IOException e) {
          backupSuccess = false;
        }
      } else {
        try {
          HFLogger.i(TAG, "属于全量更新, 直接替换文件夹");
          // Full update: the cache folder is replaced by the temp folder, and replaceFolder's
          // result becomes the return value.
          backupSuccess = HFFileUtils.replaceFolder(tmpDirFile, pluginDirFile);
        } catch (IOException e) {
          backupSuccess = false;
        }
      }
      success = backupSuccess;
    }
    return success;
  }

  /**
   *  替换 Manifest 文件（临时文件改为正式文件）
   */
  public boolean replaceManifest(String pluginId, CacheMemento cacheMemento) {
    if (context == null) {
      HFLogger.e(TAG, "context is null");
      return false;
    }
    if (cacheMemento == null) {
      HFLogger.e(TAG, "cacheMemento is null");
      return false;
    }
    HFCachePlugin cachePlugin = cacheMemento.findPluginById(pluginId);
    if (cachePlugin == null) {
      HFLogger.d(TAG, "不存在插件" + pluginId);
      return false;
    }

    HFLogger.i(TAG, "替换插件" + pluginId + "的 Manifest 文件");
    // Both files come from the plugin found in the memento, not from this storage's plugin field.
    File manifestFile = CacheUtils.getManifestFile(context, cachePlugin);
    File tmpManifest = CacheUtils.getManifestTmpFile(context, cachePlugin);

    // Only a temp manifest replaces the old one, which is deleted before the rename, since renameTo
    // may fail when the target exists. The result is whether a manifest is in place afterwards.
    if (tmpManifest.exists()) {
      if (manifestFile.exists()) {
        manifestFile.delete();
      }
      tmpManifest.renameTo(manifestFile);
    }
    // resetRawInfo is called whether or not a temp manifest existed.
    cachePlugin.resetRawInfo();
    // With no temp manifest, an existing formal manifest still gives true.
    return manifestFile.exists();
  }

  /**
   * 读取 manifest 文件的 version
   * @return 读取失败返回-1
   */
  private int readVersion(File manifestFile) {
    // Only opening the file is guarded here; parseVersion closes the stream and maps its own
    // errors to -1.
    int version = -1;
    try{
      FileInputStream fis = new FileInputStream(manifestFile);
      version = parseVersion(fis);
    }catch (Exception e) {}
    return version;
  }

  /**
   * 读取 AssetManager 中的 manifest 文件
   * @return 读取失败返回 -1
   */
  private int readVersion(AssetManager assetManager, String manifestPath) {
    // Same as the File overload, but reads the manifest bundled in assets at manifestPath.
    int version = -1;
    try{
      InputStream is = assetManager.open(manifestPath);
      version = parseVersion(is);
    }catch (Exception e) {}
    return version;
  }

  /**
   * 将 InputStream 解析为对应的 Version (int 类型)
   * @return 解析失败返回 -1
   */
  private int parseVersion(InputStream is) {
    // -1 also comes back when the manifest has no version or its version is not an integer, such
    // as "1.2", because Integer.parseInt then throws.
    int version = -1;
    try{
      String source = new String(HFIOUtils.readAllBytes(is), "UTF-8");
      // The text is decrypted with the key of this storage's plugin field, whichever manifest the
      // stream holds.
      CachePlugin cachePlugin = CacheUtils.parseCachePlugin(AESCoder.decrypt(source, plugin.getPluginKey()));
      if(cachePlugin != null && cachePlugin.version != null) {
        version = Integer.parseInt(cachePlugin.version);
      }
    }catch (Exception e) {
    }finally {
      // The stream is closed in every case, failures included, so callers need not close it.
      HFIOUtils.safeClose(is);
    }
    return version;
  }

  /**
   * 将网络路径转成插件缓存下的本地路径
   *
   */
  public String toCachePath(String urlStr) {
    if (this.plugin == null) {
      HFLogger.e(TAG, "Current plugin is null");
      return null;
    }
    String cachePath = null;
    String hostWebroot = this.plugin.getHostWebroot();
    // The query is stripped before matching, so "/app/index.html?x=1" and "/app/index.html" map to
    // the same file.
    String urlPath = CacheUtils.stripQuery(CacheUtils.toUrlPath(urlStr));
    String hostWebrootPath = CacheUtils.toUrlPath(hostWebroot);
    // Matching is by substring anywhere in the URL path, and the part after the first occurrence
    // of the webroot path is kept. Example: webroot path "/app/" and URL path "/app/js/main.js"
    // give the cache directory plus "/js/main.js".
    boolean isContained = urlPath.contains(hostWebrootPath);
    if (isContained) {
      String cacheResDir = HFDeviceUtils.getPluginCacheDir(this.context, this.plugin.getPluginId())
          .getAbsolutePath();
      cachePath =
          cacheResDir + File.separator + urlPath
              .substring(urlPath.indexOf(hostWebrootPath) + hostWebrootPath.length());
    }
    // null when the URL lies outside the webroot or there is no plugin.
    return cachePath;
  }

  /**
   * 确保文件夹存在
   */
  public void ensureParentDir(String path) {
    // A path without a slash is created itself as a directory.
    int slash = path.lastIndexOf('/');
    // Example: "a/b/c.js" creates "a/b", while "cache" creates "cache" itself. Only '/' counts as
    // a separator, and the mkdirs result is ignored.
    String dir = path;
    if (slash != -1) {
      dir = path.substring(0, slash);
    }

    File file = new File(dir);
    file.mkdirs();
  }

  /**
   *
   * @param inputStream 主要输入流
   * @param destPath 目标地址
   * @return 解压完成返回 true
   */
  public static Boolean unzip(InputStream inputStream, String destPath) throws IOException {
    FileOutputStream fileOutputStream = null;
    ZipInputStream zip = null;
    try {
      zip = new ZipInputStream(inputStream);

      // Entry data is copied through this 256-byte buffer.
      byte[] tmpBuff = new byte[256];
      ZipEntry entry = null;
      while ((entry = zip.getNextEntry()) != null) {
        String name = entry.getName();
        // The ".encrypted" suffix is cut at its first occurrence, so "js/app.js.encrypted" is
        // written as "js/app.js"; the bytes are written as stored, with no decryption here.
        if (name.endsWith(".encrypted")) {
          name = name.substring(0, name.indexOf(".encrypted"));
        }
        String tmpPath = destPath + "/" + name;
        // Entries whose name contains "../" or whose path resolves outside destPath are skipped
        // silently, and nothing is written for them.
        if (!name.contains("../") && isWithinDir(destPath, tmpPath)) {
          int size = -1;
          fileOutputStream = null;
          File file = HFFileUtils.newFileWithPath(tmpPath);
          // Entries whose File is null or already a directory are only closed and produce no
          // output.
          if (file != null && !file.isDirectory()) {
            fileOutputStream = new FileOutputStream(file);
            while ((size = zip.read(tmpBuff)) != -1) {
              fileOutputStream.write(tmpBuff, 0, size);
            }
            zip.closeEntry();
            fileOutputStream.close();
          } else {
            zip.closeEntry();
          }
        }
      }

    } finally {
      // The streams are closed here, so callers must not reuse the stream they pass in.
      HFIOUtils.safeClose(fileOutputStream);
      HFIOUtils.safeClose(inputStream);
      HFIOUtils.safeClose(zip);
    }
    // Returns true whenever the loop ends; problems surface only as an IOException, which every
    // caller here catches as a failure.
    return true;
  }

  /**
   * Both paths are made canonical, so ".." and symbolic links are resolved before they are
   * compared.
   */
  private static boolean isWithinDir(String baseDir, String path) throws IOException {
    String basePath = new File(baseDir).getCanonicalPath();
    String targetPath = new File(path).getCanonicalPath();
    // The trailing separator keeps a sibling such as "/data/tmp2/x" from passing as inside
    // "/data/tmp".
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return targetPath.startsWith(prefix);
  }

  /**
   * Background job of replacePlugin: it unpacks a downloaded zip into the plugin's temp directory
   * and, when replaceAfter is set, swaps it into the cache. As an inner class it calls the outer
   * methods, which use the outer context field rather than its own.
   */
  class ReplaceTask extends AsyncTask<Object, Void, Object> {

    private Context context;
    private CacheMemento memento;
    private WebView webView;
    private String pluginId;
    private String zipPath;
    private boolean force;
    private boolean replaceAfter;
    private HFCacheDownloadListener downloadListener;
    private HFCacheReplaceListener replaceListener;

    public ReplaceTask(Context context, CacheMemento memento, WebView webView,
                       String pluginId, String zipPath, boolean saveMemento,
                       boolean force, boolean replaceAfter, HFCacheDownloadListener downloadListener,
                       HFCacheReplaceListener replaceListener) {
      this.context = context;
      this.pluginId = pluginId;
      this.zipPath = zipPath;
      this.memento = memento;
      this.webView = webView;
      this.force = force;
      this.replaceAfter = replaceAfter;
      this.downloadListener = downloadListener;
      this.replaceListener = replaceListener;
    }

    /**
     * On success the replace finish or failure event (only when replaceAfter is set) comes before
     * download success, and download success is sent even when the replace failed.
     */
    @Override
    protected Object doInBackground(Object... params) {
      if (context == null) {
        HFLogger.e(TAG, "context is null");
        notifyDownloadFailure(pluginId, downloadListener, -5);
        return null;
      }

      if (memento == null) {
        HFLogger.e(TAG, "cacheMemento is null");
        notifyDownloadFailure(pluginId, downloadListener, -5);
        return null;
      }
      // A plugin already flagged as updated is skipped, with no listener called; its zip waits
      // for the install pass of the next launch.
      if (CacheUtils.isPluginUpdated(context, pluginId)) {
        CacheUtils.setHasUnAppliedUpdate(context, true);
        return null;
      }

      try {
        boolean unzipSuccess = false;
        File zipFile = new File(zipPath);
        String unzipPath = CacheUtils.getPluginTmpDir(context, pluginId);
        // The zip at zipPath is deleted only after it has been unpacked; an unzip error throws to
        // the catch and the file is left in place.
        unzipSuccess = unzip(new FileInputStream(zipFile), unzipPath);
        if (unzipSuccess) {  //解压成功就删除zip文件
          HFLogger.d(TAG, "解压文件" + zipPath + "成功！");
          zipFile.delete();
        } else {
          HFLogger.d(TAG, "解压文件" + zipPath + "失败！");
          notifyDownloadFailure(pluginId, downloadListener, -5);
          return null;
        }

        // replaceManifest runs only when replaceCache returned true, so a skipped swap for a
        // visible current plugin also leaves the temp manifest in place.
        if (replaceAfter) {
          //替换缓存和 Manifest 文件
          if (replaceCache(pluginId, memento, webView, force) && replaceManifest(pluginId, memento)) {
            //当前插件替换完成后，存入到本地
            CacheUtils.setPluginUpdated(context, pluginId, true);
            notifyReplaceFinish(pluginId, replaceListener);
          } else {
            notifyReplaceFailure(pluginId, replaceListener, -5);
          }
        }

        notifyDownloadSuccess(pluginId, downloadListener);
      } catch (Exception e) {
        HFLogger.d(TAG, "复制和替换文件" + zipPath + "失败!");
        notifyDownloadFailure(pluginId, downloadListener, -5);
      }
      return null;
    }

  }

  /**
   * Background job of unzipCache: it installs this storage's plugin from its packaged or
   * downloaded zips, reports the result to unzipListener, and closes the whole install when the
   * last plugin or the all-ready check is reached.
   */
  class UnzipTask extends AsyncTask<Object, Void, Object> {

    private Context context;
    private CacheMemento memento;
    /**
     * Plugin list taken from the memento when the task is built; count is its size at that time.
     */
    private ArrayList<HFCachePlugin> plugins;
    private int count;
    private WebView webView;
    private HFCacheUnzipCacheListener unzipListener;

    /**
     * memento is dereferenced here, so it must be non-null before the task is built, which
     * unzipCache checks.
     */
    public UnzipTask(Context context, CacheMemento memento, WebView webView,
        HFCacheUnzipCacheListener unzipListener) {
      this.context = context;
      this.memento = memento;
      this.plugins = memento.getPlugins();
      if (this.plugins.isEmpty()) {
        this.count = 0;
      } else {
        this.count = this.plugins.size();
      }
      this.webView = webView;
      this.unzipListener = unzipListener;
    }

    /**
     * Index of this storage's plugin in the memento list, matched by id, or -1 when it is not
     * listed.
     */
    private int findPluginIndex() {
      int index = -1;
      for (int i = 0; i < count; i++) {
        HFCachePlugin cachePlug = plugins.get(i);
        if (plugin.getPluginId().equals(cachePlug.getPluginId())) {
          index = i;
          break;
        }
      }

      return index;
    }

    @Override
    protected Object doInBackground(Object... params) {
      if (context == null) {
        HFLogger.e(TAG, "context is null");
        return null;
      }

      if (memento == null) {
        HFLogger.e(TAG, "cacheMemento is null");
        return null;
      }
      // A plugin already flagged as updated is skipped without calling the listener.
      if (CacheUtils.isPluginUpdated(context, plugin.getPluginId())) {
        return null;
      }

      //复制(安装)本地缓存
      long timeStart = System.currentTimeMillis();
      // Runs on the outer instance with this task's context and memento.
      boolean isCopySuccess = initPluginCache(context, memento, webView);
      long timeEnd = System.currentTimeMillis();
      HFLogger.d("Timing",
          plugin.getPluginId() + "缓存初始化耗时为：" + (timeEnd - timeStart) + "毫秒");

      //成功或失败，都调用回调方法
      if (isCopySuccess) {
        HFLogger.d(TAG, "复制文件成功！");
        // The files are in place: requests waiting in block mode may go on.
        memento.setPluginUpdated(plugin.getPluginId(), true);
        // The copy-done flag is set only on success, unlike the updated flag below.
        CacheUtils.setCopyFileDone(context, plugin.getPluginId(), true);
        if (unzipListener != null) {
          unzipListener.onUnzipSuccess(plugin.getPluginId());
        }
      } else {
        HFLogger.d(TAG, "复制文件失败！");
        if (unzipListener != null) {
          unzipListener.onUnzipFailure(plugin.getPluginId());
        }
      }
      // Whatever the outcome, the plugin is then flagged as updated, so later UnzipTask runs for
      // it return at the check above.
      HFLogger.d(TAG, "插件" + plugin.getPluginId() + "缓存准备完毕");
      //当前插件更新完成后, 存入到本地
      CacheUtils.setPluginUpdated(context, plugin.getPluginId(), true);

      // Installing is cleared only by the task of the plugin that is last in the list; e.g. with 3
      // plugins only index 2 clears it, and a plugin missing from the list (-1) never does.
      int index = findPluginIndex();
      if (index >= 0 && index == count - 1) {
        CacheUtils.setInstalling(context, false);
      }
      // When all plugins are ready, the local state is saved with readLocalState's value and then
      // with false. onAllUnzipSuccess also requires this plugin's own copy to have succeeded.
      boolean isFinish = CacheUtils.isAllPluginsReady(context, memento);
      if (isFinish) {
        //所有插件安装完成后，保存本地状态
        CacheUtils.saveLocalState(context, CacheUtils.readLocalState(context));
        CacheUtils.saveLocalState(context, false);
        // 安装成功后的回调方法
        if (unzipListener != null && isCopySuccess) {
          unzipListener.onAllUnzipSuccess();
        }
      }
      return null;
    }
  }
}
