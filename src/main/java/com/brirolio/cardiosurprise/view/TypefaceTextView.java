/*
 * Applies a font named by the view's typeface attribute. The font is loaded from
 * assets/fonts/<name>.ttf, and loaded typefaces are kept in a static LRU cache of 12 entries
 * shared by all instances. Lookup errors are caught inside init, and the view then keeps its
 * default font.
 */
package com.brirolio.cardiosurprise.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brirolio.cardiosurprise.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class TypefaceTextView extends TextView {

	private Context context;
	private AttributeSet attrs;

	private static LruCache<String, Typeface> sTypeFaceCache = new LruCache<String, Typeface>(
			12);

	public TypefaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.attrs = attrs;
		init();
	}

	public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.attrs = attrs;
		init();
	}

	/**
	 * Loading is skipped when the attribute is absent or empty, or in the layout editor. Names
	 * containing .otf, and names whose .ttf file is not listed in assets/fonts, throw; the catch
	 * prints the trace, and finally always recycles the TypedArray.
	 */
	private void init() {
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.TypefaceTextView, 0, 0);
		try {
			String typefaceName = ta.getString(R.styleable.TypefaceTextView_typeface);
			if (typefaceName == null)
				return ;
			if (isInEditMode() || TextUtils.isEmpty(typefaceName))
				return;
			Typeface typeface = sTypeFaceCache.get(typefaceName);
			if (typeface == null) {
				// cache miss, load the font from assets
				if (typefaceName.contains(".otf")) {
					throw new RuntimeException("use onlinefontconverter.com to convert otf to ttf");
				}
				String name = String.format("fonts/%s.ttf", typefaceName);
				checkExists(typefaceName+".ttf");
				typeface = Typeface.createFromAsset(context.getAssets(), name);
				sTypeFaceCache.put(typefaceName, typeface);
			}
			setTypeface(typeface);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			ta.recycle();
		}
	}
	/**
	 * An IOException while listing leaves check false, so it is reported as a missing font.
	 */
	private void checkExists(String file) {
		boolean check = false;
	    try {
			List<String> list = Arrays.asList(getResources().getAssets().list("fonts"));
			check = list.contains(file);
		} catch (IOException e) {
		}
	    if (!check)
	    	throw new RuntimeException("font " +file+ " not exists in assets");
	}

	/**
	 * assetName must include its extension; this path skips the cache and creates a new Typeface
	 * on each call.
	 */
	public void setAssetFromString(String assetName) {
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), String.format(
				"fonts/%s", assetName));
		this.setTypeface(typeface);
	}
}
