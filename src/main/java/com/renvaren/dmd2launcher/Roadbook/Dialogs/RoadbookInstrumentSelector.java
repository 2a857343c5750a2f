/*
 * Shows an overlay inside a caller-given ViewGroup where the user picks one of seven instruments
 * for a widget slot, and reports the choice through InstrumentSelectorInterface. Show disables the
 * shared bottom menu, inflates and attaches the layout, and wires each option's click and focus
 * handlers. Remove must be called later to turn the menu back on and detach the view. Each click
 * plays a short zoom animation and then posts the callback 150 ms later on the main looper,
 * passing the instrument id and the widget index saved by Show. Focus changes on an option rewrite
 * the description text.
 */
package com.renvaren.dmd2launcher.Roadbook.Dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.R;

public class RoadbookInstrumentSelector {

	/**
	 * Receives every result and must be set through setListener before any click's delayed
	 * callback runs, because each callback calls it without a null check.
	 */
	private InstrumentSelectorInterface InstrumentInterface;

	TextView WidgetDescription;
	/**
	 * Widget index from the latest Show call. It is passed back by every option except cancel,
	 * which sends 99999, and select, which uses the Show parameter captured in its own lambda.
	 */
	int WidgetIndex;

	/**
	 * Holds only the most recently inflated layout, so after two Show calls Remove detaches only
	 * the second one.
	 */
	View LayoutView = null;
	public interface InstrumentSelectorInterface {
		void ApplyInstrument(int instrument_id, int widget_index);
	}

	public void setListener(InstrumentSelectorInterface listener) {
		InstrumentInterface = listener;
	}

	/**
	 * Undoes Show by re-enabling the bottom menu and detaching the layout. It relies on Show
	 * having set LayoutView first.
	 */
	public void Remove(ViewGroup DestinationView){
		ControllerHelperInstance.getInstance().DisableBottomMenu(false);
		DestinationView.removeView(LayoutView);

	}

