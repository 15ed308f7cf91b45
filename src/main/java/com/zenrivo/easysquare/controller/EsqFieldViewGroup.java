/*
 * Base layout for a form field that implements the shared field view. It finds the common title,
 * tooltip, link, icon, invalid and lock widgets, applies the state a presenter pushes to them and
 * routes taps. It is also its own lifecycle owner, moving to CREATED when attached to a window,
 * STARTED in initView and DESTROYED when detached. The editable flag set by updateEditableState
 * decides whether a tap runs the subclass's main task or plays the lock animation.
 * updateRequiredState also reads that flag, so editable state has to be pushed before required
 * state, the order the presenter's updateView uses.
 */
package com.zenrivo.easysquare.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.hannesdorfmann.mosby3.mvp.layout.MvpRelativeLayout;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.sectioncontroller.SectionFooterViewGroup;
import com.zenrivo.easysquare.controller.sectioncontroller.SectionHeaderViewGroup;
import com.zenrivo.easysquare.controller.sheetcontroller.SheetFieldViewGroup;
import com.zenrivo.easysquare.util.widget.EsqTextView;
import com.zenrivo.easysquare.util.widget.IconTextView;

import timber.log.Timber;

public abstract class EsqFieldViewGroup<V extends MvpView, P extends MvpPresenter<V>> extends MvpRelativeLayout<V, P> implements BaseFieldView, LifecycleOwner {

	protected Context context;
	protected EsqTextView titleTextView;
	protected TextView tooltipText;
	protected IconTextView fieldIcon;

	/**
	 * Mirrors the last value passed to updateEditableState; it is false until then, so taps before
	 * the first update show the lock.
	 */
	protected boolean isEnabled;

	private IconTextView iconInvalid;
	private IconTextView tooltipBtn;
	private IconTextView titleUrlBtn;
	private IconTextView lockIcon;

