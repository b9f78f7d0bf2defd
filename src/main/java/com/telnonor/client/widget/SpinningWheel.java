/*
 * Surface view that spins one bitmap on a background thread while its surface exists.
 * surfaceCreated registers a screen on/off receiver and starts a DrawThread; surfaceDestroyed
 * unregisters the receiver and stops the thread, joining until it exits. The thread repeatedly
 * clears the surface, advances the shared angle totalDegrees and draws the bitmap rotated about
 * its center, pacing frames to redrawDelay. The receiver stops the thread when the screen turns
 * off and starts a new one when it turns on while the view is shown.
 */
package com.telnonor.client.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telnonor.client.R;

public class SpinningWheel extends SurfaceView implements
		SurfaceHolder.Callback {
	public static enum RotateDirection {
		RIGHT, LEFT
	};

	// 适当调整,可使旋转动画过渡更加流畅。默认刷新间隔为66毫秒。
	private static final int DEFAULT_REDRAW_DELAY = 66;
	/**
	 * Degrees added to or subtracted from the angle on each frame.
	 */
	private static final int DEFAULT_ROTATE_DEGREE = 15;
	private Bitmap iconBitmap;
	private int redrawDelay = DEFAULT_REDRAW_DELAY;
	private int rotateDegree = DEFAULT_ROTATE_DEGREE;
	private RotateDirection rotateDirection = RotateDirection.RIGHT;
	/**
	 * Accumulated rotation angle, kept on the view rather than the thread, so a restarted thread
	 * continues from the last angle.
	 */
	private int totalDegrees;
	private DrawThread drawThread;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private LockScreenBroadcastReceiver lockScreenBroadcastReceiver;

	public SpinningWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		setZOrderOnTop(true);// 让SurfaceView放于顶层
		getHolder().setFormat(PixelFormat.TRANSPARENT);// 设置完全透明,注:效果最后显示由放于顶层一起决定

		// 属性下标:0 刷新间隔,1 图标,2 旋转角度,3 旋转方向
		TypedArray attrArray = context.obtainStyledAttributes(attrs,
				R.styleable.SpinningWheel);
		// The cast requires spinIcon to be a bitmap drawable; its bitmap also sets the view's size
		// in onMeasure.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) attrArray
				.getDrawable(R.styleable.SpinningWheel_spinIcon);
		iconBitmap = bitmapDrawable.getBitmap();
		redrawDelay = attrArray.getInt(R.styleable.SpinningWheel_spinDelay, DEFAULT_REDRAW_DELAY);
		rotateDegree = attrArray.getInt(R.styleable.SpinningWheel_spinRotateDegree, DEFAULT_ROTATE_DEGREE);
		// Any direction value other than RIGHT's ordinal 0 becomes LEFT.
		rotateDirection = (attrArray.getInt(R.styleable.SpinningWheel_spinRotateDirection,
				RotateDirection.RIGHT.ordinal()) == RotateDirection.RIGHT
				.ordinal()) ? RotateDirection.RIGHT : RotateDirection.LEFT;
		attrArray.recycle();

		// 创建锁屏/息屏广播接收器
		lockScreenBroadcastReceiver = new LockScreenBroadcastReceiver();
	}

	public void setIconBitmap(Bitmap bitmap) {
		iconBitmap = bitmap;
	}

	public void setRedrawDelay(int delayTime) {
		this.redrawDelay = delayTime;
	}

	/**
	 * Zero or negative degrees fall back to the default 15, which keeps the wheel moving.
	 */
	public void setRotateDegree(int degree) {
		if (degree > 0) {
			this.rotateDegree = degree;
		} else {
			this.rotateDegree = DEFAULT_ROTATE_DEGREE;
		}
	}

	public void setRotateDirection(RotateDirection direction) {
		this.rotateDirection = direction;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 注册锁屏/息屏广播接收器
		IntentFilter lockScreenIntentFilter = new IntentFilter();
		lockScreenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		lockScreenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		getContext().registerReceiver(lockScreenBroadcastReceiver,
				lockScreenIntentFilter);

		// 启动绘制的线程
		startDrawThread(holder);
	}

	/**
	 * Each start creates a new thread, since a Thread object cannot be started twice.
	 */
	private void startDrawThread(SurfaceHolder holder) {
		drawThread = new DrawThread(holder);
		drawThread.setRunning(true);
		drawThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// 释放锁屏/息屏广播接收器
		getContext().unregisterReceiver(lockScreenBroadcastReceiver);

		// 正确停止绘制的线程
		stopDrawThread();
	}

	private void stopDrawThread() {
		if (drawThread != null) {
			drawThread.setRunning(false);
			// Retries join after an interrupt, so the method returns only once the thread has
			// finished and no longer touches the surface.
			boolean retry = true;
			while (retry) {
				try {
					drawThread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Any mode other than EXACTLY, including wrap_content, is replaced by the bitmap's width;
		// height is handled the same way below.
		if (widthMode != MeasureSpec.EXACTLY) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(iconBitmap.getWidth(),
					MeasureSpec.EXACTLY);
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(iconBitmap.getHeight(),
					MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	class DrawThread extends Thread {
		/**
		 * Volatile, so a false written from the UI or receiver thread is seen by the loop at its
		 * next check.
		 */
		private volatile boolean running;
		private SurfaceHolder surfaceHolder;

		private int indicatorIndex;

		public DrawThread(SurfaceHolder surfaceHolder) {
			this.surfaceHolder = surfaceHolder;
			setName(SpinningWheel.class.getSimpleName());
			// Low priority and daemon status let the animation yield to other work and keep the
			// thread from holding the process alive.
			setPriority(Thread.MIN_PRIORITY);
			setDaemon(true);
		}

		public void setRunning(boolean running) {
			this.running = running;
		}

		@Override
		public void run() {
			while (running) {
				long ts = System.currentTimeMillis();
				Canvas canvas = null;
				try {
					// lockCanvas can return null when the surface is not ready; that frame is
					// skipped but is still paced below.
					canvas = surfaceHolder.lockCanvas();
					if (canvas != null) {
						synchronized (surfaceHolder) {
							doDraw(canvas);
						}
					}
				} finally {
					// Unlocking in finally posts the frame even if drawing throws, so the surface
					// is never left locked.
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}

				// Sleeps for what remains of the interval: a 10 ms frame with the 66 ms delay
				// sleeps 56 ms, while a frame longer than the delay starts the next one at once.
				ts = System.currentTimeMillis() - ts;
				if (ts < redrawDelay) {
					try {
						Thread.sleep(redrawDelay - ts);
					} catch (InterruptedException ie) {
					}
				}
			}
		}

		private void doDraw(Canvas canvas) {
			// Clears the previous frame to transparent so rotated copies do not pile up on the
			// surface.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			if (rotateDirection == RotateDirection.RIGHT) {
				totalDegrees += rotateDegree;
				// With 15 degrees the angle runs 15, 30, ... 360; the next step gives 375, which
				// exceeds 360 and resets to 15. LEFT mirrors this with negative values.
				if (totalDegrees > 360) {
					totalDegrees = rotateDegree;
				}
			} else {
				totalDegrees -= rotateDegree;
				if (totalDegrees < -360) {
					totalDegrees = -rotateDegree;
				}
			}

			// Rotates about the bitmap's center, which matches the view's center when onMeasure
			// has sized the view to the bitmap.
			canvas.rotate(totalDegrees, iconBitmap.getWidth() / 2,
					iconBitmap.getHeight() / 2);
			canvas.drawBitmap(iconBitmap, 0, 0, paint);
		}
	}

	class LockScreenBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// 亮屏事件
				if (isShown()) {
					// 当该SurfaceView可见的时候,重新启动绘制的线程
					if (!(drawThread != null && drawThread.running)) {
						startDrawThread(getHolder());
					}
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// 息屏事件
				if (drawThread != null && drawThread.running) {
					stopDrawThread();
				}
			}
		}

	}

}
