/*
 * Holds the process-wide state of the client: a static instance set in onCreate, a message pump,
 * two image loaders, one SharedPreferences store and an in-memory cache keyed by user id. On start
 * it restores the saved user from its JSON preference and calls updateUser, whose server response
 * goes to setCurrentUser. setCurrentUser saves the user and broadcasts MY_USER_UPDATE on the pump
 * when the user's JSON changed. The default circle and the per-user revelation and explosion lists
 * are keyed by the current user's id, so those methods expect a logged-in user. Open activities
 * are tracked in a list so finishAll can finish them together.
 */
package com.telnonor.client.app;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.telnonor.client.R;
import com.telnonor.client.bitmap.ImageFetcher;
import com.telnonor.client.bitmap.Utils;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.ExplosionDto;
import com.telnonor.client.interfaces.dtos.RevelationCircleDto;
import com.telnonor.client.interfaces.dtos.RevelationDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.log.L;
import com.telnonor.client.message.Message;
import com.telnonor.client.message.MessagePump;
import com.telnonor.client.network.NetworkStateManager;
import com.telnonor.client.tools.JSONHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SBDApplication extends Application {

	/**
	 * Set in onCreate, so getInstance returns null until the framework has created the
	 * application.
	 */
	private static SBDApplication mInstance;

	/** 全局的消息泵 */
	private MessagePump mMessagePump;
	/** 获取IM服务的实体 */
	private GetIMTaskService mGetIMTaskService;
	/** 获取图片服务的实体 */
	private ImageFetcher mImageFetcher;
	/**
	 * Created lazily by getPreferences, and every preference read and write in this class goes
	 * through that method.
	 */
	private SharedPreferences mSharePref = null;
	/** 是否进行初始化操作 */
	private boolean isInit;
	private UserDto currentUser;
	/** true：第一次登录 默认为false */
	public boolean	mFirstLogin = false;
	/**
	 * Cached default circle; getDefaultCircle reloads it from the default_<userId> preference when
	 * it is null, and logout clears it.
	 */
	private RevelationCircleDto mDefaultCircle;

	// 用于缓存内存中的数据
	public ConcurrentHashMap<String, Serializable> mCachedMap = new ConcurrentHashMap<String, Serializable>();

	/**
	 * Copy-on-write, so the loop in finishAll iterates a snapshot and removals made during that
	 * loop do not disturb it.
	 */
	private CopyOnWriteArrayList<Activity> mStack = new CopyOnWriteArrayList<Activity>();


	public static SBDApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// StrictMode and the Baidu stat debug flag are switched on only in debug builds.
		if (L.isDebugMode()) {
			Utils.enableStrictMode(); // 开启 StrictMode
		}
		// Assigned before the steps below so that code using getInstance during startup gets this
		// object.
		mInstance = this;
		mMessagePump = new MessagePump();

		NetworkStateManager.startListen();

		/** 创建一个Nomedia文件 不允许媒体扫描*/
		TaskExecutor.executeTask(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread; if creating the .nomedia file fails the error is only
				// printed and startup continues.
				File nomediaFile = new File(getFilesDir(), ".nomedia");
				if (!nomediaFile.exists()) {
					try {
						nomediaFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		// 重置当前用户信息
		String userString = getPreferences().getString("pref_key_current_user",
				"");
		// A missing or empty preference leaves currentUser null (logged out); a JSON parse failure
		// is logged and also leaves it null.
		L.d(String.format("初始化用户信息:%s", userString));
		if (!TextUtils.isEmpty(userString)) {
			try {
				currentUser = JSONHelper.parseObject(userString, UserDto.class);
				// The saved copy stays in use until the server response arrives.
				updateUser();
			} catch (JSONException e) {
				L.e(String.format("初始化用户信息失败:%s", e.toString()));
			}
		}

		initImageFetch();
		mGetIMTaskService = new GetIMTaskService();
		if (L.isDebugMode()) {
			StatService.setDebugOn(true);
		}
		
		initImageLoader();
	}

	/** 更新用户信息 获取最新的服务端返回的用户*/
	public void updateUser() {
		// Does nothing while logged out; only success is handled, so after a failed request the
		// saved user is kept.
		if (currentUser != null) {
			SbdClient.getUser(currentUser.getId(), new HttpResponseHandler<UserDto>() {

				@Override
				public void onSuccess(UserDto result) {
					SBDApplication.this.setCurrentUser(result);
				}
			});
		}
	}

	/** 初始化同步方法 */
	public void runInitSync() {
		if (!isInit) {
			isInit = true;
		}
	}

	public UserDto getCurrentUser() {
		return currentUser;
	}

	/** 设置当前用户 如果有变化，保持到Preferences中去 并且向消息泵发送消息*/
	public void setCurrentUser(UserDto curUser) {
		// Null means logout: the saved user and the cached default circle are dropped and
		// MY_USER_UPDATE is always broadcast.
		if (curUser == null) {
			getPreferences().edit().remove("pref_key_current_user").commit();
			currentUser = null;
			mDefaultCircle = null;
			getMessagePump().broadcastMessage(Message.Type.MY_USER_UPDATE, null);
		} else {
			// The preference is rewritten on every call, but the broadcast happens only when the
			// new JSON differs from the old user's JSON, so resending an identical user notifies
			// nobody.
			String curStr = JSONHelper.toJSON(curUser);
			getPreferences().edit().putString("pref_key_current_user", curStr)
					.commit();
			// 判断是否和原来的用户信息一致
			if (!curStr.equals(JSONHelper.toJSON(currentUser))) {
				currentUser = curUser;
				getMessagePump().broadcastMessage(Message.Type.MY_USER_UPDATE, null);
			}
		}
	}

	/** 获取Preferences */

	public SharedPreferences getPreferences() {
		if (mSharePref == null) {
			// One private file named SBDClient holds the user, OAuth flag, UUID and default-circle
			// keys.
			mSharePref = getSharedPreferences("SBDClient",
					MODE_PRIVATE);
		}
		return mSharePref;
	}


	/**
	 * Stores the flag read back by isOAuthLogin; commit writes it synchronously.
	 */
	public void setOAuthLogin(boolean isAuth) {
		SharedPreferences.Editor edit = getPreferences().edit();
		edit.putBoolean("oauth_login", isAuth);
		edit.commit();
	}

	/** 是否为第三方登陆 直接进入到信息界面 */
	public boolean isOAuthLogin() {
		return getPreferences().getBoolean("oauth_login", false);
	}

	public MessagePump getMessagePump() {
		return mMessagePump;
	}

	/** 初始化loadBitmap */
	private void initImageFetch() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;

		// The fetcher size is half the longer screen edge; for example 1080x1920 gives 1920 / 2 =
		// 960.
		int maxSize = height > width ? height : width;
		maxSize /= 2;
		mImageFetcher = new ImageFetcher(this, maxSize);
		mImageFetcher.setLoadingImage(R.drawable.im_header_defualt);
	}

	/** 图片框架 */
	private void initImageLoader() { 
		// Configures Universal Image Loader with five threads below normal priority, a weak memory
		// cache holding one size per image, MD5-named disk files capped at 60, and the newest
		// request served first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()) 
		.threadPoolSize(5) 
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.memoryCache(new WeakMemoryCache())
		.denyCacheImageMultipleSizesInMemory() 
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.diskCacheFileCount(60) // 缓存的文件数量 
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		ImageLoader.getInstance().init(config);	
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	public GetIMTaskService getGetIMTaskService() {
		return mGetIMTaskService;
	}

	/** 获取文件目录 */
	public File getMyFilesDir(String path) {
		// Falls back from external app storage to <filesDir>/<path>, and then to a fixed sdcard
		// path; fallback directories are created with mkdirs. For example, path "img" with no
		// external storage gives <filesDir>/img.
		File file = getExternalFilesDir(path);
		if (file == null) {
			file = getFilesDir();
			if (file != null) {
				file = new File(file, path);
				file.mkdirs();
			}
		}
		if (file == null) {
			file = new File("/sdcard/android/data/com.telnonor.client/files/" + path);
			file.mkdirs();
		}
		return file;
	}

	/** 确保UUID存在 如果UUID不存在 随机生成一个UUID并保存*/
	public synchronized String ensureUUIDIsExisting() {
		// Synchronized so two first callers cannot each generate and store a different UUID; after
		// the first call the stored value is returned unchanged.
		String uuid = getPreferences().getString("pref_uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			getPreferences().edit().putString("pref_uuid", uuid).commit();
		}
		return uuid;
	}

	/** 当系统资源低的时候 清除内存中的缓存 */
	@Override
	public void onLowMemory() {
		// Only mCachedMap is cleared here.
		mCachedMap.clear();
		super.onLowMemory();
	}

	
	@Override
	public void onTerminate() {
		mCachedMap.clear();
		super.onTerminate();
	}

	/** activity的堆栈 进行入栈 */
	public void addActivity(Activity activity) {
		// Duplicates are ignored, so finishAll finishes each registered activity once.
		if (!mStack.contains(activity)) {
			mStack.add(activity);
		}
	}

	/** 从栈中去除Activity */
	public void removeActivity(Activity activity) {
		if (mStack.contains(activity)) {
			mStack.remove(activity);
		}
	}

	/** 完成所有的Activity */
	public void finishAll() {
		// Activities are finished but not removed from the list here; the data cache is emptied
		// afterwards.
		for (Activity act : mStack) {
			act.finish();
		}
		mCachedMap.clear();
	}

	/** 设置默认的圈子信息 */
	public void setDefaultCircle(RevelationCircleDto mCircle) {
		// A null circle only clears the cached field. A non-null one needs a logged-in user: its
		// id and name are copied into currentUser, which is saved through setCurrentUser, and are
		// also stored as JSON {id, name} under default_<userId>.
		this.mDefaultCircle = mCircle;
		//重置用户的圈子
		if (mDefaultCircle != null) {
			currentUser.setCircleid(mCircle.getId());
			currentUser.setCirclename(mCircle.getName());
			this.setCurrentUser(currentUser);
			try {
				SharedPreferences.Editor editor = SBDApplication.getInstance().getPreferences().edit();
				JSONObject result = new JSONObject();
				result.put("id", mDefaultCircle.getId());
				result.put("name", mDefaultCircle.getName());
				editor.putString("default_" + currentUser.getId(), result.toString());
				editor.commit();
			} catch (Exception e) {

			}

		}
	}

	/** 获取默认的圈子 */
	public RevelationCircleDto getDefaultCircle() {
		// Loads only when nothing is cached and a user is logged in; a missing or malformed entry
		// leaves the result null.
		if (mDefaultCircle == null && currentUser != null) {
			try {
				String cjson = getPreferences().getString("default_" + currentUser.getId(), "");
				if (!TextUtils.isEmpty(cjson)) {
					JSONObject json = new JSONObject(cjson);
					mDefaultCircle = new RevelationCircleDto();
					mDefaultCircle.setName(json.optString("name"));
					mDefaultCircle.setId(json.optString("id"));
				}
			} catch (Exception e) {

			}
		}
		return mDefaultCircle;
	}

	/** 添加用户的爆料信息资讯类 */
	public ArrayList<RevelationDto> addMyRevalation(RevelationDto data) {
		// The newest item is inserted at index 0. A null item adds nothing and returns the cached
		// list, which may itself be null. The cast expects the my_<userId> entry to hold the list
		// stored by this method or setMyRevalation.
		ArrayList<RevelationDto> mlist = (ArrayList<RevelationDto>) mCachedMap.get("my_"
				+ currentUser.getId());
		if (data != null) {
			if (mlist == null) {
				mlist = new ArrayList<RevelationDto>();
			}
			mlist.add(0, data);
			mCachedMap.put("my_" + currentUser.getId(), mlist);
		}
		return mlist;
	}

	/** 设置用户的爆料咨询 */
	public void setMyRevalation(ArrayList<RevelationDto> data) {
		// Replaces the whole cached list; ConcurrentHashMap rejects null values, so data must not
		// be null.
		mCachedMap.put("my_" + currentUser.getId(), data);
	}

	/** 设置用户的Explosion（爆照）*/
	public void setMyExplosion(ArrayList<ExplosionDto> data) {
		// Same rule as setMyRevalation, but under the explosion_<userId> key.
		mCachedMap.put("explosion_" + currentUser.getId(), data);
	}

	/** 添加用户的爆炸 */
	public ArrayList<ExplosionDto> addMyExplosion(ExplosionDto data) {
		// Same newest-first scheme as addMyRevalation, under the explosion_<userId> key.
		ArrayList<ExplosionDto> mlist = (ArrayList<ExplosionDto>) mCachedMap.get("explosion_"
				+ currentUser.getId());
		if (data != null) {
			if (mlist == null) {
				mlist = new ArrayList<ExplosionDto>();
			}
			mlist.add(0, data);
			mCachedMap.put("explosion_" + currentUser.getId(), mlist);
		}
		return mlist;
	}
}
