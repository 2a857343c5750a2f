/*
 * Shows a dialog fragment with a title, a message, three buttons and a cancel button, and reports
 * the chosen button's id string to a DialogSet callback, or an empty string for cancel.
 * setArguments supplies texts and ids, onCreateView inflates the layout once, and onResume fills
 * the views, wires click handlers and registers a local broadcast receiver for controller
 * commands. The receiver moves a highlight among the buttons through ControllerFocus and turns
 * ENTER, BACK or ZOOMOUT into clicks. Each click waits 150 ms, unregisters the receiver, empties
 * and hides the container, then calls DialogSetDo. onPause clears up the same way without sending
 * a result.
 */
package com.renvaren.dmd2launcher.Roadbook.Dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Roadbook.Interfaces.DialogSet;

public class RoadbookTotalPartialOptions extends Fragment {
		/**
		 * Cached by onCreateView so the layout is inflated only once. Later calls return the same
		 * view and reuse the children already looked up.
		 */
		View LayoutView = null;

		/**
		 * Parent group from the first onCreateView. The click handlers and onPause clear its child
		 * views and set it GONE to close the dialog.
		 */
		ViewGroup Container;
		private final DialogSet SendDataInterface;

		/**
		 * Title and message texts stay null until setArguments supplies them.
		 */
		String Title=null;

		String Message=null;
		String Button1_text=null;
		String Button2_text=null;
		String Button3_text=null;


		/**
		 * Ids sent to DialogSetDo for the left (Button1), right (Button2) and center (Button3)
		 * buttons. setArguments replaces the "" defaults with whatever the bundle holds, which is
		 * null for a missing key.
		 */
		String Button1_id="";

		String Button2_id="";


		String Button3_id="";

		TextView Button1_text_val;
		TextView Button2_text_val;

		/**
		 * Cancel is bound to the view with id left_button2, and its result is an empty id string.
		 */
		ConstraintLayout Cancel;
		ConstraintLayout left_button;
		ConstraintLayout right_button;
		ConstraintLayout center_button;
		Space button_center_space2;

		TextView Button3_text_val;

		TextView dialog_title;

		TextView dialog_message;

		// Controller selection: 0 = cancel, 1 = left, 2 = center, 3 = right
		int ControllerFocus=0;

		/**
		 * A new receiver is created in each onResume and registered for KEYDISPATCH broadcasts.
		 * onPause, onDestroy, every click result, and the ENTER, BACK and ZOOMOUT commands
		 * unregister it.
		 */
		BroadcastReceiver ControllerReceiver;

		/**
		 * Stores the callback in a final field, so every result of this instance goes to this one
		 * DialogSet.
		 */
		public RoadbookTotalPartialOptions(DialogSet SendDataInterface){
			this.SendDataInterface = SendDataInterface;
		}

