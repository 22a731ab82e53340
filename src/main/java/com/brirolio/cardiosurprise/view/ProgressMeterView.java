/*
 * Draws a horizontal progress track with three star medals at scale marks, a round pin at the
 * current value, optional numeric labels under the marks, and an optional tooltip bitmap above the
 * pin. All pixel geometry comes from the inner Dimensions object. onMeasure sets its label and
 * tooltip flags and the control width before asking for the height, and onDraw then reads it to
 * place each bitmap. Values become a fraction of maxValue, clamped to 0..1, and are mapped onto
 * the track between the left and right margins. The drawing helpers share the src_rect, dst_rect,
 * bounds and paint fields, so each helper sets every field it uses before it draws.
 */
package com.brirolio.cardiosurprise.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brirolio.cardiosurprise.R;

public class ProgressMeterView extends ImageView {
	private static final int TOOLTIP_COLOR = 0xFFFFFFFF;
	private static final int LABEL_COLOR = 0xFF999999;
	private static final int PASSED_LABEL_COLOR = 0xFFF9A01B;

	private float maxValue;
	private float value;
	private boolean withLabels = false;
	private boolean withTooltip = false;
	/**
	 * Scale mark values in value units, indexed 0 bronze, 1 silver and 2 gold; a mark counts as
	 * passed once value reaches it.
	 */
	private float[] scaleMarks = new float[3];
	/**
	 * A label is drawn only for a mark whose entry is non-null, and only setMark fills these
	 * entries.
	 */
	private String[] scaleMarkLabels = new String[3];
	private String toolTipLabel = null;
	LinearGradient meter_gradient = null;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint gradient_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Rect bounds = new Rect();
	Rect src_rect = new Rect();
	RectF dst_rect = new RectF();

	/**
	 * Field initializers run after the ImageView constructor, so getContext already returns the
	 * context here.
	 */
	Dimensions dim = new Dimensions(this.getContext());

	/**
	 * Each constructor decodes these once per instance; they are read on every draw, and
	 * Dimensions reads the tooltip and check-mark bitmaps for its sizes.
	 */
	private final Bitmap progress_bkg;
	private final Bitmap progress_fill;
	private final Bitmap bronze_star;
	private final Bitmap silver_star;
	private final Bitmap gold_star;
	private final Bitmap bronze_star_lit;
	private final Bitmap silver_star_lit;
	private final Bitmap gold_star_lit;
	private final Bitmap progress_pin;
	private final Bitmap tooltip;
	private final Bitmap progress_pass;

	public ProgressMeterView(Context context) {
		super(context);
		progress_bkg = BitmapFactory.decodeResource(getResources(),R.drawable.progress_bkg);
		progress_fill = BitmapFactory.decodeResource(getResources(), R.drawable.progress_fill);
		bronze_star = BitmapFactory.decodeResource(getResources(),R.drawable.bronze_star);
		silver_star = BitmapFactory.decodeResource(getResources(), R.drawable.silver_star);
		gold_star = BitmapFactory.decodeResource(getResources(), R.drawable.gold_star);
		bronze_star_lit = BitmapFactory.decodeResource(getResources(),R.drawable.bronze_star_lit);
		silver_star_lit = BitmapFactory.decodeResource(getResources(), R.drawable.silver_star_lit);
		gold_star_lit = BitmapFactory.decodeResource(getResources(), R.drawable.gold_star_lit);
		progress_pin= BitmapFactory.decodeResource(getResources(),R.drawable.progress_pin);
		tooltip= BitmapFactory.decodeResource(getResources(),R.drawable.tooltip);
		progress_pass= BitmapFactory.decodeResource(getResources(),R.drawable.progress_pass);
		init();
	}

