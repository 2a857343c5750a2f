/*
 * Fragment that hosts an already built Dialog and forwards cancel events to an optional listener.
 * newInstance stores the dialog and listener, and onCreateDialog hands that dialog to the fragment
 * machinery.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A {@link DialogFragment} that shows a given dialog.
 */
public class DialogFragmentWrapper extends DialogFragment {

   public Dialog dialog;

   public DialogInterface.OnCancelListener cancelListener;

   public Dialog defaultDialog;

   // Wraps the given dialog in a new fragment
   public static DialogFragmentWrapper newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
      DialogFragmentWrapper fragment = new DialogFragmentWrapper();
      Preconditions.checkNotNull(dialog, "Cannot display null dialog");
      // Cleared so the dialog carries no earlier cancel or dismiss handlers into the fragment.
      dialog.setOnCancelListener(null);
      dialog.setOnDismissListener(null);
      fragment.dialog = dialog;
      if (cancelListener != null) {
        fragment.cancelListener = cancelListener;
      }
      return fragment;
    }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
     // When no dialog is stored, for instance on an instance not made by newInstance, the fragment
     // stops showing as a dialog. It returns an empty AlertDialog, created once and then reused.
     if (dialog == null) {
       setShowsDialog(false);
       if (defaultDialog == null) {
         defaultDialog = new AlertDialog.Builder(Preconditions.checkNotNull(getContext())).create();
       }
       return defaultDialog;
     }
     return dialog;
    }

   @Override
   public void show(FragmentManager manager, String tag) {
     super.show(manager, tag);
    }

   @Override
   public void onCancel(DialogInterface dialog) {
     // With no listener, cancellation is simply ignored.
     if (cancelListener != null) {
       cancelListener.onCancel(dialog);
     }
  }
}
