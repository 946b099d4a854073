/*
 * Wraps the platform AlertDialog and its Builder so that caller-supplied CharSequence text passes
 * through Localization.text before it reaches the platform. Int resource overloads are passed
 * through unchanged. Supplied views are translated with Localization.translateTree. A dialog is
 * made by Builder.create, which wraps the platform dialog together with the builder's Context. The
 * wrapper's show tracks the window with SkazkaAccountAccess, shows the dialog, and then installs
 * Localization on the decor view.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Holds a platform dialog rather than extending it, so only the members forwarded here are
 * reachable, and each text setter can localize first.
 */
final class AlertDialog implements DialogInterface {
    /**
     * These mirror the platform button ids, so callers can pass them straight to getButton and
     * setButton.
     */
    static final int BUTTON_NEGATIVE = android.app.AlertDialog.BUTTON_NEGATIVE;
    static final int BUTTON_NEUTRAL = android.app.AlertDialog.BUTTON_NEUTRAL;
    static final int BUTTON_POSITIVE = android.app.AlertDialog.BUTTON_POSITIVE;

    /**
     * This is the Context handed to the Builder, which Localization.text resolves against and
     * getContext returns; it may differ from the platform dialog's own context.
     */
    private final Context context;
    private final android.app.AlertDialog delegate;

    private AlertDialog(Context context, android.app.AlertDialog delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public void cancel() { delegate.cancel(); }

    @Override
    public void dismiss() { delegate.dismiss(); }

    /**
     * Tracking happens before the window is shown. install runs after show so that the decor view
     * already holds the title, message and buttons to translate. Calling the platform dialog's
     * show directly would skip both steps.
     */
    void show() {
        SkazkaAccountAccess.track(delegate.getWindow(), context);
        delegate.show();
        install();
    }

    boolean isShowing() { return delegate.isShowing(); }

    Button getButton(int which) { return delegate.getButton(which); }

    ListView getListView() { return delegate.getListView(); }

    Window getWindow() { return delegate.getWindow(); }

    Context getContext() { return context; }

    void setOnShowListener(OnShowListener listener) { delegate.setOnShowListener(listener); }

    void setOnDismissListener(OnDismissListener listener) { delegate.setOnDismissListener(listener); }

    void setOnCancelListener(OnCancelListener listener) { delegate.setOnCancelListener(listener); }

    void setOnKeyListener(OnKeyListener listener) { delegate.setOnKeyListener(listener); }

    void setCancelable(boolean cancelable) { delegate.setCancelable(cancelable); }

    void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        delegate.setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    /**
     * Text set after creation is localized the same way as text given to the Builder.
     */
    void setTitle(CharSequence title) { delegate.setTitle(Localization.text(context, title)); }

    void setMessage(CharSequence message) { delegate.setMessage(Localization.text(context, message)); }

    /**
     * The tree is translated once, at this call, so text added to the view later is only reached
     * by the decor-view install done in show.
     */
    void setView(View view) {
        delegate.setView(view);
        Localization.translateTree(view);
    }

    /**
     * which takes one of the BUTTON_ constants; the label is localized, and the listener is passed
     * unchanged.
     */
    void setButton(int which, CharSequence text, OnClickListener listener) {
        delegate.setButton(which, Localization.text(context, text), listener);
    }

    /**
     * getWindow can be null here, and in that case nothing is installed rather than throwing.
     */
    private void install() {
        if (delegate.getWindow() != null) Localization.install(delegate.getWindow().getDecorView());
    }

    /**
     * Every setter forwards to one platform builder and returns this for chaining; nothing is kept
     * here except the context used for localization.
     */
    static final class Builder {
        private final Context context;
        private final android.app.AlertDialog.Builder delegate;

        Builder(Context context) {
            this.context = context;
            delegate = new android.app.AlertDialog.Builder(context);
        }

        Builder(Context context, int themeResId) {
            this.context = context;
            delegate = new android.app.AlertDialog.Builder(context, themeResId);
        }

        Context getContext() { return context; }

        Builder setTitle(CharSequence title) {
            delegate.setTitle(Localization.text(context, title));
            return this;
        }

        /**
         * The resource id goes straight to the platform, so this text is not routed through
         * Localization.text.
         */
        Builder setTitle(int title) {
            delegate.setTitle(title);
            return this;
        }

        /**
         * The custom title view is translated before the platform receives it, the same as in
         * setView.
         */
        Builder setCustomTitle(View view) {
            Localization.translateTree(view);
            delegate.setCustomTitle(view);
            return this;
        }

        Builder setMessage(CharSequence message) {
            delegate.setMessage(Localization.text(context, message));
            return this;
        }

        Builder setMessage(int message) {
            delegate.setMessage(message);
            return this;
        }

        Builder setIcon(int icon) {
            delegate.setIcon(icon);
            return this;
        }

        Builder setIcon(Drawable icon) {
            delegate.setIcon(icon);
            return this;
        }

        Builder setIconAttribute(int attribute) {
            delegate.setIconAttribute(attribute);
            return this;
        }

        Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            delegate.setPositiveButton(Localization.text(context, text), listener);
            return this;
        }

        Builder setPositiveButton(int text, OnClickListener listener) {
            delegate.setPositiveButton(text, listener);
            return this;
        }

        Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            delegate.setNegativeButton(Localization.text(context, text), listener);
            return this;
        }