	public void Show(Context context, ViewGroup DestinationView, LayoutInflater LInflater, int widget_index){
		// Paired with DisableBottomMenu(false) in Remove, so the menu stays disabled until Remove
		// is called.
		ControllerHelperInstance.getInstance().DisableBottomMenu(true);
		WidgetIndex = widget_index;
		// Inflated with attachToRoot false and then added on the next line, so the layout params
		// come from DestinationView while the add itself stays explicit.
		LayoutView = LInflater.inflate(R.layout.roadbook_dialog_instrument_selector, DestinationView, false);
		DestinationView.addView(LayoutView);
		// Set by the focus listeners below whenever an option gains focus. It is never cleared
		// when focus is lost.
		WidgetDescription = (TextView)LayoutView.findViewById(R.id.text_description);

		ConstraintLayout cancel = LayoutView.findViewById(R.id.cancel_button);
		cancel.setOnClickListener((v) -> {
			// ZoomOut and ZoomIn are both started at once on the same view, each lasting 100 ms.
			// The result is posted 150 ms later, after that time has passed.
			YoYo.with(Techniques.ZoomOut)
					.duration(100)
					.repeat(0)
					.playOn(cancel);

			YoYo.with(Techniques.ZoomIn)
					.duration(100)
					.repeat(0)
					.playOn(cancel);
			


			// 99999 for both values signals that the selection was cancelled
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.postDelayed(() -> InstrumentInterface.ApplyInstrument(99999,99999), 150);

		});

		ConstraintLayout select = LayoutView.findViewById(R.id.select_button);
		// The scroller's focused child decides the select result. Its tag must hold the instrument
		// id as decimal text, because it is parsed with Integer.parseInt.
		LinearLayout scroller = LayoutView.findViewById(R.id.scroller);
		select.setOnClickListener((v) -> {
			YoYo.with(Techniques.ZoomOut)
					.duration(100)
					.repeat(0)
					.playOn(select);

			YoYo.with(Techniques.ZoomIn)
					.duration(100)
					.repeat(0)
					.playOn(select);



			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.postDelayed(() -> {
				// With no focused child the value stays 0, the same id the none option sends. For
				// example, a focused child tagged 4 yields ApplyInstrument(4, widget_index), just
				// as the speed option does.
				int value = 0;
				if(scroller.getFocusedChild()!=null){
					value = Integer.parseInt(scroller.getFocusedChild().getTag()+"");
				}
				InstrumentInterface.ApplyInstrument(value,widget_index);
				}, 150);
		});

		// The options below send fixed ids: none 0, total distance 1, partial distance 2, heading
		// 3, speed 4, chrono 5 and time 6.
		ImageView none = LayoutView.findViewById(R.id.none);
		none.setOnClickListener(view -> {
			YoYo.with(Techniques.ZoomOut)
					.duration(100)
					.repeat(0)
					.playOn(view);

			YoYo.with(Techniques.ZoomIn)
					.duration(100)
					.repeat(0)
					.playOn(view);



			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.postDelayed(() -> InstrumentInterface.ApplyInstrument(0, WidgetIndex), 150);
		});
		// Each focus listener acts only on gaining focus, so the label keeps the description of
		// the last option that was focused.
		none.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus) {
				WidgetDescription.setText(context.getString(R.string.none_empty_instrument_desc));
			}
		});

		ImageView dist_total = LayoutView.findViewById(R.id.total_distance);
		dist_total.setOnClickListener(view -> {
			YoYo.with(Techniques.ZoomOut)
					.duration(100)
					.repeat(0)
					.playOn(view);

			YoYo.with(Techniques.ZoomIn)
					.duration(100)
					.repeat(0)
					.playOn(view);



			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.postDelayed(() -> InstrumentInterface.ApplyInstrument(1, WidgetIndex), 150);
		});
		dist_total.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus) {
				WidgetDescription.setText(context.getString(R.string.total_instrument_desc));
			}
		});

		ImageView dist_partial = LayoutView.findViewById(R.id.partial_distance);
		dist_partial.setOnClickListener(view -> {
			YoYo.with(Techniques.ZoomOut)
					.duration(100)
					.repeat(0)
					.playOn(view);

			YoYo.with(Techniques.ZoomIn)
					.duration(100)
					.repeat(0)
					.playOn(view);



			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.postDelayed(() -> InstrumentInterface.ApplyInstrument(2, WidgetIndex), 150);
		});
		dist_partial.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus) {
				WidgetDescription.setText(context.getString(R.string.partial_instrument_desc));
			}
		});

		ImageView heading = LayoutView.findViewById(R.id.heading);
		heading.setOnClickListener(view -> {
			YoYo.with(Techniques.ZoomOut)
					.duration(100)
					.repeat(0)
					.playOn(view);

			YoYo.with(Techniques.ZoomIn)
					.duration(100)
					.repeat(0)
					.playOn(view);



			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.postDelayed(() -> InstrumentInterface.ApplyInstrument(3, WidgetIndex), 150);
		});
		heading.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus) {
				WidgetDescription.setText(context.getString(R.string.heading_instrument_desc));
			}
		});

		ImageView speed = LayoutView.findViewById(R.id.speed);
		speed.setOnClickListener(view -> {
			YoYo.with(Techniques.ZoomOut)
					.duration(100)
					.repeat(0)
					.playOn(view);

			YoYo.with(Techniques.ZoomIn)
					.duration(100)
					.repeat(0)
					.playOn(view);



			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.postDelayed(() -> InstrumentInterface.ApplyInstrument(4, WidgetIndex), 150);
		});
		speed.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus) {
				WidgetDescription.setText(context.getString(R.string.current_speed_instrument_desc));
			}
		});

		ImageView chrono = LayoutView.findViewById(R.id.chrono);
		chrono.setOnClickListener(view -> {
			YoYo.with(Techniques.ZoomOut)
					.duration(100)
					.repeat(0)
					.playOn(view);

			YoYo.with(Techniques.ZoomIn)
					.duration(100)
					.repeat(0)
					.playOn(view);



			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.postDelayed(() -> InstrumentInterface.ApplyInstrument(5, WidgetIndex), 150);
		});
		chrono.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus) {
				WidgetDescription.setText(context.getString(R.string.chronometer_instrument_desc));
			}
		});

		ImageView time = LayoutView.findViewById(R.id.time);
		time.setOnClickListener(view -> {
			YoYo.with(Techniques.ZoomOut)
					.duration(100)
					.repeat(0)
					.playOn(view);

			YoYo.with(Techniques.ZoomIn)
					.duration(100)
					.repeat(0)
					.playOn(view);



			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.postDelayed(() -> InstrumentInterface.ApplyInstrument(6, WidgetIndex), 150);
		});
		time.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus) {
				WidgetDescription.setText(context.getString(R.string.current_time_instrument_desc));
			}
		});



	}
}
