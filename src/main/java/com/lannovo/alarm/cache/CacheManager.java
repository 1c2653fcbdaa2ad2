/*
 * Runs cached resource requests for listeners through one process-wide instance. register queues a
 * Task on a priority queue and starts a single worker thread. The worker either answers from a
 * cache file or joins or creates the DownloadTask for that RequestInfo. The unregister calls queue
 * Tasks on the same queue. Download results arrive through onDownloadSuccess or onDownloadFailed,
 * where they are translated, checked and stored, then sent to every waiting CacheNote, under the
 * manager's lock.
 */
package com.lannovo.alarm.cache;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.cache.translator.IDataTranslator;
import com.lannovo.alarm.cache.translator.IUrlTranslator;
import com.lannovo.alarm.util.FileUtil;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.NetworkUtil;
import com.lannovo.alarm.util.SafeHandler;
import com.lannovo.alarm.util.StringUtil;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 数据请求类 需要在全局application中初始化后使用 缓存机制: 1.根据每次request的url,postparam来缓存数据 2.cache的查询方式--》数据库查询 -->判断CacheFile是否存在
 * -->在判断当前时间与数据的过期时间
 */
public class CacheManager {
    private static final int MSG_CACHE_FAILED  = 1;
    private static final int MSG_CACHE_FETCHED = 2;
    /**
     * Sentinel notify id meaning any id. The wildcard branch of the handler-only _unregister
     * compares against the same literal, -55536.
     */
    private static final int REQUEST_ID_IMPOSSIBLE = -55536;
    
    private static final Comparator<Task> sComparator;    
    // 保留的network的scheme
    private final static HashSet<String> sNetworkScheme;
    
    private static HashMap<ResType,Integer> sTypeMap ;
    
    static {
        // Ranks tasks by the sTypeMap value of their request type. Register tasks use note.mInfo,
        // unregister tasks use taskInfo, and a task with no request gets 0. The queue polls the
        // lowest rank first, and tasks of equal rank come out in no fixed order.
        sComparator = new Comparator<Task>() {
            @Override
            public int compare(Task object1, Task object2) {
                RequestInfo r1 = object1.addDownloadTask ? object1.note.mInfo : object1.taskInfo;
                RequestInfo r2 = object2.addDownloadTask ? object2.note.mInfo : object2.taskInfo;
                int i1 = r1 == null ? 0 : sTypeMap.get(r1.mType);
                int i2 = r2 == null ? 0 : sTypeMap.get(r2.mType);
                return i1 - i2;
            }
        };
        
        // Only these schemes, compared in lower case, go through the queue and a download. Any
        // other scheme, such as file or content, is translated at once by makeCallBack.
        sNetworkScheme = new HashSet<String>();
        sNetworkScheme.add("http");
        sNetworkScheme.add("ftp");
        sNetworkScheme.add("https");
        
        sTypeMap = ThreadManager.sTypeMap;
    }

    private static CacheManager INSTANCE   = null;
    private final  Context             mContext;
    private final  PriorityBlockingQueue<Task>               mTaskQueue;
    /**
     * One DownloadTask per request; equal RequestInfo keys share it.
     */
    private final  ConcurrentHashMap<RequestInfo, DownloadTask> mTasks;
    /**
     * Listeners waiting on each request. An entry is dropped when its results are delivered or
     * when its last note is unregistered.
     */
    private final  ConcurrentHashMap<RequestInfo, HashSet<CacheNote>> mCacheNotes;

    /**
     * Created by the first register call made on a thread that has a Looper. Once it exists, every
     * later result is posted through it, including results from registerSync.
     */
    private static CallbackHandler  sCallbackHandler = null;
    // 数据转换器
    private IDataTranslator mDataTranslator;
    private IUrlTranslator  mUrlTranslator;
    
    private Thread mMainThread;

    private CacheManager(Context context) {
        if(context == null)throw new IllegalArgumentException("Context is null,to get the CacheManager,Context is necessary");
        
        mContext     = context ;
        mTaskQueue   = new PriorityBlockingQueue<Task>(10, sComparator);
        mTasks       = new ConcurrentHashMap<RequestInfo, DownloadTask>();
        mCacheNotes  = new ConcurrentHashMap<RequestInfo, HashSet<CacheNote>>();
        
    }
    
    private void addRegisterTask(CacheNote note) {
        Task task = new Task(true);
        task.note = note;
        mTaskQueue.add(task);
        doHandleTask();
    }
    
