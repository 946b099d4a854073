/*
 * Builds a settings row with a title, an optional caption and a custom-drawn radio or checkbox at
 * the end; the whole row is the tap target and the control itself is not clickable. Taps by the
 * user reach the listener, while setChecked sets the control without calling it by raising the
 * binding flag. Accessibility reports the row as a RadioButton, Switch or CheckBox with its
 * checked state, and the constructor finishes by adding the row to its group.
 */
package me.zaza.reader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.Consumer;

final class HubChoiceRow extends LinearLayout {
    final CompoundButton control;
    final TextView title, caption;
    final boolean radio, asSwitch;
    /**
     * True only while setChecked runs; the change listener checks it to skip programmatic changes.
     */
    boolean binding;

    HubChoiceRow(LibraryUi ui, HubRowGroup group, String label, String description, boolean radio, boolean asSwitch, boolean checked, Consumer<Boolean> listener) {
        super(ui.a);
        this.radio = radio;
        this.asSwitch = asSwitch;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(ui.dp(60));
        // Rows in card groups drop their horizontal padding.
        setPadding(ui.dp(group.card ? 0 : 12), ui.dp(5), ui.dp(group.card ? 0 : 12), ui.dp(5));
        setFocusable(true);
        HubTheme.touchBackground(this, -15129813, 0);
        LinearLayout text = new LinearLayout(ui.a);
        text.setOrientation(VERTICAL);
        // The text block is hidden from accessibility; the row's delegate supplies the title and
        // caption instead.
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        LayoutParams textLayout = new LayoutParams(0, -2, 1);
        textLayout.setMarginEnd(ui.dp(8));
        addView(text, textLayout);
        title = ui.text("", 15, -1182990);
        caption = ui.text("", 12, -6114628);
        Localization.formattedText(title, "{label}", "label", Localization.uiLabel(label));
        Localization.formattedText(caption, "{label}", "label", Localization.uiLabel(description));
        text.addView(title);
        text.addView(caption);
        HubTheme.rowTypography(title, caption, text);
        text.setPadding(0, 0, 0, 0);
        text.setMinimumHeight(0);
        caption.setVisibility(description.isEmpty() ? GONE : VISIBLE);
        // asSwitch changes only the reported accessibility class; a non-radio row always draws the
        // checkbox mark.
        control = radio ? new Radio(ui) : new HubChapterSelectionUi.Choice(ui);
        control.setText("");
        control.setButtonDrawable(null);
        control.setButtonTintList(null);
        control.setPadding(0, 0, 0, 0);
        control.setMinWidth(0);
        control.setMinimumWidth(0);
        control.setMinHeight(ui.dp(48));
        control.setMinimumHeight(ui.dp(48));
        control.setClickable(false);
        control.setFocusable(false);
        control.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(control, new LayoutParams(ui.dp(28), ui.dp(48)));
        setChecked(checked);
        control.setOnCheckedChangeListener((button, isChecked) -> {
            // Skips programmatic changes, so the listener sees only changes made by the user.
            if (!binding) {
                listener.accept(isChecked);
                sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            }
        });
        setOnClickListener(v -> {
            if (!control.isEnabled()) return;
            // A radio tap only checks and never unchecks; a checkbox tap toggles.
            if (radio) control.setChecked(true); else control.toggle();
        });
        setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName((radio ? RadioButton.class : asSwitch ? Switch.class : CheckBox.class).getName());
                info.setCheckable(true);
                info.setChecked(control.isChecked());
                info.setText(title.getText());
                info.setContentDescription(title.getText() + (caption.getVisibility() == VISIBLE
                        ? ", " + caption.getText() : ""));
            }
        });
        group.addRow(this);
    }

    /**
     * try/finally resets the flag even if control.setChecked throws, so later user taps still
     * reach the listener.
     */
    void setChecked(boolean value) {
        binding = true;
        try {
            control.setChecked(value);
        } finally {
            binding = false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Guards calls that arrive before control is assigned, when the final field is still null.
        if (control != null) control.setEnabled(enabled);
    }

    /**
     * Draws a ring with a filled dot when checked instead of the standard radio drawable.
     */
    static final class Radio extends RadioButton {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final LibraryUi ui;

        Radio(LibraryUi ui) {
            super(ui.a);
            this.ui = ui;
            setBackgroundColor(Color.TRANSPARENT);
            setStateListAnimator(null);
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float size = ui.dp(21);
            float centerX = getWidth() - ui.dp(3) - size / 2;
            float centerY = getHeight() / 2f;
            paint.setColor(HubTheme.color(isChecked() ? -6496565 : -6114628));
            // 143 is 255 × .56, the same dimming Mark uses for disabled boxes.
            paint.setAlpha(isEnabled() ? 255 : 143);
            paint.setStrokeWidth(ui.dp(1));
            paint.setStyle(Paint.Style.STROKE);
            // A radius of (21 − 1)/2 = 10dp keeps the 1dp stroke inside the 21dp square; the dot's
            // radius is 21 × .27 ≈ 5.7dp.
            canvas.drawCircle(centerX, centerY, (size - ui.dp(1)) / 2, paint);
            if (isChecked()) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX, centerY, size * .27f, paint);
            }
        }
    }
}
