/*
 * Cuts a bitmap into a grid of equal tiles and pastes tiles back into one bitmap. split numbers
 * tiles row by row from zero. mergeWithOrder lays tiles out by that number, while merge follows
 * the list order, so the two agree only when the list is still in split's order.
 */
package com.telnonor.client.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class ImageSplitter {

	public static List<ImagePiece> split(Bitmap bitmap, int xPiece, int yPiece) {
		List<ImagePiece> pieces = new ArrayList<ImagePiece>(xPiece * yPiece);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Integer division drops the remainder. For example, a 100x50 bitmap cut 3x2 gives 33x25
		// tiles, so the last pixel column is never copied. A zero count throws
		// ArithmeticException.
		int pieceWidth = width / xPiece;
		int pieceHeight = height / yPiece;
		int index = 0;
		for (int i = 0; i < yPiece; i++) {
			int tmpHeight = i * pieceHeight;
			for (int j = 0; j < xPiece; j++) {
				ImagePiece piece = new ImagePiece();
				// Numbering is row-major: in a 3-wide grid, the tile in row 1, column 2 gets index
				// 5.
				piece.index = index++;
				int xValue = j * pieceWidth; //每个小bitmap之间的间隔，或者偏移
				int yValue = tmpHeight;
				piece.bitmap = Bitmap.createBitmap(bitmap, xValue, yValue, pieceWidth, pieceHeight);
				pieces.add(piece);
			}
		}
		return pieces;
	}

	public static Bitmap merge(List<ImagePiece> pieces, int xPiece, int yPiece) {
		if (pieces == null || pieces.size() == 0)
			return null;
		// Every cell takes the first tile's size, and a list of one returns that same Bitmap
		// object.
		Bitmap result = pieces.get(0).bitmap;
		if (pieces.size() == 1) {
			return result;
		}
		int width = result.getWidth();
		int height = result.getHeight();
		int resultWidth = width * xPiece;
		int resultHeight = height * yPiece;
		// RGB_565 has no alpha channel, so transparency in the tiles is lost.
		result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(result);
		int xIndex = 0;
		int yIndex = 0;
		for (ImagePiece piece : pieces) {
			canvas.drawBitmap(piece.bitmap, xIndex * width, yIndex * height, null);
			++xIndex;
			if (xIndex >= xPiece) {
				xIndex = 0;
				++yIndex;
			}
		}
		return result;
	}

	public static Bitmap mergeWithOrder(List<ImagePiece> pieces, int xPiece, int yPiece) {
		if (pieces == null || pieces.size() == 0)
			return null;
		Bitmap result = pieces.get(0).bitmap;
		if (pieces.size() == 1) {
			return result;
		}

		int width = result.getWidth();
		int height = result.getHeight();
		int resultWidth = width * xPiece;
		int resultHeight = height * yPiece;
		result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(result);
		int xIndex = 0;
		int yIndex = 0;
		int size = pieces.size();
		// Each pass searches for index i. A missing index draws nothing and leaves the cell
		// unchanged, so every later tile shifts back one cell. When indexes repeat, only the first
		// one in the list is drawn.
		for (int i = 0; i < size; i++)
			for (ImagePiece piece : pieces) {
				if (piece.index != i)
					continue;
				canvas.drawBitmap(piece.bitmap, xIndex * width, yIndex * height, null);
				++xIndex;
				if (xIndex >= xPiece) {
					xIndex = 0;
					++yIndex;
				}
				break;
			}
		return result;

	}

}