    /**
     * Starts the worker lazily. The lock stops two callers arriving together from each starting a
     * thread, which the worker itself would reject.
     */
    private void doHandleTask() {
        synchronized (this) {
            if (mMainThread == null) {
                mMainThread = new MainThread();
                mMainThread.start();
            }
        }
    }
    
    /**
     * Checks run in this order: authority, url, scheme. Any failure throws before anything is
     * queued. Network urls complete later through the listener. Other schemes are answered inside
     * this call, or posted if the shared handler exists.
     */
    public void register(int notifyID, RequestInfo info, OnCacheListener handler) {

        if(TextUtils.isEmpty(CacheConfig.getAuthority()))
            throw new IllegalArgumentException("The CacheConfig.AUTHORITY is empty.");
        
        if(TextUtils.isEmpty(info.mUri))
            throw new IllegalArgumentException("The download url is empty.");
        
        Uri uri = Uri.parse(info.mUri);
        String scheme = uri.getScheme();
        if(TextUtils.isEmpty(scheme))
            throw new IllegalArgumentException("The download url scheme is empty.");
        
        // True on any thread with a Looper, not only the main thread. It decides whether the
        // shared handler may be created here.
        boolean requestOnMainThread = Looper.myLooper() != null;
        
        synchronized (CacheManager.class) {
            if(sCallbackHandler == null) {
                if(requestOnMainThread) {
                    sCallbackHandler = new CallbackHandler();
                }
            }
        }
        
        CacheNote note = new CacheNote(info, notifyID, handler, requestOnMainThread);
        if (sNetworkScheme.contains(scheme.toLowerCase())) {
            addRegisterTask(note);
        } else {
            makeCallBack(note, uri);
        }
        
    }
    
    /**
     * Blocking form for background threads. Lookup, download and translation run on the caller's
     * thread, and the result goes only to this call's note, not to other listeners of the request.
     * There is no authority check here.
     */
    public void registerSync(int notifyID, RequestInfo info, OnCacheListener handler) {

        // Only the main Looper is rejected; a thread with its own Looper may still call this.
        if(Looper.myLooper() != null &&  Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Can not be invoked registerSync in the Main Thread.");
        }
        
        if(TextUtils.isEmpty(info.mUri))
            throw new IllegalArgumentException("The download url is empty.");
         
        Uri uri = Uri.parse(info.mUri);
        String scheme = uri.getScheme();
        if(TextUtils.isEmpty(scheme))
            throw new IllegalArgumentException("The download url scheme is empty.");    
        CacheNote note = new CacheNote(info, notifyID, handler, false);
        
        if (!sNetworkScheme.contains(scheme.toLowerCase())) {
            makeCallBack(note, uri);
        } else {
            MyLog.logD(CacheConstants.TAG, "http sync request. url: " + info.mUri + ", params: [" + StringUtil.join(info.mParams,",") + "]");
            
            // Unlike the worker path, the cache is checked here whatever info.mUseCache says.
            File file = Helpers.getCacheFile(mContext, this, info);
            if (file != null && file.exists()) {
                MyLog.logD(CacheConstants.TAG, "find the cache file. url: " + info.mUri + ", params: [" + StringUtil.join(info.mParams,",") + "]");
                makeCallBacks(info,  file, note);
            } else {
                if (!NetworkUtil.isNetworkAvailable(mContext)) {
                    // Code -3 means no network. It goes to this note and no download is attempted.
                    CacheException error = new CacheException(-3, "network is not available", null);
                    _makeCallBacks(info, note, error);
                } else {
                    String dest = Helpers.decodeUrl( mContext, this, info);
                    Downloader downloader = new Downloader(mContext);
                    file = downloader.downloadFile(info, dest);
                    // A missing or empty file is passed on as null, which makeCallBacks turns into
                    // the -2 parse failure.
                    if (file == null || !file.exists() || file.length() <= 0) {
                        makeCallBacks(info, null, note);
                    } else {
                        makeCallBacks(info, file, note);
                    }
                }
            }
        }
        
    }
    
    /**
     * With no translator, or with a null uri, obj stays null and the listener gets the -2 parse
     * failure.
     */
    private void makeCallBack(CacheNote note, Uri uri) {
        Object obj = null;
        if(mDataTranslator != null && uri != null) {
            obj = mDataTranslator.translator(mContext,note.mInfo,uri);
        }
        _makeCallBack(note,obj);
    }
    