        Builder setNegativeButton(int text, OnClickListener listener) {
            delegate.setNegativeButton(text, listener);
            return this;
        }

        Builder setNeutralButton(CharSequence text, OnClickListener listener) {
            delegate.setNeutralButton(Localization.text(context, text), listener);
            return this;
        }

        Builder setNeutralButton(int text, OnClickListener listener) {
            delegate.setNeutralButton(text, listener);
            return this;
        }

        /**
         * The caller's array is left untouched; the platform gets a localized copy from localized.
         */
        Builder setItems(CharSequence[] items, OnClickListener listener) {
            delegate.setItems(localized(items), listener);
            return this;
        }

        Builder setItems(int items, OnClickListener listener) {
            delegate.setItems(items, listener);
            return this;
        }

        /**
         * Adapter rows are not localized here; the adapter supplies its own text.
         */
        Builder setAdapter(ListAdapter adapter, OnClickListener listener) {
            delegate.setAdapter(adapter, listener);
            return this;
        }

        /**
         * Only the labels are copied and localized; checkedItem indexes the copy, which keeps the
         * same order and length.
         */
        Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
            delegate.setSingleChoiceItems(localized(items), checkedItem, listener);
            return this;
        }

        Builder setSingleChoiceItems(int items, int checkedItem, OnClickListener listener) {
            delegate.setSingleChoiceItems(items, checkedItem, listener);
            return this;
        }

        Builder setSingleChoiceItems(
                ListAdapter adapter,
                int checkedItem,
                OnClickListener listener) {
            delegate.setSingleChoiceItems(adapter, checkedItem, listener);
            return this;
        }

        /**
         * checkedItems is handed over as is, so the platform tracks selection in the caller's own
         * boolean array.
         */
        Builder setMultiChoiceItems(
                CharSequence[] items,
                boolean[] checkedItems,
                OnMultiChoiceClickListener listener) {
            delegate.setMultiChoiceItems(localized(items), checkedItems, listener);
            return this;
        }

        Builder setMultiChoiceItems(
                int items,
                boolean[] checkedItems,
                OnMultiChoiceClickListener listener) {
            delegate.setMultiChoiceItems(items, checkedItems, listener);
            return this;
        }

        Builder setView(View view) {
            Localization.translateTree(view);
            delegate.setView(view);
            return this;
        }

        Builder setView(int layoutResId) {
            delegate.setView(layoutResId);
            return this;
        }

        Builder setCancelable(boolean cancelable) {
            delegate.setCancelable(cancelable);
            return this;
        }

        Builder setOnCancelListener(OnCancelListener listener) {
            delegate.setOnCancelListener(listener);
            return this;
        }

        Builder setOnDismissListener(OnDismissListener listener) {
            delegate.setOnDismissListener(listener);
            return this;
        }

        Builder setOnKeyListener(OnKeyListener listener) {
            delegate.setOnKeyListener(listener);
            return this;
        }

        Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
            delegate.setOnItemSelectedListener(listener);
            return this;
        }

        /**
         * The wrapper is built around a new platform dialog each time, and it is bound to the
         * builder's context.
         */
        AlertDialog create() { return new AlertDialog(context, delegate.create()); }

        /**
         * The dialog is created and then shown through the wrapper, so tracking and
         * Localization.install also apply on this path.
         */
        AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        /**
         * A null array stays null, so the platform sees no items. An empty array yields an empty
         * copy. For example, {"A","B"} becomes a new two-slot array holding Localization.text of
         * each element in the same order.
         */
        private CharSequence[] localized(CharSequence[] source) {
            if (source == null) return null;
            CharSequence[] target = new CharSequence[source.length];
            for (int i = 0; i < source.length; i++) target[i] = Localization.text(context, source[i]);
            return target;
        }
    }
}