	public ProgressMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progress_bkg = BitmapFactory.decodeResource(getResources(),R.drawable.progress_bkg);
		progress_fill = BitmapFactory.decodeResource(getResources(), R.drawable.progress_fill);
		bronze_star = BitmapFactory.decodeResource(getResources(),R.drawable.bronze_star);
		silver_star = BitmapFactory.decodeResource(getResources(), R.drawable.silver_star);
		gold_star = BitmapFactory.decodeResource(getResources(), R.drawable.gold_star);
		bronze_star_lit = BitmapFactory.decodeResource(getResources(),R.drawable.bronze_star_lit);
		silver_star_lit = BitmapFactory.decodeResource(getResources(), R.drawable.silver_star_lit);
		gold_star_lit = BitmapFactory.decodeResource(getResources(), R.drawable.gold_star_lit);
		progress_pin= BitmapFactory.decodeResource(getResources(),R.drawable.progress_pin);
		tooltip= BitmapFactory.decodeResource(getResources(),R.drawable.tooltip);
		progress_pass= BitmapFactory.decodeResource(getResources(),R.drawable.progress_pass);
		init();
	}

	public ProgressMeterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		progress_bkg = BitmapFactory.decodeResource(getResources(),R.drawable.progress_bkg);
		progress_fill = BitmapFactory.decodeResource(getResources(), R.drawable.progress_fill);
		bronze_star = BitmapFactory.decodeResource(getResources(),R.drawable.bronze_star);
		silver_star = BitmapFactory.decodeResource(getResources(), R.drawable.silver_star);
		gold_star = BitmapFactory.decodeResource(getResources(), R.drawable.gold_star);
		bronze_star_lit = BitmapFactory.decodeResource(getResources(),R.drawable.bronze_star_lit);
		silver_star_lit = BitmapFactory.decodeResource(getResources(), R.drawable.silver_star_lit);
		gold_star_lit = BitmapFactory.decodeResource(getResources(), R.drawable.gold_star_lit);
		progress_pin= BitmapFactory.decodeResource(getResources(),R.drawable.progress_pin);
		tooltip= BitmapFactory.decodeResource(getResources(),R.drawable.tooltip);
		progress_pass= BitmapFactory.decodeResource(getResources(),R.drawable.progress_pass);
		init();
	}

	/**
	 * Defaults give a 0..100 scale with marks at 16, 50 and 100 and no label text.
	 */
	private void init() {
		value = 0;
		maxValue = 100;
		scaleMarks[0] = 16;
		scaleMarks[1] = 50;
		scaleMarks[2] = 100;
		scaleMarkLabels[0] = null;
		scaleMarkLabels[1] = null;
		scaleMarkLabels[2] = null;
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		gradient_paint.setAntiAlias(true);
	}

	/**
	 * Marks are placed at one sixth, one half and all of maxValue, replacing any set by setMark;
	 * for maxValue 120 they become 20, 60 and 120. Label texts already set are kept.
	 */
	public void setValues(int value, int maxValue) {
		this.value = value;
		this.maxValue = maxValue;
		scaleMarks[0] = maxValue / 6.0f;
		scaleMarks[1] = 0.5f * maxValue;
		scaleMarks[2] = maxValue;
		invalidate();
	}

	/**
	 * mark must be 0, 1 or 2, otherwise the array access throws. This sets both the position and
	 * its label text and turns on the bottom label space in Dimensions; no redraw or relayout is
	 * requested here, and the next onMeasure resets that flag from withLabels.
	 */
	public void setMark(int mark, int value) {
		scaleMarks[mark] = value;
		scaleMarkLabels[mark] = String.valueOf(value);
		dim.setWithLabels(true);
	}

	public void setMarks(int i, int j, int k) {
		this.setMark(0, i);
		this.setMark(1, j);
		this.setMark(2, k);
	}

	public void setTooltipLabel(String label) {
		this.toolTipLabel = label;
	}

	/**
	 * The flags are stored both here, where onDraw checks them, and in Dimensions, where they
	 * change the margins and height; requestLayout is needed because the measured height depends
	 * on them.
	 */
	public void setOptions(boolean withLabels, boolean withTooltip) {
		this.withLabels = withLabels;
		this.withTooltip = withTooltip;
		dim.setWithLabels(withLabels);
		dim.setWithTooltip(withTooltip);
		requestLayout();
		invalidate();
	}

	/**
	 * Fraction of maxValue, not clamped here; for 150 of 100 it returns 1.5, which getScalePos and
	 * fixValue clamp to the right end.
	 */
	public float normalizedValue(float val) {
		return val / maxValue;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// This width is used when the parent imposes no width; otherwise the spec size is taken as
		// is.
		int width = 200;

		int width_mode = MeasureSpec.getMode(widthMeasureSpec);

		if (width_mode != MeasureSpec.UNSPECIFIED) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}

		// Dimensions must get the flags and width before getHeight, since the top and bottom
		// margins depend on them. At density 1 with no tooltip and no labels the height is 20 + 20
		// = 40 px; labels add 10 dp below.
		dim.setWithLabels(withLabels);
		dim.setWithTooltip(withTooltip);
		dim.setControlWidth(width);
		int height = (int) dim.getHeight();

		int height_mode = MeasureSpec.getMode(heightMeasureSpec);
		// The preferred height is capped by the spec size in both AT_MOST and EXACTLY modes.
		if (height_mode != MeasureSpec.UNSPECIFIED) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// The call order sets the layering: track first, medals over it, the pin over the medals,
		// then labels and tooltip on top.
		super.onDraw(canvas);
		drawBackground(canvas);
		drawMeter(canvas);
		drawMedals(canvas);
		drawThumb(canvas);
		if (withLabels)
			drawLabels(canvas);
		if (withTooltip)
			drawTooltip(canvas);
	}

	private void drawBackground(Canvas canvas) {
	}

	private void drawMeter(Canvas canvas) {
		drawMeterBackground(canvas);
		drawMeterFill(canvas);
	}

	/**
	 * The track spans the scale plus the progress padding on each side, is centred vertically on
	 * the top margin line, and has the whole background bitmap stretched into it.
	 */
	private void drawMeterBackground(Canvas canvas) {
		src_rect.left = 0;
		src_rect.top = 0;
		src_rect.right = progress_bkg.getWidth();
		src_rect.bottom = progress_bkg.getHeight();
		dst_rect.left = dim.getLeftMargin() - dim.getProgressPadding();
		dst_rect.top = dim.getTopMargin() - dim.getProgressHeight() / 2;
		dst_rect.right = dim.getControlWidth() - dim.getRightMargin() + dim.getProgressPadding();
		dst_rect.bottom = dim.getTopMargin() + dim.getProgressHeight() / 2;
		canvas.drawBitmap(progress_bkg, src_rect, dst_rect, paint);
	}

	private void drawMeterFill(Canvas canvas) {
		src_rect.left = 0;
		src_rect.top = 0;
		// Only the left part of the fill bitmap is sampled, in proportion to the clamped fraction:
		// a 300 px wide bitmap at value 50 of 100 gives a source right edge of 150.
		src_rect.right = (int) (progress_fill.getWidth()*dim.fixValue(normalizedValue(value)));
		src_rect.bottom = progress_fill.getHeight();
		dst_rect.left = dim.getLeftMargin() - dim.getProgressPadding();
		dst_rect.top = dim.getTopMargin() - dim.getProgressHeight() / 2;
		// The fill ends at the pin centre plus the same padding the track has on its left, so at
		// zero it still shows a stub twice the padding wide.
		dst_rect.right = dim.getScalePos(normalizedValue(value)) + dim.getProgressPadding();
		dst_rect.bottom = dim.getTopMargin() + dim.getProgressHeight() / 2;
		canvas.drawBitmap(progress_fill, src_rect, dst_rect, paint);
	}

	private void drawLabels(Canvas canvas) {
		for (int i = 0; i < 3; i++) {
			if (scaleMarkLabels[i] != null)
				drawScaleLabel(canvas, scaleMarks[i], scaleMarkLabels[i]);
		}
	}

	private void drawMedals(Canvas canvas) {
		for (int i = 0; i < 3; i++)
			drawMedal(canvas, scaleMarks[i], i);
	}

	/**
	 * Each medal is a square of side twice the medal radius, centred on the mark's position on the
	 * track line. The index i chooses the medal tier and isPassed chooses the lit variant.
	 */
	private void drawMedal(Canvas canvas, float mark, int i) {
		src_rect.left = 0;
		src_rect.top = 0;
		src_rect.right = bronze_star.getWidth();
		src_rect.bottom = bronze_star.getHeight();
		dst_rect.top = dim.getTopMargin() - dim.getMedalRadius();
		dst_rect.left = dim.getScalePos(normalizedValue(mark)) - dim.getMedalRadius();
		dst_rect.bottom = dim.getTopMargin() + dim.getMedalRadius();
		dst_rect.right = dim.getScalePos(normalizedValue(mark)) + dim.getMedalRadius();
		boolean isPassed = (value >= mark);
		switch (i) {
		case 0:
			canvas.drawBitmap(isPassed ? bronze_star_lit : bronze_star, src_rect, dst_rect, paint);
			break;
		case 1:
			canvas.drawBitmap(isPassed ? silver_star_lit : silver_star, src_rect, dst_rect, paint);
			break;
		case 2:
			canvas.drawBitmap(isPassed ? gold_star_lit : gold_star, src_rect, dst_rect, paint);
			break;
		default:
			// do nothing
			break;
		}
	}

	/**
	 * Text is centred on the mark, with its baseline at the label top margin 25 dp below the track
	 * line. A passed mark gets the highlight colour and a check mark centred 6 dp left of the
	 * text's left edge; at density 1, a label 12 px wide at x 100 puts the check centre at 100 - 6
	 * - 6 = 88.
	 */
	private void drawScaleLabel(Canvas canvas, float mark, String text) {
		float pos = dim.getScalePos(normalizedValue(mark));
		float top = dim.getLabelTopMargin();
		boolean isPassed = (value >= mark);
		paint.setColor(isPassed ? PASSED_LABEL_COLOR : LABEL_COLOR);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(dip2px(10f));
		paint.setTypeface(Typeface.DEFAULT);
		// bounds is measured only so the check mark can be offset by the text width.
		paint.getTextBounds(text, 0, text.length(), bounds);
		canvas.drawText(text, pos, top, paint);
		if (isPassed) {
			drawCheckMark(canvas, pos - bounds.width() / 2 - dip2px(6f), top);
		}
	}

	/**
	 * pos is the horizontal centre and top is the bottom edge, so the check mark's base lines up
	 * with the label baseline.
	 */
	private void drawCheckMark(Canvas canvas, float pos, float top) {
		float width = dim.getCheckMarkWidth();
		float height = dim.getCheckMarkHeight();
		src_rect.left = 0;
		src_rect.top = 0;
		src_rect.right = progress_pass.getWidth();
		src_rect.bottom = progress_pass.getHeight();
		dst_rect.top = top - height;
		dst_rect.left = pos - width / 2;
		dst_rect.bottom = top;
		dst_rect.right = pos + width / 2;
		canvas.drawBitmap(progress_pass, src_rect, dst_rect, paint);
	}

	/**
	 * The pin is a square of side twice the thumb radius, centred on the value's position on the
	 * track line.
	 */
	private void drawThumb(Canvas canvas) {
		float pos = dim.getScalePos(normalizedValue(value));
		float radius = dim.getThumbRadius();
		float top = dim.getTopMargin();
		src_rect.left = 0;
		src_rect.top = 0;
		src_rect.right = progress_pin.getWidth();
		src_rect.bottom = progress_pin.getHeight();
		dst_rect.top = top - radius;
		dst_rect.left = pos - dim.getThumbRadius();
		dst_rect.bottom = top + radius;
		dst_rect.right = pos + dim.getThumbRadius();
		canvas.drawBitmap(progress_pin, src_rect, dst_rect, paint);
	}

	/**
	 * Nothing is drawn without a label. The bubble is centred horizontally on the pin and
	 * vertically on the tooltip top margin, which is half its height, so its top edge sits at y 0.
	 */
	private void drawTooltip(Canvas canvas) {
		if (toolTipLabel != null) {
			float pos = dim.getScalePos(normalizedValue(value));
			float top = dim.getTooltipTopMargin();
			src_rect.left = 0;
			src_rect.top = 0;
			src_rect.right = tooltip.getWidth();
			src_rect.bottom = tooltip.getHeight();
			dst_rect.top = top - dim.getTooltipHeight() / 2;
			dst_rect.left = pos - dim.getTooltipWidth() / 2;
			dst_rect.bottom = top + dim.getTooltipHeight() / 2;
			dst_rect.right = pos + dim.getTooltipWidth() / 2;
			canvas.drawBitmap(tooltip, src_rect, dst_rect, paint);
			drawTooltipLabel(canvas);
		}
	}

	/**
	 * The text baseline sits 2 dp below the bubble's vertical centre.
	 */
	private void drawTooltipLabel(Canvas canvas) {
		float pos = dim.getScalePos(normalizedValue(value));
		float top = dim.getTooltipLabelMargin();
		paint.setColor(TOOLTIP_COLOR);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(dip2px(10f));
		paint.setTypeface(Typeface.DEFAULT);
		paint.getTextBounds(toolTipLabel, 0, toolTipLabel.length(), bounds);
		canvas.drawText(toolTipLabel, pos, top, paint);
	}

	/**
	 * Only value and maxValue go into the bundle, under the keys read back in
	 * onRestoreInstanceState; scale marks, labels, tooltip text and options are not saved.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("SUPER", super.onSaveInstanceState());
		bundle.putFloat("VAL", value);
		bundle.putFloat("MAXVAL", maxValue);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable parcel) {
		// The cast assumes the parcel is the Bundle built by onSaveInstanceState. No invalidate
		// follows, so the restored values show at the next draw.
		Bundle bundle = (Bundle) parcel;
		super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
		value = bundle.getFloat("VAL");
		maxValue = bundle.getFloat("MAXVAL");
	}

	/**
	 * Converts density-independent units to pixels by the display density, so 10 dp at density 2
	 * is 20 px.
	 */
	float dip2px(float dip) {
		float scale = getContext().getResources().getDisplayMetrics().density;
		return (dip * scale);
	}

	/**
	 * Layout geometry in pixels. Every constant passes through dip2px, which multiplies by display
	 * density. Tooltip and check-mark sizes are one third of their bitmap size, times density.
	 */
	class Dimensions {
		/**
		 * onMeasure overwrites both flags and the width on every pass; the 100 px width holds only
		 * until the first measure.
		 */
		boolean haveLabels = false;
		boolean haveTooltip = false;
		float ctrlWidth = 100;
		private Context context;

		public Dimensions(Context context) {
			this.context = context;
		}

		public float getCheckMarkHeight() {
			return dip2px(progress_pass.getHeight()*0.333f);
		}

		public float getCheckMarkWidth() {
			return dip2px(progress_pass.getWidth()*0.333f);
		}

		public float getTooltipLabelMargin() {
			return getTooltipTopMargin() + dip2px(2f);
		}

		public float getProgressPadding() {
			return dip2px(7f);
		}

		/**
		 * Y of the track's centre line. With a tooltip it is the tooltip height plus 2 dp, which
		 * leaves room for the bubble above; otherwise it is the medal radius, so the upper half of
		 * each medal fits.
		 */
		public float getTopMargin() {
			return haveTooltip ? getTooltipHeight()/2 + getTooltipTopMargin() + getTooltipPadding() : getMedalRadius();
		}

		public float getBottomMargin() {
			return haveLabels ? getMedalRadius() + dip2px(10f) : getMedalRadius();
		}

		/**
		 * The larger of half a medal and half a tooltip, so both fit at the track ends; the right
		 * margin is the same value.
		 */
		public float getLeftMargin() {
			return Math.max(getMedalRadius(), getTooltipWidth()/2);
		}

		public float getRightMargin() {
			return getLeftMargin();
		}

		private float getTooltipTopMargin() {
			return getTooltipHeight()/2;
		}

		private float getTooltipHeight() {
			// One third of the bitmap's pixel height, then scaled by density, so a 90 px tall
			// bitmap at density 2 gives about 60 px.
			return dip2px(tooltip.getHeight()*0.3333f);
		}

		public float getTooltipWidth() {
			return dip2px(tooltip.getWidth()*0.3333f);
		}

		private float getTooltipPadding() {
			return dip2px(2f);
		}

		public float getHeight() {
			return getTopMargin() + getBottomMargin();
		}

		public float getMedalRadius() {
			return dip2px(20f);
		}

		public float getThumbRadius() {
			return dip2px(9f);
		}

		public float getLabelTopMargin() {
			return getTopMargin() + dip2px(25f);
		}

		public float getProgressHeight() {
			return dip2px(10f);
		}

		public void setWithLabels(boolean have) {
			this.haveLabels = have;
		}

		public void setWithTooltip(boolean have) {
			this.haveTooltip = have;
		}

		public void setControlWidth(float width) {
			ctrlWidth = width;
		}

		/**
		 * Clamps the fraction to 0..1 and maps it linearly across the scale; with a 20 px left
		 * margin and a 200 px width, 0.25 lands at 20 + 160 × 0.25 = 60.
		 */
		public float getScalePos(float val) {
			float fixValue = fixValue(val);
			return getLeftMargin() + getScaleWidth() * fixValue;
		}

		private float getScaleWidth() {
			return this.getControlWidth() - getLeftMargin() * 2;
		}

		private float getControlWidth() {
			return ctrlWidth;
		}

		/**
		 * Keeps positions and the fill width inside the track for values below 0 or above
		 * maxValue.
		 */
		private float fixValue(float val) {
			if (val < 0)
				val = 0;
			else if (val > 1)
				val = 1;
			return val;
		}

		/**
		 * Same conversion as the outer dip2px, but through the context passed in.
		 */
		public float dip2px(float dip) {
			float scale = context.getResources().getDisplayMetrics().density;
			return (dip * scale);
		}
	}

}