    /**
     * A value is stored in the cache only when translation produces one. For api requests that
     * value must be a String and pass Helpers.checkResponse; otherwise the CacheException takes
     * its place and nothing is stored. A null file gives the -2 failure. A non-null file needs
     * mDataTranslator set.
     */
    private void makeCallBacks(RequestInfo info, File file, CacheNote note) {
        
        if (info != null) {
            Object obj = null;
            if(file != null) {
                obj = mDataTranslator.translator(mContext,info,Uri.fromFile(file));
            }
            if (obj != null) {
                if (info.mType == ResType.api) {
                    try {
                        Helpers.checkResponse((String) obj);
                        Helpers.addCache(mContext, info, file);
                    } catch (CacheException e) {
                        MyLog.logW(CacheConstants.TAG, e.toString(), e);
                        obj = (Object) e;
                    }
                } else {
                    Helpers.addCache(mContext, info, file);
                }
            }
            
            _makeCallBacks(info, note, obj);
        }
    }
    
    /**
     * With a note, only that caller is answered, as in registerSync. Without one, the request's
     * note set and task are removed before the listeners run, so a later register for the same
     * request starts a fresh DownloadTask.
     */
    private void _makeCallBacks(RequestInfo info, CacheNote note, Object obj) {
        synchronized (this) {
            if (note != null) {
                _makeCallBack(note, obj);
            } else {
                HashSet<CacheNote> notes = mCacheNotes.get(info);
                if (notes != null) {
                    _unregister(info, false);
                    mTasks.remove(info);
                    Iterator<CacheNote> childNote = notes.iterator();
                    while (childNote.hasNext()) {
                        _makeCallBack(childNote.next(), obj);
                    }
                } else {
                    _unregister(info, false);
                    mTasks.remove(info);
                }
            }
        }
    }
    
    /**
     * Maps the value to a message. Null becomes a new CacheException -2 and fails, a
     * CacheException fails, and anything else succeeds. A note with no listener gets nothing.
     */
    private void _makeCallBack(CacheNote note, Object obj) {
        if (note.mCacheListener != null) {
            int msgID = MSG_CACHE_FETCHED;
            if (obj == null) {
                note.mResult = new CacheException(-2, "unable parse response", null);
                msgID = MSG_CACHE_FAILED;
            } else {
                if (obj instanceof CacheException) {
                    note.mResult = obj;
                    msgID = MSG_CACHE_FAILED;
                } else {
                    note.mResult = obj;    
                }
            }
            
            // With no shared handler the message is only a carrier: it is handled on the current
            // thread and then returned to the pool.
            Message msg = Message.obtain(sCallbackHandler, msgID, note);
            if (sCallbackHandler != null) {
                msg.sendToTarget();
            } else {
                handleCallBackMsg(msg);
                msg.recycle();
            }
        }
    }
    
    private void handleCallBackMsg(Message msg) {
        CacheNote note = (CacheNote) msg.obj;
        switch(msg.what) {
        case MSG_CACHE_FAILED:
            // The cast holds because _makeCallBack always sets mResult to a CacheException when it
            // picks MSG_CACHE_FAILED.
            note.mCacheListener.onCacheFailed(note.mNotifyID, note.mInfo, (CacheException) note.mResult);
            break;
        case MSG_CACHE_FETCHED:
            note.mCacheListener.onCacheSuccess(note.mNotifyID, note.mInfo, note.mResult);
            break;
        default:
            break;
        }
    }
    
    final class CallbackHandler extends SafeHandler {
        
        @Override
        public void handleMessage(Message msg) {
            handleCallBackMsg(msg);
        }
        
        private CallbackHandler() {}
        
    }
    
    /**
     * Without interrupt the download keeps running and stays in mTasks. When it completes it finds
     * no notes and removes itself.
     */
    private void _cleanTask(RequestInfo info, boolean interrupt) {
        DownloadTask task = mTasks.get(info);
        if (task != null && interrupt) {
            task.cancel();
            mTasks.remove(info);
        }
        mCacheNotes.remove(info);
    }

    
    /**
     * Every unregister form only queues a task and the removal happens later on the worker thread,
     * so a result already on its way may still reach the listener.
     */
    public void unregister (int notifyID, RequestInfo info, OnCacheListener handler, boolean interrupt) {
        Task task = new Task(false);
        task.notifyID = notifyID;
        task.taskInfo = info;
        task.cacheHandler = handler;
        task.interupt = interrupt;
        mTaskQueue.add(task);
        doHandleTask();
    }
    
