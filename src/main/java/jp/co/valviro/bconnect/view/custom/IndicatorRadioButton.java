/*
 * Builds the look of one page-indicator dot: create() hides the standard radio mark and replaces
 * the background with a two-state drawable that paints a filled circle, grey when unchecked and
 * white when checked. Width, height and radius come from dimension resources, and create() must be
 * called after construction, because the constructors set no appearance.
 */
package jp.co.valviro.bconnect.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.domain.ResourceManager;

/**
 *
 * ViewPagerのIndicatorに使用するRadioButtonの要素を定義します。
 * 当該RadioButtonは、IndicatorRadioGroup上で横並びになり、
 * 選択状態に応じて見た目を変更します。
 */
public class IndicatorRadioButton extends AppCompatRadioButton {

	public IndicatorRadioButton(final Context context) {
		super(context);
	}

	public IndicatorRadioButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public IndicatorRadioButton(final Context context, final AttributeSet attrs,
			final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * 当該インジケータの見た目を生成・初期化します。
	 */
	public void create() {
		// A transparent button drawable removes the usual radio circle, so only the background dot
		// is visible.
		setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
		setWidth(getResources().getDimensionPixelSize(R.dimen.pager_indicator_radio_button_width));
		setHeight(getResources().getDimensionPixelSize(R.dimen.default_margin_x1));
		final float circleRadius
				= getResources().getDimension(R.dimen.pager_indicator_radio_button_circle_radius);
		final StateListDrawable background = new StateListDrawable();

		ShapeDrawable circleUncheckedDrawable;
		ShapeDrawable circleCheckedDrawable;

		Shape uncheckedDrawableType = new Shape() {
			@Override
			public void draw(final Canvas canvas, final Paint paint) {
				// The circle is centred on the canvas with integer division, so a 25 px wide
				// canvas puts the centre at x 12; the radius is read from resources once in
				// create() and captured here.
				final int canvasWidth = canvas.getWidth();
				final int canvasHeight = canvas.getHeight();
				// The grey is looked up on every draw rather than stored in a field.
				paint.setColor(ResourceManager.getInstance().getColor(R.color.grey_disable_light));
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(canvasWidth / 2, canvasHeight / 2, circleRadius, paint);
			}
		};
		Shape checkedDrawableType = new Shape() {
			@Override
			public void draw(final Canvas canvas, final Paint paint) {
				final int canvasWidth = canvas.getWidth();
				final int canvasHeight = canvas.getHeight();
				paint.setColor(Color.WHITE);
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(canvasWidth / 2, canvasHeight / 2, circleRadius, paint);
			}
		};

		circleUncheckedDrawable = new ShapeDrawable();
		circleUncheckedDrawable.setShape(uncheckedDrawableType);

		circleCheckedDrawable = new ShapeDrawable();
		circleCheckedDrawable.setShape(checkedDrawableType);

		// The two state sets are mutually exclusive, so each check state matches exactly one of
		// the two drawables.
		background.addState(new int[] { -android.R.attr.state_checked }, circleUncheckedDrawable);
		background.addState(new int[] { android.R.attr.state_checked }, circleCheckedDrawable);
		setBackground(background);
	}
}
