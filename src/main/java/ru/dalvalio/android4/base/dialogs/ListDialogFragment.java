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

import core.CellType;
import core.IdRes;
import core.LayoutRes;
import fragments.BaseDialogFragment;
import ru.dalvalio.android4.base.themes.ThemeManager;
import util.ClipboardUtils;

public class ListDialogFragment extends BaseDialogFragment implements CellType.CellListener {
    protected CellType.PositionInfo listener;
    public void setupDialog(AlertDialog dialog){
        dialog.setCanceledOnTouchOutside(true);
        applyDividerStyle(dialog.getListView());
    }
    public void applyDividerStyle(ListView list){
        int borderColor = ThemeManager.color_by_name("cell_border_color");
        int startColor = ThemeManager.color_by_name("cell_border_color_start");
        int colors[] = { startColor, borderColor, startColor };
        if (list != null) {
            GradientDrawable dividerDrawablehorizontal = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
            ColorDrawable dividerDrawable = new ColorDrawable(borderColor);
            list.setDivider(dividerDrawablehorizontal);
            list.setDividerHeight(1);
        }
    }

    public View createListView(CellType adapter){
        return inflateListView(adapter, LayoutRes.LIST_DIALOG);
    }

    @Override
    public void onCellLongPress(CellType.PositionInfo listener){
        this.listener = listener;
    }

    @Override
    public void  onHintClick(Map data){
        if (data == null)
            return;

        if (data.get("hint") != null)
            ClipboardUtils.showHint(B(), B().getSupportFragmentManager(), (String) data.get("hint"));
    }

    @Override
    public void onCellClick(View view, int position, Map cellData){
    }

    public View inflateListView(CellType adapter, int layoutId){
        LayoutInflater inflater = B().getLayoutInflater();
        View dialog = inflater.inflate(layoutId, null);
        RecyclerView list_view = (RecyclerView)dialog.findViewById(IdRes.RECYCLER_VIEW);
        final LinearLayoutManager llm = new LinearLayoutManager(B());
        list_view.setLayoutManager(llm);
        list_view.setAdapter(adapter);
        this.J1(list_view);
        list_view.setOnCreateContextMenuListener(this);
        try{
            DividerItemDecoration decoration = new DividerItemDecoration(this.J(),llm.l2());

            int borderColor = ThemeManager.color_by_name("cell_border_color");
            int startColor = ThemeManager.color_by_name("cell_border_color_start");
            int colors[] = { startColor, borderColor, startColor };
            GradientDrawable dividerDrawablehorizontal = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
            dividerDrawablehorizontal.setSize(0,(int)(0.5f*this.e0().getDisplayMetrics().density));

            decoration.setDrawable(dividerDrawablehorizontal);
            list_view.j(decoration);

        } catch (Exception e) {}
        return dialog;
    }
}