    /**
     * Removes every note of this listener across all requests and cancels no download.
     */
    public void unregister (OnCacheListener handler) {
        unregister (REQUEST_ID_IMPOSSIBLE, handler, false);
    }
    
    public void unregister (int notifyID, OnCacheListener handler, boolean interrupt) {
        Task task = new Task(false);
        task.notifyID = notifyID;
        task.cacheHandler = handler;
        task.interupt = interrupt;
        mTaskQueue.add(task);
        doHandleTask();
    }

    /**
     * info and handler must be non-null. Only this listener's notes are removed; the task and note
     * set for info are cleaned once no notes remain.
     */
    private void _unregister(int notifyID, RequestInfo info, OnCacheListener handler, boolean interrupt) {
        if(info == null || handler == null)throw new IllegalArgumentException();
        
        synchronized (this) {
            HashSet<CacheNote> notes = mCacheNotes.get(info);
            if (notes != null && notes.size() > 0) {
                Iterator<CacheNote> childNote = notes.iterator();
                while (childNote.hasNext()) {
                    CacheNote note = childNote.next();
                    if (note.mNotifyID == notifyID && note.mCacheListener.equals(handler)) {
                        childNote.remove();
                    }
                }
            }
            // A request with no note set at all is cleaned too, which lets interrupt cancel a task
            // that nobody is waiting on.
            if (notes == null || notes.isEmpty()) {
                _cleanTask(info, interrupt);
            }
        }
    }
    
    /**
     * Scans every request. A set that this call leaves empty is cleaned; sets that were already
     * empty are skipped.
     */
    private void _unregister(int notifyID, OnCacheListener handler, boolean interrupt) {
        if(handler == null)throw new IllegalArgumentException();
        
        synchronized (this) {
            Set<?> entrySet = mCacheNotes.entrySet();
            for (Iterator<?> iterator = entrySet.iterator(); iterator.hasNext();) {
                Map.Entry<RequestInfo, HashSet<CacheNote>> entry = (Map.Entry<RequestInfo, HashSet<CacheNote>>) iterator.next();
                
                RequestInfo info = entry.getKey();
                HashSet<CacheNote> notes = mCacheNotes.get(info);
                if (notes != null && notes.size() > 0) {
                    Iterator<CacheNote> childNote = notes.iterator();
                    while (childNote.hasNext()) {
                        CacheNote note = childNote.next();
                        if (note != null && note.mCacheListener != null && (notifyID == -55536 || note.mNotifyID == notifyID) && note.mCacheListener.equals(handler)) {
                            // 通过迭代器删除，避免继续遍历时抛出ConcurrentModificationException
                            childNote.remove();
                        }
                    }
                    if (notes.isEmpty()) {
                        _cleanTask(info, interrupt);
                    }
                }
                
            }
        }
    }
    
    private void _unregister(RequestInfo info, boolean interrupt) {
        if (interrupt) {
            DownloadTask task = mTasks.get(info);
            if (task != null) {
                task.cancel();
                mTasks.remove(info);
            }

        }
        mCacheNotes.remove(info);

    }
    
    class MainThread extends Thread {

        @Override
        public void run() {
            // 10 is Android's THREAD_PRIORITY_BACKGROUND, which keeps cache work below UI threads.
            android.os.Process.setThreadPriority(10);
            while (true) {
                Task task ;
                synchronized (CacheManager.this) {
                    if (mMainThread  != this) {
                        throw new IllegalStateException(
                                "multiple MainThreads in CacheManager");
                    }
                }
                // Checks every 100 ms instead of blocking on take, and an interrupt only ends the
                // sleep early. This thread is the only consumer, so the poll after a non-empty
                // check returns a task.
                if(mTaskQueue.isEmpty()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                
                task = (Task)mTaskQueue.poll();

                if(task.addDownloadTask) {
                    RequestInfo info = task.note.mInfo;
                    // A cache hit answers this note directly and skips the download, leaving
                    // mCacheNotes and mTasks untouched. When mUseCache is false the cache is not
                    // read here.
                    if(info.mUseCache) {
                        File file = Helpers.getCacheFile(mContext, CacheManager.this, info);
                        if (file != null && file.exists()) {
                            MyLog.logD(CacheConstants.TAG, "find the cache file. url: " + info.mUri + ", params: [" + StringUtil.join(info.mParams,",") + "]");
                            makeCallBack(task.note,Uri.fromFile(file));
                            continue;
                        }
                        makeDownloadTask(task.note);
                    }else{
                        makeDownloadTask(task.note);
                    }
                } else {
                    // A task with no request is the listener-wide unregister. One with a request
                    // removes only that request's matching notes.
                    if(task.taskInfo == null) 
                      _unregister(task.notifyID, task.cacheHandler, task.interupt);
                    else {
                      _unregister(task.notifyID, task.taskInfo, task.cacheHandler, task.interupt);
                    }
                }
            }
              
        }
        
    }
    
