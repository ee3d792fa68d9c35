/*
 * Shared base for list dialogs. It inflates a layout, sets up its RecyclerView with a CellAdapter,
 * registers it for context menus and draws a themed gradient divider. It acts as the adapter's
 * CellListener: onCellLongPress stores the pressed row in listener, which subclasses read when
 * building and handling context menus. Cell clicks do nothing unless a subclass overrides
 * onCellClick.
 */
package ru.dalvalio.android4.base.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import app.achievements.CellAdapter;
import app.achievements.R;
import ru.dalvalio.android4.base.themes.ThemeManager;
import app.util.AppHelpers;

public class ListDialogFragment extends BaseDialogFragment implements CellAdapter.CellListener {
    /**
     * The last long-pressed row, null until the first long press; subclasses read its position.
     */
    protected CellAdapter.PositionInfo listener;
    public void setupDialog(AlertDialog dialog){
        dialog.setCanceledOnTouchOutside(true);
        applyDividerStyle(dialog.getListView());
    }
    public void applyDividerStyle(ListView list){
        int borderColor = ThemeManager.color_by_name("cell_border_color");
        int startColor = ThemeManager.color_by_name("cell_border_color_start");
        // The gradient fades from the start color to the border color in the middle and back
        // again.
        int colors[] = { startColor, borderColor, startColor };
        if (list != null) {
            GradientDrawable dividerDrawablehorizontal = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
            ColorDrawable dividerDrawable = new ColorDrawable(borderColor);
            list.setDivider(dividerDrawablehorizontal);
            list.setDividerHeight(1);
        }
    }

    public View createListView(CellAdapter adapter){
        return inflateListView(adapter, R.layout.list_dialog);
    }

    @Override
    public void onCellLongPress(CellAdapter.PositionInfo listener){
        this.listener = listener;
    }

    @Override
    public void  onHintClick(Map data){
        if (data == null)
            return;

        // Shows a hint only when the cell data carries a "hint" entry.
        if (data.get("hint") != null)
            AppHelpers.showHint(getActivity(), getActivity().getSupportFragmentManager(), (String) data.get("hint"));
    }

    @Override
    public void onCellClick(View view, int position, Map cellData){
    }

    public View inflateListView(CellAdapter adapter, int layoutId){
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialog = inflater.inflate(layoutId, null);
        RecyclerView list_view = (RecyclerView)dialog.findViewById(R.id.RECYCLER_VIEW);
        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        list_view.setLayoutManager(llm);
        list_view.setAdapter(adapter);
        // The fragment handles the list's context menu, so a long-pressed row reaches the
        // subclass's onCreateContextMenu.
        this.registerForContextMenu(list_view);
        list_view.setOnCreateContextMenuListener(this);
        try{
            DividerItemDecoration decoration = new DividerItemDecoration(this.getContext(),llm.getOrientation());

            int borderColor = ThemeManager.color_by_name("cell_border_color");
            int startColor = ThemeManager.color_by_name("cell_border_color_start");
            int colors[] = { startColor, borderColor, startColor };
            GradientDrawable dividerDrawablehorizontal = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
            // Divider height is half a density-independent pixel, truncated to whole pixels:
            // density 2.0 gives 1, 3.0 gives 1 (1.5 truncated) and 1.0 gives 0.
            dividerDrawablehorizontal.setSize(0,(int)(0.5f*this.getResources().getDisplayMetrics().density));

            decoration.setDrawable(dividerDrawablehorizontal);
            list_view.addItemDecoration(decoration);

        } catch (Exception e) {}
        return dialog;
    }
}
