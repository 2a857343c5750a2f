/*
 * TextWatcher that runs EmojiCompat over text typed into an EditText. When emoji data is loaded,
 * onTextChanged processes only the inserted range. When loading has not finished, it registers a
 * callback that holds the EditText weakly and reprocesses the whole text once initialization
 * completes. setEnabled removes that callback and, when switching on, refreshes the text so emoji
 * typed while disabled get handled.
 */
package unnamed;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class EmojiTextWatcher implements TextWatcher {
    public final EditText mEditText;
    public final boolean mEnableDefault;
    public boolean mEnabled;
    public EmojiCompat.InitCallback mSpanWatcher;
    /**
     * The default puts no limit on how many emoji are processed per edit.
     */
    public int mMaxEmojiCount = Integer.MAX_VALUE;
    public int mReplaceStrategy = 0;

    public EmojiTextWatcher(EditText editText, boolean enableDefault) {
        mEditText = editText;
        mEnableDefault = enableDefault;
        mEnabled = true;
    }

    // Reprocesses the whole text once emoji data has loaded (load state 1).
    public static void refreshEditText(EditText editText, int n) {
        if (n != 1) {
            return;
        }
        if (editText == null || !editText.isAttachedToWindow()) {
            return;
        }
        Editable editableText = editText.getEditableText();
        // Selection is read before processing and restored afterward, so the cursor ends up where
        // it was.
        int selectionStart = Selection.getSelectionStart(editableText);
        int selectionEnd = Selection.getSelectionEnd(editableText);
        EmojiCompat.get().process(editableText);
        SelectionUtils.updateSelection(editableText, selectionStart, selectionEnd);
    }

    public final EmojiCompat.InitCallback getSpanWatcher() {
        // Created once and reused, so repeated registrations pass the same callback object.
        if (mSpanWatcher == null) {
            mSpanWatcher = new WeakEditTextWatcher(mEditText);
        }
        return mSpanWatcher;
    }

    public final boolean shouldSkip() {
        if (!mEnabled) {
            return true;
        }
        // With the default off, processing waits until EmojiCompat has been configured.
        return !mEnableDefault && !EmojiCompat.isConfigured();
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
        if (mEditText.isInEditMode()) {
            return;
        }
        if (this.shouldSkip()) {
            return;
        }
        // Skips edits where more characters were removed than inserted, that is, a net deletion.
        if (n2 > n3) {
            return;
        }
        if (!(charSequence instanceof Spannable)) {
            return;
        }
        // Load states 0 and 3 fall through to register the callback, state 1 processes now, and
        // any other state does nothing.
        int n5 = EmojiCompat.get().getLoadState();
        if (n5 != 0) {
            if (n5 != 1) {
                if (n5 != 3) {
                    return;
                }
            } else {
                Spannable spannable = (Spannable) charSequence;
                // Only the inserted range is processed: for three characters inserted at 5, that
                // is 5 to 8.
                EmojiCompat.get().process(spannable, n, n + n3, this.mMaxEmojiCount, this.mReplaceStrategy);
                return;
            }
        }
        // Not loaded yet: process once initialization finishes.
        EmojiCompat.get().registerInitCallback(this.getSpanWatcher());
    }

    public void setEnabled(boolean bl) {
        if (this.mEnabled != bl) {
            if (this.mSpanWatcher != null) {
                EmojiCompat.get().unregisterInitCallback(this.mSpanWatcher);
            }
            this.mEnabled = bl;
            if (this.mEnabled) {
                EmojiTextWatcher.refreshEditText(this.mEditText, EmojiCompat.get().getLoadState());
            }
        }
    }

    public static class WeakEditTextWatcher
            extends EmojiCompat.InitCallback {
        public final Reference mEditTextRef;

        public WeakEditTextWatcher(EditText editText) {
            this.mEditTextRef = new WeakReference<>(editText);
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            // The weak reference may be cleared; refreshEditText then receives null and returns
            // without work.
            EmojiTextWatcher.refreshEditText((EditText) this.mEditTextRef.get(), 1);
        }
    }

}
