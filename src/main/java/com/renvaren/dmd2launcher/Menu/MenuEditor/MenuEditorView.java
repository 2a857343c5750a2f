/*
 * Builds the menu-sorting screen and adds it to the controller's view container. loadView inflates
 * the layout once, wires the exit button and sets up a vertical list backed by SortRecycler, with
 * drag handling supplied by MoveCallback. unloadView removes the view and drops the reference, so
 * the next loadView builds a new view. onPause only detaches the view and keeps the reference.
 */
package com.renvaren.dmd2launcher.Menu.MenuEditor;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

public class MenuEditorView {

    private View layoutView;
    private final ModulesController modulesController;
    private ConstraintLayout exitButton;

    public MenuEditorView(ModulesController modulesController) {
        this.modulesController = modulesController;
        loadView();
    }

    public void loadView(){
        // When a view already exists, it is removed and then added again, which places it last in
        // the container. Adding a view that already has a parent would throw
        // IllegalStateException.
        if (layoutView == null) {
            layoutView = modulesController.getInflater().inflate(R.layout.menu_sorter, (ViewGroup) modulesController.getViewsContainer(), false);
            exitButton = layoutView.findViewById(R.id.button_container);

            // Removal is posted to the main thread after the button-press animation callback runs.
            exitButton.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(this::unloadView), exitButton));

            RecyclerView recyclerView = layoutView.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(modulesController.getContext(), RecyclerView.VERTICAL, false));

            SortRecycler adapter = new SortRecycler(modulesController);

            // The same adapter instance acts as the MoveCallback contract, so drag events reorder
            // its list directly.
            ItemTouchHelper.Callback callback = new MoveCallback(adapter);
            ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);
            recyclerView.setAdapter(adapter);
        }
        else {
            ((ViewGroup) modulesController.getViewsContainer()).removeView(layoutView);
        }
        ((ViewGroup) modulesController.getViewsContainer()).addView(layoutView);
    }

    public void unloadView(){
        if (layoutView != null) {
            ((ViewGroup) modulesController.getViewsContainer()).removeView(layoutView);
            // Clearing the reference makes the next loadView inflate and wire a fresh layout.
            layoutView = null;
        }
    }

    public void onResume() {

    }

    /**
     * Keeps layoutView, so a later loadView takes the re-add branch and reuses the same view.
     */
    public void onPause() {
        if (layoutView != null) {
            ((ViewGroup) modulesController.getViewsContainer()).removeView(layoutView);
        }
    }
}