    /**
     * A queued unit of work. When addDownloadTask is true it carries note for a register; when
     * false it carries notifyID, taskInfo, cacheHandler and interupt for an unregister.
     */
    class Task { 
        final boolean addDownloadTask;
        CacheNote note;
        int    notifyID;
        RequestInfo taskInfo;
        OnCacheListener cacheHandler;
        boolean interupt;
        final CacheManager cacheManager = CacheManager.this;
        private Task (boolean addDownloadTask) {
            this.addDownloadTask = addDownloadTask;
        }
        
        @Override
        public boolean equals(Object object) {
            // Equality compares only notifyID and taskInfo; the task kind, note and listener are
            // ignored.
            if(object != null && (((Task)object).notifyID == notifyID) && taskInfo.equals(((Task)object).taskInfo))return true;
            return false;
        }
    }
    
    /**
     * The lock is on the manager, so it serializes with callbacks and unregisters.
     * Equal requests reuse the existing DownloadTask and add their note to its set.
     */
    void makeDownloadTask(CacheNote note) {
        RequestInfo info = note.mInfo;
        synchronized (this) {
            HashSet<CacheNote> notes = mCacheNotes.get(info);
            if (notes == null) {
                notes = new HashSet<CacheNote>();
                mCacheNotes.put(info, notes);
            }
            notes.add(note);
            // start is called for a reused task too, each time another listener joins the request.
            DownloadTask task = (DownloadTask) mTasks.get(info);
            if (task == null) {
                task = new DownloadTask(mContext, this,info);
                mTasks.put(info, task);
            }
            task.start();
        }
    }
    
    /**
     * The first call fixes the context, and later calls return the same instance whatever they
     * pass. A null context throws NullPointerException here, before the constructor's own check.
     */
    public static CacheManager getInstance(Context context) {
        synchronized (CacheManager.class) {
            if(INSTANCE == null) {
                INSTANCE = new CacheManager(context.getApplicationContext());
            }
        }
        return INSTANCE;
    }

    /**
     * A null file makes makeCallBacks report the -2 failure to every waiting listener.
     */
    void onDownloadFailed(RequestInfo info) {
        makeCallBacks(info, null, null);
    }
    
    void onDownloadFailed(RequestInfo info, CacheException error) {
        _makeCallBacks(info, null, error);
    }
    
    void onDownloadSuccess(RequestInfo info, File file) {
        makeCallBacks(info, file, null);
    }
    
    /**
     * A String result skips translation and is never written to the cache. Api results still pass
     * through checkResponse before they go out to listeners. A null result becomes the -2 failure.
     */
    void onDownloadSuccess(RequestInfo info, String result) {
        if (info != null) {
            Object obj = result;
            if (obj != null && info.mType == ResType.api) {
                try {
                    Helpers.checkResponse((String) obj);
                } catch (CacheException e) {
                    MyLog.logW(CacheConstants.TAG, e.toString(), e);
                    obj = (Object) e;
                }
            }
            _makeCallBacks(info, null, obj);
        }
    }

    /**
     * Removes the matching database rows, then passes both the app cache directory and the
     * external download directory to FileUtil.deleteFile, whatever the where clause selected.
     */
    public void cleanCache(String where,String[] whereArgs) {
        Helpers.removeCache(mContext, where, whereArgs);

        FileUtil.deleteFile(mContext.getCacheDir());
        FileUtil.deleteFile(CacheConfig.getExternalDownloadDir());

    }
    
    void cleanExpiredCache() {
        Helpers.removeExpiredEntries(mContext);
    }
    
    public void setDataTranslator(IDataTranslator translator){
        this.mDataTranslator = translator;
    }
    
    public void setUrlTranslator(IUrlTranslator translator) {
        this.mUrlTranslator = translator;
    }
    
    IUrlTranslator getUrlTranslator() {
        return mUrlTranslator;
    }
    
}
