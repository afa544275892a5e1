/*
 * A checkbox preference that shows a drawable icon beside its box and lets callers attach separate
 * click handlers to the icon and to the checkbox. The icon comes from the icon attribute at
 * construction or from setIcon. Setters store values in fields and call notifyChanged only when
 * the value really changes, and onBindView later copies those fields onto the views of the custom
 * layout.
 */
package com.zaltevel.activenotifications;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

public class IconCheckBoxPreference extends CheckBoxPreference {
  private Drawable mIcon;
  private View.OnClickListener mOnIconClickListener;
  private View.OnClickListener mOnCheckBoxClickListener;

  public IconCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    setLayoutResource(R.layout.preference_checkbox_icon);

    final TypedArray a = context.obtainStyledAttributes(
            attrs, R.styleable.IconPreference, defStyleAttr, 0);
    // A missing attribute leaves the icon null.
    mIcon = a.getDrawable(R.styleable.IconPreference_android_icon);
    a.recycle();
  }


  public IconCheckBoxPreference(Context context, AttributeSet attrs) {
    // A defStyleAttr of 0 means no default style attribute is consulted when reading the icon.
    this(context, attrs, 0);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    // Both view lookups are null-checked, so a layout without either id simply skips that part.
    ImageView iconView = (ImageView) view.findViewById(R.id.icon);
    if (iconView != null && mIcon != null) {
      iconView.setImageDrawable(mIcon);
    }
    if (iconView != null && mOnIconClickListener != null) {
      iconView.setOnClickListener(mOnIconClickListener);
    }

    CheckBox checkBoxView = (CheckBox) view.findViewById(android.R.id.checkbox);
    if (checkBoxView != null && mOnCheckBoxClickListener != null) {
      checkBoxView.setOnClickListener(mOnCheckBoxClickListener);
    }
  }

  @Override
  public void setIcon(Drawable icon) {
    // Setting null over null, or an equal drawable, is a no-op; otherwise notifyChanged triggers a
    // rebind, which runs onBindView with the new icon.
    if ((icon == null && mIcon != null)
            || (icon != null && !icon.equals(mIcon))) {
      mIcon = icon;
      notifyChanged();
    }
  }

  @Override
  public Drawable getIcon() {
    return mIcon;
  }

  public void setOnIconClickListener(View.OnClickListener listener) {
    // Same change test as setIcon; the listener reaches the view only on the next bind.
    if ((listener == null && mOnIconClickListener != null)
            || (listener != null && !listener.equals(mOnIconClickListener))) {
      mOnIconClickListener = listener;
      notifyChanged();
    }
  }

  public void setOnCheckBoxClickListener(View.OnClickListener listener) {
    if ((listener == null && mOnCheckBoxClickListener != null)
            || (listener != null && !listener.equals(mOnCheckBoxClickListener))) {
      mOnCheckBoxClickListener = listener;
      notifyChanged();
    }
  }
}
