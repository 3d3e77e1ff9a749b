/*
 * The constructor draws a red oval with white bold text. When the target already has a parent, it
 * splices a FrameLayout into the target's slot so the target and the badge overlap.
 * setBadgePosition then pins the badge to a corner through the frame's gravity, and setText and
 * hide switch its visibility.
 */
package solutions.safecom.securemessenger.activities.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count drawn over a corner of another view (the request bell). The target is wrapped in
 * a FrameLayout that takes its place in its parent, and the badge sits in that frame. Setting a
 * non-empty text shows the badge; hide() removes it.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(Color.WHITE);
		setTextSize(11);
		// Side padding is 4 dp converted to pixels, so 8 px at density 2.0.
		int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, 0, padding, 0);
		ShapeDrawable background = new ShapeDrawable(new OvalShape());
		background.getPaint().setColor(Color.RED);
		setBackgroundDrawable(background);

		// Without a parent nothing is wrapped, and the badge is never attached to any view.
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent != null) {
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout container = new FrameLayout(context);
			// The frame takes the target's index and layout params, so the parent lays it out as
			// it did the target. The target then fills the frame at its old width and height.
			parent.addView(container, index, params);
			container.addView(target, new FrameLayout.LayoutParams(params.width, params.height));
			container.addView(this);
		}
	}

	/**
	 * The corner of the target: 1 top left, 2 top right, 3 bottom left, 4 bottom right.
	 */
	public void setBadgePosition(int position) {
		int gravity;
		switch (position) {
		case 1:
			gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case 3:
			gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case 4:
			gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		default:
			gravity = Gravity.RIGHT | Gravity.TOP;
			break;
		}
		// FrameLayout params carry the gravity that picks the corner. Any value other than 1, 3 or
		// 4 gives top right.
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// Null or empty text leaves the visibility as it was; only hide() makes the badge gone.
		if (text != null && text.length() > 0) {
			setVisibility(View.VISIBLE);
		}
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