	private LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);

	/**
	 * Null until setSessionId is called; getSessionId returns whatever was last set.
	 */
	private transient String sessionId;

	/**
	 * Whether the tooltip text is expanded; it is flipped only by updateTooltipTextState and read
	 * when new tooltip text arrives.
	 */
	private boolean isTooltipVisible;

	public EsqFieldViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public EsqFieldViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public EsqFieldViewGroup(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onAttachedToWindow() {
		mLifecycleRegistry.markState(Lifecycle.State.CREATED);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mLifecycleRegistry.markState(Lifecycle.State.DESTROYED);
	}

	@Override
	public void initView() {
		mLifecycleRegistry.markState(Lifecycle.State.STARTED);

		titleTextView = findViewById(R.id.title_text);
		titleUrlBtn = findViewById(R.id.titleUrl_btn);
		tooltipBtn = findViewById(R.id.tooltip_btn);
		tooltipText = findViewById(R.id.tooltip_text);
		fieldIcon = findViewById(R.id.icon_field_symbol);
		iconInvalid = findViewById(R.id.icon_invalid);
		lockIcon = findViewById(R.id.lock_icon);

		// Every touch clears focus, but the action fires only on ACTION_UP. Returning false leaves
		// the event unconsumed, so normal touch handling continues.
		setOnTouchListener((view, motionEvent) -> {
			removeFocusFromAllViews();
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				if (!isEnabled) {
					showLockedAnimation();
				} else {
					onTouchExecuteMainTask();
				}
			}
			return false;
		});
		// The edit text of a locked text or number field takes no focus but would still swallow
		// the tap, so while locked it shows the lock instead.
		View editText = findViewById(R.id.edit_txt);
		if (editText != null) {
			editText.setOnTouchListener((view, motionEvent) -> {
				if (!isEnabled && motionEvent.getAction() == MotionEvent.ACTION_UP) showLockedAnimation();
				// Returning true while locked consumes the event; when editable it returns false
				// and the edit text handles the touch as usual.
				return !isEnabled;
			});
		}
	}

	@Override
	public void initFieldIcon(String iconName, View.OnClickListener clickListener) {
		if (fieldIcon != null) {
			// An empty name hides the icon and logs an error, but the icon and its click listener
			// are still set.
			fieldIcon.setVisibility(iconName.isEmpty() ? View.GONE : View.VISIBLE);
			if (iconName.isEmpty()) {
				Timber.e("iconName.isEmpty()");
			}
			fieldIcon.setIcon(iconName);
			fieldIcon.setOnClickListener(clickListener);
		} else {
			Timber.e("fieldIcon is null");
		}
	}

	@Override
	public void initTitleURLView(String url) {
		if(titleUrlBtn != null) {
			// An empty url hides the button. FLAG_ACTIVITY_NEW_TASK lets the intent start even
			// when the view's context is not an activity.
			titleUrlBtn.setVisibility(url.isEmpty() ? View.GONE : View.VISIBLE);
			titleUrlBtn.setOnClickListener(view -> {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				view.getContext().startActivity(intent);
			});
		}
	}

	@Override
	public void updatePlaceholderView(String placeholder){}

	@Override
	public void updateTitleView(String title) {
		if(titleTextView != null) {
			titleTextView.setText(title);
			titleTextView.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void updateTooltipView(String tooltip) {
		if(tooltipBtn != null && tooltipText != null) {
			tooltipText.setText(tooltip);
			tooltipBtn.setOnClickListener(view -> {
				removeFocusFromAllViews();
				updateTooltipTextState();
			});
			// An expanded tooltip stays open across updates, but the text is hidden when the
			// tooltip becomes empty.
			tooltipText.setVisibility((!tooltip.isEmpty() && isTooltipVisible) ? View.VISIBLE : View.GONE);
			tooltipBtn.setVisibility(tooltip.isEmpty() ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Alternates between sliding the tooltip text in and out, 450 ms each way. On expand, the text
	 * is made visible before the animation starts. On collapse, it is set GONE only in
	 * onAnimationEnd, so the slide-up stays visible. The flag flips at once, before the animation
	 * finishes.
	 */
	public void updateTooltipTextState() {
		Animation animation;

		if (!isTooltipVisible) {
			animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
			animation.setDuration(450);
			tooltipText.setVisibility(View.VISIBLE);
			tooltipText.startAnimation(animation);
		} else {
			animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
			animation.setDuration(450);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					tooltipText.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			tooltipText.startAnimation(animation);
		}

		isTooltipVisible = !isTooltipVisible;
	}

	@Override
	public void updateVisibilityState(boolean isVisible) {
		setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void updateEditableState(boolean isEditable) {
		if(titleTextView != null) {
			titleTextView.setEditable(isEditable);
			// Uses the normal title background when editable and the locked title background
			// otherwise; updateRequiredState may replace this colour afterwards.
			titleTextView.setBackgroundColor(getContext().getResources().getColor(isEditable ? R.color.colorFormElementTitleBarBackground : R.color.colorFormElementLockedFontTitleBackground));
		}
		if(fieldIcon != null) {
			fieldIcon.setEditable(isEditable);
		}
		// Sheet fields and section headers and footers keep their own background. The locked tint
		// is applied while the field is not editable.
		if (!((this instanceof SheetFieldViewGroup) || (this instanceof SectionHeaderViewGroup) || (this instanceof SectionFooterViewGroup))) {
			if (!isEditable) {
				setBackgroundColor(getResources().getColor(R.color.colorFormElementLockedFontBackground));
				// An alpha of 45 out of 255, about 18 percent, so the locked tint stays faint.
				getBackground().setAlpha(45);
			} else {
				// A field unlocked later (editable.expression) loses the locked tint again.
				setBackground(null);
			}
		}
		// Stored last; the touch listeners and updateRequiredState read it.
		isEnabled = isEditable;
	}

	@Override
	public void updateRequiredState(boolean isRequired) {
		if(titleTextView != null) {
			titleTextView.setRequired(isRequired);
			if (isRequired) {
				// The required background replaces the title colour only on editable fields, so a
				// locked field keeps the colour from updateEditableState. When the field is not
				// required, the title background is left as it is.
				if (isEnabled) {
					titleTextView.setBackgroundColor(getContext().getResources().getColor(R.color.colorFormElementRequiredBackground));
				}
			}
		}
		if(fieldIcon != null) {
			fieldIcon.setRequired(isRequired);
		}
	}

	@Override
	public void showInValidIcon(boolean show) {
		if (iconInvalid != null) {
			iconInvalid.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public void showLockedAnimation() {
		if(lockIcon != null) {
			lockIcon.setVisibility(View.VISIBLE);
			// Fades the lock icon from fully opaque to invisible over 1000 ms after a 10 ms
			// offset, then hides it in onAnimationEnd. Clearing any earlier animation first lets
			// repeated taps restart the fade.
			Animation lockAnimation = new AlphaAnimation(1.0f, 0.0f);
			lockAnimation.setInterpolator(new AccelerateInterpolator());
			lockAnimation.setStartOffset(10);
			lockAnimation.setDuration(1000);
			lockAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					lockIcon.clearAnimation();
					lockIcon.setAnimation(null);
					lockIcon.setVisibility(View.GONE);

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			lockIcon.clearAnimation();
			lockIcon.setAnimation(null);
			lockIcon.setAnimation(lockAnimation);
		}
	}

	@Override
	public void removeFocusFromAllViews() {
		// Looks up the form list from the root view, so any field in the same window reaches it.
		// Focus is cleared only when something inside that list holds it.
		View rootView = getRootView();
		RecyclerView formRv = rootView.findViewById(R.id.rv_form);

		if (formRv != null && formRv.findFocus() != null) {
			formRv.clearFocus();
		}
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public Lifecycle getLifecycle() {
		return mLifecycleRegistry;
	}

	/**
	 * Does nothing here; a subclass can override it.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	@Override
	public abstract void onTouchExecuteMainTask();
}
