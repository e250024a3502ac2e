/*
 * Draws bitmap tiles that show up to two upper-case initials of a name in white, centred over a
 * coloured square, rounded-rect or circular background. The constructors differ only in corner
 * radius, the round flag and where the font size comes from. Each one loads the tile colour array
 * and sets up the white, centred, anti-aliased text paint. Both getLetterTile overloads split the
 * name on spaces, store initials in mFirstChar, fill the background and draw the text. The
 * background colour comes from a hash of the name (pickColor) or from an explicit colour string.
 * mFirstChar, mCanvas, mBounds and mPaint are reused across calls, so calls on one instance share
 * that state.
 */
package com.melsalin.zala.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.melsalin.zala.R;

public class LetterTileProvider {
    private static final int NUM_OF_TILE_COLORS = 8;

    /**
     * Holds the initials of the latest name drawn, one slot per space-separated word. It is
     * replaced on every getLetterTile call.
     */
    private char[] mFirstChar;

    private final TextPaint mPaint = new TextPaint();

    private final Rect mBounds = new Rect();

    /**
     * A single Canvas that is pointed at each new bitmap through setBitmap before drawing.
     */
    private final Canvas mCanvas = new Canvas();

    /**
     * Background colours from R.array.letter_tile_colors, indexed by pickColor.
     */
    private final TypedArray mColors;

    private final int mTileLetterFontSize;

    private final Bitmap mDefaultBitmap;

    private Paint.Style style;

    /**
     * When true, the corner radius is half the tile width, which makes a circle on a square tile.
     * Otherwise roundPx is used.
     */
    private boolean isRound = false;

    /**
     * Corner radius in pixels for non-round tiles. It stays 5 unless a constructor that takes
     * roundPx overrides it.
     */
    float roundPx = 5.0f;


