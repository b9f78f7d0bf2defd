/*
 * Draws a four-character captcha bitmap and keeps its text for comparison. createBitmap makes a
 * new code each time, so getCode must be read after the bitmap currently on screen was created.
 * Before the first createBitmap it returns null.
 */
package com.telnonor.client.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 注册用的图片验证码: createBitmap()画出随机字符, getCode()是最近一张图上的文字
 */
public class Code {

	//去掉了容易看错的0/O, 1/l/I
	private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();

	private static final int CODE_LENGTH = 4;
	//以dp为单位
	private static final int WIDTH = 100, HEIGHT = 40;
	private static final int FONT_SIZE = 26;
	private static final int LINE_NUMBER = 4;

	private static Code bmpCode;

	private final Random random = new Random();
	private String code;

	/**
	 * Lazy singleton shared by every caller, so all screens see the same last code.
	 */
	public static Code getInstance() {
		if (bmpCode == null) {
			bmpCode = new Code();
		}
		return bmpCode;
	}

	public Bitmap createBitmap() {
		float density = Resources.getSystem().getDisplayMetrics().density;
		// Sizes are converted to pixels with the system density: at density 2.0 the bitmap is 200
		// by 80.
		int width = (int) (WIDTH * density);
		int height = (int) (HEIGHT * density);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(238, 238, 238));

		code = createCode();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(FONT_SIZE * density);
		// The width is split into CODE_LENGTH + 1 slots. At 200 px each step is 40, and character
		// i starts at 40 × (i + 0.5) plus up to 19 px of jitter, so the first starts between 20
		// and 39.
		float step = width / (CODE_LENGTH + 1f);
		for (int i = 0; i < code.length(); i++) {
			paint.setColor(randomColor());
			paint.setFakeBoldText(random.nextBoolean());
			// nextInt(11) / 10 gives 0.0 to 1.0 in tenths, so the skew ranges from -0.5 to 0.5.
			paint.setTextSkewX(random.nextInt(11) / 10f - 0.5f);
			float x = step * (i + 0.5f) + random.nextInt((int) (step / 2));
			// The baseline lies from 65% of the height up to a quarter of the height further,
			// minus one. At a height of 80 that is 52 to 71.
			float y = height * 0.65f + random.nextInt(height / 4);
			canvas.drawText(String.valueOf(code.charAt(i)), x, y, paint);
		}

		//干扰线
		paint.setStrokeWidth(density);
		for (int i = 0; i < LINE_NUMBER; i++) {
			paint.setColor(randomColor());
			canvas.drawLine(random.nextInt(width), random.nextInt(height),
					random.nextInt(width), random.nextInt(height), paint);
		}
		return bitmap;
	}

	public String getCode() {
		return code;
	}

	private String createCode() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) {
			builder.append(CHARS[random.nextInt(CHARS.length)]);
		}
		return builder.toString();
	}

	//偏暗的颜色, 在浅灰底上看得清
	private int randomColor() {
		return Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150));
	}
}