		/**
		 * Used by the system when it makes the fragment again after a recreate. The caller's
		 * DialogSet cannot come back then, so onCreate closes the dialog.
		 */
		public RoadbookTotalPartialOptions(){
			this(null);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Only the no-argument path gives a null callback. Removing the fragment at once means
			// it is not left on screen with nowhere to send a result.
			if(SendDataInterface==null){
				getParentFragmentManager().beginTransaction().remove(this).commit();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			// The null check makes inflation and view lookups happen once per instance, even when
			// the view is requested again.
			if(LayoutView==null) {
				Container = container;
				LayoutView = inflater.inflate(R.layout.roadbook_dialog_total_partial_options, container, false);

				dialog_title = LayoutView.findViewById(R.id.dialog_title);

				dialog_message = LayoutView.findViewById(R.id.dialog_message);

				Button1_text_val = LayoutView.findViewById(R.id.button1);

				Button2_text_val = LayoutView.findViewById(R.id.button2);
				left_button = LayoutView.findViewById(R.id.left_button);
				right_button = LayoutView.findViewById(R.id.right_button);
				center_button = LayoutView.findViewById(R.id.center_button);
				button_center_space2 = (Space) LayoutView.findViewById(R.id.button_center_space2);



				Button3_text_val = LayoutView.findViewById(R.id.button3);
				Cancel = LayoutView.findViewById(R.id.left_button2);
				// The center button and its spacer are forced visible here, and onResume shows all
				// three buttons again.
				center_button.setVisibility(View.VISIBLE);
				button_center_space2.setVisibility(View.VISIBLE);


			}
			return LayoutView;
		}

		@Override
		public void setArguments(Bundle args) {
			// Each value is read straight from the bundle into a field. A null bundle leaves every
			// field as it was.
			if(args!=null){
				Title = args.getString("TITLE");
				Message = args.getString("MESSAGE");
				Button1_text = args.getString("BUTTON1-TEXT");
				Button2_text = args.getString("BUTTON2-TEXT");
				Button3_text = args.getString("BUTTON3-TEXT");

				Button1_id = args.getString("BUTTON1-ID");
				Button2_id = args.getString("BUTTON2-ID");
				Button3_id = args.getString("BUTTON3-ID");
			}
		}

	@Override
	public void onDestroy() {
		try {
			// Unregisters once more in case the receiver is still registered. If the fragment is
			// detached, requireActivity throws and the exception is only logged.
			LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(ControllerReceiver);
		}catch (Exception e){
			Log.v("DMD", e.toString());
		}
		super.onDestroy();
	}

	@Override
		public void onPause() {
			// Lets the bottom menu work again while the dialog is paused. onResume disables it
			// again through DisableBottomMenu(true).
			ControllerHelperInstance.getInstance().BlockBottomMenu =false;
			try {
				LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(ControllerReceiver);
			}catch (Exception e){
				Log.v("DMD", e.toString());
			}
			// This closes the dialog without calling DialogSetDo: the container is emptied and
			// hidden, and no result is sent.
			Container.removeAllViewsInLayout();
			Container.setVisibility(View.GONE);


			super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume and pairs with the flag that onPause clears.
		ControllerHelperInstance.getInstance().DisableBottomMenu(true);


		if(dialog_title!=null) {
			dialog_title.setText(Title);
		}
		if(dialog_title!=null) {
			dialog_message.setText(Message);
		}

		// Each button handler plays the zoom animation, then posts its ButtonClick method 150 ms
		// later on the main looper.
		if(Button1_text_val!=null) {
			left_button.setVisibility(View.VISIBLE);
			Button1_text_val.setText(Button1_text);
			left_button.setOnClickListener((v) -> {
				YoYo.with(Techniques.ZoomOut)
						.duration(100)
						.repeat(0)
						.playOn(left_button);
				YoYo.with(Techniques.ZoomIn)
						.duration(100)
						.repeat(0)
						.playOn(left_button);


				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.postDelayed(this::LeftButtonClick, 150);
			});
		}
		if(right_button!=null) {
			right_button.setVisibility(View.VISIBLE);
			Button2_text_val.setText(Button2_text);
			right_button.setOnClickListener((v) -> {
				YoYo.with(Techniques.ZoomOut)
						.duration(100)
						.repeat(0)
						.playOn(right_button);

				YoYo.with(Techniques.ZoomIn)
						.duration(100)
						.repeat(0)
						.playOn(right_button);


				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.postDelayed(this::RightButtonClick, 150);
			});
		}
		if(center_button!=null) {
			center_button.setVisibility(View.VISIBLE);
			Button3_text_val.setText(Button3_text);
			center_button.setOnClickListener((v) -> {
				YoYo.with(Techniques.ZoomOut)
						.duration(100)
						.repeat(0)
						.playOn(center_button);

				YoYo.with(Techniques.ZoomIn)
						.duration(100)
						.repeat(0)
						.playOn(center_button);


				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.postDelayed(this::CenterButtonClick, 150);
			});
		}
		if(Cancel!=null) {
			Cancel.setOnClickListener((v) -> {
				YoYo.with(Techniques.ZoomOut)
						.duration(100)
						.repeat(0)
						.playOn(Cancel);

				YoYo.with(Techniques.ZoomIn)
						.duration(100)
						.repeat(0)
						.playOn(Cancel);


				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.postDelayed(RoadbookTotalPartialOptions.this::CancelButtonClick, 150);
			});
		}



		// Handles only intents whose extras hold a non-null "command" string, and ignores any
		// other command. UP moves from cancel (0) to center (2), and DOWN returns any button to
		// cancel. LEFT steps from 3 to 2 to 1, and RIGHT steps from 1 to 2 to 3. For example,
		// starting at cancel, UP then RIGHT lands on the right button (3).
		ControllerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent!=null) {

				Bundle data = intent.getExtras();
				if(data!=null) {
					if (data.get("command") != null) {
						String command = intent.getStringExtra("command");
						if(command!=null) {
							if (command.equals("UP")) {
								if (ControllerFocus == 0) {
									ControllerFocus = 2;


									// Every move repaints all four buttons: the focused one gets
									// the green-filled box and the rest get the plain box.
									left_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
									center_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box_fill_green));
									right_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
									Cancel.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));

								}
							} else if (command.equals("DOWN")) {
								// DOWN at 0 does nothing, since focus is already on cancel.
								if (ControllerFocus > 0) {
									ControllerFocus = 0;


									left_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
									center_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
									right_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
									Cancel.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box_fill_green));



								}
							} else if (command.equals("LEFT")) {
								// LEFT at 1 and RIGHT at 3 are ignored, so focus stops at the ends
								// of the row. Cancel (0) is left only by UP.
								if (ControllerFocus == 2) {
									ControllerFocus = 1;


									left_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box_fill_green));
									center_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
									right_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
									Cancel.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));

								} else if (ControllerFocus == 3) {
									ControllerFocus = 2;

									left_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
									center_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box_fill_green));
									right_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
									Cancel.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
								}
							} else if (command.equals("RIGHT")) {
								if (ControllerFocus == 1) {
									ControllerFocus = 2;

									left_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
									center_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box_fill_green));
									right_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
									Cancel.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
								} else if (ControllerFocus == 2) {
									ControllerFocus = 3;

									left_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
									center_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
									right_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box_fill_green));
									Cancel.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
								}
							} else if (command.equals("ENTER")) {
								// For buttons 1 to 3, focus drops to 0 before the click.
								// Controller input stops here, so another command arriving
								// before the delayed action runs is ignored.
								LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
								if (ControllerFocus == 0) {
									// ControllerFocus stays 0 here, and CancelButtonClick sets it
									// to 0 anyway.
									Cancel.callOnClick();
								} else if (ControllerFocus == 1) {
									ControllerFocus = 0;
									left_button.callOnClick();
								} else if (ControllerFocus == 2) {
									ControllerFocus = 0;
									center_button.callOnClick();
								} else if (ControllerFocus == 3) {
									ControllerFocus = 0;
									right_button.callOnClick();
								}
							} else if (command.equals("BACK") || command.equals("ZOOMOUT")) {
								// BACK and ZOOMOUT always act as cancel, whichever button is
								// highlighted.
								LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
								Cancel.callOnClick();
							}

						}
					}
				}

			}
		}
	};

	// Registers with the activity as context. If requireActivity throws, the error is only logged
	// and no controller input arrives.
	IntentFilter filter = new IntentFilter("KEYDISPATCH");
	try {
		LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(this.ControllerReceiver, filter);
	}catch (Exception e){
		Log.v("DMD", e.toString());
	}
}

	/**
	 * Close path for the left button. It sets focus back to cancel, unregisters the receiver,
	 * empties and hides the container, and only then sends Button1_id. The other three handlers
	 * follow the same order.
	 */
	private void LeftButtonClick(){
			ControllerFocus = 0;
			try {
				LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(ControllerReceiver);
			}catch (Exception e){
				Log.v("DMD", e.toString());
			}
		Container.removeAllViewsInLayout();
			Container.setVisibility(View.GONE);
			SendDataInterface.DialogSetDo(Button1_id);
	}
	/**
	 * Right button result, sent with Button2_id.
	 */
	private void RightButtonClick(){
		ControllerFocus = 0;
		try {
			LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(ControllerReceiver);
		}catch (Exception e){
			Log.v("DMD", e.toString());
		}
			Container.removeAllViewsInLayout();
			Container.setVisibility(View.GONE);
			SendDataInterface.DialogSetDo(Button2_id);
	}
	/**
	 * Center button result, sent with Button3_id.
	 */
	private void CenterButtonClick(){
		ControllerFocus = 0;
		try {
			LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(ControllerReceiver);
		}catch (Exception e){
			Log.v("DMD", e.toString());
		}
			Container.removeAllViewsInLayout();
			Container.setVisibility(View.GONE);
			SendDataInterface.DialogSetDo(Button3_id);
	}
	/**
	 * Cancel result, for which DialogSetDo receives the empty string.
	 */
	private void CancelButtonClick(){
		ControllerFocus = 0;
		try {
			LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(ControllerReceiver);
		}catch (Exception e){
			Log.v("DMD", e.toString());
		}
			Container.removeAllViewsInLayout();
			Container.setVisibility(View.GONE);
			SendDataInterface.DialogSetDo("");
	}


}