    /**
     * Uses tile_letter_font_size, the default 5 px radius and non-round corners.
     */
    public LetterTileProvider(Context context) {
        final Resources res = context.getResources();

        mPaint.setTypeface(Typeface.create("proxima-nova", Typeface.NORMAL));

        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        mColors = res.obtainTypedArray(R.array.letter_tile_colors);

        mTileLetterFontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
        mDefaultBitmap = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);
    }

    public LetterTileProvider(Context context, float roundPx) {
        final Resources res = context.getResources();

        mPaint.setTypeface(Typeface.create("proxima-nova", Typeface.NORMAL));
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        mColors = res.obtainTypedArray(R.array.letter_tile_colors);

        mTileLetterFontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
        mDefaultBitmap = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);
        this.roundPx = roundPx;

    }

    public LetterTileProvider(Context context, float roundPx, boolean isRound) {
        final Resources res = context.getResources();

        mPaint.setTypeface(Typeface.create("proxima-nova", Typeface.NORMAL));
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        mColors = res.obtainTypedArray(R.array.letter_tile_colors);

        mTileLetterFontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
        mDefaultBitmap = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);
        this.roundPx = roundPx;
        this.isRound = isRound;

    }

    /**
     * Takes the font size directly in pixels instead of reading a dimension resource.
     */
    public LetterTileProvider(Context context, float roundPx, boolean isRound, int tileLetterFontSize) {
        final Resources res = context.getResources();

        mPaint.setTypeface(Typeface.create("proxima-nova", Typeface.NORMAL));
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        mColors = res.obtainTypedArray(R.array.letter_tile_colors);

        mDefaultBitmap = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);
        this.roundPx = roundPx;
        mTileLetterFontSize = tileLetterFontSize;
        this.isRound = isRound;

    }

    /**
     * Always reads the font size from big_tile_letter_font_size.
     */
    public LetterTileProvider(Context context, float roundPx, boolean isRound, boolean isBigFont) {
        final Resources res = context.getResources();

        mPaint.setTypeface(Typeface.create("proxima-nova", Typeface.NORMAL));
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        mColors = res.obtainTypedArray(R.array.letter_tile_colors);

        mDefaultBitmap = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);
        this.roundPx = roundPx;
        mTileLetterFontSize = res.getDimensionPixelSize(R.dimen.big_tile_letter_font_size);
        this.isRound = isRound;

    }

    /**
     * Reads the font size from assigned_user_font_size and keeps the default roundPx of 5.
     */
    public LetterTileProvider(Context context, int fontSize, boolean isRound) {

        final Resources res = context.getResources();

        mPaint.setTypeface(Typeface.create("proxima-nova", Typeface.NORMAL));
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        mColors = res.obtainTypedArray(R.array.letter_tile_colors);

        mTileLetterFontSize = res.getDimensionPixelSize(R.dimen.assigned_user_font_size);
        mDefaultBitmap = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);

        this.isRound = isRound;

    }

    /**
     * Returns a new ARGB_8888 bitmap of the requested size. Any exception while drawing is caught,
     * and the bitmap is returned as drawn so far, which is possibly still fully transparent.
     */
    public Bitmap getLetterTile(String name, String key, int tileWidth, int tileHeight) {

        Bitmap bitmap = Bitmap.createBitmap(tileWidth, tileHeight,
                Bitmap.Config.ARGB_8888);
        try {
            String[] nameAlphArray = name.split(" ");
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);
            mFirstChar = new char[nameAlphArray.length];
            for (int i = 0; i < nameAlphArray.length; i++) {
                String nameStr = nameAlphArray[i];
                if (nameStr.length() <= 0 || Character.toString(nameStr.charAt(0)).matches("")
                        || Character.toString(nameStr.charAt(0))
                        .matches(" ")) {

                } else
                    mFirstChar[i] = Character.toUpperCase(nameStr.charAt(0)); // upper-case initial of each word
            }
            Paint paint = new Paint();
            Canvas canvas = mCanvas;
            canvas.setBitmap(bitmap);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0); // clear the canvas
            // paint fills the background, while mPaint, set up in the constructor, draws the text.
            paint.setColor(pickColor(name));
            canvas.drawColor(0xFFFFFF);
            mPaint.setTextSize(mTileLetterFontSize);
            // Only the first initial is measured, and its height is used to centre both drawn
            // characters vertically.
            mPaint.getTextBounds(mFirstChar, 0, 1, mBounds);
            // Caps the text at two initials, so "Ada Byron Lovelace" draws "AB".
            int numberOfChar = (mFirstChar.length > 2) ? 2 : mFirstChar.length;
            // Integer division sets the radius: a 100-wide tile gets radius 50, which draws a full
            // circle on a 100x100 bitmap.
            if (isRound)
                canvas.drawRoundRect(rectF, tileWidth / 2, tileWidth / 2,
                        paint);
            else
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            // The x position is the centre because mPaint aligns to CENTER. The baseline sits half
            // a glyph height below the middle: with height 100 and bounds top -30, bottom 0, it is
            // 50 + 15 = 65.
            canvas.drawText(mFirstChar, 0, numberOfChar, 0 + tileWidth / 2, 0
                    + tileHeight / 2 + (mBounds.bottom - mBounds.top) / 2,
                    mPaint);
        } catch (Exception e) {

        }
        return bitmap;
    }

    /**
     * Same drawing as the overload above, but the background colour comes from mItemImageColor. An
     * unparseable colour string makes Color.parseColor throw IllegalArgumentException, which is
     * caught, so the tile comes back blank.
     */
    public Bitmap getLetterTile(String name, String key, int tileWidth, int tileHeight, String mItemImageColor) {

        Bitmap bitmap = Bitmap.createBitmap(tileWidth, tileHeight,
                Bitmap.Config.ARGB_8888);
        try {
            String[] nameAlphArray = name.split(" ");
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);
            mFirstChar = new char[nameAlphArray.length];
            for (int i = 0; i < nameAlphArray.length; i++) {
                String nameStr = nameAlphArray[i];
                if (nameStr.length() <= 0 || Character.toString(nameStr.charAt(0)).matches("")
                        || Character.toString(nameStr.charAt(0))
                        .matches(" ")) {

                } else
                    mFirstChar[i] = Character.toUpperCase(nameStr.charAt(0)); // upper-case initial of each word
            }
            Paint paint = new Paint();
            Canvas canvas = mCanvas;
            canvas.setBitmap(bitmap);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0); // clear the canvas
            paint.setColor(Color.parseColor(mItemImageColor));
            canvas.drawColor(0xFFFFFF);
            mPaint.setTextSize(mTileLetterFontSize);
            mPaint.getTextBounds(mFirstChar, 0, 1, mBounds);
            int numberOfChar = (mFirstChar.length > 2) ? 2 : mFirstChar.length;
            if (isRound)
                canvas.drawRoundRect(rectF, tileWidth / 2, tileWidth / 2,
                        paint);
            else
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            canvas.drawText(mFirstChar, 0, numberOfChar, 0 + tileWidth / 2, 0
                            + tileHeight / 2 + (mBounds.bottom - mBounds.top) / 2,
                    mPaint);
        } catch (Exception e) {

        }
        return bitmap;
    }

    /**
     * Math.abs(hashCode) % 8 gives an index from 0 to 7. Integer.MIN_VALUE stays negative under
     * abs, but MIN_VALUE % 8 is 0, so it still maps to index 0.
     */
    private int pickColor(String key) {
        // String.hashCode() is not supposed to change across java versions, so
        // this should guarantee the same key always maps to the same color
        final int color = Math.abs(key.hashCode()) % 8;
        // Black is returned when the entry at that index has no colour value.
        return mColors.getColor(color, Color.BLACK);
    }

    /**
     * True only for ASCII A–Z, a–z and 0–9, so accented letters return false.
     */
    private static boolean isEnglishLetterOrDigit(char c) {
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9');
    }

}
